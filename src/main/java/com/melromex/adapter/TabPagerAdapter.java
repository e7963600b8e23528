/*
 * Builds the customer screen's tabs from the server response. The constructor keeps only the tabs
 * this adapter can build, in their original order. It writes that filtered list back into the
 * response's tab builds, so other code sees exactly the pages shown. getItem then makes a web view
 * page for any tab with both a domain and a web URL, and a built-in customer fragment for each
 * known key.
 */
package com.melromex.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.WebViewFragment;
import com.melromex.fragment.customer.CustomerDetailFragment;
import com.melromex.fragment.customer.CustomerListFragment;
import com.melromex.fragment.customer.CustomerNotesFragment;
import com.melromex.fragment.customer.OrdersFragment;
import com.melromex.fragment.customer.TaskListFragment;
import com.melromex.fragment.customer.TicketListFragment;
import com.melromex.model.TabResponse;
import com.melromex.response.CustomerGetResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private List<TabResponse> tabs = new ArrayList<>();
    private BaseFragment currentFragment;

    public TabPagerAdapter(FragmentManager fm, CustomerGetResponse customerResponse) {
        super(fm);

        // A tab with both a domain and a web URL is always kept. Any other tab is kept only if its
        // key is one of these built-in keys.
        List<String> defTabs = Arrays.asList("TASK","ORDER","TICKET","NOTES","CONTACTS","DETAILS");

        for (TabResponse tabResponse : customerResponse.getTabs()){
            if (tabResponse.getDomain() != null && tabResponse.getWebUrl() != null){
                tabs.add(tabResponse);
            } else {
                if (defTabs.contains(tabResponse.getKey())){
                    tabs.add(tabResponse);
                }
            }
        }

        // The response's list is emptied and refilled in place, so anyone holding a reference to
        // it sees the new contents.
        customerResponse.getTabsBuilds().clear();
        customerResponse.getTabsBuilds().addAll(tabs);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getValue();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            // Keeps the page the pager shows, reachable through getCurrentFragment; every page
            // must be a BaseFragment for the cast.
            currentFragment = (BaseFragment) object;
        }

        super.setPrimaryItem(container, position, object);
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }


    @Override
    public int getCount() {
        return tabs.size();
    }


    @Override
    public Fragment getItem(int position) {

        TabResponse tabResponse = tabs.get(position);
        BaseFragment baseFragment;

        // Web tabs are checked first, so a tab with both a URL and a domain becomes a web page
        // even when its key is a built-in one. A tab with only one of the two falls through to its
        // key, e.g. "TASK" with a domain but no URL gives the task list.
        if (tabResponse.getWebUrl() != null && tabResponse.getDomain() != null){
            baseFragment = new WebViewFragment(tabResponse);
        } else if (tabResponse.getKey().equals("TASK")){
            baseFragment = new TaskListFragment();
        } else if (tabResponse.getKey().equals("ORDER")){
            baseFragment = new OrdersFragment();
        } else if (tabResponse.getKey().equals("TICKET")){
            baseFragment = new TicketListFragment();
        } else if (tabResponse.getKey().equals("NOTES")){
            baseFragment = new CustomerNotesFragment();
        } else if (tabResponse.getKey().equals("CONTACTS")){
            baseFragment = new CustomerListFragment();
        } else if (tabResponse.getKey().equals("DETAILS")){
            baseFragment = new CustomerDetailFragment(false);
        } else {
            // Not reached for tabs kept by the constructor, since each kept non-web tab has one of
            // the six keys handled above.
            baseFragment = null;
        }


        return baseFragment;
    }

}
