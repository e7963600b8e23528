package com.melromex.fragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.melromex.adapter.StatusPagerAdapter;
import com.melromex.commons.AppUtils;
import com.melromex.dialog.FilterDialog2;
import com.melromex.helper.DateFilterDialog;
import com.melromex.model.KeyValue;
import com.melromex.model.TaskType;
import com.melromex.model.TrackStatus;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.SelectionState;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The employee's own expenses (channel employee_expense): one ExpenseListFragment page per expense
 * status of the user, all reading the filter held here through the getters. The filter is a date
 * range (DateFilterDialog, from the header calendar or the date bar), and an expense type, group
 * and stage (FilterDialog2, from the header filter icon). Every change reloads all pages. The add
 * button opens the create expense dialog, whose save calls refreshList.
 */
public class TaskFilterFragment extends BaseFragment implements DateRangeFilterView, SelectionState {

    /**
     * Quick filter of the date range, handed back to DateFilterDialog so it opens on the current
     * choice. "ALL" means no date bounds.
     */
    public String filterDate = "ALL";
    private TaskFilterFragment self;
    private Calendar startDate, endDate;
    /**
     * The bounds the list pages send; null means that side of the range is open.
     */
    private Long startMillis, endMillis;
    private TaskType taskType;
    /**
     * Group and stage chosen in FilterDialog2, in the order it passes them to applySelection.
     */
    private KeyValue firstValue, secondValue;
    private StatusPagerAdapter pagerAdapter;
    private LinearLayout filterLayout;
    private FontTextView dateFilterText;
    private FilterDialog2 filterDialog;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task, container, false);
        self = this;
    }

    @Override
    public void initViews() {
        // A rebuilt view starts unfiltered.
        filterDate = "ALL";
        startDate = null;
        endDate = null;
        startMillis = null;
        endMillis = null;
        taskType = null;
        firstValue = null;
        secondValue = null;

        Bundle bundle = getArguments();
        setupTabs(bundle != null ? bundle.getString("tabKey") : null);

        filterLayout = findView(R.id.ll_filter);
        dateFilterText = findView(R.id.tv_date_filter);
        filterLayout.setVisibility(View.GONE);
        dateFilterText.setVisibility(View.GONE);
        dateFilterText.setOnClickListener(view -> new DateFilterDialog(activity, self, filterDate));
        ImageView filterReset = findView(R.id.iv_reset_filter);
        filterReset.setColorFilter(Color.WHITE);
        filterReset.setOnClickListener(view -> applyKeyword("ALL"));

        FloatingActionButton button = findView(R.id.fab_add);
        if (AppUtils.checkPermission(activity, getResources().getString(R.string.expense_create)) == 0) {
            int color;
            if (app.getConfig().getUi().isBg())
                color = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg());
            else
                color = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider());
            button.setBackgroundTintList(ColorStateList.valueOf(color));
            button.setColorFilter(AppUtils.isDarkColor(color) ? Color.WHITE : Color.BLACK);
            button.setOnClickListener(view -> activity.showExpenseDialog(null));
            button.show();
        } else {
            button.hide();
        }
    }

    private void setupTabs(String tabKey) {
        List<TrackStatus> statuses = new ArrayList<>();
        if (app.getEmployee() != null && app.getEmployee().getExpenseStatus() != null)
            statuses = app.getEmployee().getExpenseStatus();
        TabLayout tabLayout = findView(R.id.tabLayout);
        final ViewPager viewPager = findView(R.id.pager);
        pagerAdapter = new StatusPagerAdapter(getChildFragmentManager(), statuses, self);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // The channel's tab key picks the first page shown; an unknown key leaves the first page.
        int selected = 0;
        for (int i = 0; tabKey != null && i < statuses.size(); i++) {
            if (tabKey.equalsIgnoreCase(statuses.get(i).getKey())) {
                selected = i;
                break;
            }
        }
        viewPager.setCurrentItem(selected);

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
        refreshList();
    }

    /**
     * Reloads every status page from its first page; pages not created yet load when they are.
     */
    public void refreshList() {
        if (pagerAdapter != null)
            pagerAdapter.refreshFragments();
    }

    public void reload() {
        refreshList();
    }

    /**
     * Opens the type, group and stage filter; its choice comes back to the listener's
     * applySelection.
     */
    public void showFilter(SelectionState listener) {
        if (filterDialog != null) {
            filterDialog.dismiss();
        }
        filterDialog = new FilterDialog2(activity, listener);
        filterDialog.show();
    }

    public Long getStartMillis() {
        return startMillis;
    }

    public Long getEndMillis() {
        return endMillis;
    }

    @Override
    public TaskType getTaskType() {
        return taskType;
    }

    @Override
    public KeyValue getFirstValue() {
        return firstValue;
    }

    @Override
    public KeyValue getSecondValue() {
        return secondValue;
    }

    @Override
    public void applySelection(TaskType taskType, KeyValue first, KeyValue second) {
        this.taskType = taskType;
        this.firstValue = first;
        this.secondValue = second;
        refreshList();
    }

    @Override
    public Calendar getStartDate() {
        return startDate;
    }

    @Override
    public Calendar getEndDate() {
        return endDate;
    }

    @Override
    public void applyRange(Calendar start, Calendar end, String startText, String endText, String quickFilter) {
        filterDate = quickFilter;
        startDate = start;
        endDate = end;
        if (start == null || end == null) {
            startMillis = null;
            endMillis = null;
            filterLayout.setVisibility(View.GONE);
            dateFilterText.setVisibility(View.GONE);
        } else {
            // The range covers whole days: from the start day's 00:00:00 to the end day's 23:59:59.
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            startMillis = start.getTimeInMillis();
            endMillis = end.getTimeInMillis();
            filterLayout.setVisibility(View.VISIBLE);
            dateFilterText.setVisibility(View.VISIBLE);
            dateFilterText.setText(startText + " - " + endText);
        }
        refreshList();
    }

    @Override
    public void applyKeyword(String keyword) {
        // A keyword replaces the date bounds, so the lists are no longer limited by date.
        filterDate = keyword;
        startDate = null;
        endDate = null;
        startMillis = null;
        endMillis = null;
        filterLayout.setVisibility(View.GONE);
        dateFilterText.setVisibility(View.GONE);
        refreshList();
    }
}
