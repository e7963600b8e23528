/*
 * Shows a paged list of contacts inside WorkflowEntityDetailActivity, fetched 20 rows at a time
 * through ApiCaller.loadLeadContacts. reload resets to page 0 and calls onProgress, which builds a
 * TableState with the row offset and any selected table filters. The API answers through
 * onResponse, which replaces the list for page 0 and appends for later pages. onScroll asks for
 * the next page once the list end is visible and the last response reported more rows, but not
 * while the loading flag is set. Filter changes, search changes, swipe refresh, closing the search
 * bar and a flagged add-dialog dismissal all lead back to reload.
 */
package com.melromex.fragment.workflow;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.adapter.LayoutAdapter;
import com.melromex.callbacks.OrderDataCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.FormDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.GenericFilterDialog;
import com.melromex.model.Customer;
import com.melromex.model.GenericSubFilter;
import com.melromex.model.Layout;
import com.melromex.model.TableState;
import com.melromex.model.TypeOrder;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.FilterApplyListener;
import com.melromex.network.listener.FilterLoadListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.LayoutResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.SelectedFilterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own list scroll listener, API result callback (UploadView) and filter panel
 * listener, so the network layer and dialogs call straight back into this object.
 */
public class ContactListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, OrderDataCallback, FilterApplyListener, FilterLoadListener {
    /**
     * Same object as this, set in createView; used as the listener and callback argument so
     * anonymous classes can pass the fragment itself.
     */
    private ContactListFragment self;
    private WorkflowEntityDetailActivity detailActivity;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    /**
     * Zero-based page last requested; it is also sent as the request code, so onResponse can match
     * a reply to the current page.
     */
    private int page = 0;
    /**
     * Rows per request; with 20, page 2 starts at offset 40.
     */
    private int pageSize = 20;
    /**
     * Starts true so onScroll cannot request more rows before the first load finishes; onProgress
     * sets it and a matching onResponse clears it.
     */
    private boolean loading = true;
    /**
     * Server-reported flag from the latest response (isHm) that gates paging in onScroll.
     */
    private boolean hasMore = false;
    /**
     * Replaced by the list from each page 0 response and appended to on later pages, so its
     * identity changes over time.
     */
    private List<Layout> items = new ArrayList<>();
    private LayoutAdapter adapter;
    private TextView errorMessage;
    private View errorLayout;
    private RelativeLayout searchFilterLayout;
    private FontTextView searchText;
    private FormDialog addDialog;
    private LinearLayout filtersLayout;
    private GenericFilterDialog filterPanel;
    private SelectedFilterView filterBuilder;
    /**
     * Latest accepted response; openAddDialog reads its form from here, so that dialog can only be
     * opened after a first page has loaded.
     */
    private LayoutResponse layoutResponse;
    private ContactRefreshListener refreshListener = new ContactRefreshListener();

    /**
     * Only makes the error view visible; reload is what hides it again.
     */
    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    @Override
    public void initViews() {
        // Created before any response arrives, so filter callbacks and onProgress can use it from
        // the start.
        filterBuilder = new SelectedFilterView(detailActivity);
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);

        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        filtersLayout = (LinearLayout) findView(R.id.ll_filters);
        errorMessage = (TextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        findView(R.id.fab_add).setVisibility(View.GONE);
        progressBar = (ProgressBar) findView(R.id.progressbar);
        ListView listView = (ListView) findView(R.id.listView);

        // The adapter receives refreshListener so actions on a row can trigger loadData and
        // therefore reload.
        adapter = new LayoutAdapter(detailActivity, items, 1, "WORKFLOW_CONTACT", refreshListener);
        listView.setAdapter(adapter);
        // The fragment itself drives infinite scrolling through onScroll.
        listView.setOnScrollListener(self);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh restarts from page 0; onResponse stops the spinner.
                ContactListFragment.this.reload();
            }
        });

        searchFilterLayout = (RelativeLayout) findView(R.id.rl_search_filter);
        searchText = (FontTextView) findView(R.id.tv_search);
        View closeSearch = findView(R.id.iv_search_close);
        closeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the search bar and reloads the list.
                searchFilterLayout.setVisibility(View.GONE);
                reload();
            }
        });
        searchFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the search bar opens the filter panel rather than editing the search
                // text.
                openFilters();
            }
        });
    }

    @Override
    protected void loadData() {
        reload();
    }

    /**
     * Dismisses any dialog still showing, so that only one add form is on screen at a time.
     */
    public void openAddDialog() {
        if (addDialog != null && addDialog.isShowing()) {
            addDialog.dismiss();
            addDialog = null;
        }
        // Form fields, title, submit URL, params and button label all come from the form in the
        // last layout response.
        addDialog = new FormDialog(
                detailActivity,
                layoutResponse.getForm().getFormField(),
                AppUtils.localize(detailActivity, detailActivity.getResources().getString(R.string.add_contact)),
                layoutResponse.getForm().getApiUrl(),
                layoutResponse.getForm().getParam(),
                AppUtils.localize(detailActivity, detailActivity.getResources().getString(R.string.create)), true);

        addDialog.show();
        addDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reloads only when SharedFlags.enabled was set while the dialog was open, and
                // clears the static flag first so each setting causes one reload.
                if (SharedFlags.enabled) {
                    SharedFlags.enabled = false;
                    reload();
                }
            }
        });

    }

    /**
     * Resets to the first page: clears the shown rows and error, shows the progress bar and
     * requests page 0 with request code 0.
     */
    public void reload() {
        page = 0;
        items.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);
        // The request code carries the requested page, so onResponse can drop a response for a
        // page that is no longer current.
        onProgress(0);
    }

    public void openFilters() {
        if (filterPanel != null) {
            // The panel gets a new map holding the current sub-filters rather than filterBuilder's
            // own map. Nothing happens until a response has created filterPanel.
            Map<String, GenericSubFilter> subFilters = new HashMap<String, GenericSubFilter>();
            if (filterBuilder != null)
                subFilters.putAll(filterBuilder.getSubFilters());

            filterPanel.show(self, subFilters);
        }
    }

    @Override
    public void onFiltersLoaded(Map<String, GenericSubFilter> subFilters) {
        if (filterBuilder != null) {
            // Rebuilds the chip row from scratch. The built view is added even for an empty map,
            // in which case the row is hidden.
            filtersLayout.removeAllViews();

            if (subFilters == null || subFilters.isEmpty()) {
                filtersLayout.setVisibility(View.GONE);
            } else {
                filtersLayout.setVisibility(View.VISIBLE);
            }

            filtersLayout.addView(filterBuilder.buildView(subFilters, self));
            // The new filters take effect through reload, whose request reads them back from
            // filterBuilder.
            reload();
        }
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
        detailActivity = (WorkflowEntityDetailActivity) getActivity();
        self = this;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Skips while a request is in flight, when the count is exactly 2, and when no rows are
        // loaded yet.
        if (loading || totalItemCount == 2 || items.size() <= 0)
            return;

        // Load the next page once the end of the list is visible
        if (hasMore) {
            // True when the last visible row is the last row. For example, first 10 plus 10
            // visible against a total of 20 gives 20 <= 20, so page 1 is requested.
            if (totalItemCount > 0 && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
                // pageSize is 20 here, so this branch runs: it advances page and requests it, with
                // the page number as request code.
                if (pageSize == 20) {
                    progressBar.setVisibility(View.VISIBLE);
                    page++;
                    onProgress(page);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onFiltersApplied(Map<String, GenericSubFilter> subFilters) {
        if (filterBuilder != null) {
            filtersLayout.removeAllViews();

            if (subFilters == null || subFilters.isEmpty()) {
                filtersLayout.setVisibility(View.GONE);
            } else {
                filtersLayout.setVisibility(View.VISIBLE);
            }

            filtersLayout.addView(filterBuilder.buildView(subFilters, self));
            reload();
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestCode) {
        // Drops any reply whose request code is not the current page, before touching the spinner
        // or the loading flag.
        if (requestCode != page)
            return;
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;

        // A response whose request code differs from page was returned above, so page matches the
        // page this response was requested for.
        if (page == 0) {
            // If the validity check rejects page 0, the list stays empty and nothing more is done
            // here.
            if (!AppUtils.isValidResponse(self, this, requestInfo, response, detailActivity, requestCode))
                return;

            layoutResponse = (LayoutResponse) response;
            // items now refers to the response's own list, which is handed to the adapter through
            // updateData just below.
            items = layoutResponse.getData();
            hasMore = layoutResponse.isHm();

            // An empty first page shows the server's message in getEd, or the localized
            // no-customer text if that message has no text.
            if (items.isEmpty()) {
                String error = response.getEd();
                if (!AppUtils.hasText(error))
                    error = AppUtils.localize(detailActivity, getResources().getString(R.string.no_customer_found));

                showError(error);
            }

            adapter.updateData(items, layoutResponse.getLayout(), "WORKFLOW_CONTACT", layoutResponse.getShowDetail());
            adapter.notifyDataSetChanged();

            // The filter panel is rebuilt from each accepted response's filter columns.
            filterPanel = new GenericFilterDialog(detailActivity, layoutResponse.getFeColumns());

        } else {
            if (!AppUtils.isValidPageResponse(this, requestInfo, response, detailActivity, false, requestCode)) {
                // Rolls page back so the next scroll to the end requests the same page again;
                // loading is already false.
                page--;
                return;
            }

            layoutResponse = (LayoutResponse) response;
            // An empty later page adds nothing and leaves hasMore unchanged.
            if (layoutResponse.getData().isEmpty())
                return;

            hasMore = layoutResponse.isHm();
            items.addAll(layoutResponse.getData());

            adapter.updateData(items, layoutResponse.getLayout(), "WORKFLOW_CONTACT", layoutResponse.getShowDetail());
            adapter.notifyDataSetChanged();

            filterPanel = new GenericFilterDialog(detailActivity, layoutResponse.getFeColumns());
        }
    }

    @Override
    public void onProgress(int requestCode) {
        loading = true;

        TableState tableState = new TableState();
        // Pagination is offset and size: page 3 gives offset 60, size 20.
        tableState.setPagination(new TableState.Pagination(page * pageSize, pageSize));

        // Table filters are sent only when filterBuilder has a non-empty set.
        if (filterBuilder != null && filterBuilder.getTableFilters() != null && !filterBuilder.getTableFilters().isEmpty()) {
            tableState.setTableFilter(filterBuilder.getTableFilters());
        }

        // The screen title of the host activity is sent with the request.
        ApiCaller.getInstance().loadLeadContacts(self, tableState, app.getConfig(), requestCode, detailActivity.getScreenTitle());
    }

    /**
     * Only searchItem is used: a non-empty value shows it in the search bar, otherwise the bar is
     * hidden; the list reloads either way.
     */
    @Override
    public void onOrderDataLoaded(List<TypeOrder> orderTypes, List<Customer> customers, String searchItem, String countryCode) {
        if (searchItem != null && searchItem.length() > 0) {
            searchFilterLayout.setVisibility(View.VISIBLE);
            searchText.setText(searchItem);
        } else {
            searchFilterLayout.setVisibility(View.GONE);
        }

        reload();
    }

    /**
     * Callback handed to the adapter that maps a row-level refresh onto loadData.
     */
    private class ContactRefreshListener implements RefreshCallback {
        @Override
        public void onRefresh() {
            ContactListFragment.this.loadData();
        }
    }
}
