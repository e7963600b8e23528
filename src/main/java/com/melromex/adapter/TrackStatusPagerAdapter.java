/*
 * Shows one task list page per track status, titled by the status value. All pages are built up
 * front in the constructor, in status order. getItem hands back those same instances, so
 * refreshFragments can ask every page to reload when connected.
 */
package com.melromex.adapter;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.TaskFragment;
import com.melromex.fragment.TaskListFragment;
import com.melromex.model.TrackStatus;

import java.util.ArrayList;
import java.util.List;

public class TrackStatusPagerAdapter extends FragmentStatePagerAdapter {

    private List<TrackStatus> statuses;
    /**
     * Filled only in the constructor, while getCount reads statuses; the two stay aligned only
     * while statuses keeps its size.
     */
    private List<TaskListFragment> fragments = new ArrayList<>();
    private BaseFragment currentFragment;

    public TrackStatusPagerAdapter(FragmentManager fm,List<TrackStatus> statuses, TaskFragment taskFragment) {
        super(fm);
        this.statuses = statuses;
        for (TrackStatus status : statuses){
            fragments.add(TaskListFragment.newInstance(status.getKey(),taskFragment));
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return statuses.get(position).getValue();
    }

    // saved page state is ignored
    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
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


    public void refreshFragments(){
        for (TaskListFragment taskListFragment : fragments){
            taskListFragment.refreshIfConnected();
        }
    }

    @Override
    public int getCount() {
        return statuses.size();
    }


    @Override
    public Fragment getItem(int position) {
        // Returns the prebuilt instance instead of a new one, so a page rebuilt after
        // notifyDataSetChanged is the same fragment object.
        return fragments.get(position);
    }


    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so the pager drops and re-adds every page on each
        // notifyDataSetChanged.
        return -2;
    }
}
