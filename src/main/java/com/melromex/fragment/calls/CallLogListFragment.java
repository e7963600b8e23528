/*
 * Shows a paged, pull-to-refresh list of the employee's call logs and lets the user delete a
 * number's logs after a confirmation dialog. Every network action goes through onProgress with a
 * request code: 0 fetches a page and 1 deletes. Every reply comes back to onResponse with the same
 * code. The fields page, loading and hasMore are shared by onScroll, onProgress and onResponse to
 * drive infinite scrolling, and a successful delete reloads from page 0. createView must run
 * before initViews, because listFragment is assigned there and then handed to the list and to the
 * API calls.
 */
package com.melromex.fragment.calls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.adapter.CallLogAdapter;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.MessageSink;
import com.melromex.network.listener.UploadView;
import com.melromex.response.CallLogListApp;
import com.melromex.response.CallLogsResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CallLogListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, MessageSink {

    /**
     * Zero-based page index sent with each fetch; onScroll moves it forward and onResponse moves
     * it back when a later page fails.
     */
    private int page = 0;
    private int pageSize = 20;
    private CallLogListFragment listFragment;
    private SwipeRefreshLayout swipeRefresh;
    private CallLogAdapter adapter;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private TextView errorMessage;
    /**
     * Starts true so onScroll cannot request another page before the first reply arrives and
     * clears it.
     */
    private boolean loading = true;
    /**
     * Set from the server's isHm flag on each non-empty page; false stops further paging.
     */
    private boolean hasMore = false;
    private List<CallLogListApp> logs = new ArrayList<>();
    /**
     * Holds the number awaiting deletion, keyed by request code 1, so onProgress can read it back
     * when it sends the delete.
     */
    private Map<Integer, String> pendingNumbers = new HashMap<>();


    /**
     * Resets to page 0, empties the list, hides the error view, shows the spinner and fetches page
     * 0; used for first load, swipe refresh and after a delete.
     */
    private void reloadFirstPage() {
        page = 0;
        logs.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        onProgress(0);

    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        StickyListHeadersListView task_list = (StickyListHeadersListView) findView(R.id.lv_task);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorMessage = (TextView) findView(R.id.error_message);
        // Built over the logs list, which onResponse and reloadFirstPage change in place before
        // calling notifyDataSetChanged.
        adapter = new CallLogAdapter(logs, activity, this);
        task_list.setAdapter(adapter);
        task_list.setOnScrollListener(listFragment);
        progressBar = (ProgressBar) findView(R.id.pb_task);
        swipeRefresh.setOnRefreshListener(() -> reloadFirstPage());
    }

    @Override
    protected void loadData() {
        reloadFirstPage();
    }

    @Override
    public void show(String number) {
        // When this listener gets onStop, the number is stored under code 1 and the delete request
        // is sent; onStart does nothing.
        ResultListener listener = new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                pendingNumbers.put(1, number);
                onProgress(1);
            }
        };

        // The same localized yes string serves as the dialog's button label and as its fragment
        // manager tag.
        ConfirmDialog.createConfirmWithLabel(
                listener,
                AppUtils.localize(activity, activity.getResources().getString(R.string.are_sure)),
                AppUtils.localize(activity, activity.getResources().getString(R.string.delete_call_log)),
                AppUtils.localize(activity, activity.getResources().getString(R.string.yes))
        ).show(activity.getSupportFragmentManager(),
                AppUtils.localize(activity, activity.getResources().getString(R.string.yes)));
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_logs, container, false);
        listFragment = this;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging needs no request in flight, at least one loaded row and hasMore from the last
        // page. Example: after page 0 returns 20 rows, a first visible row of 15 with 5 visible
        // gives 15 + 5 = 20, which reaches the total of 20, so page becomes 1 and is fetched.
        if (!loading && totalItemCount != 2 && logs.size() > 0 && hasMore) {
            if (totalItemCount > 0
                    && totalItemCount <= firstVisibleItem + visibleItemCount && pageSize == 20) {
                // loading is set before the request so repeated scroll events while waiting do not
                // raise page again.
                loading = true;
                page++;
                onProgress(0);
            }
        }
    }

    @Override
    public void onResponse(GenericResponse root, RequestInfo requestInfo, int requestCode) {
        // Runs for every reply, whatever its code or outcome: hides the AppUtils loading display
        // shown for a delete and stops both the swipe and list spinners.
        AppUtils.dismissLoading(activity);
        swipeRefresh.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        loading = false;
        switch (requestCode) {
            case 0:
                // A page-0 reply replaces the list; later pages append to it.
                if (page == 0) {
                    if (
                            AppUtils.validateResponse(
                                    listFragment,
                                    this,
                                    requestInfo,
                                    root,
                                    activity,
                                    false,
                                    requestCode
                            )
                    ) {
                        CallLogsResponse data = (CallLogsResponse) root;
                        // A null or empty first page shows the no-logs message; hasMore keeps its
                        // old value, but logs was emptied by reloadFirstPage, so onScroll still
                        // will not page.
                        if (data.getData() != null && data.getData().size() > 0) {
                            errorLayout.setVisibility(View.GONE);
                            hasMore = data.isHm();
                            logs.clear();
                            logs.addAll((data).getData());
                        } else {
                            showError(AppUtils.localize(activity, activity.getResources().getString(R.string.no_logs_found)));
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (
                            AppUtils.validatePageResponse(this, requestInfo, root, activity, requestCode)
                    ) {
                        CallLogsResponse data = (CallLogsResponse) root;
                        // An empty later page ends paging without touching the list.
                        if (!data.getData().isEmpty()) {
                            logs.addAll((data).getData());
                            adapter.notifyDataSetChanged();
                            hasMore = data.isHm();
                        } else {
                            hasMore = false;
                        }
                    } else {
                        // Rolls page back so the next scroll to the bottom asks for the same page
                        // again.
                        page--;
                    }
                }
                break;
            case 1:
                if (
                        AppUtils.validateResponse(
                                listFragment,
                                this,
                                requestInfo,
                                root,
                                activity,
                                false,
                                requestCode
                        )
                ) {
                    // A successful delete reloads the whole list from page 0.
                    reloadFirstPage();
                }
                break;
        }
    }

    @Override
    public void onProgress(int requestCode) {
        switch (requestCode) {
            case 1:
                // Shows a blocking localized loading message before the delete; onResponse
                // dismisses it.
                AppUtils.showProgress(
                        AppUtils.localize(activity, activity.getResources().getString(R.string.loading)),
                        false,
                        activity
                );

                ApiCaller.getInstance().deleteCallLogs(
                        listFragment,
                        app.getEmployee(),
                        pendingNumbers.get(requestCode),
                        requestCode
                );
                break;
            case 0:
                // Fetches pageSize rows for the current page; the reply comes back to onResponse
                // under code 0.
                ApiCaller.getInstance().getCallLogs(
                        listFragment,
                        app.getEmployee(),
                        page,
                        pageSize,
                        requestCode
                );
                break;
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int requestCode) {

    }
}
