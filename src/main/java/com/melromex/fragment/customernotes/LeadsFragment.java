/*
 * Shows a paged, filterable list of leads, with an add button that appears only when the user has
 * the lead-create permission. reloadData resets to page 0 and calls onProgress, which builds a
 * TableState with offset and filters and asks ApiCaller.getLeadList for rows. onResponse replaces
 * or extends the shared layouts list and updates the adapter. Scrolling to the end asks for the
 * next page. Filter, search, swipe and check-in dialog events all lead back to reloadData. The
 * loading, page and hasMore fields coordinate these paths.
 */
package com.melromex.fragment.customernotes;

import android.content.pm.PackageManager;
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

public class LeadsFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, OrderDataCallback, FilterApplyListener, FilterLoadListener {

    /**
     * Set in createView and used as scroll listener, filter dialog target and request callback, so
     * it must be set before initViews runs.
     */
    private LeadsFragment fragment;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private LayoutAdapter adapter;
    /**
     * Shown by the adapter. A successful page 0 replaces it with the reply's list, and later pages
     * are appended.
     */
    private List<Layout> layouts = new ArrayList<>();
    /**
     * Zero-based; the offset sent is page * pageSize, so page 3 requests rows from 60.
     */
    private int page = 0;
    /**
     * Starts true so that no paging happens before the first reply, and stays true while a request
     * is out.
     */
    private boolean loading = true;
    /**
     * Comes from isHm() of the last reply with rows; onScroll pages only while it is true.
     */
    private boolean hasMore = false;
    private int pageSize = 20;
    private View errorLayout;
    private TextView errorMessage;

    private SelectedFilterView filterView;
    private GenericFilterDialog filterDialog;
    private LinearLayout filtersLayout;

    private RelativeLayout searchFilterLayout;
    private FontTextView searchText;
    /**
     * Given to the adapter so that row actions can trigger a full reload.
     */
    private RefreshHandler refreshHandler = new RefreshHandler();

    /**
     * Shows the message only; reloadData hides it again.
     */
    private void showError(String s) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(s);
    }

    @Override
    public void initViews() {

        filterView = new SelectedFilterView(activity);
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(
                TrackApplication.primaryColor,
                TrackApplication.accentColor);
        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        FloatingActionButton fab = (FloatingActionButton) findView(R.id.fab_add);
        // The add button is styled and wired only when the permission check returns granted;
        // otherwise it is hidden.
        if (AppUtils.checkPermission(activity, getResources().getString(R.string.lead_create)) == PackageManager.PERMISSION_GRANTED) {
            int colorToUse;
            // The config's isBg() picks the header background colour, else the slider colour. Both
            // are parsed by Color.parseColor, which throws on a malformed colour string.
            if (app.getConfig().getUi().isBg()) {
                colorToUse = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg());
            } else {
                colorToUse = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider());
            }

            fab.setBackgroundTintList(ColorStateList.valueOf(colorToUse));

            // Update icon color
            if (AppUtils.isDarkColor(colorToUse)) {
                fab.setColorFilter(Color.WHITE);
            } else {
                fab.setColorFilter(Color.BLACK);
            }
            fab.setOnClickListener(view -> {
                // reloadData is passed as the callback, so closing the check-in dialog this way
                // refreshes the list.
                activity.showCheckInDialog(this::reloadData, "LEADS", false, false);
            });
        } else {
            fab.hide();
        }
        filtersLayout = (LinearLayout) findView(R.id.ll_filters);
        errorMessage = (TextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);

        progressBar = (ProgressBar) findView(R.id.progressbar);

        ListView listView = (ListView) findView(R.id.listView);

        // The adapter holds the current list object; after page 0 swaps layouts, updateData passes
        // it the new list.
        adapter = new LayoutAdapter(activity, layouts, 1, "LEADS", refreshHandler);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(fragment);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        searchFilterLayout = (RelativeLayout) findView(R.id.rl_search_filter);
        searchText = (FontTextView) findView(R.id.tv_search);
        findView(R.id.iv_search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchFilterLayout.setVisibility(View.GONE);
                reloadData();
            }
        });
        searchFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilterDialog();
            }
        });

    }

    @Override
    protected void loadData() {
        reloadData();
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Resets to page 0, clears the list at once, shows progress and requests offset 0.
     */
    public void reloadData() {
        page = 0;
        layouts.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        onProgress(0);
    }

    /**
     * Does nothing until a successful reply has created filterDialog. The dialog receives a new
     * map holding the current selections.
     */
    public void openFilterDialog() {
        if (filterDialog != null) {
            Map<String, GenericSubFilter> subFilters = new HashMap<>();
            if (filterView != null) {
                subFilters.putAll(filterView.getSubFilters());
            }
            filterDialog.show(fragment, subFilters);
        }
    }

    @Override
    public void onFiltersLoaded(Map<String, GenericSubFilter> subFilters) {
        if (filterView != null) {
            filtersLayout.removeAllViews();
            if (subFilters != null && !subFilters.isEmpty()) {
                filtersLayout.setVisibility(View.VISIBLE);
            } else {
                filtersLayout.setVisibility(View.GONE);
            }
            filtersLayout.addView(filterView.buildView(subFilters, fragment));
            reloadData();
        }
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shared customer layout; views are found later in initViews.
        rootView = inflater.inflate(R.layout.fragment_customer, container, false);
        fragment = this;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        //check user scroll position
        if (!loading && totalItemCount != 2 && layouts.size() > 0 && hasMore) {
            if (totalItemCount > 0 && totalItemCount <= (firstVisibleItem + visibleItemCount)) {
                if (pageSize == 20) {
                    // Load more items
                    progressBar.setVisibility(View.VISIBLE);
                    page++;
                    onProgress(0);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onFiltersApplied(Map<String, GenericSubFilter> subFilters) {
        if (filterView != null) {
            filtersLayout.removeAllViews();
            if (subFilters != null && !subFilters.isEmpty()) {
                filtersLayout.setVisibility(View.VISIBLE);
            } else {
                filtersLayout.setVisibility(View.GONE);
            }
            filtersLayout.addView(filterView.buildView(subFilters, fragment));
            reloadData();
        }
    }

    @Override
    public void onResponse(GenericResponse result, RequestInfo requestInfo, int loadType) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
        if (page == 0) {
            if (AppUtils.handleResponse(fragment, this, requestInfo, result, activity, loadType)) {
                LayoutResponse layoutResponse = (LayoutResponse) result;
                // Replaces the shown list with the reply's list, which the next reloadData clears.
                layouts = layoutResponse.getData();
                hasMore = layoutResponse.isHm();
                // An empty first page shows the server's message, or a translated "no customer"
                // text when it is blank.
                if (layouts.isEmpty()) {
                    String msg = result.getEd();
                    if (AppUtils.isNullOrEmpty(msg)) {
                        msg = AppUtils.translate(activity,
                                getResources().getString(R.string.no_customer_found));
                    }
                    showError(msg);
                }
                adapter.updateData(layouts, layoutResponse.getLayout(), "LEADS", layoutResponse.getShowDetail());
                adapter.notifyDataSetChanged();
                filterDialog = new GenericFilterDialog(activity, layoutResponse.getFeColumns());
            }
        } else {
            if (AppUtils.handleResponse(this, requestInfo, result, activity, false,
                    loadType)) {
                LayoutResponse layoutResponse = (LayoutResponse) result;
                // An empty later page changes nothing, and hasMore keeps its earlier value.
                if (!layoutResponse.getData().isEmpty()) {
                    layouts.addAll(layoutResponse.getData());
                    adapter.updateData(layouts, layoutResponse.getLayout(), "LEADS", layoutResponse.getShowDetail());
                    adapter.notifyDataSetChanged();
                    hasMore = layoutResponse.isHm();
                    filterDialog = new GenericFilterDialog(activity, layoutResponse.getFeColumns());
                }
            } else {
                // Steps back so that the next scroll to the bottom asks for the same page again.
                page--;
            }
        }
    }

    @Override
    public void onProgress(int loadType) {
        loading = true;
        TableState tableState = new TableState();
        tableState.setPagination(new TableState.Pagination(page * pageSize, pageSize));
        // Filters are sent only when at least one is selected.
        if (filterView != null && filterView.getTableFilters() != null && !filterView.getTableFilters().isEmpty()) {
            tableState.setTableFilter(filterView.getTableFilters());
        }
        ApiCaller.getInstance().getLeadList(fragment, tableState, app.getEmployee(), loadType);
    }

    @Override
    public void onOrderDataLoaded(List<TypeOrder> orders, List<Customer> customers, String searchText, String sort) {
        if (searchText != null && searchText.length() > 0) {
            // Show the search filter view and set the text
            searchFilterLayout.setVisibility(View.VISIBLE);
            this.searchText.setText(searchText);
        } else {
            searchFilterLayout.setVisibility((View.GONE));
        }
        reloadData();
    }

    /**
     * Lets the adapter trigger loadData, which resets the list like a swipe refresh.
     */
    private class RefreshHandler implements RefreshCallback {
        @Override
        public void onRefresh() {
            loadData();
        }

    }
}
