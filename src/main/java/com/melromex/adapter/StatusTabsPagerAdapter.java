/*
 * Shows one team-task page per TrackStatus, titled by the status value. The constructor creates a
 * TeamTaskFragment2 for each status, keyed by that status's key and linked to the given
 * TeamTaskFragment. It keeps those instances so getItem returns them by position and
 * refreshFragments can ask every page to reload.
 */
package com.melromex.adapter;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.teamtask.TeamTaskFragment;
import com.melromex.fragment.teamtask.TeamTaskFragment2;
import com.melromex.model.TrackStatus;

import java.util.ArrayList;
import java.util.List;

public class StatusTabsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private List<TrackStatus> statuses = new ArrayList<>();
    private BaseFragment currentFragment;
    private List<TeamTaskFragment2> fragments = new ArrayList<>();

    public StatusTabsPagerAdapter(FragmentManager fm, List<TrackStatus> statuses, TeamTaskFragment filterFragment) {
        super(fm);
        this.statuses = statuses;

        // The fragments are created once, in the same order as statuses, which keeps titles and
        // pages aligned by index.
        for (TrackStatus status : statuses) {
            // The cast assumes newInstance returns a TeamTaskFragment2.
            fragments.add((TeamTaskFragment2) TeamTaskFragment2.newInstance(status.getKey(), filterFragment));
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
     * Every kept fragment is called, not only the one on screen; each refreshIfConnected call
     * decides for itself whether to reload.
     */
    public void refreshFragments() {
        for (TeamTaskFragment2 f : fragments) {
            f.refreshIfConnected();
        }
    }

    // page count
    @Override
    public int getCount() {
        return statuses.size();
    }

    // fragment for a page
    @Override
    public Fragment getItem(int position) {
        // The stored instance for this index is returned, so no new page is built here.
        Fragment f = fragments.get(position);
        return f;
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
