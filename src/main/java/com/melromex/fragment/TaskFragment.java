/*
 * Shows a tab strip with one page per task status from the employee config, and holds the filter
 * state that each child list page reads back through public getters: the date range and its
 * millisecond bounds, a keyword filter, selected sub-filters and statuses, and a drafts-loaded
 * flag. The date dialog, the generic filter dialog and the reset icon each update that state and
 * then call reloadTasks, which only notifies the pager adapter that its data changed. The add
 * button gates task creation on punch state: when punch-in is required and the employee is not
 * punched in, a punch flow starts. Its location callback feeds punchIn, which builds a PunchInOut
 * request and sends it through onProgress, and a successful onResponse stores the new punch state
 * and settings, then opens a new task dialog. self is assigned in createView and handed to the
 * adapter, the dialogs and the punch flow, so it is null before that.
 */
package com.melromex.fragment;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.melromex.adapter.TrackStatusPagerAdapter;
import com.melromex.callbacks.LocationSubmitCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.helper.DateFilterDialog;
import com.melromex.helper.DateFormats;
import com.melromex.helper.GenericFilterDialog;
import com.melromex.model.DeviceInfo;
import com.melromex.model.GenericSubFilter;
import com.melromex.model.GeoData;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.model.TrackStatus;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.FilterApplyListener;
import com.melromex.network.listener.FilterLoadListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.PunchData;
import com.melromex.request.PunchInOut;
import com.melromex.response.GenericResponse;
import com.melromex.response.PunchResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.SelectedFilterView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TaskFragment extends BaseFragment
        implements DateRangeFilterView, LocationSubmitCallback, UploadView, FilterApplyListener, FilterLoadListener {
    /**
     * Keyword filter handed to the date dialog. It is "ALL" after initViews or a reset, and
     * applyRange or applyKeyword replace it.
     */
    public String tabFilter = "ALL";
    private TaskFragment self;
    private FontTextView dateFilterText;
    private LinearLayout filterLayout, filtersLayout;
    private ViewPager viewPager = null;
    /**
     * While true, getStartDate and getEndDate report no range even if dates are stored. Only
     * applyRange sets it back to false.
     */
    private boolean dateFilterCleared = false;
    private Calendar startDate = null;
    private Calendar endDate = null;
    /**
     * Epoch-millisecond bounds of the whole-day range built in applyRange, read by child pages.
     * Null means that side is unbounded.
     */
    private Long startMillis = null;
    private Long endMillis = null;
    private boolean draftsLoaded = false;
    public GenericFilterDialog filterHelper;
    public SelectedFilterView filterView;
    /**
     * Returned by reference from getSelectedStatuses. Tab changes and loadData empty it.
     */
    private List<String> selectedStatuses = new ArrayList<>();
    /**
     * Set by onLocationDataSubmitted and consumed by punchIn, which nulls it once a request is
     * built.
     */
    private Location lastLocation;
    private String pendingPunchData;
    private TrackStatusPagerAdapter pagerAdapter;
    /**
     * Request built by punchIn and sent by onProgress, so onProgress depends on punchIn having run
     * first.
     */
    private PunchInOut punchInOut;

    /**
     * The two callbacks differ in the draft they open. onStart deletes the stored draft and opens
     * a new task keyed by the timestamp taken when the dialog was created. onStop reopens the
     * stored draft by its id.
     */
    private void showResumeDraftDialog() {
        final String timeStamp = String.valueOf(System.currentTimeMillis());
        ConfirmDialog.createConfirm(new ResultListener() {
            @Override
            public void onStart() {
                app.preferences.clearDraftTask(app.preferences.getDraftTaskId());
                activity.showTaskDetailDialog(null, true, timeStamp);
            }

            @Override
            public void onStop() {
                activity.showTaskDetailDialog(null, true, app.preferences.getDraftTaskId());
            }
        }, getString(R.string.resume_draft_title), getString(R.string.resume_draft_message), getString(R.string.resume_draft_resume), getString(R.string.resume_draft_new)).show(activity.getSupportFragmentManager(), "Resume");
    }

    /**
     * Picks the payload by what is at hand, in this order. Location plus note gives device, geo
     * and note data. A note alone gives device and note. A forced punch gives device data with a
     * null note. With none of these, nothing is sent and the activity is asked to capture a
     * location instead. Each sending branch clears the stored location and note so a later call
     * cannot reuse them, shows the progress dialog, then sends via onProgress(0).
     */
    private void punchIn(boolean isForceViolation) {
        punchInOut = new PunchInOut();
        punchInOut.setPunchState("IN");

        if (lastLocation != null) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity)),
                    new GeoData(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), lastLocation.getProvider(), lastLocation.getTime()), pendingPunchData));
            AppUtils.showProgressDialog(AppUtils.localize(activity, getResources().getString(R.string.please_wait)), false, activity);
            lastLocation = null;
            pendingPunchData = null;
            onProgress(0);
        } else if (pendingPunchData != null) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity)), pendingPunchData));
            AppUtils.showProgressDialog(AppUtils.localize(activity, getResources().getString(R.string.please_wait)), false, activity);
            pendingPunchData = null;
            lastLocation = null;
            onProgress(0);
        } else if (isForceViolation) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity)), null));
            AppUtils.showProgressDialog(AppUtils.localize(activity, getResources().getString(R.string.please_wait)), false, activity);
            pendingPunchData = null;
            lastLocation = null;
            onProgress(0);
        } else {
            // No request is built on this path, so punchInOut holds a request whose punch data is
            // unset and nothing is sent by this call.
            activity.ensureLocationAndCapture(null, null, null, false, null, false);
        }
    }

    @Override
    public void initViews() {

        // getArguments must not be null here, or the getString call below throws.
        Bundle bundle = getArguments();

        filterView = new SelectedFilterView(activity);
        filterHelper = new GenericFilterDialog(activity, activity.getCurrentChannel().getFilters());

        String tabKey = bundle.getString("tabKey");

        // Filter state is reset before the pager is built, so the pages start without a date range
        // or keyword.
        this.tabFilter = "ALL";
        startDate = null;
        endDate = null;
        startMillis = null;
        endMillis = null;
        setupTabs(tabKey);

        // The header background colour is used when the UI config's bg flag is set, otherwise the
        // slider colour. Either value tints the add button.
        int drawableColor;
        if (app.getConfig().getUi().isBg())
            drawableColor = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg());
        else
            drawableColor = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider());

        FloatingActionButton button = (FloatingActionButton) findView(R.id.fab_add);

        button.setBackgroundTintList(ColorStateList.valueOf(drawableColor));
        // The icon is white on a dark tint and black on a light one, to keep contrast.
        if (AppUtils.isDarkColor(drawableColor))
            button.setColorFilter(Color.WHITE);
        else
            button.setColorFilter(Color.BLACK);

        // Only a flag value of 0 shows the add button; any other value hides it.
        if (AppUtils.getSettingFlag(activity, getResources().getString(R.string.task_create)) == 0)
            button.show();
        else
            button.hide();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String timeStamp = String.valueOf(System.currentTimeMillis());
                // Creation goes straight to draft handling when punch-in is not required, or when
                // the employee's punch state is "IN". Otherwise the user must first confirm a
                // punch-in.
                if (!app.getConfig().getEmployeeResponse().isPunchInRequired()) {
                    if (app.preferences.getDraftTaskId() != null) {
                        showResumeDraftDialog();
                    } else
                        activity.showTaskDetailDialog(null, true, timeStamp);
                } else {
                    if (app.getEmployee().getPunchInOutResponse().getPunchState().equals("IN")) {
                        if (app.preferences.getDraftTaskId() != null) {
                            showResumeDraftDialog();
                        } else
                            activity.showTaskDetailDialog(null, true, timeStamp);
                    } else {
                        ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onStop() {
                                // Clears any earlier fix so punchIn cannot build a request from a
                                // stale location.
                                lastLocation = null;
                                activity.startPunch(self, false);
                            }
                        }, AppUtils.localize(activity, getResources().getString(R.string.punch_in_required)), AppUtils.localize(activity, getResources().getString(R.string.punch_in_to_proceed)), null).show(activity.getSupportFragmentManager(), AppUtils.localize(activity, getResources().getString(R.string.confirm)));
                    }
                }
            }
        });

        filterLayout = (LinearLayout) findView(R.id.ll_filter);
        filtersLayout = (LinearLayout) findView(R.id.ll_filters);

        dateFilterText = (FontTextView) findView(R.id.tv_date_filter);
        ImageView filterReset = (ImageView) findView(R.id.iv_reset_filter);
        filterReset.setColorFilter(getResources().getColor(R.color.white));
        // Drops the date range and the keyword filter and hides the date strip. Sub-filters in
        // filterView and selectedStatuses are left untouched.
        filterReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateFilterCleared = true;
                startDate = null;
                endDate = null;
                startMillis = null;
                endMillis = null;
                tabFilter = "ALL";
                filterLayout.setVisibility(View.GONE);
                reloadTasks();
            }
        });

        dateFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // self is the receiver, so the user's choice comes back through the
                // DateRangeFilterView callbacks this class implements.
                new DateFilterDialog(activity, self, false, tabFilter, true);
            }
        });
    }

    @Override
    protected void loadData() {
        // A full reload also resets the drafts flag and the status selection, not just the pages.
        draftsLoaded = false;
        selectedStatuses.clear();
        reloadTasks();
    }

    public Long getStartMillis() {
        return startMillis;
    }

    public List<String> getSelectedStatuses() {
        return selectedStatuses;
    }

    public Long getEndMillis() {
        return endMillis;
    }

    public boolean isDraftsLoaded() {
        return draftsLoaded;
    }

    public void resubmitPunch() {
        // punchIn nulls lastLocation once a request is sent, so after a send this passes null.
        activity.onLocationReady(lastLocation, false);
    }

    public void reloadTasks() {
        pagerAdapter.notifyDataSetChanged();
    }

    public void markDraftsLoaded() {
        // Setting the flag lets tab changes clear child selections; until then onTabSelected
        // leaves them alone.
        draftsLoaded = true;
        reloadTasks();
    }

    public void applyFilters() {
        if (filterHelper != null) {
            // The dialog gets a new map holding the current sub-filters rather than the view's own
            // map.
            Map<String, GenericSubFilter> result = new HashMap<>();
            if (filterView != null)
                result.putAll(filterView.getSubFilters());
            filterHelper.show(self, result);
        }
    }

    @Override
    public Calendar getEndDate() {
        if (dateFilterCleared)
            return null;
        return endDate;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressLint("SetTextI18n")
    private void setupTabs(String filterKey) {
        List<TrackStatus> statuses = new ArrayList<>();
        TabLayout tabLayout = (TabLayout) findView(R.id.tabLayout);
        viewPager = (ViewPager) findView(R.id.pager);

        // Falls back to an empty status list, and so no pages, when the config has no task
        // statuses.
        if (app.getConfig() != null && app.getConfig().getEmployeeResponse() != null &&
                app.getConfig().getEmployeeResponse().getTaskStatus() != null &&
                app.getConfig().getEmployeeResponse().getTaskStatus().size() > 0)
            statuses = app.getConfig().getEmployeeResponse().getTaskStatus();

        pagerAdapter = new TrackStatusPagerAdapter(getChildFragmentManager(), statuses, self);
        // ViewPager raises any limit below 1 to 1, so neighbouring pages are still kept.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // For example, statuses [OPEN, DONE] with key "done" give 1. Key "x" gives 2, past the
        // last page, and ViewPager clamps such an index to the last page.
        if (filterKey != null) {
            // Index of the matching status, or the list size when none matches
            int pos = 0;
            for (TrackStatus status : statuses) {
                if (status.getKey().equalsIgnoreCase(filterKey)) {
                    break;
                }
                pos++;
            }
            final int selectedTab = pos;
            // Selection is posted 100 ms later instead of set at once, so it runs after the
            // current setup pass on the UI thread.
            viewPager.postDelayed(() -> viewPager.setCurrentItem(selectedTab, true), 100);
        } else
            viewPager.postDelayed(() -> viewPager.setCurrentItem(0, true), 100);

        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Tab colours are applied only when the whole config chain is present. Unselected titles
        // use the title colour at alpha 200 and selected ones use it at full opacity.
        if (app != null && app.getConfig() != null && app.getConfig().getUi() != null && app.getConfig().getUi().getColors() != null && app.getConfig().getUi().getColors().getHeader() != null) {

            tabLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            tabLayout.setTabTextColors(AppUtils.getColorWithAlpha(app.getConfig().getUi().getColors().getHeader().getTitle(), 200, activity), Color.parseColor(app.getConfig().getUi().getColors().getHeader().getTitle()));
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getTitle()));
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs hides the keyboard and empties the shared status selection. The
                // new page's row selection is cleared only after drafts have loaded.
                hideKeyboard();
                viewPager.setCurrentItem(tab.getPosition());
                selectedStatuses.clear();
                BaseFragment listFragment = pagerAdapter.getCurrentFragment();
                if (listFragment instanceof TaskListFragment && isDraftsLoaded()) {
                    ((TaskListFragment) listFragment).clearSelection();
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
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task, container, false);
        // The reference captured here is the one the anonymous listeners and child pages receive.
        self = this;
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    @Override
    public Calendar getStartDate() {
        if (dateFilterCleared)
            return null;
        return startDate;
    }

    @Override
    public void onFiltersLoaded(Map<String, GenericSubFilter> result) {
        if (filterView != null) {
            filtersLayout.removeAllViews();
            if (result != null && !result.isEmpty())
                filtersLayout.setVisibility(View.VISIBLE);
            else
                filtersLayout.setVisibility(View.GONE);
            filtersLayout.addView(filterView.buildView(result, self));
            loadData();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void applyRange(Calendar startCal, Calendar endCal, String duration, String rangeLabel, String tabKey) {
        dateFilterCleared = false;
        this.startDate = startCal;
        this.endDate = endCal;
        this.tabFilter = tabKey;

        if (startDate != null) {
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 00);
            startDate.set(Calendar.SECOND, 00);
        }
        if (endDate != null) {
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
        }
        startMillis = startDate != null ? startDate.getTimeInMillis() : null;
        endMillis = endDate != null ? endDate.getTimeInMillis() : null;

        filterLayout.setVisibility(View.VISIBLE);
        String dateRange = null;
        if (this.startDate != null && endDate != null) {
            dateRange = DateFormats.dateTimeFormat.format(this.startDate.getTime()) + " To " + DateFormats.dateTimeFormat.format(endDate.getTime());
        } else if (this.startDate != null) {
            dateRange = AppUtils.localize(activity, getResources().getString(R.string.start_date)) + " : " + DateFormats.dateTimeFormat.format(this.startDate.getTime());
        } else if (endDate != null) {
            dateRange = AppUtils.localize(activity, getResources().getString(R.string.end_date)) + " : " + DateFormats.dateTimeFormat.format(endDate.getTime());
        }

        dateFilterText.setVisibility(View.VISIBLE);
        dateFilterText.setText(dateRange);
        reloadTasks();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void applyKeyword(String range) {
        this.tabFilter = range;
        startMillis = null;
        endMillis = null;
        filterLayout.setVisibility(View.GONE);
        reloadTasks();
    }

    /**
     * These filter variants are ignored on this screen.
     */
    @Override
    public void applyRangeWithParams(Calendar startDate, Calendar endDate, String startDateType, LinkedHashMap<String, Object> parameters) {

    }

    @Override
    public void applyFullFilter(Calendar startDate, Calendar endDate, String duration, String startDateType, String endDateType, String filterTask, boolean status, boolean jobTime, String tag, KeyValue sortKey) {

    }

    @Override
    public void applyRangeWithKey(Calendar startCal, Calendar endCal, String duration, String startDate, String tabKey, KeyValue sortKey) {

    }

    @Override
    public void onLocationDataSubmitted(Location location, String data, MulImageData extData, boolean isPunchIn, boolean isStartDay) {
        lastLocation = location;
        pendingPunchData = data;
        punchIn(isPunchIn);
    }

    @Override
    public void onLocationNoteSubmitted(Location location, String data, boolean isOutSideCheckIn, String tag) {
    }

    @Override
    public void onProgress(int flag) {
        // The flag passes through unchanged and comes back in onResponse.
        ApiCaller.getInstance().punchInOut(this, punchInOut, app.getEmployee(), flag);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestData, int flag) {
        // Progress is hidden before the check, so it also goes away on a rejected response.
        AppUtils.hideProgress(activity);
        if (AppUtils.checkResponse(this, requestData, response, activity, true, flag)) {
            // When the check passes, the response is cast to PunchResponse. Its punch state and
            // app settings are copied to both the config's employee response and the employee,
            // which keeps the two in step. The screen then reloads, refreshes the menu, stops the
            // offline timer and opens a new task dialog.
            PunchResponse punchData = (PunchResponse) response;
            if (punchData != null) {
                ToastHelper.getInstance(activity).showWithDuration(punchData.getMsg(), Toast.LENGTH_LONG);
                app.getConfig().getEmployeeResponse().setPunchInOutResponse(punchData);
                app.getEmployee().setPunchInOutResponse(punchData);

                app.getConfig().getEmployeeResponse().setAppSettings(punchData.getAppSettings());
                app.getEmployee().setAppSettings(punchData.getAppSettings());

                loadData();
                activity.refreshMenu();
                activity.stopOfflineTimer();
                activity.showTaskDetailDialog((String) null, true);
            }
        }
    }

    @Override
    public void onFiltersApplied(Map<String, GenericSubFilter> result) {
        if (filterView != null) {
            filtersLayout.removeAllViews();
            if (result != null && !result.isEmpty())
                filtersLayout.setVisibility(View.VISIBLE);
            else
                filtersLayout.setVisibility(View.GONE);
            filtersLayout.addView(filterView.buildView(result, self));
            reloadTasks();
        }
    }
}
