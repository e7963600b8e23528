/*
 * Shows one page of the expense list for a single status, given by the requestType string, and
 * loads it 20 items at a time through ApiCaller.loadManagerExpenses using the owning
 * ExpenseFilterFragment's current filter. reload resets to page 0 and requests. onScroll asks for
 * the next page once the list end is visible and the server has reported more. onResponse replaces
 * the list on page 0 and appends on later pages. The loading flag starts true and is set again
 * before each page request, so scrolling cannot start a request while another is pending.
 */
package com.melromex.fragment.expensemanager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.adapter.ExpenseListAdapter;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.fragment.BaseFragment;
import com.melromex.model.ExpenseList;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.ExpenseListResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExpenseListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener {

    private ExpenseListFragment callback;
    private int page = 0, pageSize = 20;
    /**
     * hasMore is taken from the response's isHm value and gates onScroll's next-page request.
     */
    private boolean loading = true, hasMore = false;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar loader;
    private RelativeLayout errorLayout;
    private FontTextView errorMessage;
    private List<ExpenseList> expenses = new ArrayList<>();
    private ExpenseListAdapter listAdapter;
    private ExpenseFilterFragment filterFragment;
    /**
     * This status string is sent to the API; it is separate from the int requestType parameters of
     * onProgress and onResponse.
     */
    private String requestType;

    /**
     * With this constructor filterFragment stays null, and onProgress then hides the loader
     * without making a request.
     */
    public ExpenseListFragment() {
    }

    @SuppressLint("ValidFragment")
    public ExpenseListFragment(String type, ExpenseFilterFragment filterFragment) {
        this.requestType = type;
        this.filterFragment = filterFragment;
    }

    public static Fragment newInstance(String type, ExpenseFilterFragment filterFragment) {
        ExpenseListFragment fragment = new ExpenseListFragment(type, filterFragment);
        return fragment;
    }

    /**
     * The list is emptied and the adapter notified before the request, so old rows vanish at once;
     * page 0 tells onResponse to replace rather than append.
     */
    private void reload() {
        page = 0;
        expenses.clear();
        listAdapter.notifyDataSetChanged();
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
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.accentColor);
        StickyListHeadersListView listView = (StickyListHeadersListView) findView(R.id.lv_task);
        loader = (ProgressBar) findView(R.id.pb_task);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorMessage = (FontTextView) findView(R.id.error_message);
        listAdapter = new ExpenseListAdapter(expenses, activity);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(callback);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    @Override
    protected void loadData() {
        reload();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_expense_list, container, false);
        callback = this;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // requests the next page once the end of the list becomes visible
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loading && (totalItemCount != 2) && expenses.size() > 0 && hasMore) {
            // The end counts as visible when the last visible position reaches the item count:
            // with 20 items, the first visible at 12 and 8 visible, 12+8 = 20 triggers. loading is
            // set before the request so that the scroll events that follow do not ask for the same
            // page again.
            if ((totalItemCount > 0) && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
                if (pageSize == 20) {
                    loader.setVisibility(View.VISIBLE);
                    loading = true;
                    page += 1;
                    onProgress(0);
                } else loader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int requestType) {
        loader.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        // loading is cleared on every response, valid or not, so scrolling can request again
        // afterwards.
        loading = false;
        if (requestType == 0) {
            if (page == 0) {
                if (AppUtils.isValidResponse(callback, this, info, response, activity, false, requestType)) {
                    ExpenseListResponse response1 = (ExpenseListResponse) response;
                    if (response1.getData() != null && response1.getData().size() > 0) {
                        errorLayout.setVisibility(View.GONE);
                        hasMore = response1.isHm();
                        expenses.clear();
                        expenses.addAll(response1.getData());
                    } else {
                        // The server's error text from getEd is preferred; the fixed no-expense
                        // string is used only when that text is empty.
                        String message = response.getEd();
                        if (!AppUtils.isNotEmpty(message)) {
                            message = AppUtils.getDisplayText(activity, getResources().getString(R.string.no_expense_found));
                        }
                        showError(message);
                    }
                    // The adapter is notified after a valid page-0 response either way, so an
                    // empty result shows no rows beneath the error.
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                // Later pages are checked with isValidPageResponse; an empty page adds nothing and
                // leaves hasMore at its previous value.
                if (AppUtils.isValidPageResponse(this, info, response, activity, requestType)) {
                    ExpenseListResponse response1 = (ExpenseListResponse) response;
                    if (!response1.getData().isEmpty()) {
                        expenses.addAll(response1.getData());
                        listAdapter.notifyDataSetChanged();
                        hasMore = response1.isHm();
                    }
                } else {
                    page -= 1;
                }
            }
        }
    }

    @Override
    public void onProgress(int requestType) {
        // Only request type 0 sends a request; any other value does nothing.
        if (requestType == 0) {
            loader.setVisibility(View.VISIBLE);
            // The filter is read when each request is made, so every page uses the criteria in
            // effect at that moment.
            if (filterFragment != null)
                ApiCaller.getInstance().loadManagerExpenses(callback, app.getEmployee(), page,
                        pageSize, filterFragment.getFilter().getStartDate(), filterFragment.getFilter().getEndDate(),
                        filterFragment.getFilter().getEmployeesIds(), filterFragment.getFilter().getFormTypesIds(),
                        this.requestType, filterFragment.getFilter().getSearch(), requestType);
            else loader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }
}
