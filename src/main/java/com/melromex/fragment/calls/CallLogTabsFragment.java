/*
 * Builds a two-tab pager titled with the localized call log and personal number strings, and
 * colors the tab strip from the header colors in the app's UI config. All the work happens in
 * initViews; loadData does nothing here.
 */
package com.melromex.fragment.calls;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melromex.adapter.TaskPagerAdapter;
import com.melromex.commons.AppUtils;
import com.melromex.fragment.BaseFragment;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.List;

public class CallLogTabsFragment extends BaseFragment {

    private ViewPager viewPager= null;
    private void setupTabs() {
        List<String> names = new ArrayList<>();
        TabLayout tabLayout = (TabLayout) findView(R.id.tabLayout);
        viewPager = (ViewPager) findView(R.id.pager);
        names.add(AppUtils.localize(activity, activity.getResources().getString(R.string.call_logs)));
        names.add(AppUtils.localize(activity, activity.getResources().getString(R.string.personal_number)));
        TaskPagerAdapter adapter = new TaskPagerAdapter(getChildFragmentManager(), names);
        // ViewPager raises any limit below 1 to 1, so the neighbouring page is still kept.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        // Color.parseColor throws IllegalArgumentException if the configured string is not a valid
        // color.
        tabLayout.setBackgroundColor(Color.parseColor(
                app.getConfig().getUi().getColors().getHeader().getBg()));

        // Unselected tabs use the title color at alpha 200; the selected tab and the indicator
        // below use the full title color.
        tabLayout.setTabTextColors(
                AppUtils.colorWithAlpha(app.getConfig().getUi().getColors().getHeader().getTitle(), 200, activity),
                Color.parseColor(app.getConfig().getUi().getColors().getHeader().getTitle()));

        tabLayout.setSelectedTabIndicatorColor(
                Color.parseColor(app.getConfig().getUi().getColors().getHeader().getTitle()));
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void initViews() {
        setupTabs();
    }


    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_leave, container, false);
    }
}
