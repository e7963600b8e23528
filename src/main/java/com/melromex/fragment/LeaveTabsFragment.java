/*
 * Hosts the leave screens in a tabbed ViewPager: an optional apply tab, then history and summary.
 * setupTabs, run from initViews, builds the titles, hands them to LeaveTabsPagerAdapter, binds the
 * TabLayout, picks the starting page and colors the tabs from the app config. fromNotification is
 * read in createView and is used by setupTabs only when no tabKey argument is given. The public
 * refresh methods let callers reach child pages by position through the pager's adapter.
 */
package com.melromex.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melromex.adapter.LeaveTabsPagerAdapter;
import com.melromex.commons.AppUtils;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.List;

public class LeaveTabsFragment extends BaseFragment {

    private LeaveTabsPagerAdapter pagerAdapter;
    private ViewPager viewPager = null;
    private boolean fromNotification;

    private void setupTabs() {

        // Arguments must be set here, because getArguments() is dereferenced without the null
        // check that createView makes.
        String key = getArguments().getString("tabKey");
        List<String> titles = new ArrayList<>();
        TabLayout tabLayout = findView(R.id.tabLayout);
        viewPager = findView(R.id.pager);

        // The apply tab is added only when the leave_create flag is 0. That gives three tabs
        // (apply, history, summary), or two (history, summary).
        int leaveCreate = AppUtils.getFlag(activity, activity.getResources().getString(R.string.leave_create));
        if (leaveCreate == 0) {
            titles.add(AppUtils.getText(activity, getResources().getString(R.string.apply)));
        }
        titles.add(AppUtils.getText(activity, getResources().getString(R.string.history)));
        titles.add(AppUtils.getText(activity, getResources().getString(R.string.summary)));

        pagerAdapter = new LeaveTabsPagerAdapter(getChildFragmentManager(), titles, activity);

        // A limit of 2 keeps up to two pages on each side alive, so with three tabs every page
        // stays created.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        if (key != null) {
            // Tab positions shift by one when the apply tab is hidden
            int index = titles.size() > 2
                    ? (key.equalsIgnoreCase("history") ? 1 : (key.equalsIgnoreCase("summary") ? 2 : 0))
                    : (key.equalsIgnoreCase("summary") ? 1 : 0);
            viewPager.postDelayed(() -> viewPager.setCurrentItem(index, true), 100);
        } else {
            if (fromNotification) {
                // Page 1 is history when there are three tabs and summary when there are two.
                viewPager.postDelayed(() -> viewPager.setCurrentItem(1), 100);
            } else {
                viewPager.postDelayed(() -> viewPager.setCurrentItem(0, true), 100);
            }
        }

        tabLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        // Unselected tab text is the title color at alpha 200 from AppUtils.getColorWithAlpha;
        // selected text and the indicator use the full title color.
        tabLayout.setTabTextColors(AppUtils.getColorWithAlpha(app.getConfig().getUi().getColors().getHeader().getTitle(), 200, activity), Color.parseColor(app.getConfig().getUi().getColors().getHeader().getTitle()));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getTitle()));
        // Each selection hides the keyboard, moves the pager, and passes the position to the
        // activity's updateLeaveFilterIcon. It then refreshes a summary page or resets an apply
        // form, depending on which fragment the adapter reports as current.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                hideKeyboard();
                viewPager.setCurrentItem(tab.getPosition());
                activity.updateLeaveFilterIcon(tab.getPosition());

                BaseFragment baseFragment = pagerAdapter.getCurrentItem();
                if (baseFragment instanceof LeaveDetailFragment) {
                    ((LeaveDetailFragment) baseFragment).refreshIfConnected();
                } else if (baseFragment instanceof LeaveApplyFragment) {
                    ((LeaveApplyFragment) baseFragment).resetLeaveForm();
                }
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
    public void initViews() {
        setupTabs();
    }

    @Override
    protected void loadData() {

    }

    public void refreshSummary() {
        // instantiateItem returns the fragment at position 2, which is the summary page when the
        // apply tab is present, and the result is cast to LeaveDetailFragment.
        LeaveDetailFragment leaveDetailFragment = (LeaveDetailFragment) viewPager.getAdapter().instantiateItem(viewPager, 2);
        leaveDetailFragment.refreshIfConnected();
    }

    public void refreshLeaveLists() {
        // Acts only while page 0 is showing. It then refreshes both the history page at position 1
        // and the summary page at position 2.
        if (viewPager.getCurrentItem() == 0) {
            LeaveHistoryFragment historyLeaveFragment = (LeaveHistoryFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            historyLeaveFragment.refreshIfConnected();

            LeaveDetailFragment leaveDetailFragment = (LeaveDetailFragment) viewPager.getAdapter().instantiateItem(viewPager, 2);
            leaveDetailFragment.refreshIfConnected();
        }
    }

    public void refreshHistory() {
        // Despite the method name, this opens the history filter dialog, and only when the current
        // page is a LeaveHistoryFragment.
        BaseFragment baseFragment = pagerAdapter.getCurrentItem();
        if (baseFragment instanceof LeaveHistoryFragment) {
            ((LeaveHistoryFragment) baseFragment).showFilterDialog();
        }
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_leave, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing "notification" key reads as false.
            fromNotification = bundle.getBoolean("notification");
        }
    }
}
