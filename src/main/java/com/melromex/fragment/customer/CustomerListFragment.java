/*
 * Shows a paged, filterable list of customer contacts. refreshList goes back to page 0, clears the
 * list and calls onProgress, which requests a page from ApiCaller with the current filters; the
 * result comes back in onResponse. Page 0 replaces the list and later pages append to it; each
 * result updates hasMore and rebuilds the column-filter dialog. onScroll asks for the next page
 * when the last row shows, no request is running and more exist. Swipe-to-refresh, filter changes,
 * the search chip and the add-contact dialog all go through refreshList. createView must run
 * before initViews, which uses the listener and activity it sets.
 */
package com.melromex.fragment.customer;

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

import com.melromex.CustomerDetailActivity;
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

public class CustomerListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, OrderDataCallback, FilterApplyListener, FilterLoadListener {

    /**
     * Always this fragment, set in createView; it is the scroll, filter and API listener, so it
     * must be set before initViews.
     */
    private CustomerListFragment listener;
    private SwipeRefreshLayout swipeRefresh;
    private CustomerDetailActivity customerActivity;
    private ProgressBar progressBar;
    private View errorLayout;
    private TextView errorMessage;
    /**
     * page is zero-based and the request offset is pageSize * page, so page 2 starts at row 40.
     */
    private int page = 0, pageSize = 20;
    private LayoutAdapter customerAdapter;
    /**
     * Starts true so scroll events before the first response are ignored. onProgress sets it and
     * onResponse clears it, so only one page request runs at a time.
     */
    private boolean loading = true;
    private boolean hasMore = false;
    private RelativeLayout searchFilterLayout;
    private FontTextView searchText;
    private RefreshListener refreshListener = new RefreshListener();
    private LinearLayout filtersLayout;
    private SelectedFilterView filterView;
    private GenericFilterDialog columnFilter;
    private FormDialog addContactDialog;
    /**
     * The last accepted response. showAddContactDialog reads its form, so it needs a successful
     * load first.
     */
    private LayoutResponse layoutResponse;
    /**
     * The adapter shares this list. On page 0, onResponse swaps in the response's list and passes
     * it to the adapter, so later clear and addAll calls act on that list.
     */
    private List<Layout> customers = new ArrayList<>();

    private void showError(String msg) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(msg);
    }

    public CustomerListFragment() {
    }

    @Override
    public void initViews() {
        // Created here, so the filterView null checks elsewhere matter only before initViews runs.
        filterView = new SelectedFilterView(customerActivity);
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        findView(R.id.fab_add).setVisibility(View.GONE);
        filtersLayout = (LinearLayout) findView(R.id.ll_filters);
        errorMessage = (TextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        progressBar = (ProgressBar) findView(R.id.progressbar);
        ListView lvCustomersList = (ListView) findView(R.id.listView);
        customerAdapter = new LayoutAdapter(customerActivity, customers, 1, "CUSTOMER_CONTACT", refreshListener);
        lvCustomersList.setAdapter(customerAdapter);
        lvCustomersList.setOnScrollListener(listener);
        // The spinner started by the swipe is stopped in onResponse.
        swipeRefresh.setOnRefreshListener(() -> CustomerListFragment.this.refreshList());

        searchFilterLayout = (RelativeLayout) findView(R.id.rl_search_filter);
        searchText = (FontTextView) findView(R.id.tv_search);
        // Closing the search chip hides it and reloads from the first page.
        findView(R.id.iv_search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFilterLayout.setVisibility(View.GONE);
                refreshList();
            }
        });
        searchFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });
    }

    @Override
    protected void loadData() {
        refreshList();
    }

    /**
     * Lets the adapter start a full reload through loadData.
     */
    private class RefreshListener implements RefreshCallback {
        @Override
        public void onRefresh() {
            loadData();
        }
    }

    /**
     * Any dialog still showing is dismissed and replaced, so only one add-contact dialog is open.
     */
    public void showAddContactDialog() {
        if (addContactDialog != null && addContactDialog.isShowing()) {
            addContactDialog.dismiss();
            addContactDialog = null;
        }
        addContactDialog = new FormDialog(customerActivity, layoutResponse.getForm().getFormField(), AppUtils.getLocalizedString(customerActivity, customerActivity.getResources().getString(R.string.add_contact)), layoutResponse.getForm().getApiUrl(), layoutResponse.getForm().getParam(), AppUtils.getLocalizedString(customerActivity, customerActivity.getResources().getString(R.string.create)), true);
        addContactDialog.show();
        addContactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reloads only if the shared flag is set when the dialog closes, and clears the
                // flag first so one set flag causes one reload.
                if (SharedFlags.enabled) {
                    SharedFlags.enabled = false;
                    refreshList();
                }
            }
        });
    }

    /**
     * Clears the rows and notifies the adapter before the new request, so old rows do not show
     * while it runs. hasMore is left as it is until the response sets it.
     */
    public void refreshList() {
        page = 0;
        customers.clear();
        customerAdapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        onProgress(0);
    }

    /**
     * Does nothing until a response has built the column dialog. It passes a copy of the current
     * sub-filters, so the dialog works on its own map.
     */
    public void showFilterDialog() {
        if (columnFilter != null) {
            Map<String, GenericSubFilter> filters = new HashMap<String, GenericSubFilter>();
            if (filterView != null) {
                filters.putAll(filterView.getSubFilters());
            }
            columnFilter.show(listener, filters);
        }
    }

    @Override
    public void onFiltersLoaded(Map<String, GenericSubFilter> filtersMap) {
        if (filterView != null) {
            filtersLayout.removeAllViews();
            // An empty or null map hides the chip row, but the built view is still added and the
            // list reloads.
            if (filtersMap == null || filtersMap.isEmpty()) {
                filtersLayout.setVisibility(View.GONE);
            } else {
                filtersLayout.setVisibility(View.VISIBLE);
            }
            filtersLayout.addView(filterView.buildView(filtersMap, listener));
            refreshList();
        }
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_customer, container, false);
        customerActivity = (CustomerDetailActivity) getActivity();
        listener = this;
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Skips while a request is running, which also stops one scroll gesture from asking for
        // the same page twice.
        if (loading) {
            return;
        }
        if (totalItemCount == 2) {
            return;
        }
        // Load the next page once the end of the list is visible
        if (customers.size() > 0 && hasMore) {
            // For example, with 20 rows, first visible 12 and 8 visible, 20 <= 20, so page goes
            // from 0 to 1 and the next request starts at offset 20.
            if (totalItemCount > 0 && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
                if (pageSize == 20) {
                    progressBar.setVisibility(View.VISIBLE);
                    page += 1;
                    onProgress(0);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onFiltersApplied(Map<String, GenericSubFilter> appliedFilters) {
        if (filterView != null) {
            filtersLayout.removeAllViews();
            if (appliedFilters == null || appliedFilters.isEmpty()) {
                filtersLayout.setVisibility(View.GONE);
            } else {
                filtersLayout.setVisibility(View.VISIBLE);
            }
            filtersLayout.addView(filterView.buildView(appliedFilters, listener));
            refreshList();
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo request, int requestCode) {
        // Spinners stop and loading clears before the response is checked, so a failed response
        // also unblocks scrolling.
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
        // Page 0 replaces the whole list. If it comes back empty, the server's ed message is
        // shown, or the localized no-customer text when ed is empty.
        if (page == 0) {
            if (AppUtils.isValidResponse(listener, this, request, response, customerActivity, requestCode)) {
                layoutResponse = (LayoutResponse) response;
                customers = layoutResponse.getData();
                hasMore = layoutResponse.isHm();
                if (customers.isEmpty()) {
                    String ed = response.getEd();
                    showError(AppUtils.isNotEmpty(ed) ? ed : AppUtils.getLocalizedString(customerActivity, getResources().getString(R.string.no_customer_found)));
                }
                customerAdapter.updateData(customers, layoutResponse.getLayout(), "CUSTOMER_CONTACT", layoutResponse.getShowDetail());
                customerAdapter.notifyDataSetChanged();
                // The column dialog is rebuilt from each accepted response's columns, and
                // showFilterDialog uses it.
                columnFilter = new GenericFilterDialog(customerActivity, layoutResponse.getFeColumns());
            }
        } else {
            // When a later page fails the check, page steps back so the next scroll asks for it
            // again; an empty page clears hasMore so scrolling stops asking for more.
            if (AppUtils.checkResponse(this, request, response, customerActivity, false, requestCode)) {
                layoutResponse = (LayoutResponse) response;
                if (!layoutResponse.getData().isEmpty()) {
                    customers.addAll(layoutResponse.getData());
                    customerAdapter.updateData(customers, layoutResponse.getLayout(), "CUSTOMER_CONTACT", layoutResponse.getShowDetail());
                    customerAdapter.notifyDataSetChanged();
                    hasMore = layoutResponse.isHm();
                    columnFilter = new GenericFilterDialog(customerActivity, layoutResponse.getFeColumns());
                } else {
                    hasMore = false;
                }
            } else {
                page -= 1;
            }
        }
    }

    @Override
    public void onProgress(int requestCode) {
        loading = true;
        TableState tableState = new TableState();
        int offset = pageSize * page;
        tableState.setPagination(new TableState.Pagination(offset, pageSize));
        if (filterView != null && filterView.getTableFilters() != null && !filterView.getTableFilters().isEmpty()) {
            tableState.setTableFilter(filterView.getTableFilters());
        }
        ApiCaller.getInstance().getLeadUserList(listener, tableState, app.getConfig(), requestCode, customerActivity.getScreenTitle());
    }

    @Override
    public void onOrderDataLoaded(List<TypeOrder> typeOrders, List<Customer> customer, String searchQuery, String title) {
        if (searchQuery != null && searchQuery.length() > 0) {
            searchFilterLayout.setVisibility(View.VISIBLE);
            searchText.setText(searchQuery);
        } else {
            searchFilterLayout.setVisibility(View.GONE);
        }
        refreshList();
    }
}
