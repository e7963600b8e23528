package com.melromex.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melromex.adapter.KeyValuePagerAdapter;
import com.melromex.callbacks.DateSetCallback;
import com.melromex.commons.AppUtils;
import com.melromex.model.KeyValue;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The employee's own tracks (channel employee_tracks): one tab per entry of the user's track sub
 * tabs, SUMMARY (TrackSummaryFragment, the day's timeline) and PLAYBACK (PlaybackFragment, the
 * route on the map). The day shown is BaseActivity's calendar, in the header's right text; a day
 * picked there comes back to BaseActivity.onDateSet, which calls reload.
 */
public class TracksFragment extends BaseFragment {

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_leave, container, false);
    }

    @Override
    public void initViews() {
        List<KeyValue> tabs = new ArrayList<>();
        if (app.getEmployee() != null && app.getEmployee().getTrackSubTabs() != null)
            tabs = app.getEmployee().getTrackSubTabs();
        TabLayout tabLayout = findView(R.id.tabLayout);
        final ViewPager viewPager = findView(R.id.pager);
        viewPager.setAdapter(new KeyValuePagerAdapter(getChildFragmentManager(), tabs));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        if (app.getConfig() != null && app.getConfig().getUi() != null && app.getConfig().getUi().getColors() != null
                && app.getConfig().getUi().getColors().getHeader() != null) {
            String title = app.getConfig().getUi().getColors().getHeader().getTitle();
            tabLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            tabLayout.setTabTextColors(AppUtils.getColorWithAlpha(title, 200, activity), Color.parseColor(title));
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(title));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                hideKeyboard();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    protected void loadData() {
        reload();
    }

    /**
     * Reloads the pages that exist, the playback page on the header's day; the others load when
     * they are created.
     */
    public void reload() {
        if (!isAdded())
            return;
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof PlaybackFragment) {
                ((PlaybackFragment) page).initDateFilter();
            }
            if (page instanceof BaseFragment) {
                ((BaseFragment) page).refreshIfConnected();
            }
        }
    }

    /**
     * Picks the day of the tracks. Without a callback the pick goes to the activity's onDateSet,
     * and without a date the picker opens on the activity's current day.
     */
    public void showDatePicker(DateSetCallback callback, Calendar current) {
        AppUtils.showDatePicker(current != null ? current : activity.calendar, activity,
                callback != null ? callback : activity, true, null, null);
    }
}
