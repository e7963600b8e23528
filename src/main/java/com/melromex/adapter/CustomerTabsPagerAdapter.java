/*
 * Turns a customer's tab list into pager pages for the workflow screens. The constructor filters
 * the response's tabs once and mirrors the result into its tabsBuilds list. Titles, count and
 * fragments are then all read from that filtered list by position. Pages with a web URL and a
 * domain open in a web view, and the others map by key to workflow fragments. The fragment
 * currently shown is tracked through setPrimaryItem for callers of getCurrentItem.
 */
package com.melromex.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.WebViewFragment;
import com.melromex.fragment.workflow.ContactListFragment;
import com.melromex.fragment.workflow.CustomerNotesFragment;
import com.melromex.fragment.workflow.LeadStageFragment;
import com.melromex.fragment.workflow.TagsFragment;
import com.melromex.fragment.workflow.TaskListFragment;
import com.melromex.model.TabResponse;
import com.melromex.response.CustomerGetResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tabs for a customer. A tab with both a domain and a web URL is always kept; any other tab is
 * kept only if its key is one of the known keys.
 */
public class CustomerTabsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    /**
     * This holds the filtered tabs in their incoming order and is the only source for every
     * position-based lookup below. For example, incoming tabs TASKS, SALES and NOTES (no URLs)
     * give positions 0 and 1.
     */
    private List<TabResponse> tabs = new ArrayList<>();
    private BaseFragment currentFragment;
    public CustomerTabsPagerAdapter(FragmentManager fm, CustomerGetResponse customerGetResponse) {
        super(fm);
        List<String> acceptedKeys = Arrays.asList("STAGES", "TASKS", "NOTES", "CONTACT", "DETAILS");
        for(TabResponse tabResponse : customerGetResponse.getTabs()) {
            if(tabResponse.getDomain() != null && tabResponse.getWebUrl() != null) {
                tabs.add(tabResponse);
            } else {
                if(acceptedKeys.contains(tabResponse.getKey())) {
                    tabs.add(tabResponse);
                }
            }
        }
        // tabsBuilds is overwritten with the kept tabs, so its positions match the pages exactly.
        customerGetResponse.getTabsBuilds().clear();
        customerGetResponse.getTabsBuilds().addAll(tabs);
    }

    // page title
    @Override
    public CharSequence getPageTitle(int position) {
        // The page title is taken from the tab's value field.
        return tabs.get(position).getValue();
    }

    // primary (currently shown) item
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The current fragment is replaced only when the pager reports a different object. Every
        // page is assumed to be a BaseFragment.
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
        // Any tab holding both a URL and a domain becomes a web page before its key is looked at.
        if (tabResponse.getWebUrl() != null && tabResponse.getDomain() != null) {
            return new WebViewFragment(tabResponse);
        } else if(tabResponse.getKey().equals("STAGES")) {
            return new LeadStageFragment();
        } else if(tabResponse.getKey().equals("TASKS")) {
            return new TaskListFragment();
        } else if(tabResponse.getKey().equals("NOTES")) {
            return new CustomerNotesFragment();
        } else if(tabResponse.getKey().equals("CONTACT")) {
            // In this workflow set, CONTACT opens a contact list.
            return new ContactListFragment();
        } else if(tabResponse.getKey().equals("DETAILS")) {
            // The DETAILS key opens a tags page here.
            return new TagsFragment();
        }
        // This is not reached for tabs kept by the constructor's filter, as long as their fields
        // do not change later.
        return null;
    }

}
