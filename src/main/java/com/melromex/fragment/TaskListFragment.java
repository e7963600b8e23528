/*
 * Shows one status page of the task pager. It loads that status's tasks from ApiCaller in pages of
 * 20 and reads the date bounds and table filters from the parent TaskFragment each time it sends a
 * request. A page-0 response replaces the list and a later page appends to it. Scrolling to the
 * last row asks for the next page when the server reported more and no request is in flight.
 * Pull-to-refresh and loadData both restart from page 0.
 */
package com.melromex.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.adapter.TaskListAdapter;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.TableState;
import com.melromex.model.TaskList;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.TaskListResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@SuppressLint("ValidFragment")
public class TaskListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, TaskListAdapter.OnTaskClickListener {
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private FontTextView errorMessage;
    private TaskListAdapter taskAdapter;
    /**
     * A request asks for pageSize rows at offset page * pageSize, so page 2 gives offset 40 and
     * limit 20.
     */
    private int page = 0, pageSize = 20;
    /**
     * loading starts true so scrolling sends nothing before the first response, and only
     * onResponse sets it false.
     */
    private boolean loading = true, hasMore = false;
    private List<TaskList> tasks = new ArrayList<>();
    private String filterKey = null;
    private TaskListFragment self;
    private TaskFragment parentFragment;

    /**
     * Without arguments, filterKey and parentFragment stay null, so requests carry no status key,
     * date bounds or table filters.
     */
    public TaskListFragment() {
    }

    public TaskListFragment(String filterKey, TaskFragment parentFragment) {
        this.filterKey = filterKey;
        this.parentFragment = parentFragment;
    }

    /**
     * Returns to page 0, empties the list and hides the error before requesting again. The page-0
     * branch of onResponse then replaces the contents.
     */
    private void resetList() {
        page = 0;
        tasks.clear();
        taskAdapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    @Override
    public void initViews() {

        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.accentColor);
        progressBar = (ProgressBar) findView(R.id.pb_task);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorMessage = (FontTextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);

        // The add button in this layout is hidden on list pages.
        View fab = findView(R.id.fab_add);
        fab.setVisibility(View.GONE);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetList();
            }
        });

        StickyListHeadersListView listView = (StickyListHeadersListView) findView(R.id.lv_task);
        taskAdapter = new TaskListAdapter(activity, tasks, app, parentFragment);
        listView.setAdapter(taskAdapter);
        taskAdapter.notifyDataSetChanged();
        // self is assigned in createView, which runs before this.
        listView.setOnScrollListener(self);
        taskAdapter.setOnTaskClickListener(this);
    }

    @Override
    protected void loadData() {
        resetList();
    }

    /**
     * Unselects every loaded task and redraws; an empty list is left alone.
     */
    public void clearSelection() {
        if (tasks != null && tasks.size() > 0) {
            for (TaskList task : tasks) {
                task.setSelected(false);
            }
            if (taskAdapter != null)
                taskAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task_list, container, false);
        self = this;
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The next page is requested only when nothing is loading, tasks are shown, the server
        // said more exist, and the last row is visible. For example, first 15, visible 5 and total
        // 20 gives 20 <= 20, so page rises by 1. A total of exactly 2 never triggers.
        if (!loading && totalItemCount != 2) {
            if (tasks.size() > 0 && hasMore) {
                if (totalItemCount > 0 && totalItemCount <= firstVisibleItem + visibleItemCount) {
                    if (pageSize == 20) {
                        progressBar.setVisibility(View.VISIBLE);
                        loading = true;
                        page = page + 1;
                        onProgress(0);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public static TaskListFragment newInstance(String filterKey, TaskFragment parentFragment) {
        return new TaskListFragment(filterKey, parentFragment);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onProgress(int flag) {
        // Builds the request from the current page and parent state each time it is called. Table
        // filters are attached only when non-empty, and null millisecond bounds are sent when
        // there is no parent.
        progressBar.setVisibility(View.VISIBLE);

        TableState tableState = new TableState();
        tableState.setPagination(new TableState.Pagination(this.page * this.pageSize, this.pageSize));

        if (parentFragment != null && parentFragment.filterView != null && parentFragment.filterView.getTableFilters() != null && !parentFragment.filterView.getTableFilters().isEmpty()) {
            tableState.setTableFilter(parentFragment.filterView.getTableFilters());
        }

        ApiCaller.getInstance().loadTaskList(self, app.getEmployee(), tableState, parentFragment != null ? parentFragment.getStartMillis() : null, parentFragment != null ? parentFragment.getEndMillis() : null, filterKey, flag);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestData, int flag) {
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        // On page 0 an accepted response replaces the list and resets hasMore. An empty result
        // shows the server's message, or a localized "no task" text when that message has no text.
        if (this.page == 0) {
            if (AppUtils.checkFirstPageResponse(self, this, requestData, response, activity, false, flag)) {
                TaskListResponse taskList = (TaskListResponse) response;
                hasMore = taskList.isHm();
                tasks.clear();
                tasks.addAll(taskList.getData());

                if (tasks.isEmpty()) {
                    String reason = response.getEd();
                    if (!AppUtils.hasText(reason))
                        reason = AppUtils.localize(activity, getResources().getString(R.string.no_task_found));
                    showError(reason);
                }

                taskAdapter.notifyDataSetChanged();
            }
        } else {
            if (AppUtils.checkNextPageResponse(this, requestData, response, activity, flag)) {
                TaskListResponse taskList = (TaskListResponse) response;

                // An empty later page leaves hasMore unchanged, so scrolling may ask again.
                if (!taskList.getData().isEmpty()) {
                    tasks.addAll(taskList.getData());
                    taskAdapter.notifyDataSetChanged();
                    hasMore = taskList.isHm();
                }
            } else {
                // A rejected later page steps page back, so the next scroll requests the same page
                // again.
                page--;
            }
        }
        // Cleared on every path so scrolling can start another request.
        loading = false;
    }

    @Override
    public void onTaskClick(TaskList task) {
        // Opens the tapped task by its id.
        activity.showTaskDetailDialog(task.getId(), true);
    }
}
