/*
 * Shows a paged list of attendance records for the person or team open in the host activity,
 * fetched through ApiCaller.loadAttendance. Loading starts in onProgress(0), and onResponse either
 * replaces the list (page 0) or appends to it, after which ReportAdapter redraws rows from the
 * shared reports list. Swipe-to-refresh, the reset icon and a range chosen in DateFilterDialog all
 * go through reloadReports, which resets the page counter and empties the list before asking
 * again. The loading and hasMore flags gate onScroll so that only one next-page request runs at a
 * time, and only while the server reports more data.
 */
package com.melromex.fragment.leave;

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

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.ManpowerDetailActivity;
import com.melromex.TeamDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.DateFilterDialog;
import com.melromex.helper.DateFormats;
import com.melromex.model.AttendanceReport;
import com.melromex.model.KeyValue;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.UploadView;
import com.melromex.response.AttendanceReportResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class AttendanceReportFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener,DateRangeFilterView {
    private RelativeLayout filterLayout;
    /**
     * Holds this fragment itself once createView runs; it serves as scroll listener,
     * DateFilterDialog target and API callback.
     */
    private AttendanceReportFragment loadCallback;
    /**
     * Host activity captured in createView; its type decides which id is sent and which
     * openAttendance is called.
     */
    private FragmentActivity activity;
    private RelativeLayout errorLayout;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private FontTextView errorMessage;
    private FontTextView dateFilterView;
    private ReportAdapter adapter;
    private List<AttendanceReport> reports = new ArrayList<>();
    /**
     * Zero-based page index sent with each request; 0 means the response replaces the list rather
     * than appending to it.
     */
    private int page = 0;
    private int pageSize = 20;
    /**
     * Starts true so onScroll asks for nothing until the first response for request code 0 clears
     * it.
     */
    private boolean loading = true;
    /**
     * Copied from the response's isHm flag; onScroll loads further pages only while it is true.
     */
    private boolean hasMore = false;
    /**
     * Optional date bounds; when null, onProgress sends null in place of a millisecond time.
     */
    private Calendar startDate = null;
    private Calendar endDate = null;
    /**
     * Filter label handed to DateFilterDialog and appended after the range text; it is "ALL"
     * whenever the range is cleared by the reset icon.
     */
    public String filterType = "ALL";
    /**
     * Set by the reset icon so getStartDate and getEndDate return null; applyRange clears it
     * again.
     */
    private boolean filterReset = false;

    @Override
    public void initViews() {
        filterType = "ALL";

        LinearLayout headerLayout = (LinearLayout) findView(R.id.ll_header);
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        filterLayout = (RelativeLayout) findView(R.id.ll_filter);
        dateFilterView = (FontTextView) findView(R.id.tv_date_filter);
        ImageView resetFilter = (ImageView) findView(R.id.iv_reset_filter);
        resetFilter.setColorFilter(getResources().getColor(R.color.white));
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        ListView listRecord = (ListView) findView(R.id.lv_attendance);
        progressBar = (ProgressBar) findView(R.id.pb_report);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorMessage = (FontTextView) findView(R.id.error_message);
        adapter = new ReportAdapter();
        listRecord.setAdapter(adapter);
        listRecord.setOnScrollListener(loadCallback);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadReports();
            }
        });
        resetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterReset = true;
                startDate = null;
                endDate = null;
                filterLayout.setVisibility(View.GONE);
                filterType = "ALL";
                reloadReports();
            }
        });
        dateFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DateFilterDialog(activity, loadCallback,filterType);
            }
        });
        // The header colour comes from the app config, using its bg value when isBg is set and its
        // slider value otherwise; Color.parseColor throws if the string is not a valid colour.
        if(app.getConfig().getUi().isBg()){
            headerLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));}
        else {
            headerLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));} }

    /**
     * Starts over from page 0: empties the list and redraws at once so stale rows vanish, hides
     * any earlier error, then requests the first page through onProgress(0).
     */
    private void reloadReports() {
        page = 0;
        reports.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0); }

    @Override
    protected void loadData() {
        reloadReports(); }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_attendance_report, container, false);
        loadCallback = this;
        activity = getActivity();
        rootView.setBackgroundColor(Color.WHITE);}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading) return;
        if (totalItemCount == 2) return;
        if (reports.size() > 0 && hasMore) {
            // Request the next page once the end of the list is visible
            if (totalItemCount > 0 && totalItemCount <= firstVisibleItem + visibleItemCount) {
                if (pageSize == 20) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Set before the request so further scroll events cannot start a second load
                    // for the same page until onResponse clears the flag.
                    loading = true;
                    page++;
                    onProgress(0);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        } }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestCode) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if (requestCode == 0) {
            // Page 0 replaces the whole list; an empty first page shows the server's ed text, or
            // the localized no-attendance string when ed has no text.
            if (page == 0) {
                if (AppUtils.isValidResponse(this, requestInfo, response, null, false, requestCode)) {
                    AttendanceReportResponse reportResponse = (AttendanceReportResponse) response;
                    hasMore = reportResponse.isHm();
                    if (reportResponse.getData() != null && reportResponse.getData().size() > 0) {
                        reports.clear();
                        reports.addAll(reportResponse.getData());
                        adapter.notifyDataSetChanged();
                    } else {
                        if (reports.isEmpty()) {
                            String error = response.getEd();
                            if (!AppUtils.hasText(error))
                                error = AppUtils.getLocalizedText(activity, getResources().getString(R.string.no_attendance_found));
                            showError(error);
                        }
                    }
                }
            } else {
                // Later pages are appended to the existing rows; a page without rows clears
                // hasMore.
                if (AppUtils.isValidPagedResponse(this, requestInfo, response, null, requestCode)) {
                    AttendanceReportResponse reportResponse = (AttendanceReportResponse) response;
                    if (!reportResponse.getData().isEmpty()) {
                        reports.addAll(reportResponse.getData());
                        adapter.notifyDataSetChanged();
                        hasMore = reportResponse.isHm();
                    } else {
                        hasMore = false;
                    } } else { page--; } }
            // Re-enables onScroll after every request-code-0 response, valid or not, so a failed
            // page does not leave loading stuck at true.
            loading = false;
        }
    }

    @Override
    public void onProgress(int requestCode) {
        if (requestCode == 0) {
            progressBar.setVisibility(View.VISIBLE);
            String id = null;
            if (activity instanceof ManpowerDetailActivity) {
                id = ((ManpowerDetailActivity) activity).getDataId();
            } else if(activity instanceof TeamDetailActivity){
                id = ((TeamDetailActivity) activity).getData();
            }
            // The date bounds go as epoch milliseconds, or null when unset; the result comes back
            // to onResponse through loadCallback.
            ApiCaller.getInstance().loadAttendance(loadCallback,
                    app.getEmployee(),
                    page,
                    pageSize,
                    id,
                    startDate != null ? startDate.getTimeInMillis() : null,
                    endDate != null ? endDate.getTimeInMillis() : null,
                    requestCode);
        } }

    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public Calendar getStartDate() {
        // After a reset this yields null until applyRange runs again; otherwise it is the stored
        // start date.
        return !filterReset ? startDate : null;
    }

    @Override
    public Calendar getEndDate() {
        return !filterReset ? endDate : null;
    }

    @Override
    public void applyRange(Calendar startDate, Calendar endDate, String type, String rangeName, String filterType) {
        filterReset = false;
        this.startDate = startDate;
        this.endDate = endDate;
        this.filterType = filterType;
        if(startDate != null && endDate != null){
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
        filterLayout.setVisibility(View.VISIBLE);
        // The bar reads as the start date, " To ", the end date, both in isoDateFormat, followed
        // by the label for filterType from AppUtils.getFilterLabel.
        dateFilterView.setText(DateFormats.isoDateFormat.format(this.startDate.getTime())+" To "+ DateFormats.isoDateFormat.format(this.endDate.getTime())+ AppUtils.getFilterLabel(activity, filterType));
        } else {
            filterLayout.setVisibility(View.GONE); }
        reloadReports();
    }

    @Override
    public void applyRangeWithParams(Calendar startDate, Calendar endDate, String rangeName, LinkedHashMap<String, Object> params) {

    }

    @Override
    public void applyKeyword(String filterType) {
        this.filterType = filterType;
        startDate = null;
        endDate = null;
        filterLayout.setVisibility(View.GONE);
        loadData();
    }

    @Override
    public void applyRangeWithKey(Calendar startDate, Calendar endDate, String type, String supervisor, String teamId, KeyValue keyValue) {

    }

    @Override
    public void applyFullFilter(Calendar selectedStartDate, Calendar selectedEndDate, String filterName, String filterType, String assignedTo, String groupBy, boolean showEmptyUser, boolean showRoutesOnly, String keyword, KeyValue keyValue2) {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Adapts the shared reports list to my_reports_items rows; getCount and getItem read that list
     * directly, so each change to reports must be followed by notifyDataSetChanged.
     */
    public class ReportAdapter extends BaseAdapter {
        ViewHolder holder = new ViewHolder();

        class ViewHolder {
            FontTextView date;
            FontTextView duration;
            FontTextView dateOut;
            FontTextView punchInTime;
            FontTextView punchInTimeSecondary;
            FontTextView punchOutTime;
            FontTextView punchOutTimeSecondary;
        }

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public AttendanceReport getItem(int i) {
            return reports.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(int i, View view, ViewGroup viewGroup) {
            final AttendanceReport item = getItem(i);
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.my_reports_items, null);
                holder = new ViewHolder();

                holder.date = (FontTextView) view.findViewById(R.id.tv_punch_in_date);
                holder.dateOut = (FontTextView) view.findViewById(R.id.tv_punch_out_date);
                holder.punchInTime = (FontTextView) view.findViewById(R.id.tv_punch_in_time);
                holder.punchInTimeSecondary = (FontTextView) view.findViewById(R.id.tv_punch_in_time_secondary);
                holder.punchOutTime = (FontTextView) view.findViewById(R.id.tv_punch_out_time);
                holder.punchOutTimeSecondary = (FontTextView) view.findViewById(R.id.tv_punch_out_time_secondary);
                holder.duration = (FontTextView) view.findViewById(R.id.tv_duration);
                view.setTag(holder); }
            else {
                holder = (ViewHolder) view.getTag(); }

            holder.duration.setText(item.getDurationS());
            // Same in and out date: one date with both times on the main line. Different dates:
            // the out date and secondary fields appear, the out time moves to
            // punchOutTimeSecondary and punchOutTime is blanked.
            if (item.getDate() != null && item.getDateOut() != null) {
                if (item.getDate().equals(item.getDateOut())) {
                    holder.dateOut.setVisibility(View.GONE);
                    holder.punchInTimeSecondary.setVisibility(View.GONE);
                    holder.punchOutTimeSecondary.setVisibility(View.GONE);
                    holder.date.setText(item.getDate());
                    holder.punchInTime.setText(item.getIn());
                    holder.punchOutTime.setText(item.getOut());
                } else {
                    holder.dateOut.setVisibility(View.VISIBLE);
                    holder.punchInTimeSecondary.setVisibility(View.VISIBLE);
                    holder.punchOutTimeSecondary.setVisibility(View.VISIBLE);
                    holder.date.setText(item.getDate());
                    holder.dateOut.setText(item.getDateOut());
                    holder.punchInTime.setText(item.getIn());
                    holder.punchInTimeSecondary.setText("");
                    holder.punchOutTime.setText("");
                    holder.punchOutTimeSecondary.setText(item.getOut()); }
            } else if (item.getDate() != null && item.getDateOut() == null) {
                holder.dateOut.setVisibility(View.GONE);
                holder.punchInTimeSecondary.setVisibility(View.GONE);
                holder.punchOutTimeSecondary.setVisibility(View.GONE);
                holder.date.setText(item.getDate());
                holder.punchInTime.setText(item.getIn());
                holder.punchOutTime.setText(""); }

            // Date colours follow the same bg-or-slider choice as the header in initViews.
            if(app.getConfig().getUi().isBg()){
                holder.date.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                holder.dateOut.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            } else {
                holder.date.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                holder.dateOut.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }

            // The duration opens a popup with durationMsg only when the item has one.
            if (item.getDurationMsg() != null) {
                holder.duration.setOnClickListener(    v -> {
                        AppUtils.showMessagePopup(v,item.getDurationMsg(),activity,app); });
            } else {
                holder.duration.setOnClickListener(null); }

            // Tapping a row that has an id opens that attendance in whichever of the two host
            // activities is showing.
            if (item.getId() != null) {
                view.setOnClickListener(v -> {
                    if (activity instanceof ManpowerDetailActivity) {
                        ((ManpowerDetailActivity) activity).showMessageDialog(item.getId());
                    } else if(activity instanceof TeamDetailActivity){
                        ((TeamDetailActivity) activity).showLoadingDialog(item.getId());
                    }
                });
            } else {
                view.setOnClickListener(null); }
            return view; }
    }
}
