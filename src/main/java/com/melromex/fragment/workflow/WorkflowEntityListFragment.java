/*
 * Shows a paged, filterable list of workflow entities for the activity's current channel, fetched
 * 20 rows at a time with ApiCaller.listEntityData. reload clears the list and requests page 0.
 * onScroll requests further pages while the server reports more rows and no request is pending.
 * onResponse replaces the rows on page 0 and appends them on later pages, each time rebuilding the
 * filter panel from the response. The add button opens the activity's follow-up dialog when the
 * permission check allows it. Filter, search and refresh events all end in reload.
 */
package com.melromex.fragment.workflow;

import android.content.res.ColorStateList;
import android.graphics.Color;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melromex.adapter.LayoutAdapter;
import com.melromex.callbacks.OrderDataCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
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
 * Acts as scroll listener, API callback and filter listener for its own list, so ApiCaller and the
 * filter views report back here.
 */
public class WorkflowEntityListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, OrderDataCallback, FilterApplyListener, FilterLoadListener {
    /**
     * Same object as this, set in createView and passed wherever a listener or callback is
     * required.
     */
    private WorkflowEntityListFragment self;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    /**
     * Zero-based page last requested; it doubles as the request code that onResponse matches
     * against.
     */
    private int page = 0;
    /**
     * True until the first response, so no scroll paging happens before page 0 arrives.
     */
    private boolean loading = true;
    private boolean hasMore = false;
    /**
     * Reassigned to the list of each first-page response; later pages are appended to it.
     */
    private List<Layout> items = new ArrayList<>();
    private LayoutAdapter adapter;
    private TextView errorMessage;
    private View errorLayout;
    private RelativeLayout searchFilterLayout;
    private FontTextView searchText;
    private LinearLayout filtersLayout;
    private GenericFilterDialog filterPanel;
    private SelectedFilterView filterBuilder;

    /**
     * Shared by the adapter and the add dialog so either can trigger a full reload.
     */
    private final EntityRefreshListener refreshHandler = new EntityRefreshListener();

    @Override
    public void initViews() {
        // Exists before any data arrives, so onProgress and the filter callbacks can always read
        // it.
        filterBuilder = new SelectedFilterView(activity);
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);

        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        filtersLayout = (LinearLayout) findView(R.id.ll_filters);
        errorMessage = (TextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        FloatingActionButton fab = (FloatingActionButton) findView(R.id.fab_add);

        progressBar = (ProgressBar) findView(R.id.progressbar);
        ListView listView = (ListView) findView(R.id.listView);

        // The adapter is keyed to the current channel's name; onResponse sets the key again after
        // every data update.
        adapter = new LayoutAdapter(activity, items, 1, "WORKFLOWENTITY", refreshHandler);
        adapter.setEntityKey(activity.getCurrentChannel().getName());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(self);

        // A pull-to-refresh restarts from the first page.
        swipeRefresh.setOnRefreshListener(this::reload);

        // The add button is only shown and themed when creation is permitted
        if (AppUtils.getPermission(activity, getResources().getString(R.string.customer_create)).intValue() == 0) {
            int fabBackgroundColor;
            // The button takes the header background colour when the UI config's isBg is set,
            // otherwise the slider colour; both are colour strings parsed by Color.parseColor.
            if (app.getConfig().getUi().isBg()) {
                fabBackgroundColor = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg());
            } else {
                fabBackgroundColor = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider());
            }
            fab.setBackgroundTintList(ColorStateList.valueOf(fabBackgroundColor));
            // The icon is white on a dark button and black on a light one, so it stays readable.
            boolean isDark = AppUtils.isDarkColor(fabBackgroundColor);
            if (isDark) {
                fab.setColorFilter(Color.WHITE);
            } else {
                fab.setColorFilter(Color.BLACK);
            }
            // The dialog gets refreshHandler, the channel id and a title of "Add " plus the
            // channel name.
            fab.setOnClickListener(v -> activity.showFollowUpDialog(refreshHandler, null, activity.getCurrentChannel().getId(), "Add " + activity.getCurrentChannel().getName()));
        } else {
            fab.hide();
        }

        searchFilterLayout = (RelativeLayout) findView(R.id.rl_search_filter);
        searchText = (FontTextView) findView(R.id.tv_search);
        View closeSearch = findView(R.id.iv_search_close);
        // Closing the search bar hides it and reloads the list.
        closeSearch.setOnClickListener(v -> {
            searchFilterLayout.setVisibility(View.GONE);
            reload();
        });
        searchFilterLayout.setOnClickListener(v -> openFilters());
    }

    @Override
    protected void loadData() {
        reload();
    }

    /**
     * Empties the list and error view, shows progress and requests page 0 with request code 0.
     */
    public void reload() {
        page = 0;
        items.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        onProgress(0);
    }

    public void openFilters() {
        if (filterPanel != null) {
            // The filter panel gets a new map filled from filterBuilder. Before the first accepted
            // response filterPanel is null and the tap does nothing.
            Map<String, GenericSubFilter> subFilters = new HashMap<>();
            if (filterBuilder != null)
                subFilters.putAll(filterBuilder.getSubFilters());

            filterPanel.show(self, subFilters);
        }
    }

    @Override
    public void onFiltersApplied(Map<String, GenericSubFilter> subFilters) {
        if (filterBuilder != null) {
            // Clears the chip row and hides it for an empty or null map, but still adds the newly
            // built view before reloading with the new filters.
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
    public void onFiltersLoaded(Map<String, GenericSubFilter> subFilters) {
        if (filterBuilder != null) {
            // Same rebuild as onFiltersApplied, used when filters are first loaded; it also ends
            // in reload.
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
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_customer, container, false);
        self = this;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Ignores scroll events while a request is pending, when the count is exactly 2, and
        // before any rows exist.
        if (loading || totalItemCount == 2 || items.size() <= 0) {
            return;
        }

        // Load the next page once the end of the list is visible
        if (hasMore) {
            // Reaching the end means first visible plus visible count covers the total. For
            // example, 12 + 8 >= 20 requests the next page.
            if (totalItemCount > 0 && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
                progressBar.setVisibility(View.VISIBLE);
                page++;
                onProgress(page);
            }
        }
    }

    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestCode) {
        // Each request carries its page as the request code; a response for another page is
        // from an earlier request and is dropped.
        if (requestCode != page)
            return;
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;

        // First page versus later page is decided by the current page value at response time. A
        // response from before a reload was dropped above.
        if (page == 0) {
            // A rejected first page leaves the list empty, and no filter panel is built from it.
            if (!AppUtils.isValidResponse(self, this, requestInfo, response, activity, requestCode))
                return;

            LayoutResponse response1 = (LayoutResponse) response;
            // items now holds the response's list, and the adapter receives it through updateData.
            items = response1.getData();
            hasMore = response1.isHm();

            // An empty first page shows getEd from the server, or the localized no-customer
            // message when that has no text.
            if (items.isEmpty()) {
                String error = response.getEd();
                if (!AppUtils.hasText(error))
                    error = AppUtils.localize(activity, getResources().getString(R.string.no_customer_found));

                showError(error);
            }

            adapter.updateData(items, response1.getLayout(), "WORKFLOWENTITY", response1.getShowDetail());
            adapter.setEntityKey(activity.getCurrentChannel().getName());
            adapter.notifyDataSetChanged();

            // The filter panel is recreated from each accepted response's filter columns.
            filterPanel = new GenericFilterDialog(activity, response1.getFeColumns());

        } else {
            if (!AppUtils.isValidPageResponse(this, requestInfo, response, activity, false, requestCode)) {
                // Steps back so a later scroll retries the failed page.
                page--;
                return;
            }

            LayoutResponse response1 = (LayoutResponse) response;
            // An empty later page leaves rows and hasMore as they were.
            if (response1.getData().isEmpty())
                return;

            hasMore = response1.isHm();
            items.addAll(response1.getData());

            adapter.updateData(items, response1.getLayout(), "WORKFLOWENTITY", response1.getShowDetail());
            adapter.setEntityKey(activity.getCurrentChannel().getName());
            adapter.notifyDataSetChanged();

            filterPanel = new GenericFilterDialog(activity, response1.getFeColumns());
        }
    }

    @Override
    public void onProgress(int requestCode) {
        loading = true;

        TableState tableState = new TableState();
        // Offset is page times 20. Page 2 asks for rows 40 to 59.
        tableState.setPagination(new TableState.Pagination(page * 20, 20));

        if (filterBuilder != null && filterBuilder.getTableFilters() != null && !filterBuilder.getTableFilters().isEmpty()) {
            tableState.setTableFilter(filterBuilder.getTableFilters());
        }

        // Requests data for the current channel id; the search argument is null here.
        ApiCaller.getInstance().listEntityData(self, tableState, app.getConfig(), requestCode, activity.getCurrentChannel().getId(), null);
    }

    /**
     * Shows a non-empty searchItem in the search bar or hides the bar, then always reloads. The
     * other arguments are not used.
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

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Forwards a row or dialog refresh request to loadData.
     */
    private class EntityRefreshListener implements RefreshCallback {
        @Override
        public void onRefresh() {
            WorkflowEntityListFragment.this.loadData();
        }
    }
}
