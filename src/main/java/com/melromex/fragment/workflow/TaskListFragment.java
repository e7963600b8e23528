/*
 * Shows a paged, filterable list of tasks and blocks task creation until the employee has punched
 * in. Every list load goes through onProgress(0), which builds a TableState from the page offset
 * and the optional status and createTime filters and calls ApiCaller. The reply comes back to
 * onResponse state 0, which either replaces or appends to the shared tasks list that the adapter
 * renders. Scrolling to the end of the list increments page, and the loading flag stops duplicate
 * requests. When a punch-in is required and the state is not "IN", the add button starts the
 * location flow, which runs through onLocationDataSubmitted, submitPunch, onProgress(1) and
 * onResponse state 1. Date filters arrive from DateFilterDialog through applyRange and
 * applyKeyword.
 */
package com.melromex.fragment.workflow;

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
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.adapter.TaskListAdapter;
import com.melromex.api.listener.ResultListener;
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

/**
 * Acts as its own listener for list scrolling, task clicks, location results and date-filter
 * results, so each of those paths ends in a method of this class.
 */
public class TaskListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, TaskListAdapter.OnTaskClickListener, LocationSubmitCallback, DateRangeFilterView {

    private RelativeLayout filterLayout;
    private SwipeRefreshLayout refreshLayout;
    private TaskListFragment self;
    private HorizontalScrollView statusScroll;
    private LinearLayout statusLayout;
    /**
     * Handed to DateFilterDialog as the current choice and set by applyRange, applyKeyword and the
     * reset button; it is reset to "ALL" in initViews and on reset.
     */
    public String selectedType = "ALL";
    /**
     * The date pair is sent to the server only when both ends are set; a single date changes only
     * the label text.
     */
    private Calendar startDate = null;
    private Calendar endDate = null;
    private RelativeLayout errorLayout;
    private ProgressBar progressBar;
    private FontTextView errorMessage;
    private TaskListAdapter adapter;
    /**
     * Starts true so onScroll cannot request a page before the first response arrives; onResponse
     * clears it on every reply, including invalid ones.
     */
    private boolean loading = true;
    /**
     * The same list object is given to the adapter and is never reassigned, so every clear or
     * addAll must be followed by notifyDataSetChanged.
     */
    private List<TaskList> tasks = new ArrayList<>();
    /**
     * Zero-based page index; the request offset is page * pageSize, so page 2 asks for rows 40 to
     * 59.
     */
    private int page = 0;
    private int pageSize = 20;
    /**
     * Copied from the server's isHm flag; onScroll fetches another page only while this is true.
     */
    private boolean hasMore = false;
    private WorkflowEntityDetailActivity activity;
    /**
     * Built by submitPunch and read by onProgress(1), so it must be set before state 1 is
     * requested.
     */
    private PunchInOut punchInOut;
    private FontTextView dateFilterText;
    private Location location;
    /**
     * Holds the note string from onLocationDataSubmitted; submitPunch passes it into PunchData and
     * then clears it.
     */
    private String pendingPhotoPath;
    /**
     * A null or "ALL" value adds no status filter to the request; otherwise the key is sent as an
     * EQUAL filter on "status".
     */
    private String selectedStatusKey = null;

    /**
     * createView must run first, because the adapter and the click handlers use activity
     * and self, which are assigned there.
     */
    @Override
    public void initViews() {
        // The date filter is cleared each time the views are built, but the chosen status key is
        // kept.
        selectedType = "ALL";
        startDate = null;
        endDate = null;
        statusScroll = (HorizontalScrollView) findView(R.id.hsv);
        statusLayout = (LinearLayout) findView(R.id.ll_types);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.accentColor);
        progressBar = (ProgressBar) findView(R.id.pb_task);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorMessage = (FontTextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadTasks();
            }
        });
        StickyListHeadersListView lv_mapping = (StickyListHeadersListView) findView(R.id.lv_task);
        // The adapter shares the tasks list, so the list changes made in reloadTasks and
        // onResponse show up after notifyDataSetChanged.
        adapter = new TaskListAdapter(activity, tasks, app, null);
        lv_mapping.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        lv_mapping.setOnScrollListener(self);
        adapter.setOnTaskClickListener(this);
        // The status defaults to the first configured task status only while none is chosen, so a
        // status picked earlier survives a rebuild of the views.
        if (app.getLoginResponse().getEmployeeResponse().getTaskStatus() != null && app.getLoginResponse().getEmployeeResponse().getTaskStatus().size() > 0 && selectedStatusKey == null) {
            selectedStatusKey = app.getLoginResponse().getEmployeeResponse().getTaskStatus().get(0).getKey();
        }
        // The button color comes from the header background when the UI uses backgrounds, and from
        // the slider color otherwise; Color.parseColor throws IllegalArgumentException on a string
        // it cannot parse.
        int bgColor=0;
        if (app.getLoginResponse().getUi().isBg()) {
            bgColor = Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getBg());
        } else {
            bgColor = Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getSlider());
        }
        FloatingActionButton fab_add = (FloatingActionButton) findView(R.id.fab_add);
        fab_add.setBackgroundTintList(ColorStateList.valueOf(bgColor));
        // Picks white or black for the icon so that it contrasts with the tint.
        if (AppUtils.isDarkColor(bgColor)) {
            fab_add.setColorFilter(Color.WHITE);
        } else {
            fab_add.setColorFilter(Color.BLACK);
        }
        fab_add.hide();
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Task creation is allowed straight away when punch-in is not required or the
                // current punch state is "IN"; in any other case the user must confirm a punch-in
                // first.
                if(!app.getLoginResponse().getEmployeeResponse().isPunchInRequired()) {
                    activity.showPlaceDialog(null, true);
                }else if(app.getEmployee().getPunchInOutResponse().getPunchState().equals("IN")) {
                    activity.showPlaceDialog(null, true);
                }else {
                    // A punch-in is required before a task can be created
                    ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                        @Override
                        public void onStop() {
                            // Drops any earlier location fix so that submitPunch only uses the one
                            // delivered by the new location flow.
                            location = null;
                            activity.startLocationFlow(self);
                        }

                        @Override
                        public void onStart() {
                        }
                    },AppUtils.localize(activity,getResources().getString(R.string.punch_in_required)),AppUtils.localize(activity,getResources().getString(R.string.punch_in_to_proceed)),null).
                            show(activity.getSupportFragmentManager(), AppUtils.localize(activity,getResources().getString(R.string.confirm)));
                }
            }
        });

        filterLayout = (RelativeLayout) findView(R.id.rl_filter);
        filterLayout.setBackgroundColor(Color.WHITE);
        dateFilterText = (FontTextView) findView(R.id.tv_date_filter);
        dateFilterText.setTextColor(Color.BLACK);

        ImageView resetFilter = (ImageView) findView(R.id.iv_reset_filter);
        resetFilter.setColorFilter(Color.BLACK);
        resetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the cleared flag makes getStartDate and getEndDate return null to the
                // dialog; the date fields are nulled so the next request carries no createTime
                // filter.
                dateFilterCleared = true;
                startDate = null;
                endDate = null;
                selectedType="ALL";
                filterLayout.setVisibility(View.GONE);
                loadData();
            }
        });
        dateFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDateFilter();
            }
        });
    }

    @Override
    protected void loadData() {
        reloadTasks();
    }

    /**
     * Resets to the first page and empties the list right away, so the old rows disappear while
     * the new request runs; onResponse then treats the reply as page 0 and replaces the list.
     */
    private void reloadTasks() {
        page = 0;
        tasks.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    /**
     * Passes this fragment as the DateRangeFilterView, so the dialog's choice comes back through
     * applyRange or applyKeyword.
     */
    public void openDateFilter() {
        new DateFilterDialog(activity, self, false, selectedType, true);
    }

    @Override
    public Calendar getStartDate() {
        // Once reset has been pressed, null is reported here until applyRange clears the flag
        // again.
        if (!dateFilterCleared) {
            return startDate;
        }
        return null;
    }

    /**
     * Set by the reset button and cleared by applyRange.
     */
    private boolean dateFilterCleared=false;

    @Override
    public Calendar getEndDate() {
        if (!dateFilterCleared) {
            return endDate;
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Example: with 20 tasks loaded, firstVisibleItem 12 and visibleItemCount 8 give 20, which
     * reaches a totalItemCount of 20. The code then moves to page 1 and requests offset 20.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the end of the list is visible
        if (!loading) {
            if (totalItemCount != 2 && tasks.size() > 0 && hasMore) {
                if (totalItemCount > 0) {
                    if (totalItemCount <= (firstVisibleItem + visibleItemCount)) {
                        if (pageSize == 20) {
                            progressBar.setVisibility(View.VISIBLE);
                            // loading is set before the request is made, so further scroll events
                            // during the fetch do nothing until onResponse clears the flag.
                            loading = true;
                            page++;
                            onProgress(0);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }

            }
        }

    }

    /**
     * The error panel is shown over the list and stays visible until reloadTasks hides it.
     */
    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task_list, container, false);
        self = this;
        activity = (WorkflowEntityDetailActivity) getActivity();

    }


    @Override
    public void applyRange(Calendar startDate, Calendar endDate, String startDate2, String endDate2, String type) {
        dateFilterCleared=false;
        this.selectedType = type;
        this.startDate = startDate;
        this.endDate = endDate;
        // Only a complete range is widened to whole days: the start goes to 00:00:00 and the end
        // to 23:59:59, so the end date is included in the filter.
        if (this.startDate != null && this.endDate != null) {
            this.startDate.set(Calendar.HOUR_OF_DAY, 0);
            this.startDate.set(Calendar.MINUTE, 0);
            this.startDate.set(Calendar.SECOND, 0);

            this.endDate.set(Calendar.HOUR_OF_DAY, 23);
            this.endDate.set(Calendar.MINUTE, 59);
            this.endDate.set(Calendar.SECOND, 59);
        }
        filterLayout.setVisibility(View.VISIBLE);
        // The label shows "start To end" for a full range, or a localized single-date label when
        // only one end is set. When both ends are null the text is set to null.
        String range = null;
        if (this.startDate != null && this.endDate != null) {
            range = DateFormats.dateFormat.format(this.startDate.getTime()) + " To " + DateFormats.dateFormat.format(this.endDate.getTime());
        } else if (this.startDate != null) {
            range = AppUtils.localize(activity,getResources().getString(R.string.start_date)) + " : " + DateFormats.dateFormat.format(this.startDate.getTime());
        } else if (this.endDate != null) {
            range = AppUtils.localize(activity,getResources().getString(R.string.end_date)) + " : " + DateFormats.dateFormat.format(this.endDate.getTime());
        }

        dateFilterText.setText(range);
        // Always reloads from page 0 with the new dates.
        loadData();
    }

    @Override
    public void applyKeyword(String selectedKeyword) {
        this.selectedType = selectedKeyword;
        startDate = null;
        endDate = null;
        filterLayout.setVisibility(View.GONE);
        loadData();
    }

    @Override
    public void applyRangeWithKey(Calendar startDate, Calendar endDate, String startDate2, String endDate2, String type, KeyValue key) {

    }

    @Override
    public void applyRangeWithParams(Calendar startDate, Calendar endDate, String type, LinkedHashMap<String, Object> params) {

    }

    @Override
    public void applyFullFilter(Calendar startDate, Calendar endDate, String startDate2, String endDate2, String type, String region, boolean isActive, boolean isInactive, String text, KeyValue KeyValues) {

    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo req, int state) {
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        loading = false;
        switch (state) {
            case 0:
                // Page 0 replaces the list, shows an error when it is empty and rebuilds the
                // status tabs. Later pages only append rows.
                if (page == 0) {
                    if (AppUtils.isValidResponse(this, req, response, activity, false, state)) {
                        TaskListResponse resp = (TaskListResponse) response;
                        hasMore = resp.isHm();
                        tasks.clear();
                        tasks.addAll(resp.getData());
                        if (tasks.isEmpty()) {
                            String em = response.getEd();
                            // Shows the server's error text when it is present; otherwise it shows
                            // the localized no-task message.
                            showError(!AppUtils.isNotEmpty(em) ? AppUtils.localize(activity,getResources().getString(R.string.no_task_found)) : em);
                        }
                        adapter.notifyDataSetChanged();
                        // The tabs are redrawn after each first-page load, so a newly picked
                        // status is highlighted once its results arrive.
                        buildStatusTabs();
                    }
                } else {
                    if (AppUtils.isValidPagedResponse(this, req, response, activity, state)) {
                        TaskListResponse resp = (TaskListResponse) response;
                        // An empty later page changes nothing, including hasMore.
                        if (!resp.getData().isEmpty()) {
                            tasks.addAll(resp.getData());
                            adapter.notifyDataSetChanged();
                            hasMore = resp.isHm();
                        }
                    } else {
                        page--;
                    }
                }
                break;
            case 1:
                // Punch reply: the returned punch state and app settings are written to both the
                // login employee response and the app employee, so the next tap on the add button
                // sees "IN".
                if (AppUtils.isValidResponse(this, req, response, activity, true, state)) {
                    PunchResponse punchInOutResponse = (PunchResponse) response;
                    if (punchInOutResponse != null) {
                        ToastHelper.getInstance(activity).
                                showWithDuration(punchInOutResponse.getMsg(),
                                        Toast.LENGTH_LONG);
                        app.getLoginResponse().getEmployeeResponse().setPunchInOutResponse(punchInOutResponse);
                        app.getEmployee().setPunchInOutResponse(punchInOutResponse);
                        app.getLoginResponse().getEmployeeResponse().setAppSettings(punchInOutResponse.getAppSettings());
                        app.getEmployee().setAppSettings(punchInOutResponse.getAppSettings());
                        // Refreshes the list and then opens the place dialog, so task creation
                        // goes on right after a successful punch-in.
                        loadData();
                        activity.showPlaceDialog(null, true);
                    }
                }
                break;
        }

    }

    private void buildStatusTabs() {
        // Clears the old tabs first, because this runs after every successful first-page load.
        statusLayout.removeAllViews();
        if (app.getLoginResponse().getEmployeeResponse().getTaskStatus() != null && !app.getLoginResponse().getEmployeeResponse().getTaskStatus().isEmpty()) {
            statusScroll.setVisibility(View.VISIBLE);
            for (TrackStatus status : app.getLoginResponse().getEmployeeResponse().getTaskStatus()) {
                View statusView = LayoutInflater.from(activity).inflate(R.layout.task_status_item, null);
                FontTextView statusTv = (FontTextView) statusView.findViewById(R.id.tv_status);
                statusTv.setText(status.getValue());
                // The selected tab is filled with the header color, and the other tabs are white
                // with a border in that color. The bg and slider colors swap roles depending on
                // isBg.
                if (app.getLoginResponse().getUi().isBg()) {
                    if (selectedStatusKey != null && selectedStatusKey.equals(status.getKey())) {
                        statusTv.setBackground(AppUtils.getBorderDrawable(Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getBg()), 8, 2, Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getBg())));
                        statusTv.setTextColor(Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getSlider()));
                    } else {
                        statusTv.setBackground(AppUtils.getBorderDrawable(Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getBg()), 8, 2, Color.WHITE));
                        statusTv.setTextColor(Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getBg()));
                    }

                } else {
                    if (selectedStatusKey != null && selectedStatusKey.equals(status.getKey())) {
                        statusTv.setBackground(AppUtils.getBorderDrawable(Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getSlider()), 8, 2, Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getSlider())));
                        statusTv.setTextColor(Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getBg()));
                    } else {
                        statusTv.setBackground(AppUtils.getBorderDrawable(Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getSlider()), 8, 2, Color.WHITE));
                        statusTv.setTextColor(Color.parseColor(app.getLoginResponse().getUi().getColors().getHeader().getSlider()));
                    }

                }
                statusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new key takes effect in the next request, and the highlight updates
                        // when buildStatusTabs runs on the page-0 reply.
                        selectedStatusKey = status.getKey();
                        reloadTasks();
                    }
                });
                statusLayout.addView(statusView);
            }
        } else {
            statusScroll.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgress(int state) {
        switch (state) {
            case 0:
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                TableState tableState = new TableState();
                // Example: page 3 with pageSize 20 gives Pagination(60, 20).
                tableState.setPagination(new TableState.Pagination(page * pageSize, pageSize));
                Map<String, TableFilter> tableFilters = new HashMap<>();
                if (selectedStatusKey != null && !selectedStatusKey.equals("ALL")) {
                    tableFilters.put("status", new TableFilter(FilterType.DYNAMIC, FilterOperation.EQUAL,selectedStatusKey));
                }
                if (startDate != null && endDate != null) {
                    // The range is sent as the start and end epoch milliseconds joined by a
                    // hyphen, and only when both ends are set.
                    tableFilters.put("createTime", new TableFilter(FilterType.STATIC, FilterType.DATE, FilterOperation.DATE_RANGE, startDate.getTimeInMillis() + "-" + endDate.getTimeInMillis()));
                }
                tableState.setTableFilter(tableFilters);
                ApiCaller.getInstance().loadCustomerTasks(self, tableState, app.getEmployee(),activity.getScreenTitle(), state);
                break;
            case 1:
                ApiCaller.getInstance().punchInOut(this, punchInOut, app.getEmployee(), state);
                break;
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onTaskClick(TaskList task) {
        // Opens the place dialog for the tapped task's id; the add button passes null here
        // instead.
        activity.showPlaceDialog(task.getId(), true);
    }

    @Override
    public void onLocationDataSubmitted(Location location, String note, MulImageData multiPhotos, boolean isRemote, boolean render) {
        this.location = location;
        this.pendingPhotoPath = note;
        submitPunch(isRemote);
    }

    /**
     * Always sends an "IN" punch. A location fix takes priority over the note, the note over a
     * remote flag, and with none of these no punch is sent and activity.startTask runs instead.
     */
    private void submitPunch(boolean isRemote) {
        punchInOut = new PunchInOut();
        punchInOut.setPunchState("IN");
        if (location != null) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity)), new GeoData(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider(), location.getTime()), pendingPhotoPath));
            AppUtils.showProgressDialog(AppUtils.localize(activity,getResources().getString(R.string.please_wait)), false, activity);
            // Both pending values are cleared before the request, so a later submit cannot reuse
            // them.
            location = null;
            pendingPhotoPath = null;
            onProgress(1);
        } else if (pendingPhotoPath != null) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity)), pendingPhotoPath));
            AppUtils.showProgressDialog(AppUtils.localize(activity,getResources().getString(R.string.please_wait)), false, activity);
            pendingPhotoPath = null;
            location = null;
            onProgress(1);
        } else if (isRemote) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity)), null));
            AppUtils.showProgressDialog(AppUtils.localize(activity,getResources().getString(R.string.please_wait)), false, activity);
            pendingPhotoPath = null;
            location = null;
            onProgress(1);
        } else {
            activity.startTask(null, null, null, false, null);
        }
    }

    @Override
    public void onLocationNoteSubmitted(Location location, String text, boolean validate, String coords) {

    }
}
