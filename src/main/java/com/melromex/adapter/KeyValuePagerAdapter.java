/*
 * Builds pager pages from key-value pairs. Each value becomes a tab title, and each key picks the
 * page's fragment: "SUMMARY" for the track summary and "PLAYBACK" for playback. The fragment the
 * pager last made primary is remembered, so callers can reach the page on screen through
 * getCurrentFragment.
 */
package com.melromex.adapter;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.PlaybackFragment;
import com.melromex.fragment.TrackSummaryFragment;
import com.melromex.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class KeyValuePagerAdapter extends FragmentStatePagerAdapter {

    private List<KeyValue> keyValues = new ArrayList<>();
    private BaseFragment currentFragment;

    public KeyValuePagerAdapter(FragmentManager fm, List<KeyValue> keyValues) {
        super(fm);
        this.keyValues = keyValues;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return keyValues.get(position).getValue();
    }

    // saved page state is ignored
    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            // The cast requires every page object to be a BaseFragment.
            currentFragment = (BaseFragment) object;
        }

        super.setPrimaryItem(container, position, object);
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }


    @Override
    public int getCount() {
        return keyValues.size();
    }


    @Override
    public Fragment getItem(int position) {

        BaseFragment baseFragment;
        switch (keyValues.get(position).getKey()){

            case "SUMMARY":
                baseFragment = (BaseFragment) TrackSummaryFragment.createInstance();
                break;

            case "PLAYBACK":
                baseFragment = (BaseFragment) PlaybackFragment.newInstance();
                break;

            default:
                // Any other key yields a null page.
                baseFragment = null;
                break;

        }


        return baseFragment;
    }


    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so after each notifyDataSetChanged every page is
        // dropped and rebuilt through getItem.
        return -2;
    }
}
