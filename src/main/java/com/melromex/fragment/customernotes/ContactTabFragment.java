/*
 * Shows a paged, filterable list of contacts for the lead open in LeadDetailActivity, and lets the
 * user add a contact through a form dialog. reloadData resets to page 0 and calls onProgress,
 * which builds a TableState with offset and filters and asks ApiCaller for contacts. The reply
 * arrives in onResponse, which fills the shared layouts list and adapter. Scrolling to the end
 * calls onProgress for the next page. Filter, search, swipe and form-dismiss events all end in
 * reloadData. The loading, page and hasMore fields tie these paths together.
 */
package com.melromex.fragment.customernotes;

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

import com.melromex.LeadDetailActivity;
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

public class ContactTabFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, OrderDataCallback, FilterApplyListener, FilterLoadListener {

    /**
     * Set to this in createView and passed as scroll listener, filter dialog target and request
     * callback, so createView must run before initViews or the list gets a null scroll listener.
     */
    private ContactTabFragment fragment;
    /**
     * Cast in createView, so the host activity must be a LeadDetailActivity or the cast throws.
     */
    private LeadDetailActivity leadActivity;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private LayoutAdapter adapter;
    /**
     * Kept from the last successful reply; openAddDialog reads the form from it, so it is null
     * until the first page has loaded.
     */
    private LayoutResponse layoutResponse;
    /**
     * The list the adapter shows. A successful page 0 replaces it with the reply's list, and later
     * pages are appended to that list.
     */
    private List<Layout> layouts = new ArrayList<>();
    /**
     * Zero-based page index; the request offset is page * pageSize, so page 2 asks for rows
     * starting at 40.
     */
    private int page = 0;
    /**
     * True while a request is outstanding. It starts true so that onScroll cannot ask for more
     * before the first reply arrives.
     */
    private boolean loading = true;
    /**
     * Taken from isHm() of the last reply that had rows, and onScroll only pages further while it
     * is true.
     */
    private boolean hasMore = false;
    private int pageSize = 20;
    private View errorLayout;
    private TextView errorMessage;
    private FormDialog formDialog;


    private SelectedFilterView filterView;
    private GenericFilterDialog filterDialog;
    private LinearLayout filtersLayout;

    private RelativeLayout searchFilterLayout;
    private FontTextView searchText;
    /**
     * Handed to the adapter so rows can ask this fragment for a full reload.
     */
    private ContactTabFragment.RefreshHandler refreshHandler = new ContactTabFragment.RefreshHandler();

    /**
     * Only shows the message; reloadData hides the error layout again before the next request.
     */
    private void showError(String s) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(s);
    }

    @Override
    public void initViews() {

        filterView = new SelectedFilterView(leadActivity);
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(
                TrackApplication.primaryColor,
                TrackApplication.accentColor);
        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        filtersLayout = (LinearLayout) findView(R.id.ll_filters);
        errorMessage = (TextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        // The add button is hidden here; new contacts come in through openAddDialog instead.
        findView(R.id.fab_add).setVisibility(View.GONE);

        progressBar = (ProgressBar) findView(R.id.progressbar);

        ListView listView = (ListView) findView(R.id.listView);

        // The adapter gets the current list object. Because page 0 swaps layouts for a new list,
        // onResponse calls updateData to hand it the new one.
        adapter = new LayoutAdapter(leadActivity, layouts, 1, "LEADS_CONTACT", refreshHandler);
        listView.setAdapter(adapter);
        // Uses the field set in createView, not a local this.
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

    /**
     * Needs layoutResponse from an earlier successful page 0, else the form lookup throws. Any
     * dialog still showing is dismissed first, so only one form is open at a time.
     */
    public void openAddDialog() {
        if (formDialog != null && formDialog.isShowing()) {
            formDialog.dismiss();
            formDialog = null;
        }
        formDialog = new FormDialog(leadActivity,
                layoutResponse.getForm().getFormField(), AppUtils.translate(leadActivity,
                leadActivity.getResources().getString(R.string.add_contact)), layoutResponse.getForm().getApiUrl(),
                layoutResponse.getForm().getParam(), AppUtils.translate(leadActivity,
                leadActivity.getResources().getString(R.string.create)),true);
        formDialog.show();
        // The static flag is shared across screens, so closing the dialog without a change leaves
        // the list as it is.
        formDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // reload only when the dialog flagged a change
                if (SharedFlags.enabled) {
                    // Cleared before reloading so that a later dismissal does not reload again for
                    // the same change.
                    SharedFlags.enabled = false;
                    reloadData();
                }
            }
        });
    }

    @Override
    public void onStop2() {

    }

    /**
     * Resets to the first page, empties the list at once and asks for offset 0. After this, a late
     * reply for an older page carries an offset other than 0 and onResponse drops it.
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
     * filterDialog is built only after a successful reply, so before that a tap does nothing. The
     * dialog gets a new map holding the current selections rather than filterView's own map.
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
        // Inflates the shared customer layout; the views in it are looked up later in initViews.
        rootView = inflater.inflate(R.layout.fragment_customer, container, false);
        leadActivity = (LeadDetailActivity) getActivity();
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
        // A page asked for before a refresh or a filter change answers for another page than the
        // current one, so it is dropped.
        if (requestInfo.getRequestedOffset() != page * pageSize) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
        // Page 0 replaces the whole list, while later pages are appended.
        if (page == 0) {
            if (AppUtils.handleResponse(fragment, this, requestInfo, result, leadActivity, loadType)) {
                layoutResponse = (LayoutResponse) result;
                // The reply's list becomes the shown list, so the next reloadData clears this list
                // object.
                layouts = layoutResponse.getData();
                hasMore = layoutResponse.isHm();
                // An empty first page shows the server's message, or a translated "no customer"
                // text when the server sends none.
                if (layouts.isEmpty()) {
                    String msg = result.getEd();
                    if (AppUtils.isNullOrEmpty(msg)) {
                        msg = AppUtils.translate(leadActivity,
                                getResources().getString(R.string.no_customer_found));
                    }
                    showError(msg);
                }
                adapter.updateData(layouts, layoutResponse.getLayout(), "LEADS_CONTACT", layoutResponse.getShowDetail());
                adapter.notifyDataSetChanged();
                // Rebuilt from each successful reply so the filter dialog offers the columns of
                // the latest data.
                filterDialog = new GenericFilterDialog(leadActivity, layoutResponse.getFeColumns());
            }
        } else {
            if (AppUtils.handleResponse(this, requestInfo, result, leadActivity, false,
                    loadType)) {
                layoutResponse = (LayoutResponse) result;
                // When a later page comes back empty, nothing is redrawn and hasMore keeps its
                // previous value.
                if (!layoutResponse.getData().isEmpty()) {
                    layouts.addAll(layoutResponse.getData());
                    adapter.updateData(layouts, layoutResponse.getLayout(), "LEADS_CONTACT", layoutResponse.getShowDetail());
                    adapter.notifyDataSetChanged();
                    hasMore = layoutResponse.isHm();
                    filterDialog = new GenericFilterDialog(leadActivity, layoutResponse.getFeColumns());

                }
            } else {
                // A failed later page is asked for again on the next scroll.
                page--;
            }
        }
    }

    @Override
    public void onProgress(int loadType) {
        loading = true;
        TableState tableState = new TableState();
        tableState.setPagination(new TableState.Pagination(page * pageSize, pageSize));
        // Filters are attached only when at least one is selected; otherwise the request carries
        // pagination alone.
        if (filterView != null && filterView.getTableFilters() != null && !filterView.getTableFilters().isEmpty()) {
            tableState.setTableFilter(filterView.getTableFilters());
        }
        ApiCaller.getInstance().loadLeadContacts(fragment, tableState, app.getEmployee(), loadType, leadActivity.getScreenTitle());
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
     * Routes a refresh from the adapter through loadData, which does the same reset as a swipe
     * refresh.
     */
    private class RefreshHandler implements RefreshCallback {
        @Override
        public void onRefresh() {
            loadData();
        }

    }
}
