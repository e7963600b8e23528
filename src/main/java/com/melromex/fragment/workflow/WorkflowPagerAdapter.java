/*
 * Builds one WorkflowEntitySubFragment per key/value entry up front and serves them as ViewPager
 * pages, each titled by its entry's value. It records the page the pager last made primary so the
 * host can forward actions to it, and it can reload every page whose view already exists.
 */
package com.melromex.fragment.workflow;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melromex.model.KeyValueModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that hosts one {@link WorkflowEntitySubFragment} per tab.
 */
public class WorkflowPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    /**
     * Filled once in the constructor in the same order as tabTitles, so index i in both lists
     * refers to the same tab.
     */
    private List<WorkflowEntitySubFragment> fragments = new ArrayList<>();
    private List<KeyValueModel> tabTitles;
    private WorkflowEntitySubFragment currentFragment;

    public WorkflowPagerAdapter(FragmentManager fm, List<KeyValueModel> tabTitles, WorkflowTabFragment host) {
        super(fm);
        this.tabTitles = tabTitles;
        for (KeyValueModel k : tabTitles) {
            fragments.add(WorkflowEntitySubFragment.create(k.getKey(), host));
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position).getValue();
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public void setPrimaryItem(ViewGroup view, int position, Object fragment) {
        if (getCurrentFragment() != fragment) {
            // Recorded before the superclass call so getCurrentFragment reports the page now
            // shown; it stays null until the pager first sets a primary item.
            currentFragment = (WorkflowEntitySubFragment) fragment;
        }
        super.setPrimaryItem(view, position, fragment);
    }

    public WorkflowEntitySubFragment getCurrentFragment() {
        return currentFragment;
    }

    public void refreshAll() {
        for (WorkflowEntitySubFragment f : fragments) {
            // Refreshes every built page, including ones off screen; a page not built yet loads when it is.
            if (f.getView() != null) {
                f.loadData();
            }
        }
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }

    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed whenever the data set is
        // notified.
        return POSITION_NONE;
    }
}
