/*
 * Supplies the pages of the attendance tab strip, pairing a titles list with a parallel list of
 * fragment names by position. getItem turns each name into a new leave-apply, leave-history or
 * attendance-report fragment. setPrimaryItem records whichever fragment the pager currently shows,
 * so callers can read it back through getCurrentItem.
 */
package com.melromex.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.leave.ApplyLeaveFragment;
import com.melromex.fragment.leave.AttendanceReportFragment;
import com.melromex.fragment.leave.LeaveHistoryFragment;

import java.util.ArrayList;
import java.util.List;

public class AttendanceTabsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private List<String> titles = new ArrayList<>();
    private BaseFragment currentFragment;
    private List<String> fragmentNames = new ArrayList<>();
    private int count;

    public AttendanceTabsPagerAdapter(FragmentManager fm, List<String> titles, List<String> fragmentNames) {
        super(fm);
        this.titles = titles;
        // The page count is fixed from titles when the adapter is built, and fragmentNames is read
        // at the same positions, so it needs at least as many entries as titles.
        this.count = titles.size();
        this.fragmentNames = fragmentNames;
    }

    // page title
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    // primary (currently shown) item
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // This is a reference comparison, so the field changes only when the pager reports a
        // different fragment object. The cast assumes every page is a BaseFragment.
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
        return count;
    }

    // fragment for a page
    @Override
    public Fragment getItem(int position) {
        // Names are compared ignoring case, so "mpleaveapplyfragment" also gives the apply page.
        if (fragmentNames.get(position).equalsIgnoreCase("MPLeaveApplyFragment"))
            return new ApplyLeaveFragment();
        else if (fragmentNames.get(position).equalsIgnoreCase("MPLeaveFragment")) {
            return new LeaveHistoryFragment();
        } else if (fragmentNames.get(position).equalsIgnoreCase("MPAttendanceFragment")) {
            AttendanceReportFragment fragment = new AttendanceReportFragment();
            return fragment;
        }


        // A name matching none of the three names gives no fragment.
        return null;
    }

}
