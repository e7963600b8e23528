/*
 * Shows one expense-list page per TrackStatus, titled by the status value. The constructor creates
 * an ExpenseListFragment for each status, keyed by that status's key and given the filter
 * fragment. It keeps those fragments so that getItem can return the same instances by position and
 * refreshFragments can reach every page.
 */
package com.melromex.adapter;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.ExpenseListFragment;
import com.melromex.fragment.TaskFilterFragment;
import com.melromex.model.TrackStatus;

import java.util.ArrayList;
import java.util.List;

public class StatusPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private List<TrackStatus> statuses = new ArrayList<>();
    private BaseFragment currentFragment;
    private List<ExpenseListFragment> fragments = new ArrayList<>();

    public StatusPagerAdapter(FragmentManager fm, List<TrackStatus> statuses, TaskFilterFragment filterFragment) {
        super(fm);
        this.statuses = statuses;

        // Fragments are created up front in status order, so position i in fragments matches
        // statuses at position i.
        for (TrackStatus status : statuses) {
            // The cast assumes newInstance returns an ExpenseListFragment.
            fragments.add((ExpenseListFragment) ExpenseListFragment.newInstance(status.getKey(), filterFragment));
        }
    }

    // page title
    @Override
    public CharSequence getPageTitle(int position) {
        return statuses.get(position).getValue();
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

    /**
     * This loops over the kept list rather than the pager's attached views, so every page is
     * asked, including pages not currently on screen.
     */
    public void refreshFragments() {
        for (ExpenseListFragment f : fragments) {
            f.refreshIfConnected();
        }
    }

    // page count
    @Override
    public int getCount() {
        // The count follows statuses, and fragments was built from the same list, so the two sizes
        // match as long as the shared statuses list is not changed afterwards.
        return statuses.size();
    }

    // fragment for a page
    @Override
    public Fragment getItem(int position) {
        ExpenseListFragment fragment = fragments.get(position);
        return fragment;
    }

    // item position: -2 means POSITION_NONE, so pages are always recreated
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    // saved state is deliberately not restored
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

}
