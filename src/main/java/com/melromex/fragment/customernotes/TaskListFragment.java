/*
 * Shows a lead's tasks in a paged sticky-header list, filtered by a status tab and an optional
 * date range, and lets the user add a task, first punching in when the employee settings require
 * it. initViews wires the views; resetAndReload and end-of-list scrolling both go through
 * onProgress(0), whose answer onResponse either puts in place of the list (page 0) or appends to
 * it. The punch flow runs from the add button's confirm dialog to the activity, back into
 * onLocationDataSubmitted, then punchIn, onProgress(1) and onResponse case 1. Request ids 0 and 1
 * must stay the same in onProgress and onResponse, and both methods share the page, filter and
 * punch fields.
 */
package com.melromex.fragment.customernotes;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melromex.LeadDetailActivity;
import com.melromex.adapter.TaskListAdapter;
import com.melromex.callbacks.LocationSubmitCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.DateFilterDialog;
import com.melromex.helper.DateFormats;
import com.melromex.model.DeviceInfo;
import com.melromex.model.FilterOperation;
import com.melromex.model.FilterType;
import com.melromex.model.GeoData;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.model.TableFilter;
import com.melromex.model.TableState;
import com.melromex.model.TaskList;
import com.melromex.model.TrackStatus;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.UploadView;
import com.melromex.request.PunchData;
import com.melromex.request.PunchInOut;
import com.melromex.response.GenericResponse;
import com.melromex.response.PunchResponse;
import com.melromex.response.TaskListResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TaskListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, TaskListAdapter.OnTaskClickListener, LocationSubmitCallback, DateRangeFilterView {
    private ProgressBar progressBar;
    /**
     * Zero-based page index; onProgress sends page * pageSize as the offset, so page 2 asks for
     * rows 40 to 59.
     */
    private int page = 0;
    private int pageSize = 20;
    /**
     * Starts true so onScroll does nothing until the first response clears it; onProgress(0) sets
     * it again for every fetch.
     */
    private boolean loading = true;
    private TaskListAdapter taskAdapter;
    private RelativeLayout errorLayout;
    private FontTextView errorText, filterText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Copied from response.isHm() in onResponse; onScroll only fetches another page while it is
     * true.
     */
    private boolean he = false;
    /**
     * The adapter holds this same list instance, so it is only cleared and refilled in place,
     * followed by notifyDataSetChanged, and never reassigned.
     */
    private List<TaskList> tasks = new ArrayList<>();
    private LeadDetailActivity leadActivity;
    /**
     * Key of the chosen status tab; null or "ALL" sends no status filter.
     */
    private String selectedStatus = null;
    private HorizontalScrollView hsv;
    /**
     * Built by punchIn and read by onProgress(1); location and notes come from
     * onLocationDataSubmitted and are cleared once a punch request uses them.
     */
    private PunchInOut punchInOut;
    private Location location;
    private String notes;
    private LinearLayout ll_types;
    private TaskListFragment self;
    /**
     * Id of the active date filter, handed to DateFilterDialog; initViews and the reset icon put
     * it back to "ALL".
     */
    public String filterType = "ALL";
    private RelativeLayout filterLayout;
    /**
     * While true, getStartDate and getEndDate report no dates; only applyRange sets it back to
     * false.
     */
    private boolean isClear = false;
    /**
     * onProgress sends a createTime filter only when both ends are set.
     */
    private Calendar startDate = null, endDate = null;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task_list, container, false);
        self = this;
        // The cast throws ClassCastException unless getActivity() returns a LeadDetailActivity; self is kept
        // so the anonymous listeners can pass the fragment on.
        leadActivity = (LeadDetailActivity) getActivity();
    }

    /**
     * Empties the list at once so stale rows vanish, and goes back to page 0 so onResponse puts
     * the new rows in place of the old instead of appending.
     */
    private void resetAndReload() {
        page = 0;
        tasks.clear();
        taskAdapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    /**
     * Runs after every first-page response, so the highlighted tab always follows selectedStatus;
     * the row is hidden when the employee has no task statuses.
     */
    private void buildStatusTabs() {
        ll_types.removeAllViews();
        if (app.getAppData().getEmployeeResponse().getTaskStatus() == null || app.getAppData().getEmployeeResponse().getTaskStatus().isEmpty()) {
            hsv.setVisibility(View.GONE);
            return;
        }
        hsv.setVisibility(View.VISIBLE);
        for (final TrackStatus type : app.getAppData().getEmployeeResponse().getTaskStatus()) {
            View v = LayoutInflater.from(leadActivity).inflate(R.layout.task_status_item, null);
            final FontTextView tvStatus = (FontTextView) v.findViewById(R.id.tv_status);
            tvStatus.setText(type.getValue());
            // isBg decides which header colour is the accent: the selected tab is filled with it,
            // and the others get only a border in it with -1 as the fill argument; the text colour
            // swaps to match.
            if (app.getAppData().getUi().isBg()) {
                if (selectedStatus != null && selectedStatus.equals(type.getKey())) {
                    tvStatus.setBackground(AppUtils.createBorderDrawable(Color.parseColor(app.getAppData().getUi().getColors().getHeader().getBg()), 8, 2, Color.parseColor(app.getAppData().getUi().getColors().getHeader().getBg())));
                    tvStatus.setTextColor(Color.parseColor(app.getAppData().getUi().getColors().getHeader().getSlider()));
                } else {
                    tvStatus.setBackground(AppUtils.createBorderDrawable(Color.parseColor(app.getAppData().getUi().getColors().getHeader().getBg()), 8, 2, -1));
                    tvStatus.setTextColor(Color.parseColor(app.getAppData().getUi().getColors().getHeader().getBg()));
                }
            } else {
                if (selectedStatus != null && selectedStatus.equals(type.getKey())) {
                    tvStatus.setBackground(AppUtils.createBorderDrawable(Color.parseColor(app.getAppData().getUi().getColors().getHeader().getSlider()), 8, 2, Color.parseColor(app.getAppData().getUi().getColors().getHeader().getSlider())));
                    tvStatus.setTextColor(Color.parseColor(app.getAppData().getUi().getColors().getHeader().getBg()));
                } else {
                    tvStatus.setBackground(AppUtils.createBorderDrawable(Color.parseColor(app.getAppData().getUi().getColors().getHeader().getSlider()), 8, 2, -1));
                    tvStatus.setTextColor(Color.parseColor(app.getAppData().getUi().getColors().getHeader().getSlider()));
                }
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new highlight shows only after the reload answers, because
                    // buildStatusTabs runs from onResponse.
                    selectedStatus = type.getKey();
                    resetAndReload();
                }
            });
            ll_types.addView(v);
        }
    }

    /**
     * Builds an "IN" request in one of three forms: with geo data and notes, with notes only, or,
     * when isAuto is set, with neither. Each form shows a blocking progress dialog, clears
     * location and notes so a later attempt cannot reuse them, and sends request 1. With no data
     * and no isAuto, it asks the activity to check the location again instead.
     */
    private void punchIn(boolean isAuto) {
        punchInOut = new PunchInOut();
        punchInOut.setPunchState("IN");
        if (location != null) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(leadActivity)), new GeoData(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider(), location.getTime()), notes));
            AppUtils.showProgressDialog(AppUtils.translate(leadActivity, getResources().getString(R.string.please_wait)), false, leadActivity);
            location = null;
            notes = null;
            onProgress(1);
        } else if (notes != null) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(leadActivity)), notes));
            AppUtils.showProgressDialog(AppUtils.translate(leadActivity, getResources().getString(R.string.please_wait)), false, leadActivity);
            notes = null;
            location = null;
            onProgress(1);
        } else if (isAuto) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(leadActivity)), null));
            AppUtils.showProgressDialog(AppUtils.translate(leadActivity, getResources().getString(R.string.please_wait)), false, leadActivity);
            notes = null;
            location = null;
            onProgress(1);
        } else {
            leadActivity.checkLocationAndProceed(null, null, null, false, null);
        }
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    @Override
    public void initViews() {
        // Date filter state is reset on every setup, but selectedStatus is not, so a chosen tab
        // survives a rebuilt view.
        filterType = "ALL";
        startDate = null;
        endDate = null;
        hsv = (HorizontalScrollView) findView(R.id.hsv);
        ll_types = (LinearLayout) findView(R.id.ll_types);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.accentColor);
        progressBar = (ProgressBar) findView(R.id.pb_task);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorText = (FontTextView) findView(R.id.error_message);
        errorText.setTextColor(TrackApplication.primaryColor);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetAndReload();
            }
        });
        final StickyListHeadersListView lead_list_item = (StickyListHeadersListView) findView(R.id.lv_task);
        // The adapter is given the shared tasks list that onResponse fills.
        taskAdapter = new TaskListAdapter(leadActivity, tasks, app, null);
        lead_list_item.setAdapter(taskAdapter);
        taskAdapter.notifyDataSetChanged();
        // The fragment itself drives paging through onScroll.
        lead_list_item.setOnScrollListener(self);
        taskAdapter.setOnTaskClickListener(this);

        // Picks the first status as the default only when no tab has been chosen yet.
        if (app.getAppData().getEmployeeResponse().getTaskStatus() != null && !app.getAppData().getEmployeeResponse().getTaskStatus().isEmpty()) {
            if (selectedStatus == null) {
                selectedStatus = app.getAppData().getEmployeeResponse().getTaskStatus().get(0).getKey();
            }
        }

        // Uses the same accent choice as the status tabs; the icon is white on a dark tint and
        // black otherwise, so it stays readable.
        int col;
        if (app.getAppData().getUi().isBg()) {
            col = Color.parseColor(app.getAppData().getUi().getColors().getHeader().getBg());
        } else {
            col = Color.parseColor(app.getAppData().getUi().getColors().getHeader().getSlider());
        }

        FloatingActionButton fab = (FloatingActionButton) findView(R.id.fab_add);
        fab.setBackgroundTintList(ColorStateList.valueOf(col));
        if (AppUtils.isDarkColor(col)) {
            fab.setColorFilter(Color.WHITE);
        } else {
            fab.setColorFilter(Color.BLACK);
        }
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no punch-in required, or a stored punch state of "IN", the search dialog
                // opens with a null id, whereas onTaskClick passes a task's id; otherwise the user
                // must confirm a punch-in first.
                if (!app.getAppData().getEmployeeResponse().isPunchInRequired()) {
                    leadActivity.showSearchDialog((String) null, true);
                } else {
                    if (app.getStoredEmployee().getPunchInOutResponse().getPunchState().equals("IN")) {
                        leadActivity.showSearchDialog((String) null, true);
                    } else {
                        // A punch-in is required before a task can be added
                        ConfirmDialog punchDialog = ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onStop() {
                                // Clears any earlier location so punchIn waits for fresh data;
                                // self goes to the activity as the LocationSubmitCallback, and its
                                // data comes back through onLocationDataSubmitted.
                                location = null;
                                leadActivity.startPunch(self);
                            }
                        }, AppUtils.translate(leadActivity, getResources().getString(R.string.punch_in_required)), AppUtils.translate(leadActivity, getResources().getString(R.string.punch_in_to_proceed)), null);
                        punchDialog.show(leadActivity.getSupportFragmentManager(), AppUtils.translate(leadActivity, getResources().getString(R.string.confirm)));
                    }
                }
            }
        });

        filterLayout = (RelativeLayout) findView(R.id.rl_filter);
        filterLayout.setBackgroundColor(Color.WHITE);
        filterText = (FontTextView) findView(R.id.tv_date_filter);
        filterText.setTextColor(Color.BLACK);
        final ImageView iv_reset_filter = (ImageView) findView(R.id.iv_reset_filter);
        iv_reset_filter.setColorFilter(Color.BLACK);
        iv_reset_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing sets isClear, drops both dates, hides the filter bar and reloads from
                // page 0 with no date filter.
                isClear = true;
                startDate = null;
                endDate = null;
                filterType = "ALL";
                filterLayout.setVisibility(View.GONE);
                loadData();
            }
        });
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDateFilter();
            }
        });
    }

    @Override
    protected void loadData() {
        resetAndReload();
    }

    public void openDateFilter() {
        // The fragment is the DateRangeFilterView, so choices come back through applyRange or
        // applyKeyword.
        new DateFilterDialog(leadActivity, self, false, filterType, true);
    }

    @Override
    public Calendar getStartDate() {
        // After a reset these report null even if a range was stored before.
        if (!isClear) {
            return startDate;
        }
        return null;
    }

    @Override
    public Calendar getEndDate() {
        if (!isClear) {
            return endDate;
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Asks for the next page only when no fetch is in flight, the list has rows, he is true, and
     * the last row is visible. For example, with 20 rows, firstVisibleItem 12 and visibleItemCount
     * 8, 12 + 8 >= 20, so page goes from 0 to 1 and rows 20 to 39 are requested.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the end of the list is reached
        if (!loading && totalItemCount != 2 && tasks.size() > 0 && he) {
            if (totalItemCount > 0 && totalItemCount <= (firstVisibleItem + visibleItemCount)) {
                if (pageSize == 20) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Set before the request, so the many scroll callbacks that follow during the
                    // fetch cannot ask for the same page twice.
                    loading = true;
                    page++;
                    onProgress(0);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void showError(String errorMsg) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(errorMsg);
    }

    @Override
    public void applyRange(Calendar from, Calendar to, String s, String extra, String id) {
        isClear = false;
        filterType = id;
        startDate = from;
        endDate = to;
        if (startDate != null && endDate != null) {
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
        }
        filterLayout.setVisibility(View.VISIBLE);
        // Both dates give "start To end", and one date gives a translated label and that date;
        // with neither, the bar shows with null text.
        String filterStr = null;
        if (startDate != null && endDate != null) {
            filterStr = DateFormats.dateTimeFormat.format(startDate.getTime()) + " To " + DateFormats.dateTimeFormat.format(endDate.getTime());
        } else if (startDate != null) {
            filterStr = AppUtils.translate(leadActivity, getResources().getString(R.string.start_date)) + " : " + DateFormats.dateTimeFormat.format(startDate.getTime());
        } else if (endDate != null) {
            filterStr = AppUtils.translate(leadActivity, getResources().getString(R.string.end_date)) + " : " + DateFormats.dateTimeFormat.format(endDate.getTime());
        }
        filterText.setText(filterStr);
        loadData();
    }

    @Override
    public void applyRangeWithKey(Calendar from, Calendar to, String s, String extra, String id, KeyValue selectedKeyValue) {
    }

    @Override
    public void applyRangeWithParams(Calendar from, Calendar to, String s, LinkedHashMap<String, Object> params) {
    }

    @Override
    public void applyFullFilter(Calendar from, Calendar to, String name, String data, String type, String filterId, boolean applyFurtherFlag, boolean showEmailWarning, String email, KeyValue selectedKeyValue) {
    }

    @Override
    public void applyKeyword(String id) {
        filterType = id;
        startDate = null;
        endDate = null;
        filterLayout.setVisibility(View.GONE);
        loadData();
    }

    @Override
    public void onResponse(GenericResponse r, RequestInfo info, int id) {
        // Spinner, pull-to-refresh indicator and the loading flag are cleared before dispatch,
        // whatever the result, so paging can resume even after a failure.
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        loading = false;
        switch (id) {
            case 0:
                // A first page takes the place of the list, shows the server's empty text or a
                // translated fallback when there are no rows, and rebuilds the tabs. Later pages
                // are appended through handlePageResponse, and he is only updated when the page
                // has rows.
                if (page == 0) {
                    if (AppUtils.handleResponse(this, info, r, leadActivity, false, id)) {
                        TaskListResponse response = (TaskListResponse) r;
                        he = response.isHm();
                        tasks.clear();
                        tasks.addAll(response.getData());
                        if (tasks.isEmpty()) {
                            String em = r.getEd();
                            if (!AppUtils.isNotEmpty(em)) {
                                em = AppUtils.translate(leadActivity, getResources().getString(R.string.no_task_found));
                            }
                            showError(em);
                        }
                        taskAdapter.notifyDataSetChanged();
                        buildStatusTabs();
                    }
                } else {
                    if (AppUtils.handlePageResponse(this, info, r, leadActivity, id)) {
                        TaskListResponse response = (TaskListResponse) r;
                        if (!response.getData().isEmpty()) {
                            tasks.addAll(response.getData());
                            taskAdapter.notifyDataSetChanged();
                            he = response.isHm();
                        }
                    } else {
                        page--;
                    }
                }
                break;
            case 1:
                // The punch response is stored both in app data and in the stored employee; the
                // add button reads the stored employee's punch state, so it sees "IN" afterwards.
                // The list then reloads and the search dialog opens.
                if (AppUtils.handleResponse(this, info, r, leadActivity, true, id)) {
                    PunchResponse response = (PunchResponse) r;
                    if (response != null) {
                        ToastHelper.getInstance(leadActivity).showWithDuration(response.getMsg(), Toast.LENGTH_LONG);
                        app.getAppData().getEmployeeResponse().setPunchInOutResponse(response);
                        app.getStoredEmployee().setPunchInOutResponse(response);
                        app.getAppData().getEmployeeResponse().setAppSettings(response.getAppSettings());
                        app.getStoredEmployee().setAppSettings(response.getAppSettings());
                        loadData();
                        leadActivity.showSearchDialog((String) null, true);
                    }
                }
        }
    }

    @Override
    public void onProgress(int id) {
        // Request 0 builds a TableState with offset page * pageSize and size pageSize; page 3
        // gives offset 60 and size 20. A status filter uses DYNAMIC EQUAL on the tab key, and a
        // date filter sends createTime as "startMillis-endMillis". Request 1 sends the punchInOut
        // that punchIn built.
        switch (id) {
            case 0:
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                TableState state = new TableState();
                state.setPagination(new TableState.Pagination(page * pageSize, pageSize));
                Map<String, TableFilter> filters = new HashMap<>();
                if (selectedStatus != null && !selectedStatus.equals("ALL")) {
                    filters.put("status", new TableFilter(FilterType.DYNAMIC, FilterOperation.EQUAL, selectedStatus));
                }
                if (startDate != null && endDate != null) {
                    filters.put("createTime", new TableFilter(FilterType.STATIC, FilterType.DATE, FilterOperation.DATE_RANGE, startDate.getTimeInMillis() + "-" + endDate.getTimeInMillis()));
                }
                state.setTableFilter(filters);
                ApiCaller.getInstance().loadCustomerTasks(self, state, app.getStoredEmployee(), leadActivity.getScreenTitle(), id);
                break;
            case 1:
                ApiCaller.getInstance().punchInOut(this, punchInOut, app.getStoredEmployee(), id);
                break;
        }
    }

    @Override
    public void onTaskClick(TaskList leadId) {
        leadActivity.showSearchDialog(leadId.getId(), true);
    }

    @Override
    public void onLocationNoteSubmitted(Location location, String notes, boolean punch, String state) {

    }

    @Override
    public void onLocationDataSubmitted(Location location, String note, MulImageData mul, boolean sendImage, boolean alert) {
        // sendImage becomes punchIn's isAuto flag: with no location and no note, true still
        // punches in, and false sends the user back to the location check.
        this.location = location;
        this.notes = note;
        punchIn(sendImage);
    }
}
