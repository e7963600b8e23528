/*
 * Serves the leave screens from fragments created once in the constructor; getItem returns those
 * same instances by position. The page count comes from the titles list. The fragment list depends
 * on a leave_create permission value: the apply page goes first only when that value is 0,
 * followed by the history and detail pages. Titles and fragments are read at the same positions.
 */
package com.melromex.adapter;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melromex.BaseActivity;
import com.melromex.commons.AppUtils;
import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.LeaveHistoryFragment;
import com.melromex.fragment.LeaveApplyFragment;
import com.melromex.fragment.LeaveDetailFragment;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.List;

public class LeaveTabsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private List<String> titles = new ArrayList<>();
    private BaseFragment currentFragment;
    private List<Fragment> fragments = new ArrayList<>();
    private int count;

    public LeaveTabsPagerAdapter(FragmentManager fm, List<String> titles, BaseActivity baseActivity) {
        super(fm);
        this.titles = titles;
        this.count = titles.size();
        // Permission value 0 gives three fragments, with apply at 0, history at 1 and detail at 2.
        // Any other value gives two, with history at 0 and detail at 1. titles must follow the
        // same order and length.
        int leaveStatusPenAppValue = AppUtils.getPermissionValue(baseActivity, baseActivity.getResources().getString(R.string.leave_create));
        if (leaveStatusPenAppValue == 0)
            fragments.add(LeaveApplyFragment.newInstance());
        fragments.add(LeaveHistoryFragment.newInstance());
        fragments.add(LeaveDetailFragment.newInstance());

    }

    // page title
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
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
        return count;
    }

    // fragment for a page
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // The prebuilt instance is returned rather than a new fragment, so the same position
        // always gives the same object.
        fragment = fragments.get(position);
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
