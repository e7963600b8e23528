/*
 * Turns a list of tab descriptions into pager pages for the live map, history, attendance, leave
 * and feed screens. The list is used as given, with no filtering, and titles come from each tab's
 * value. getItem builds a web view page for any tab with both a domain and a web URL, and
 * otherwise picks a fragment by exact, case-sensitive key match. The page the pager makes primary
 * is remembered for getCurrentFragment.
 */
package com.melromex.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.WebViewFragment;
import com.melromex.fragment.leave.AttendanceReportFragment;
import com.melromex.fragment.leave.LeaveHistoryFragment;
import com.melromex.fragment.feed.FeedFragment;
import com.melromex.fragment.feed.HistoryFragment;
import com.melromex.fragment.feed.LeaveSummaryFragment;
import com.melromex.fragment.feed.LiveMapFragment;
import com.melromex.model.TabResponse;

import java.util.ArrayList;
import java.util.List;

public class TabResponsePagerAdapter extends FragmentStatePagerAdapter {

    private List<TabResponse> tabs = new ArrayList<>();
    private BaseFragment currentFragment;

    public TabResponsePagerAdapter(FragmentManager fm,List<TabResponse> tabs) {
        super(fm);
        // Stored by reference, so the caller's list decides page count and order.
        this.tabs = tabs;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getValue();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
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

        // Web tabs win over keys, so a "LIVE" tab with both a domain and a URL still opens as a
        // web page.
        if (tabResponse.getWebUrl() != null && tabResponse.getDomain() != null){
            baseFragment = new WebViewFragment(tabResponse);
        } else if (tabResponse.getKey().equals("LIVE")){
            baseFragment = new LiveMapFragment();
        } else if (tabResponse.getKey().equals("PLAYBACK")){
            baseFragment = new HistoryFragment();
        } else if (tabResponse.getKey().equals("ATTENDANCE")){
            baseFragment = new AttendanceReportFragment();
        } else if (tabResponse.getKey().equals("LEAVE")){
            baseFragment = new LeaveHistoryFragment();
        } else if (tabResponse.getKey().equals("LEAVE_SUMMARY")){
            baseFragment = new LeaveSummaryFragment();
        } else if (tabResponse.getKey().equals("FEEDS")){
            baseFragment = new FeedFragment();
        } else {
            // Keys other than the six above yield a null page.
            baseFragment = null;
        }

        return baseFragment;
    }

}
