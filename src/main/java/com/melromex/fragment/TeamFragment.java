package com.melromex.fragment;

import android.content.Intent;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melromex.TeamDetailActivity;
import com.melromex.adapter.EmployeeListAdapter;
import com.melromex.callbacks.ObjectCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.GenericFilterDialog;
import com.melromex.model.EmployeeListResponse;
import com.melromex.model.GenericFilter;
import com.melromex.model.GenericSubFilter;
import com.melromex.model.TableState;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.FilterApplyListener;
import com.melromex.network.listener.FilterLoadListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.EmployeeListV2Response;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.SelectedFilterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The manager's team (channel employee_team): a paged list of the employees, loaded pageSize rows
 * at a time as the list is scrolled. The header filter opens the channel's filters, sent with the
 * request as table filters. A tap opens the employee in TeamDetailActivity.
 */
public class TeamFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, ObjectCallback,
        FilterApplyListener, FilterLoadListener {

    private TeamFragment self;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private View errorLayout;
    private TextView errorMessage;
    private LinearLayout filtersLayout;
    private EmployeeListAdapter adapter;
    private List<EmployeeListResponse> employees = new ArrayList<>();
    private SelectedFilterView filterView;
    private int page = 0;
    private int pageSize = 20;
    /**
     * Set while a request is pending, so scrolling asks for no second page meanwhile.
     */
    private boolean loading = true;
    /**
     * The response's hm flag; scrolling stops asking for pages once it is false.
     */
    private boolean hasMore = false;

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_customer, container, false);
        self = this;
    }

    @Override
    public void initViews() {
        filterView = new SelectedFilterView(activity);
        swipeRefresh = findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        swipeRefresh.setOnRefreshListener(this::reload);
        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        progressBar = findView(R.id.progressbar);
        filtersLayout = findView(R.id.ll_filters);
        // The layout is the customer list's; the team has no search bar and no add button.
        findView(R.id.rl_search_filter).setVisibility(View.GONE);
        findView(R.id.tv_search).setVisibility(View.GONE);
        findView(R.id.iv_search_close).setVisibility(View.GONE);
        ((FloatingActionButton) findView(R.id.fab_add)).hide();

        ListView listView = findView(R.id.listView);
        adapter = new EmployeeListAdapter(activity, employees, self);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(self);
    }

    @Override
    protected void loadData() {
        reload();
    }

    /**
     * Empties the list and loads the first page again.
     */
    public void reload() {
        page = 0;
        employees.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        onProgress(0);
    }

    /**
     * The dialog gets a copy of the filters in effect, so they change only when applied. As the
     * lists build theirs on each page's new columns, it is built on a new copy of the channel's
     * filters, which its Apply fills: a box emptied since keeps no earlier value.
     */
    public void showFilter() {
        Map<String, GenericSubFilter> current = new HashMap<>(filterView.getSubFilters());
        Gson gson = new Gson();
        new GenericFilterDialog(activity, activity.getCurrentChannel() != null
                ? gson.fromJson(gson.toJson(activity.getCurrentChannel().getFilters()), new TypeToken<List<GenericFilter>>() {
                }.getType()) : null).show(self, current);
    }

    @Override
    public void onFiltersApplied(Map<String, GenericSubFilter> subFilters) {
        onFiltersLoaded(subFilters);
    }

    @Override
    public void onFiltersLoaded(Map<String, GenericSubFilter> subFilters) {
        filtersLayout.removeAllViews();
        filtersLayout.setVisibility(subFilters != null && !subFilters.isEmpty() ? View.VISIBLE : View.GONE);
        filtersLayout.addView(filterView.buildView(subFilters, self));
        reload();
    }

    @Override
    public void onObjectResult(Object any) {
        Intent intent = new Intent(activity, TeamDetailActivity.class);
        intent.putExtra("data", ((EmployeeListResponse) any).getId());
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The next page is asked for once the last row is on screen.
        if (!loading && hasMore && !employees.isEmpty() && totalItemCount > 0
                && totalItemCount <= firstVisibleItem + visibleItemCount) {
            progressBar.setVisibility(View.VISIBLE);
            page++;
            onProgress(0);
        }
    }

    @Override
    public void onProgress(int flag) {
        loading = true;
        TableState state = new TableState();
        state.setPagination(new TableState.Pagination(page * pageSize, pageSize));
        if (filterView.getTableFilters() != null && !filterView.getTableFilters().isEmpty()) {
            state.setTableFilter(filterView.getTableFilters());
        }
        ApiCaller.getInstance().getEmployeeList(self, state, app.getEmployee(), flag);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int flag) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
        // The first page replaces the list, later pages are added to it.
        if (page == 0) {
            if (AppUtils.checkResponse(self, this, info, response, activity, flag)) {
                EmployeeListV2Response list = (EmployeeListV2Response) response;
                hasMore = list.isHm();
                employees.clear();
                employees.addAll(list.getData());
                if (employees.isEmpty()) {
                    showError(AppUtils.isNotEmpty(response.getEd()) ? response.getEd()
                            : AppUtils.localize(activity, getResources().getString(R.string.no_employee_found)));
                }
                adapter.notifyDataSetChanged();
            }
        } else if (AppUtils.checkResponse(this, info, response, activity, flag)) {
            EmployeeListV2Response list = (EmployeeListV2Response) response;
            employees.addAll(list.getData());
            hasMore = list.isHm();
            adapter.notifyDataSetChanged();
        } else {
            page--;
        }
    }
}
