/*
 * Holds one shared expense Filter for a set of status tabs and shows removable chip rows for the
 * criteria in effect. setupTabs builds a ViewPager whose TrackStatusTabPagerAdapter gets the
 * expense statuses from config, and each page reads the current criteria through getFilter, as
 * ExpenseListFragment does when it requests. Criteria change through FilterDialog3, which reports
 * back to onFilterApplied, and through the date-range callbacks applyRange and applyKeyword. Each
 * change updates the filter, shows or hides the matching chip row, and calls refreshList so the
 * pages load again. initViews must run before any of these callbacks, because they all write to
 * the filter and to layouts bound there.
 */
package com.melromex.fragment.expensemanager;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melromex.adapter.TrackStatusTabPagerAdapter;
import com.melromex.callbacks.FilterCallback;
import com.melromex.commons.AppUtils;
import com.melromex.dialog.FilterDialog3;
import com.melromex.fragment.BaseFragment;
import com.melromex.model.Filter;
import com.melromex.model.KeyValue;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class ExpenseFilterFragment extends BaseFragment implements DateRangeFilterView, FilterCallback {

    private ExpenseFilterFragment callback;
    private TrackStatusTabPagerAdapter pagerAdapter;
    private ViewPager viewPager = null;
    /**
     * Reset to "ALL" in initViews and overwritten by the time period in applyRange or the type in
     * applyKeyword.
     */
    public String selectedType = "ALL";
    private LinearLayout employeeContainer, typeContainer;
    private RelativeLayout typeFilterLayout, employeeFilterLayout, searchFilterLayout, dateFilterLayout;
    private FilterDialog3 filterDialog;
    private Filter filter;
    private FontTextView searchText, dateText;
    /**
     * When true, getStartDate and getEndDate return null instead of a Calendar; applyRange sets
     * it back to false.
     */
    private boolean noDateFilter = false;

    private void setupTabs() {
        // If config has no expense statuses, the adapter is built with this empty list.
        List status = new ArrayList<>();
        TabLayout tabLayout = (TabLayout) findView(R.id.tabLayout);
        this.viewPager = (ViewPager) findView(R.id.pager);
        if (app.getConfig() != null && app.getConfig().getEmployeeResponse() != null && app.getConfig().getEmployeeResponse().getExpenseStatus() != null &&
                app.getConfig().getEmployeeResponse().getExpenseStatus().size() > 0) {
            status = app.getConfig().getEmployeeResponse().getExpenseStatus();
        }

        // callback is this fragment, so the adapter's pages can reach getFilter on the instance
        // that owns the chips.
        pagerAdapter = new TrackStatusTabPagerAdapter(getChildFragmentManager(), status, callback);

        this.viewPager.setOffscreenPageLimit(0);
        this.viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(this.viewPager);
        this.viewPager.setCurrentItem(0);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Tab colours are applied only when every link from app down to the header colours is
        // non-null; otherwise the TabLayout keeps its default styling.
        if (app != null && app.getConfig() != null
                && app.getConfig().getUi() != null && app.getConfig().getUi().getColors() != null
                && app.getConfig().getUi().getColors().getHeader() != null) {

            tabLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            tabLayout.setTabTextColors(AppUtils.getColorWithAlpha(app.getConfig().getUi().getColors().getHeader().getTitle(), 200, activity),
                    Color.parseColor(app.getConfig().getUi().getColors().getHeader().getTitle()));
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getTitle()));
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The soft keyboard is hidden before the pager moves to another page.
                hideKeyboard();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }


    @Override
    public void initViews() {
        // A fresh Filter is made each time the views are built, so earlier criteria and the
        // time-period label do not survive view recreation.
        filter = new Filter();
        selectedType = "ALL";

        searchFilterLayout = (RelativeLayout) findView(R.id.rl_search_filter);
        searchText = (FontTextView) findView(R.id.tv_search);
        ImageView searchClose = (ImageView) findView(R.id.iv_search_close);

        typeFilterLayout = (RelativeLayout) findView(R.id.rl_type_filter);
        typeContainer = (LinearLayout) findView(R.id.ll_type);
        ImageView typeClose = (ImageView) findView(R.id.iv_type_close);

        employeeFilterLayout = (RelativeLayout) findView(R.id.rl_employee_filter);
        employeeContainer = (LinearLayout) findView(R.id.ll_employee);
        ImageView employeeClose = (ImageView) findView(R.id.iv_employee_close);

        dateFilterLayout = (RelativeLayout) findView(R.id.rl_date_filter);
        dateText = (FontTextView) findView(R.id.tv_date);
        ImageView dateClose = (ImageView) findView(R.id.iv_date_close);

        typeClose.setColorFilter(Color.WHITE);
        employeeClose.setColorFilter(Color.WHITE);
        searchClose.setColorFilter(Color.WHITE);
        dateClose.setColorFilter(Color.WHITE);

        // Each close button clears only its own criterion, hides its chip row and then refreshes
        // the pages.
        searchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter.setSearch(null);
                searchFilterLayout.setVisibility(View.GONE);
                refreshList();
            }
        });

        dateClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter.setStartDate(null);
                filter.setEndDate(null);
                dateFilterLayout.setVisibility(View.GONE);
                refreshList();
            }
        });

        typeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The KeyValue list and the id list are cleared together because the list pages
                // send the id lists to the server, not the KeyValue lists.
                filter.getFormTypes().clear();
                filter.getFormTypesIds().clear();
                typeFilterLayout.setVisibility(View.GONE);
                refreshList();
            }
        });

        employeeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter.getEmployees().clear();
                filter.getEmployeesIds().clear();
                employeeFilterLayout.setVisibility(View.GONE);
                refreshList();
            }
        });
    }

    @Override
    protected void loadData() {
        // The tabs are built in loadData, so refreshList does nothing until this has run and
        // pagerAdapter exists.
        setupTabs();
    }

    public Filter getFilter() {
        return filter;
    }

    public void refreshList() {
        // The null guard covers filter callbacks that arrive before setupTabs has created the
        // adapter.
        if (pagerAdapter != null)
            pagerAdapter.refreshFragments();
    }

    public void showFilterDialog() {
        // Any open dialog is dismissed first so that only one is shown; the new one gets the
        // current filter and this fragment as its callback, so its result comes back through
        // onFilterApplied.
        if (filterDialog != null) {
            filterDialog.dismiss();
            filterDialog = null;
        }
        filterDialog = new FilterDialog3(activity, callback, filter, "EXPENSE");
        filterDialog.show();
    }

    @Override
    public Calendar getStartDate() {
        if (!noDateFilter) {
            // Without a stored start time, the calendar keeps the current time from
            // Calendar.getInstance, so a caller always gets a non-null date unless noDateFilter is
            // set.
            Calendar calendar = Calendar.getInstance();
            if (filter != null && filter.getStartDate() != null) {
                calendar.setTimeInMillis(filter.getStartDate());
            }
            return calendar;
        }
        return null;
    }

    @Override
    public Calendar getEndDate() {
        if (!noDateFilter) {
            // Like getStartDate, a missing end time falls back to the current time.
            Calendar calendar = Calendar.getInstance();
            if (filter != null && filter.getEndDate() != null) {
                calendar.setTimeInMillis(filter.getEndDate());
            }
            return calendar;
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_manager_expense, container, false);
        callback = this;
    }

    @Override
    public void applyRange(Calendar startDate, Calendar endDate, String dateLabel, String dateRange, String timePeriod) {
        // Choosing a range turns the date getters back on before the new bounds are stored.
        noDateFilter = false;
        this.selectedType = timePeriod;
        // stretch the range to cover whole days
        if (startDate != null && endDate != null) {
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            // For example, a start at 14:30:12 becomes 00:00:00 and an end at 09:05:00 becomes
            // 23:59:59 of its own day.
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
        }
        // If either end is null, both stored dates are cleared, the date chip row is hidden and
        // the pages still refresh.
        if (startDate == null || endDate == null) {
            filter.setStartDate(null);
            filter.setEndDate(null);
            dateFilterLayout.setVisibility(View.GONE);
        } else {
            filter.setStartDate(startDate.getTimeInMillis());
            filter.setEndDate(endDate.getTimeInMillis());

            dateFilterLayout.setVisibility(View.VISIBLE);
            // The chip text joins the label and the range with " - ".
            dateText.setText(dateLabel + " - " + dateRange);
        }

        refreshList();
    }

    @Override
    public void applyRangeWithKey(Calendar startDate, Calendar endDate, String dateLabel, String dateRange, String timePeriod, KeyValue keyValue) {

    }

    @Override
    public void applyFullFilter(Calendar start, Calendar end, String startLabel, String endLabel, String selectionType, String selectedTimePeriod, boolean useDatePicker, boolean isFinal, String source, KeyValue keyValue) {

    }

    @Override
    public void applyRangeWithParams(Calendar start, Calendar end, String timePeriod, LinkedHashMap<String, Object> params) {

    }

    @Override
    public void applyKeyword(String type) {
        // A keyword period replaces any explicit dates, so both are cleared and the date chip is
        // hidden; the keyword itself is kept in selectedType.
        this.selectedType = type;
        filter.setStartDate(null);
        filter.setEndDate(null);

        dateFilterLayout.setVisibility(View.GONE);
        refreshList();
    }

    @Override
    public void onFilterApplied(Filter filter, String type) {
        this.filter = new Filter();
        this.filter = filter;
        // With a null filter the chip rows stay as they are and no refresh happens.
        if (filter != null) {
            // The search chip row appears only for a non-empty search string.
            if (AppUtils.isNotEmpty(filter.getSearch())) {
                searchFilterLayout.setVisibility(View.VISIBLE);
                searchText.setText(filter.getSearch());
            } else searchFilterLayout.setVisibility(View.GONE);

            if (filter.getFormTypes() != null && !filter.getFormTypes().isEmpty()) {
                typeFilterLayout.setVisibility(View.VISIBLE);
                // addFilterTags rebuilds the chips from the list each time, so chips from an
                // earlier filter do not remain.
                addFilterTags(filter.getFormTypes(), "TYPE", typeContainer, typeFilterLayout);
            } else {
                typeFilterLayout.setVisibility(View.GONE);
            }

            if (filter.getEmployees() != null && !filter.getEmployees().isEmpty()) {
                employeeFilterLayout.setVisibility(View.VISIBLE);
                addFilterTags(filter.getEmployees(), "EMPLOYEE", employeeContainer, employeeFilterLayout);
            } else {
                employeeFilterLayout.setVisibility(View.GONE);
            }

            refreshList();
        }
    }

    private void addFilterTags(List<KeyValue> keyValues, final String key, final LinearLayout container,
                               final RelativeLayout layout) {
        // Existing chips are removed first, so the container always mirrors exactly the list that
        // was passed in.
        container.removeAllViews();
        if (keyValues != null && !keyValues.isEmpty()) {
            layout.setVisibility(View.VISIBLE);
            for (final KeyValue keyValue : keyValues) {
                // Each KeyValue becomes one inflated item_tag_listing chip that shows its value.
                View view = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView tv = (TextView) view.findViewById(R.id.tv_geo_title);
                ImageView rv = (ImageView) view.findViewById(R.id.iv_remove_geo);
                tv.setText(keyValue.getValue());
                container.addView(view);

                // Removing a chip drops the KeyValue from its list and its key from the matching
                // id list, then redraws the row from the updated list. With two employees,
                // removing one leaves one chip; removing the last leaves an empty list, so the row
                // is hidden. An unmatched key leaves keyValues1 empty, which also hides the row.
                rv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<KeyValue> keyValues1 = new ArrayList<>();
                        if (key.equals("TYPE")) {
                            filter.getFormTypes().remove(keyValue);
                            filter.getFormTypesIds().remove(keyValue.getKey());
                            keyValues1 = filter.getFormTypes();
                        } else if (key.equals("EMPLOYEE")) {
                            filter.getEmployees().remove(keyValue);
                            filter.getEmployeesIds().remove(keyValue.getKey());
                            keyValues1 = filter.getEmployees();
                        } else if (key.equals("CUSTOMER")) {
                            filter.getCustomers().remove(keyValue);
                            filter.getCustomersIds().remove(keyValue.getKey());
                            keyValues1 = filter.getCustomers();
                        } else if (key.equals("PLACE")) {
                            filter.getPlaces().remove(keyValue);
                            filter.getPlacesIds().remove(keyValue.getKey());
                            keyValues1 = filter.getPlaces();
                        }

                        addFilterTags(keyValues1, key, container, layout);
                        refreshList();
                    }
                });
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }
}
