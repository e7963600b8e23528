/*
 * Shows the attendance report for app.getEmployee() as a paged, pull-to-refresh list that can be
 * narrowed by a date range. Every reload goes through resetList. It zeroes the page, empties
 * attendanceList and calls onProgress(0), which turns startDate and endDate into epoch millis and
 * asks ApiCaller for one page. onResponse then replaces the list for page 0 or appends to it for
 * later pages. onScroll requests the next page when the end is reached and the server flagged more
 * data. The date dialog reports back through applyRange or applyKeyword, and both end in
 * applyDateRange and a fresh first-page load.
 */
package com.melromex.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.DateFilterDialog;
import com.melromex.helper.DateFormats;
import com.melromex.model.AttendanceReport;
import com.melromex.model.KeyValue;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.ActionMarker;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.EventMarker;
import com.melromex.network.listener.UploadView;
import com.melromex.response.AttendanceReportResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The fragment is its own listener for network results, date-filter callbacks and list scrolling,
 * and reportFragment is just this same instance passed wherever a listener is needed.
 */
public class AttendanceReportFragment extends BaseFragment implements ActionMarker, DateRangeFilterView, EventMarker, UploadView, AbsListView.OnScrollListener {

    private SwipeRefreshLayout refreshLayout;
    private AttendanceAdapter adapter;
    private FontTextView dateFilterText;
    private RelativeLayout filterLayout;
    private ProgressBar progressBar;
    /**
     * Backing data for AttendanceAdapter. It is cleared by resetList, and onResponse replaces or
     * extends it, each time followed by notifyDataSetChanged.
     */
    private List<AttendanceReport> attendanceList = new ArrayList<>();
    /**
     * Passed to DateFilterDialog. It becomes fun in applyRange, the keyword in applyKeyword, and
     * goes back to "ALL" in resetFilter.
     */
    public String selectedFilter = "ALL";
    private AttendanceReportFragment reportFragment;
    private Calendar startDate = null;
    private Calendar endDate = null;

    /**
     * Zero-based page index sent to the API. Page 0 makes onResponse replace the list, and any
     * higher page appends to it.
     */
    private int page = 0;
    private int pageSize = 20;
    /**
     * Starts true so onScroll cannot request a second page before the first response arrives.
     * onResponse sets it to false, and onScroll sets it to true again when it asks for the next
     * page.
     */
    private boolean loading = true;
    /**
     * While true, getStartDate and getEndDate report no dates. Only resetFilter sets it and only
     * applyRange clears it.
     */
    private boolean datesCleared = false;
    private boolean hasMore = false;
    /**
     * Recomputed from startDate and endDate on every onProgress call. Null means that side of the
     * range is unbounded.
     */
    private Long startMillis = null;
    private Long endMillis = null;

    private RelativeLayout errorLayout;
    private FontTextView errorText;

    /**
     * Used by pull-to-refresh, loadData, the reset-filter button and applyDateRange. Besides
     * clearing the screen it immediately requests page 0 with the current dates.
     */
    private void resetList() {
        page = 0;
        attendanceList.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    @Override
    public void initViews() {
        LinearLayout toolbar = (LinearLayout) findView(R.id.ll_header);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);

        filterLayout = (RelativeLayout) findView(R.id.ll_filter);
        dateFilterText = (FontTextView) findView(R.id.tv_date_filter);

        ImageView iv_reset_filter = (ImageView) findView(R.id.iv_reset_filter);
        iv_reset_filter.setColorFilter(getResources().getColor(R.color.white));

        refreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);

        ListView listView = (ListView) findView(R.id.lv_attendance);
        progressBar = (ProgressBar) findView(R.id.pb_report);

        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorText = (FontTextView) findView(R.id.error_message);
        errorText.setTextColor(TrackApplication.primaryColor);

        adapter = new AttendanceAdapter();
        listView.setAdapter(adapter);
        // reportFragment is assigned in createView. If initViews ran first, the listener would be
        // null and scrolling would never load further pages.
        listView.setOnScrollListener(reportFragment);
        refreshLayout.setOnRefreshListener(() -> resetList());

        // Clears both the Calendar bounds and the cached millis before reloading, so the next
        // request is sent without any date range.
        iv_reset_filter.setOnClickListener(v -> {
            startDate = null;
            endDate = null;
            startMillis = null;
            endMillis = null;
            resetFilter();
            filterLayout.setVisibility(View.GONE);
            resetList();
        });

        dateFilterText.setOnClickListener(v -> openDatePicker());

        // Color.parseColor throws IllegalArgumentException if the configured header colour string
        // cannot be parsed.
        if (app.getConfig().getUi().isBg()) {
            toolbar.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            toolbar.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
    }

    @Override
    protected void loadData() {
        resetList();
    }
    public void resetFilter() {
        datesCleared = true;
        startDate = null;
        endDate = null;
        selectedFilter = "ALL";
    }

    public void openDatePicker() {
        // Opens the dialog with this fragment as the callback target and the current
        // selectedFilter. The result comes back through applyRange or applyKeyword.
        new DateFilterDialog(activity, reportFragment, selectedFilter);
    }

    public void openFilterDialog() {
        new DateFilterDialog(activity, reportFragment, selectedFilter);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_attendance_report, container, false);
        reportFragment = this;
        rootView.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public Calendar getStartDate() {
        // Returns null after resetFilter even if startDate was set later by applyDateRange alone.
        // Only applyRange makes these getters report dates again.
        return !datesCleared ? startDate : null;
    }

    @Override
    public Calendar getEndDate() {
        return !datesCleared ? endDate : null;
    }

    // Loads the next page once the list has been scrolled to its end.
    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        // Paging needs no request in flight, a non-empty list, hasMore, and the last visible row
        // to be the final row. For example, total 20, first 12 and visible 8 gives 20 <= 20, so
        // page 1 is requested.
        if (!loading && total != 2 && attendanceList.size() > 0) {
            if (hasMore && total > 0 && total <= first + visible) {
                if (pageSize == 20) {
                    progressBar.setVisibility(View.VISIBLE);
                    loading = true;
                    // The page is incremented before onProgress so that the request carries the
                    // new index.
                    page++;
                    onProgress(0);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    /**
     * Builds the filter-bar label from whichever bounds exist: "start To end" for both, or a
     * localized "start date" or "end date" prefix for one. With neither, the bar is hidden and its
     * text set to null.
     */
    public void applyDateRange(Calendar start, Calendar end) {
        startDate = start;
        endDate = end;
        filterLayout.setVisibility(View.VISIBLE);

        String dateText = null;
        if (start != null && end != null) {
            dateText = DateFormats.isoDateFormat.format(start.getTime()) + " To " + DateFormats.isoDateFormat.format(end.getTime());
        } else if (start != null) {
            dateText = AppUtils.localize(activity, getResources().getString(R.string.start_date)) + " : " + DateFormats.isoDateFormat.format(start.getTime());
        } else if (end != null) {
            dateText = AppUtils.localize(activity, getResources().getString(R.string.end_date)) + " : " + DateFormats.isoDateFormat.format(end.getTime());
        } else {
            filterLayout.setVisibility(View.GONE);
        }
        dateFilterText.setText(dateText);
        // The reload picks up the new range because onProgress reads startDate and endDate when it
        // builds the request.
        resetList();
    }

    @Override
    public void applyRangeWithParams(Calendar calendar, Calendar calendar1, String str, LinkedHashMap<String, Object> linkedHashMap) {

    }

    @Override
    public void applyRange(Calendar start, Calendar end, String filter, String key, String fun) {
        // Re-enables the date getters after an earlier resetFilter.
        datesCleared = false;
        startDate = start;
        endDate = end;
        selectedFilter = fun;

        // Only when both bounds are given, the range is widened to whole days. A start at 14:30
        // becomes 00:00:00 and an end at 09:10 becomes 23:59:59, with milliseconds left unchanged.
        // These set calls change the caller's Calendar objects, because startDate and endDate hold
        // the same references.
        if (start != null && end != null) {
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
        }
        applyDateRange(startDate, endDate);
    }

    @Override
    public void applyKeyword(String keyword) {
        // A keyword replaces any date range. Both bounds are cleared before the reload, and
        // datesCleared is left as it was.
        selectedFilter = keyword;
        startDate = null;
        endDate = null;
        applyDateRange(startDate, endDate);
    }

    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int type) {
        // The spinner and refresh indicator are stopped for any response type, including failures.
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        if (type == 0) {
            // The first page goes through a different handleResponse overload that also receives
            // reportFragment.
            if (page == 0) {
                if (AppUtils.handleResponse(reportFragment, this, requestInfo, genericResponse, activity, false, type)) {
                    AttendanceReportResponse attendanceResponse = (AttendanceReportResponse) genericResponse;
                    // On the first page hasMore comes from the response even when no rows came
                    // back, so an empty result stops further paging.
                    hasMore = attendanceResponse.isHm();
                    if (attendanceResponse.getData() != null && attendanceResponse.getData().size() > 0) {
                        attendanceList.clear();
                        attendanceList.addAll(attendanceResponse.getData());
                        adapter.notifyDataSetChanged();
                    } else if (attendanceList.isEmpty()) {
                        String errorMessage = genericResponse.getEd();
                        showError(AppUtils.isEmpty(errorMessage) ? AppUtils.localize(activity, getResources().getString(R.string.no_attendance_found)) : errorMessage);
                    }
                }
            } else {
                if (AppUtils.handleResponse(this, requestInfo, genericResponse, activity, type)) {
                    AttendanceReportResponse attendanceResponse = (AttendanceReportResponse) genericResponse;
                    // Later pages are appended after the rows already shown; an empty later page
                    // ends paging.
                    if (attendanceResponse.getData() != null && !attendanceResponse.getData().isEmpty()) {
                        attendanceList.addAll(attendanceResponse.getData());
                        adapter.notifyDataSetChanged();
                        hasMore = attendanceResponse.isHm();
                    } else {
                        hasMore = false;
                    }
                } else {
                    page--;
                }
            }
            // Cleared for every type 0 response, including ones handleResponse rejected, so a
            // later scroll to the end can request again.
            loading = false;
        }
    }

    @Override
    public void onProgress(int type) {
        if (type == 0) {
            progressBar.setVisibility(View.VISIBLE);
            // Converts the current bounds at request time. After applyRange, that means midnight
            // to 23:59:59 of the chosen days.
            startMillis = (startDate != null) ? startDate.getTimeInMillis() : null;
            endMillis = (endDate != null) ? endDate.getTimeInMillis() : null;
            // The result arrives asynchronously in onResponse with the same type, and page decides
            // whether it replaces or appends.
            ApiCaller.getInstance().loadAttendanceReport(reportFragment, app.getEmployee(), page, pageSize, startMillis, endMillis, type);

        }
    }

    @Override
    public void applyRangeWithKey(Calendar calendar, Calendar calendar1, String str, String str1, String str2, KeyValue keyValue) {

    }

    @Override
    public void applyFullFilter(Calendar calendar, Calendar calendar1, String str, String str1, String str2, String str3, boolean z, boolean z2, String str4, KeyValue keyValue) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    /**
     * Reads attendanceList directly and uses the position as the item id, so ids shift whenever
     * the list is cleared or reloaded.
     */
    public class AttendanceAdapter extends BaseAdapter {

        /**
         * Reassigned on every getView call, either to a fresh holder or to the one stored in the
         * recycled view's tag.
         */
        ViewHolder holder = new ViewHolder();

        @Override
        public int getCount() {
            return attendanceList.size();
        }

        @Override
        public AttendanceReport getItem(int i) {
            return attendanceList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            AttendanceReport item = getItem(position);

            // A row is inflated only when there is no view to recycle. Its child views are found
            // once and kept in the tag for later reuse.
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.my_reports_items, null);
                holder = new ViewHolder();
                holder.tvPunchInDate = view.findViewById(R.id.tv_punch_in_date);
                holder.tvPunchOutDate = view.findViewById(R.id.tv_punch_out_date);
                holder.tvPunchInTime = view.findViewById(R.id.tv_punch_in_time);
                holder.tvPunchInTimeSecondary = view.findViewById(R.id.tv_punch_in_time_secondary);
                holder.tvPunchOutTime = view.findViewById(R.id.tv_punch_out_time);
                holder.tvPunchOutTimeSecondary = view.findViewById(R.id.tv_punch_out_time_secondary);
                holder.tvDuration = view.findViewById(R.id.tv_duration);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.tvDuration.setText(item.getDurationS());

            // When the in and out dates match, the row shows one date with both times on the main
            // line. When they differ, the out date is shown as well, the in time stays on the main
            // line, and the out time moves to tvPunchOutTimeSecondary while tvPunchOutTime is
            // blanked.
            if (item.getDate() != null && item.getDateOut() != null) {
                if (item.getDate().equals(item.getDateOut())) {
                    holder.tvPunchOutDate.setVisibility(View.GONE);
                    holder.tvPunchInTimeSecondary.setVisibility(View.GONE);
                    holder.tvPunchOutTimeSecondary.setVisibility(View.GONE);

                    holder.tvPunchInDate.setText(item.getDate());

                    holder.tvPunchInTime.setText(item.getIn());
                    holder.tvPunchOutTime.setText(item.getOut());

                } else {
                    holder.tvPunchOutDate.setVisibility(View.VISIBLE);
                    holder.tvPunchInTimeSecondary.setVisibility(View.VISIBLE);
                    holder.tvPunchOutTimeSecondary.setVisibility(View.VISIBLE);

                    holder.tvPunchInDate.setText(item.getDate());
                    holder.tvPunchOutDate.setText(item.getDateOut());

                    holder.tvPunchInTime.setText(item.getIn());
                    holder.tvPunchInTimeSecondary.setText("");

                    holder.tvPunchOutTime.setText("");
                    holder.tvPunchOutTimeSecondary.setText(item.getOut());
                }
            } else if (item.getDate() != null && item.getDateOut() == null) {
                holder.tvPunchOutDate.setVisibility(View.GONE);
                holder.tvPunchInTimeSecondary.setVisibility(View.GONE);
                holder.tvPunchOutTimeSecondary.setVisibility(View.GONE);

                holder.tvPunchInDate.setText(item.getDate());
                holder.tvPunchInTime.setText(item.getIn());
                holder.tvPunchOutTime.setText("");
            }

            // The tap handler is attached only when the item has a duration message to show.
            if (item.getDurationMsg() != null) {
                holder.tvDuration.setOnClickListener(v -> AppUtils.showDurationMessage(v, item.getDurationMsg(), activity, app));
            } else {
                holder.tvDuration.setOnClickListener(null);
            }
            return view;
        }

        /**
         * Caches the row's text views so recycled rows skip findViewById.
         */
        class ViewHolder {
            FontTextView tvPunchInDate;
            FontTextView tvPunchOutDate;
            FontTextView tvPunchInTime;
            FontTextView tvPunchInTimeSecondary;
            FontTextView tvPunchOutTime;
            FontTextView tvPunchOutTimeSecondary;
            FontTextView tvDuration;
        }
    }
}
