/*
 * Builds the tab pages for the customer detail screen from the tabs in a CustomerGetResponse. The
 * constructor filters those tabs once and keeps the survivors in their original order. It then
 * writes the same list back into the response's tabsBuilds, so other code sees exactly the pages
 * shown. Titles, count and fragments are all read from the filtered list by position. Each page
 * becomes a web view for a tab carrying a URL and a domain, or else one of five native fragments
 * chosen by key.
 */
package com.melromex.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.WebViewFragment;
import com.melromex.fragment.customer.CustomerDetailFragment;
import com.melromex.fragment.customernotes.ContactTabFragment;
import com.melromex.fragment.customernotes.CustomerNotesFragment;
import com.melromex.fragment.customernotes.LeadStageFragment;
import com.melromex.fragment.customernotes.TaskListFragment;
import com.melromex.model.TabResponse;
import com.melromex.response.CustomerGetResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomerDetailTabsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private List<TabResponse> tabs = new ArrayList<>();
    private BaseFragment currentFragment;

    public CustomerDetailTabsPagerAdapter(FragmentManager fm, CustomerGetResponse customerGetResponse) {
        super(fm);
        // A tab without both a web URL and a domain survives only if its key is in this list. For
        // example, tabs keyed NOTES, MAP and DETAILS with no URLs leave two pages, NOTES then
        // DETAILS.
        List<String> acceptedKeys = Arrays.asList("STAGES", "TASKS", "NOTES", "CONTACT", "DETAILS");
        for (TabResponse tabResponse : customerGetResponse.getTabs()) {
            if (tabResponse.getWebUrl() != null && tabResponse.getDomain() != null) {
                tabs.add(tabResponse);
            } else {
                if (acceptedKeys.contains(tabResponse.getKey())) {
                    tabs.add(tabResponse);
                }
            }
        }
        // tabsBuilds is cleared and refilled so that its positions line up one-to-one with pager
        // positions.
        customerGetResponse.getTabsBuilds().clear();
        customerGetResponse.getTabsBuilds().addAll(tabs);
    }

    // page title
    @Override
    public CharSequence getPageTitle(int position) {
        // The title shown is the tab's value, not its key.
        return tabs.get(position).getValue();
    }

    // primary (currently shown) item
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentItem() != object) {
            currentFragment = (BaseFragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    public BaseFragment getCurrentItem() {
        return currentFragment;
    }

    // page count
    @Override
    public int getCount() {
        return tabs.size();
    }

    // fragment for a page
    @Override
    public Fragment getItem(int position) {
        TabResponse tabResponse = tabs.get(position);
        // The URL check runs first, so a tab with a URL and a domain opens as a web page even when
        // its key is a native one such as TASKS.
        if (tabResponse.getWebUrl() != null && tabResponse.getDomain() != null) {
            return new WebViewFragment(tabResponse);
        } else if (tabResponse.getKey().equals("STAGES")) {
            return new LeadStageFragment();
        } else if (tabResponse.getKey().equals("TASKS")) {
            return new TaskListFragment();
        } else if (tabResponse.getKey().equals("NOTES")) {
            return new CustomerNotesFragment();
        } else if (tabResponse.getKey().equals("CONTACT")) {
            return new ContactTabFragment();
        } else if (tabResponse.getKey().equals("DETAILS")) {
            return new CustomerDetailFragment(true);
        }
        // Each tab kept by the constructor matches one of the branches above, provided the tab
        // objects are not altered afterwards.
        return null;
    }

}
