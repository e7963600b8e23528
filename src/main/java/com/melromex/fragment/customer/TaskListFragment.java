/*
 * Shows a customer's tasks in a paged list with sticky headers, status tabs, a date-range filter
 * and a button that starts creating a task, which first asks for a punch-in when the config
 * requires it. Every reload goes through clearList, which resets to page 0 and calls
 * onProgress(0). That call builds a TableState holding the pagination, status filter and date
 * filter and hands it to ApiCaller. The answer arrives in onResponse with code 0, where page 0
 * replaces the list and later pages are appended; scrolling to the end raises pageIndex and
 * requests the next page, guarded by the loading and hasMoreData flags. The punch-in path runs
 * from a confirm dialog through the host activity back into onLocationDataSubmitted, then punchIn
 * and onProgress(1), and a successful reply stores the new punch state, reloads the list and opens
 * the place dialog.
 */
package com.melromex.fragment.customer;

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
import com.melromex.CustomerDetailActivity;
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

/**
 * The fragment is its own request listener, list scroll listener, task click listener, location
 * callback and date-filter target, so every one of these paths reads and writes the same fields
 * below.
 */
public class TaskListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, TaskListAdapter.OnTaskClickListener, LocationSubmitCallback, DateRangeFilterView {

    /**
     * Cast from getActivity() in createView, so the fragment only works inside a
     * CustomerDetailActivity; any other host throws a ClassCastException there.
     */
    private CustomerDetailActivity activity;
    /**
     * Holds this fragment so that anonymous listeners, where this means the listener, can pass the
     * fragment to ApiCaller, the scroll view and the activity.
     */
    private TaskListFragment hostFragment;
    /**
     * Current choice handed to DateFilterDialog. It is set to "ALL" on init and reset, to the
     * range type by applyRange and to the keyword by applyKeyword, but it is never added to the
     * task request.
     */
    public String selectedFilter = "ALL";
    /**
     * Built by punchIn and read by onProgress(1), so punchIn must run before that request is sent.
     */
    private PunchInOut punchInOut;
    private RelativeLayout error_layout, filterLayout;
    private FontTextView error_message, tv_date_filter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar pb_task;
    /**
     * The request offset is pageIndex * pageSize, so pageIndex 2 asks for rows 40 to 59.
     */
    private int pageIndex = 0;
    private int pageSize = 20;
    /**
     * After a reset this makes getStartDate and getEndDate return null until applyRange sets it
     * back to false.
     */
    private boolean dateFilterCleared = false;
    /**
     * Starts true so onScroll cannot page before the first response. onResponse clears it on every
     * reply, and onProgress(0) sets it again.
     */
    private boolean loading = true;
    /**
     * Copied from the response's isHm flag. It stays false until the first page arrives, which
     * keeps scroll paging off.
     */
    private boolean hasMoreData = false;
    private TaskListAdapter adapter;
    /**
     * The same list instance is given to the adapter, so it is only cleared and filled in place,
     * and each change must be followed by notifyDataSetChanged.
     */
    private List<TaskList> taskList = new ArrayList<>();
    /**
     * Key of the selected status tab. When it is null or "ALL", onProgress sends no status filter.
     */
    private String selectedTab = null;
    private LinearLayout ll_types;
    private HorizontalScrollView hsv;

    /**
     * Resets to the first page and starts a request; because pageIndex is 0, onResponse will
     * replace the list rather than append. Hiding the error layout stops an old empty-state
     * message from staying on screen during the reload.
     */
    private void clearList() {
        pageIndex = 0;
        taskList.clear();
        adapter.notifyDataSetChanged();
        error_layout.setVisibility(View.GONE);
        onProgress(0);
    }

    @Override
    public void createView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    )
    {

        rootView = inflater.inflate(
                R.layout.fragment_task_list,
                container,
                false
        );
        // Set here, before initViews wires listeners that rely on it.
        hostFragment = this;
        activity = (CustomerDetailActivity) getActivity();
    }

    /**
     * Location and photo from the activity callback are held here until punchIn uses them; punchIn
     * nulls both after building a request so a later punch cannot reuse them.
     */
    private Location location;
    private String submitPhoto;

    @Override
    public void onStart2() {

    }

    /**
     * Only the location, the photo and the front-camera flag are used; imageData and locationIssue
     * are ignored.
     */
    @Override
    public void onLocationDataSubmitted(Location location, String submitPhoto, MulImageData imageData, boolean isFrontCamera, boolean locationIssue) {
        this.location = location;
        this.submitPhoto = submitPhoto;
        punchIn(isFrontCamera);
    }

    /**
     * Notes are not used on this screen, so the callback does nothing.
     */
    @Override
    public void onLocationNoteSubmitted(Location location, String note, boolean isFrontPunchCam, String locationIssue) {
    }


    @Override
    public void onStop2() {

    }

    /**
     * Rebuilds the status chips from the employee config and runs after every first-page response
     * so the highlight follows selectedTab. When the UI bg flag is set the chips are coloured from
     * the header bg colour, otherwise from the slider colour. The selected chip uses that colour
     * for both colour arguments and takes the other header colour as its text colour; unselected
     * chips pass white as the last colour and use the chosen colour for their text.
     */
    private void populateTabs() {
        ll_types.removeAllViews();
        // With no configured statuses the strip is hidden and selectedTab keeps whatever value it
        // had.
        if (app.getAppConfig().getEmployeeResponse().getTaskStatus() == null || app.getAppConfig().getEmployeeResponse().getTaskStatus().isEmpty()) {
            hsv.setVisibility(View.GONE);
            return;
        }
        hsv.setVisibility(View.VISIBLE);
        for (TrackStatus type : app.getAppConfig().getEmployeeResponse().getTaskStatus()) {
            View layoutTabs = LayoutInflater.from(activity).inflate(R.layout.task_status_item, null);
            final FontTextView tv_status = (FontTextView) layoutTabs.findViewById(R.id.tv_status);
            tv_status.setText(type.getValue());
            if (app.getAppConfig().getUi().isBg()) {
                if (selectedTab != null && selectedTab.equals(type.getKey())) {
                    tv_status.setBackground(AppUtils.getRoundedBackground(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()), 8, 2, Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg())));
                    tv_status.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                } else {
                    tv_status.setBackground(AppUtils.getRoundedBackground(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()), 8, 2, Color.WHITE));
                    tv_status.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                }

            } else {
                if (selectedTab != null && selectedTab.equals(type.getKey())) {
                    tv_status.setBackground(AppUtils.getRoundedBackground(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()), 8, 2, Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider())));
                    tv_status.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                } else {
                    tv_status.setBackground(AppUtils.getRoundedBackground(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()), 8, 2, Color.WHITE));
                    tv_status.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                }
            }
            layoutTabs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picking a tab stores its key and reloads from page 0; the chips are redrawn
                    // only when the new first page arrives.
                    selectedTab = type.getKey();
                    clearList();
                }
            });
            ll_types.addView(layoutTabs);
        }
    }


    @Override
    public void initViews() {
        // Filter state is reset each time the views are set up, so a rebuilt view starts with no
        // date range.
        selectedFilter = "ALL";
        startDate = null;
        endDate = null;
        hsv = (HorizontalScrollView) findView(R.id.hsv);
        ll_types = (LinearLayout) findView(R.id.ll_types);
        swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(TrackApplication.selectedColor, TrackApplication.lightColorAccent);
        pb_task = (ProgressBar) findView(R.id.pb_task);
        error_layout = (RelativeLayout) findView(R.id.error_layout);
        error_message = (FontTextView) findView(R.id.error_message);
        error_message.setTextColor(TrackApplication.selectedColor);

        // Pull-to-refresh restarts from page 0; onResponse stops the spinner whatever the result.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        clearList();
                    }
                }
        );

        StickyListHeadersListView lv_task = (StickyListHeadersListView) findView(R.id.lv_task);
        // The adapter receives taskList itself, which is why the list is never reassigned.
        adapter = new TaskListAdapter(activity, taskList, app, null);
        lv_task.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Makes onScroll drive the paging.
        lv_task.setOnScrollListener(hostFragment);
        adapter.setOnTaskClickListener(this);
        int taskColor;
        // Defaults the tab to the first configured status so the first request is filtered by it;
        // a tab already chosen is kept.
        if (app.getAppConfig().getEmployeeResponse().getTaskStatus() != null && !app.getAppConfig().getEmployeeResponse().getTaskStatus().isEmpty()) {
            if (selectedTab == null) {
                selectedTab = app.getAppConfig().getEmployeeResponse().getTaskStatus().get(0).getKey();
            }
        }
        // Uses the same colour rule as the tabs; the button icon is drawn white on a dark tint and
        // black on a light one.
        if (app.getAppConfig().getUi().isBg()) {
            taskColor = Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg());
        } else {
            taskColor = Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider());
        }
        FloatingActionButton fab_add = (FloatingActionButton) findView(R.id.fab_add);
        fab_add.setBackgroundTintList(ColorStateList.valueOf(taskColor));
        if (AppUtils.isDarkColor(taskColor))
            fab_add.setColorFilter(Color.WHITE);
        else
            fab_add.setColorFilter(Color.BLACK);

        if (AppUtils.getPermission(activity, getResources().getString(R.string.task_create)) == 0) {
            fab_add.show();
        } else {
            fab_add.hide();
        }
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a punch-in requirement, or when the stored punch state is "IN", the
                // place dialog opens with a null id for a new task; otherwise the user must
                // confirm a punch-in first.
                if (!app.getAppConfig().getEmployeeResponse().isPunchInRequired())
                    activity.showPlaceDialog(null, true);
                else {
                    if (app.getEmployeeData().getPunchInOutResponse().getPunchState().equals("IN"))
                        activity.showPlaceDialog(null, true);
                    else {
                        ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                                                                 @Override
                                                                 public void onStart() {

                                                                 }

                                                                 @Override
                                                                 public void onStop() {
                                                                     // When the confirm dialog stops, any old location is
                                                                     // dropped and this fragment is registered with the
                                                                     // activity as the pending LocationSubmitCallback, so
                                                                     // the punch-in result can reach
                                                                     // onLocationDataSubmitted.
                                                                     location = null;
                                                                     activity.setPendingCallback(hostFragment);
                                                                 }
                                                             },
                                        AppUtils.getLabel(activity, getResources().getString(R.string.punch_in_required)),
                                        AppUtils.getLabel(activity, getResources().getString(R.string.punch_in_to_proceed)),null).show(activity.getSupportFragmentManager(), AppUtils.getLabel(activity, getResources().getString(R.string.confirm)));
                    }
                }
            }
        });
        filterLayout = (RelativeLayout) findView(R.id.rl_filter);
        filterLayout.setBackgroundColor(Color.WHITE);
        tv_date_filter = (FontTextView) findView(R.id.tv_date_filter);
        tv_date_filter.setTextColor(Color.BLACK);
        ImageView iv_reset_filter = (ImageView) findView(R.id.iv_reset_filter);
        iv_reset_filter.setColorFilter(Color.BLACK);
        // Clears the date range, marks it cleared, hides the filter bar and reloads without the
        // createTime filter.
        iv_reset_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateFilterCleared = true;
                startDate = null;
                endDate = null;
                selectedFilter = "ALL";
                filterLayout.setVisibility(View.GONE);
                loadData();
            }
        });
        tv_date_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateFilterDialog();
            }
        });
    }

    @Override
    protected void loadData() {
        clearList();
    }

    /**
     * The dialog gets hostFragment as its DateRangeFilterView, so the user's choice comes back
     * through applyRange or applyKeyword; selectedFilter is passed as the current choice.
     */
    public void showDateFilterDialog() {
        DateFilterDialog dateFilterDialog = new DateFilterDialog(activity, hostFragment, false, selectedFilter, true);
    }

    private Calendar startDate = null, endDate = null;

    /**
     * Returns null while the filter is marked cleared, even if startDate is set.
     */
    @Override
    public Calendar getStartDate() {
        if (dateFilterCleared)
            return null;
        return startDate;
    }

    @Override
    public Calendar getEndDate() {
        if (dateFilterCleared)
            return null;
        return endDate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Chooses what the punch-in carries. With a location it sends device info, GeoData and the
     * photo; with only a photo it sends device info and the photo; with neither but the
     * front-camera flag set it sends device info alone. Each of these branches shows the progress
     * dialog, clears the captured data and sends via onProgress(1). In the last case no request is
     * sent and the activity's punch-in dialog is shown again.
     */
    private void punchIn(boolean isFrontPunchCam) {
        punchInOut = new PunchInOut();
        punchInOut.setPunchState("IN");
        if (location != null) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity))
                    , new GeoData(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                    location.getProvider(), location.getTime()), submitPhoto));
            AppUtils.showProgressDialog(AppUtils.getLabel(activity, getResources().getString(R.string.please_wait)), false, activity);
            location = null;
            submitPhoto = null;
            onProgress(1);
        } else if (submitPhoto != null) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity)), submitPhoto));
            AppUtils.showProgressDialog(AppUtils.getLabel(activity, getResources().getString(R.string.please_wait)), false, activity);
            submitPhoto = null;
            location = null;
            onProgress(1);
        } else if (isFrontPunchCam) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity)), null));
            AppUtils.showProgressDialog(AppUtils.getLabel(activity, getResources().getString(R.string.please_wait)), false, activity);
            submitPhoto = null;
            location = null;
            onProgress(1);
        } else
            activity.requestLocation(null, null, null, false, null);

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the end of the list becomes visible
        if (!loading && totalItemCount != 2) {
            // For example, firstVisibleItem 15 and visibleItemCount 6 give 21, so a totalItemCount
            // of 21 counts as reaching the end.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            // Paging needs a non-empty list and a server that reported more rows, so an empty or
            // final page never triggers it.
            if (taskList.size() > 0 && hasMoreData && totalItemCount > 0 && (totalItemCount <= (lastInScreen))) {
                if (pageSize == 20) {
                    pb_task.setVisibility(View.VISIBLE);
                    // Setting loading before the request blocks the repeated onScroll calls that
                    // arrive while the reply is pending, and raising pageIndex first gives
                    // onProgress the next offset.
                    loading = true;
                    pageIndex++;
                    onProgress(0);
                } else
                    pb_task.setVisibility(View.GONE);
            }
        }
    }

    private void setErrorMessageVisible(String text) {
        error_layout.setVisibility(View.VISIBLE);
        error_message.setText(text);
    }

    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int what) {
        // These three resets run for every reply, failures included, so the spinners never stick
        // and scrolling can try again.
        pb_task.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        switch (what) {
            case 0:
                // A first page must pass isValidResponse and then replaces the whole list. When it
                // is empty, the server's ed text is shown, or the no_task_found label if that text
                // is empty.
                if (pageIndex == 0) {
                    if (AppUtils.isValidResponse(this, requestInfo, genericResponse, activity, false, what)) {
                        TaskListResponse mResponse = (TaskListResponse) genericResponse;
                        hasMoreData = mResponse.isHm();
                        taskList.clear();
                        taskList.addAll(mResponse.getData());
                        if (taskList.isEmpty()) {
                            String errorMessage = genericResponse.getEd();
                            if (!AppUtils.isNotEmpty(errorMessage)) {
                                errorMessage = AppUtils.getLabel(activity, getResources().getString(R.string.no_task_found));
                            }
                            setErrorMessageVisible(errorMessage);
                        }
                        adapter.notifyDataSetChanged();
                        populateTabs();
                    }
                } else {
                    // A later page only needs isSuccessResponse and is appended. An empty page
                    // leaves the list as it was; a failed page steps pageIndex back.
                    if (AppUtils.isSuccessResponse(this, requestInfo, genericResponse, activity, what)) {
                        TaskListResponse mResponse = (TaskListResponse) genericResponse;
                        hasMoreData = mResponse.isHm();
                        if (!mResponse.getData().isEmpty()) {
                            taskList.addAll(mResponse.getData());
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        pageIndex--;
                    }
                }
                break;
            // A successful punch-in is stored in both the app config and the employee data along
            // with its app settings, so the next FAB press sees the "IN" state. The list is then
            // reloaded and the place dialog opens to continue the task creation the user started.
            case 1:
                if (AppUtils.isValidResponse(this, requestInfo, genericResponse, activity, true, what)) {
                    PunchResponse punchInOutResponse = (PunchResponse) genericResponse;
                    if (punchInOutResponse != null) {
                        ToastHelper.getInstance(activity).showWithDuration(punchInOutResponse.getMsg(), Toast.LENGTH_LONG);
                        app.getAppConfig().getEmployeeResponse().setPunchInOutResponse(punchInOutResponse);
                        app.getEmployeeData().setPunchInOutResponse(punchInOutResponse);
                        app.getAppConfig().getEmployeeResponse().setAppSettings(punchInOutResponse.getAppSettings());
                        app.getEmployeeData().setAppSettings(punchInOutResponse.getAppSettings());
                        loadData();
                        activity.showPlaceDialog(null, true);
                    }
                }
                break;
        }
    }

    // 0 loads a page of tasks, 1 sends the punch-in request
    @Override
    public void onProgress(int what) {
        // Case 0 builds one request from the current page, tab and dates. Page 1, for instance,
        // gives Pagination(20, 20).
        switch (what) {
            case 0:
                loading = true;
                pb_task.setVisibility(View.VISIBLE);
                TableState tableState = new TableState();
                tableState.setPagination(new TableState.Pagination(pageIndex * pageSize, pageSize));
                Map<String, TableFilter> mapTableFilters = new HashMap<>();
                if (selectedTab != null && !selectedTab.equals("ALL"))
                    mapTableFilters.put("status", new TableFilter(FilterType.DYNAMIC, FilterOperation.EQUAL, selectedTab));
                // The createTime filter is sent only when both dates are set, as the start millis,
                // a hyphen, then the end millis; it reads the fields directly, not getStartDate.
                if (startDate != null && endDate != null)
                    mapTableFilters.put("createTime", new TableFilter(FilterType.STATIC, FilterType.DATE, FilterOperation.DATE_RANGE, startDate.getTimeInMillis() + "-" + endDate.getTimeInMillis()));
                tableState.setTableFilter(mapTableFilters);
                ApiCaller.getInstance().loadCustomerTasks(hostFragment, tableState, app.getEmployeeData(), activity.getScreenTitle(), what);
                break;
            case 1:
                // Sends the PunchInOut that punchIn prepared just before this call.
                ApiCaller.getInstance().punchInOut(this, punchInOut, app.getEmployeeData(), what);
                break;

        }
    }

    @Override
    public void onTaskClick(TaskList taskList) {
        // The place dialog used for creation opens here with the task's id instead of null.
        activity.showPlaceDialog(taskList.getId(), true);
    }

    /**
     * Stores the picked range and reloads from page 0. When both ends are set, the start moves to
     * 00:00:00 and the end to 23:59:59 so whole days are covered, and picking one day for both
     * ends covers exactly that day; milliseconds are left unchanged.
     */
    @Override
    public void applyRange(Calendar calendar, Calendar end, String key, String title, String type) {
        dateFilterCleared = false;
        selectedFilter = type;
        startDate = calendar;
        endDate = end;
        if (startDate != null && endDate != null) {
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
        }
        // The bar is shown in every case. With only one end set, the label names that date, but
        // onProgress sends no date filter because it needs both ends.
        filterLayout.setVisibility(View.VISIBLE);
        String msg = null;
        if (startDate != null && endDate != null) {
            msg = DateFormats.dateTimeFormat.format(startDate.getTime()) + " To " + DateFormats.dateTimeFormat.format(endDate.getTime());
        } else if (startDate != null) {
            msg = AppUtils.getLabel(activity, getResources().getString(R.string.start_date)) + " : " + DateFormats.dateTimeFormat.format(startDate.getTime());
        } else if (endDate != null) {
            msg = AppUtils.getLabel(activity, getResources().getString(R.string.end_date)) + " : " + DateFormats.dateTimeFormat.format(endDate.getTime());
        }
        tv_date_filter.setText(msg);
        loadData();
    }

    /**
     * These filter callbacks are not used by this screen and do nothing.
     */
    @Override
    public void applyRangeWithKey(Calendar start, Calendar end, String key, String title, String type, KeyValue keyValue) {

    }

    @Override
    public void applyFullFilter(Calendar start, Calendar end, String keyword, String title, String type, String module, boolean start_end, boolean regionFilter, String all, KeyValue kv) {

    }

    @Override
    public void applyRangeWithParams(Calendar start, Calendar end, String title, LinkedHashMap<String, Object> selectedProducts) {

    }

    /**
     * Stores the keyword as selectedFilter, clears the start and end dates, hides the bar and
     * reloads, so no range set earlier goes into the request.
     */
    @Override
    public void applyKeyword(String keyword) {
        selectedFilter = keyword;
        startDate = null;
        endDate = null;
        filterLayout.setVisibility(View.GONE);
        loadData();
    }


}
