/*
 * Shows a paged, swipe-to-refresh list of reports for one tab. The list can be filtered by the
 * report config and sub type held in the parent ReportsFragment. Loads go through onProgress(0),
 * which calls ApiCaller.getReportList with the current page and pageSize. onResponse with tag 0
 * appends the results to the reports list that ReportAdapter reads. reloadFirstPage starts over at
 * page 0, and scrolling to the end increments page and fetches the next one; the loading and
 * hasMore flags decide when another request may start. A response to tag 1, the delete request,
 * reloads the first page.
 */
package com.melromex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.ReportDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.KeyValue;
import com.melromex.model.Reports;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.ReportsResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class ReportListFragment2 extends BaseFragment implements UploadView, AbsListView.OnScrollListener {
    private ReportListFragment2 self;
    private SwipeRefreshLayout swipeRefresh;
    private ListView reportList;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private FontTextView errorMessage;
    private ReportAdapter adapter;
    /**
     * Zero-based page index. onScroll increments it before a next-page request, and onResponse
     * decrements it again when that page fails.
     */
    private int page = 0;
    private int pageSize = 20;
    /**
     * True from the start of a request until its tag-0 response. While set, it blocks swipe
     * refresh and scroll-triggered loads.
     */
    private boolean loading = false;
    /**
     * Taken from the response's isHm flag, and forced to false by an empty later page.
     */
    private boolean hasMore = false;
    /**
     * refreshing is set by a swipe so the entry animation is skipped. ownReports chooses own
     * versus shared reports in the API call.
     */
    private boolean refreshing, ownReports = false;
    /**
     * The single backing list: ReportAdapter reads it, responses append to it and reloadFirstPage
     * clears it.
     */
    private List<Reports> reports = new ArrayList<>();
    private String filterKey = null;
    /**
     * Supplies the filter keys for requests. When null, the list is fetched unfiltered.
     */
    private ReportsFragment filters;

    public ReportListFragment2(String tabKey, ReportsFragment filters) {
        // The "Own" tab lists the user's own reports, any other tab the ones shared with them. A
        // null tabKey throws.
        this.ownReports = tabKey.equals("Own");
        this.filters = filters;
    }

    /**
     * Used when the system re-creates the page. ownReports stays false and filters stays null
     * until createView reads the arguments.
     */
    public ReportListFragment2() {
    }

    /**
     * Clears the list and notifies the adapter before requesting, so old rows disappear at once
     * instead of mixing with the new page. It needs initViews to have run, since adapter and
     * errorLayout are used here.
     */
    private void reloadFirstPage() {
        page = 0;
        reports.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        reportList = (ListView) findView(R.id.lv_reports);
        progressBar = (ProgressBar) findView(R.id.pb_loader);
        errorLayout = findView(R.id.error_layout);
        errorMessage = findView(R.id.error_message);

        adapter = new ReportAdapter();
        reportList.setAdapter(adapter);
        // self was set in createView, which inflates the root view that findView needs, so it is
        // already this fragment here.
        reportList.setOnScrollListener(self);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running load only hides the refresh spinner and starts nothing.
                if (loading) {
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                refreshing = true;
                reloadFirstPage();
            }
        });
    }

    @Override
    protected void loadData() {
        // Clearing refreshing lets the first load play the entry animation.
        refreshing = false;
        reloadFirstPage();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_report_list, container, false);
        self = this;
        // A page the system made again reads its tab back and takes the reports screen holding it.
        if (filters == null && getArguments() != null) {
            // newInstance always stores tabKey; a missing key would give null here and equals
            // would throw.
            ownReports = getArguments().getString("tabKey").equals("Own");
            filters = (ReportsFragment) getParentFragment();
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int tag) {
        switch (tag) {
            case 0:
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                loading = false;
                // The first page replaces the content: it sets hasMore, shows an error when
                // nothing came back, and may animate the list.
                if (page == 0) {
                    if (AppUtils.checkResponse(self, requestInfo, response, activity, false, tag)) {
                        ReportsResponse reportsResponse = (ReportsResponse) response;
                        hasMore = reportsResponse.isHm();
                        // getData must be non-null, since addAll throws on null.
                        reports.addAll(reportsResponse.getData());
                        if (reports.isEmpty()) {
                            String msg = response.getEd();
                            // Uses the response's getEd text when it is non-empty, otherwise the
                            // no_report_found string.
                            showError(!AppUtils.isNotEmpty(msg) ? AppUtils.getText(activity, getResources().getString(R.string.no_report_found)) : msg);
                        }
                        // getActivity() is checked because the response can arrive after the
                        // fragment has left its activity.
                        if (!refreshing && getActivity() != null) {
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_in_up);
                            reportList.startAnimation(animation);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (AppUtils.checkResponse(self, requestInfo, response, activity, tag)) {
                        ReportsResponse reportsResponse = (ReportsResponse) response;
                        // An empty later page ends paging.
                        if (!reportsResponse.getData().isEmpty()) {
                            reports.addAll(reportsResponse.getData());
                            adapter.notifyDataSetChanged();
                            hasMore = reportsResponse.isHm();
                        } else {
                            hasMore = false;
                        }
                    } else {
                        // Undoes the increment from onScroll, so the next scroll to the end asks
                        // for the same page again. For example, page 3 failing sets page back to
                        // 2, and the next trigger requests 3.
                        page--;
                    }
                }
                break;
            case 1:
                AppUtils.dismissDialog(activity);
                // Any non-null reply to the delete request reloads the list from page 0.
                if (response != null) {
                    reloadFirstPage();
                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page when no load is running, the list is not empty, hasMore is set, and
        // the last visible row reaches the end. For example, first 15 plus 5 visible against a
        // total of 20 gives 20 ≤ 20, which triggers page 1 → 2.
        if ((!loading && totalItemCount != 2) && reports.size() > 0) {
            if (hasMore) {
                if (totalItemCount > 0 && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
                    if (pageSize == 20) {
                        progressBar.setVisibility(View.VISIBLE);
                        // Set here before onProgress sets it again, so scroll callbacks fired
                        // during the fetch cannot start a second request.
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

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onProgress(int tag) {
        switch (tag) {
            case 0:
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                if (filters != null) {
                    // Sends the selected report config key and sub type key, each null when the
                    // parent has none chosen.
                    ApiCaller.getInstance().getReportList(self, app.getEmployee(), page, pageSize, ownReports, filters.getReportConfig() != null ? filters.getReportConfig().getKey() : null, filters.getReportSubType() != null ? filters.getReportSubType().getKey() : null, tag);
                } else {
                    ApiCaller.getInstance().getReportList(self, app.getEmployee(), page, pageSize, ownReports, null, null, tag);
                }
                break;
            case 1:
                // Deletes by filterKey and reports back with tag 1.
                ApiCaller.getInstance().deleteReport(self, app.getEmployee(), filterKey, tag);
                break;
        }
    }

    /**
     * The tabKey goes both to the constructor and to the arguments, so a re-created instance can
     * read it back in createView.
     */
    public static BaseFragment newInstance(String tabKey, ReportsFragment filters) {
        ReportListFragment2 fragment = new ReportListFragment2(tabKey, filters);
        Bundle args = new Bundle();
        args.putString("tabKey", tabKey);
        fragment.setArguments(args);
        return fragment;
    }

    public class ReportAdapter extends BaseAdapter {
        /**
         * The holder is reassigned on every getView call, either from a new row or from the
         * recycled view's tag.
         */
        ReportViewHolder holder = new ReportViewHolder();

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public Reports getItem(int position) {
            return reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Reports report = getItem(position);

            if (convertView == null) {

                convertView = activity.getLayoutInflater().inflate(R.layout.reports_item, null);
                holder = new ReportViewHolder();

                holder.title = convertView.findViewById(R.id.tv_title);
                holder.editButton = convertView.findViewById(R.id.iv_edit);
                holder.deleteButton = convertView.findViewById(R.id.iv_delete);
                holder.container = convertView.findViewById(R.id.ll_middle_container);

                convertView.setTag(holder);
            } else {
                holder = (ReportViewHolder) convertView.getTag();
            }

            holder.title.setText(report.getTitle());

            // The click listener is set again on every bind, so a recycled row always opens the
            // report it now shows, passing its id and title.
            holder.container.setOnClickListener(v1 -> {
                Intent intent = new Intent(activity, ReportDetailActivity.class);
                intent.putExtra("id", report.getId());
                intent.putExtra("title", report.getTitle());
                activity.startActivity(intent);
            });

            // The edit and delete buttons are hidden on every row.
            holder.deleteButton.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.GONE);

            // When info is null the recycled container is cleared of the previous row's sub-items.
            if (report.getInfo() != null) {
                populateInfo(holder.container, report.getInfo());
            } else {
                holder.container.removeAllViews();
            }

            return convertView;
        }

        class ReportViewHolder {
            FontBoldTextView title;
            ImageView editButton, deleteButton;
            LinearLayout container;
        }
    }

    /**
     * Clears the container, then inflates one key/value row per entry. An empty or null list
     * leaves the container empty with its visibility unchanged.
     */
    private void populateInfo(LinearLayout container, List<KeyValue> info) {
        container.removeAllViews();
        if (info != null && info.size() > 0) {
            container.setVisibility(View.VISIBLE);
            for (KeyValue keyValue : info) {
                View view = LayoutInflater.from(activity).inflate(R.layout.report_list_sub_items, null);
                TextView tvItem = (FontTextView) view.findViewById(R.id.tv_key);
                TextView tvValue = (FontTextView) view.findViewById(R.id.tv_value);

                tvItem.setText(keyValue.getKey());
                tvValue.setText(keyValue.getValue());
                container.addView(view);
            }
        }
    }
}
