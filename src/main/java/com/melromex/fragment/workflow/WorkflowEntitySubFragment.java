/*
 * Shows one tab's paged list of workflow entities for the current channel, filtered by a search
 * query and by the table filters held in the parent WorkflowTabFragment. Every reload bumps
 * requestGeneration and sends it as the request code, and page requests reuse it, so onResponse
 * only accepts replies to requests issued since the latest reload. Rows arrive 20 at a time: page
 * 0 replaces the list and later pages append. Each accepted response writes a new filter dialog
 * into the host's filterDataHelper, while filters are read back from the host's filterPanel. The
 * floating button is hidden and the host opens the add flow through openAddDialog.
 */
package com.melromex.fragment.workflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melromex.adapter.LayoutAdapter;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.GenericFilterDialog;
import com.melromex.model.Layout;
import com.melromex.model.TableState;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.LayoutResponse;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements only the API callback and scroll listener; filter handling belongs to the host tab
 * fragment.
 */
public class WorkflowEntitySubFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener {
    private WorkflowEntitySubFragment self;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private int page = 0;
    private boolean loading = true;
    private boolean hasMore = false;
    private List<Layout> items = new ArrayList<>();
    private LayoutAdapter adapter;
    private TextView errorMessage;
    private View errorLayout;
    private final SubEntityRefreshListener refreshListener = new SubEntityRefreshListener();
    /**
     * Sent with each request as the search argument; it may be null.
     */
    private String searchQuery = null;
    /**
     * Parent tab fragment that supplies filters and receives the rebuilt filter dialog; it must be
     * set before onProgress runs.
     */
    private WorkflowTabFragment host;
    /**
     * Counter raised by each reload. For example, a reload sets it to 1 and a scroll sends page 1
     * with code 1. A swipe refresh then raises it to 2, so a late reply carrying code 1 is
     * dropped.
     */
    private int requestGeneration = 0;

    public WorkflowEntitySubFragment(String query, WorkflowTabFragment host) {
        searchQuery = query;
        this.host = host;
    }

    /**
     * Used when the system recreates the page; createView then reads query and host back from the
     * arguments and the parent tab fragment.
     */
    public WorkflowEntitySubFragment() {
    }

    /**
     * Only the query goes into the arguments; the host is passed directly, so the fragment must be
     * a child of a WorkflowTabFragment for the lookup in createView to work after recreation.
     */
    public static WorkflowEntitySubFragment create(String query, WorkflowTabFragment host) {
        WorkflowEntitySubFragment fragment = new WorkflowEntitySubFragment(query, host);
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Makes the error view visible with the given text; reload hides it again.
     */
    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    @Override
    public void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);

        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        // This layout's filter row is looked up but not used; filters live in the host.
        LinearLayout filtersLayout = (LinearLayout) findView(R.id.ll_filters);
        errorMessage = (TextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        FloatingActionButton fab = (FloatingActionButton) findView(R.id.fab_add);

        progressBar = (ProgressBar) findView(R.id.progressbar);
        ListView listView = (ListView) findView(R.id.listView);

        adapter = new LayoutAdapter(activity, items, 1, "WORKFLOWENTITY", refreshListener);
        // The adapter is keyed by the current channel's name, and onResponse sets that key again
        // after each update.
        adapter.setEntityKey(activity.getCurrentChannel().getName());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(self);

        swipeRefresh.setOnRefreshListener(this::reload);

        // The add action is reached through openAddDialog instead of this button.
        fab.hide();
    }

    @Override
    protected void loadData() {
        reload();
    }

    /**
     * Opens the activity's follow-up dialog for the current channel, passing refreshListener so
     * the list can reload afterwards.
     */
    public void openAddDialog() {
        activity.showFollowUpDialog(refreshListener, null, activity.getCurrentChannel().getId(), "Add " + activity.getCurrentChannel().getName());
    }

    public void reload() {
        page = 0;
        items.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The generation is incremented before the request, so responses carrying the previous
        // value are dropped.
        onProgress(++requestGeneration);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_customer, container, false);
        self = this;
        // A null host means the no-argument constructor was used.
        if (host == null) {
            searchQuery = getArguments().getString("query");
            host = (WorkflowTabFragment) getParentFragment();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No paging while a request is pending, when the count is exactly 2, or before any rows
        // exist.
        if (loading || totalItemCount == 2 || items.size() <= 0) {
            return;
        }

        // Load the next page once the end of the list is visible
        if (hasMore) {
            if (totalItemCount > 0 && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
                progressBar.setVisibility(View.VISIBLE);
                page++;
                // Later pages keep the current generation, so they are still accepted until the
                // next reload.
                onProgress(requestGeneration);
            }
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestCode) {
        // Replies tagged with any generation other than the latest are dropped, before the spinner
        // or loading flag change.
        if (requestCode != requestGeneration)
            return;
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;

        // The branch depends on page when the response arrives. Responses to requests made
        // before the latest reload are dropped above.
        if (page == 0) {
            if (!AppUtils.isValidResponse(self, this, requestInfo, response, activity, requestCode))
                return;

            LayoutResponse layoutResponse = (LayoutResponse) response;
            // items is replaced by the response's list and passed to the adapter.
            items = layoutResponse.getData();
            hasMore = layoutResponse.isHm();

            if (items.isEmpty()) {
                String error = response.getEd();
                if (!AppUtils.hasText(error))
                    error = AppUtils.localize(activity, getResources().getString(R.string.no_customer_found));

                showError(error);
            }

            adapter.updateData(items, layoutResponse.getLayout(), "WORKFLOWENTITY", layoutResponse.getShowDetail());
            adapter.setEntityKey(activity.getCurrentChannel().getName());
            adapter.notifyDataSetChanged();

            // Each accepted response gives the host a filter dialog built from its filter columns.
            host.filterDataHelper = new GenericFilterDialog(activity, layoutResponse.getFeColumns());

        } else {
            if (!AppUtils.isValidPageResponse(this, requestInfo, response, activity, false, requestCode)) {
                // Page is rolled back so the next scroll retries it.
                page--;
                return;
            }

            LayoutResponse layoutResponse = (LayoutResponse) response;
            // An empty later page ends paging until the next reload.
            if (layoutResponse.getData().isEmpty()) {
                hasMore = false;
                return;
            }

            hasMore = layoutResponse.isHm();
            items.addAll(layoutResponse.getData());

            adapter.updateData(items, layoutResponse.getLayout(), "WORKFLOWENTITY", layoutResponse.getShowDetail());
            adapter.setEntityKey(activity.getCurrentChannel().getName());
            adapter.notifyDataSetChanged();

            host.filterDataHelper = new GenericFilterDialog(activity, layoutResponse.getFeColumns());
        }
    }

    @Override
    public void onProgress(int requestCode) {
        loading = true;

        TableState tableState = new TableState();
        // Offset is page times 20. Page 1 asks for rows 20 to 39.
        tableState.setPagination(new TableState.Pagination(page * 20, 20));

        // Table filters come from the host's filterPanel and are sent only when non-empty.
        if (host.filterPanel != null && host.filterPanel.getTableFilters() != null && !host.filterPanel.getTableFilters().isEmpty()) {
            tableState.setTableFilter(host.filterPanel.getTableFilters());
        }

        ApiCaller.getInstance().listEntityData(self, tableState, app.getConfig(), requestCode, activity.getCurrentChannel().getId(), searchQuery);
    }

    /**
     * Passed to the adapter and the add dialog; both reach loadData and so start a new generation.
     */
    private class SubEntityRefreshListener implements RefreshCallback {
        @Override
        public void onRefresh() {
            WorkflowEntitySubFragment.this.loadData();
        }
    }
}
