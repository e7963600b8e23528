/*
 * Shows a paged list of expense claims grouped under sticky headers, with pull-to-refresh and
 * loading of further pages on scroll. Every load runs the same way: refresh or onScroll set page,
 * onProgress(0) sends the request through ApiCaller with this fragment as the listener, and
 * onResponse(…, 0) replaces the list for page 0 or appends later pages. The fields page, loading
 * and hasMore are shared between these steps and gate when onScroll may ask for more. The inner
 * adapter renders rows from the same expenses list, each with status colour, thumbnail and claimed
 * versus approved amounts, and opens a detail dialog on the host activity when a row is tapped.
 */
package com.melromex.fragment;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.ExpenseList;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.ExpenseListResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@SuppressLint("ValidFragment")
public class ExpenseListFragment extends BaseFragment implements
        AbsListView.OnScrollListener, UploadView {
    /**
     * Set to this in createView and used both as the list's scroll listener and as the listener
     * handed to ApiCaller.
     */
    private ExpenseListFragment expenseListFragment;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private ExpenseListAdapter adapter;
    /**
     * Zero-based page sent with each request; 0 makes the reply replace the list, higher values
     * append to it.
     */
    private int page = 0;
    private int pageSize = 20;
    /**
     * Starts true so onScroll ignores scrolling until the first reply arrives; set again while a
     * further page is in flight and cleared by onResponse.
     */
    private boolean loading = true;
    /**
     * Copied from the reply's hm flag; while false, scrolling never asks for another page.
     */
    private boolean hasMore = false;
    private List<ExpenseList> expenses = new ArrayList<ExpenseList>();
    private String searchKey;
    private TaskFilterFragment filter;
    private String selectedExpenseId;
    private RelativeLayout errorLayout;
    private FontTextView errorMessage;

    /**
     * The panel stays visible until refresh hides it again.
     */
    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    public ExpenseListFragment() {
    }

    /**
     * Arguments set here live only in fields, so if the framework recreates the fragment through
     * the empty constructor, searchKey and filter are null and null filter values are sent.
     */
    public ExpenseListFragment(String searchKey, TaskFilterFragment filter) {
        this.searchKey = searchKey;
        this.filter = filter;
    }

    @Override
    public void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        // The primary and background colours alternate in the pull-to-refresh spinner.
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.backgroundColor);
        StickyListHeadersListView list = (StickyListHeadersListView) findView(R.id.lv_task);
        progressBar = (ProgressBar) findView(R.id.pb_task);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorMessage = (FontTextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        adapter = new ExpenseListAdapter();
        list.setAdapter(adapter);
        // Not null here because BaseFragment calls createView, which sets the field, before
        // initViews.
        list.setOnScrollListener(expenseListFragment);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    protected void loadData() {
        refresh();
    }

    /**
     * Both pull-to-refresh and loadData land here; the list is emptied at once so stale rows
     * vanish before the reply, and the error panel is hidden in case the new result has rows.
     */
    public void refresh() {
        page = 0;
        expenses.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_expense_list, container, false);
        expenseListFragment = this;
    }

    @Override
    public void onResume() {
        super.onResume();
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
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (loading || totalItemCount == 2) {
            return;
        }
        // Request the next page once the end of the list is visible
        if (expenses.size() > 0 && hasMore) {
            // Example: with 20 rows, firstVisibleItem 15 and 5 visible gives 20 loaded items, so
            // the last row is on screen and the next page is requested.
            int loadedItems = firstVisibleItem + visibleItemCount;
            if (totalItemCount > 0 && totalItemCount <= loadedItems) {
                if (pageSize == 20) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Set before the request so further scroll events during this load do nothing.
                    loading = true;
                    page++;
                    onProgress(0);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hands its arguments to the two-argument constructor.
     */
    public static Fragment newInstance(String searchKey,
                                       TaskFilterFragment filter) {
        return new ExpenseListFragment(searchKey, filter);
    }

    public class ExpenseListAdapter extends BaseAdapter implements
            StickyListHeadersAdapter {

        /**
         * One holder field is reused by every getView call and reassigned there, so it is only
         * meaningful within a single call.
         */
        ExpenseViewHolder holder = new ExpenseViewHolder();

        /**
         * Headers are recycled like rows: the holder is stored as the view's tag and found again
         * when a view is reused.
         */
        @Override
        public View getHeaderView(int position, View convertView,
                                  ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.sticky_header, parent, false);
                holder.headerTitle = (TextView) convertView
                        .findViewById(R.id.header_title);
                // The colour is set only on inflation; reused headers keep it.
                holder.headerTitle.setTextColor(TrackApplication.headerTextColor);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            ExpenseList item = getItem(position);
            String headerText = item.getGroup();
            holder.headerTitle.setText(headerText);

            return convertView;
        }

        @Override
        public int getCount() {
            return expenses.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            final ExpenseList expense = getItem(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.expanse_item, null);
                holder = new ExpenseViewHolder();
                holder.title = (FontTextView) convertView
                        .findViewById(R.id.tv_title);
                holder.type = (FontTextView) convertView
                        .findViewById(R.id.tv_type);
                holder.statusDate = (FontTextView) convertView
                        .findViewById(R.id.tv_status_date);
                // Captured before any sc colour is applied so a recycled row can go back to the
                // layout's own colour.
                holder.defaultStatusColor = holder.statusDate.getTextColors();
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.currency = (FontTextView) convertView
                        .findViewById(R.id.tv_currency);
                holder.approved = (FontTextView) convertView
                        .findViewById(R.id.tv_approved);
                holder.description = (FontTextView) convertView
                        .findViewById(R.id.tv_description);
                holder.descRow = (RelativeLayout) convertView.findViewById(R.id.rl_desc);

                convertView.setTag(holder);
            } else {
                holder = (ExpenseViewHolder) convertView.getTag();
            }
            // Reapplied on every bind from the UI config, header background colour when bg is set,
            // slider colour otherwise, so recycled rows always match the current config.
            if(app.getAppConfig().getUi().isBg()) {
                holder.description.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                holder.icon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            }else {
                holder.description.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                holder.icon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            }


            holder.statusDate.setText(expense.getStatus());
            if (expense.getSc() != null) {
                // The status colour comes from sc when present, otherwise the layout's colour.
                holder.statusDate.setTextColor(Color.parseColor(expense.getSc()));
            } else {
                holder.statusDate.setTextColor(holder.defaultStatusColor);
            }
            holder.title.setText(expense.getTitle());
            holder.type.setText(expense.getType());
            // Forced visible on every bind since recycled rows share this view.
            holder.descRow.setVisibility(View.VISIBLE);
            holder.description.setText(expense.getBottomDesc());
            // Without a thumb the icon shows the default image.
            if (expense.getThumb() != null) {
                RequestCreator requestCreator = Picasso
                        .with(activity).load(expense.getThumb());
                requestCreator.placeholder(getResources().getDrawable(R.drawable.expanse_icon));
                requestCreator.into(holder.icon);
            } else {
                // Cancelling stops a pending load started for this recycled view from later
                // replacing the default icon.
                Picasso.with(activity).cancelRequest(holder.icon);
                holder.icon.setImageResource(R.drawable.expanse_icon);
            }
            holder.currency.setText(expense.getClaimed());
            // Strike through the claimed amount when a different amount was approved
            if (expense.getApproved() != null) {
                // Example: claimed "100" and approved "80" strikes through "100" and shows "80";
                // equal strings clear the strike and the approved text. Claimed must be non-null
                // here since equals is called on it.
                if (!expense.getClaimed().equals(expense.getApproved())) {
                    holder.currency.setPaintFlags(holder.currency
                            .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.approved.setText(expense.getApproved());
                } else {
                    // The strike flag is cleared explicitly because a recycled row may still carry
                    // it from a previous item.
                    holder.currency.setPaintFlags(holder.currency
                            .getPaintFlags()
                            & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    holder.approved.setText("");
                }
            } else {
                holder.currency.setPaintFlags(holder.currency
                        .getPaintFlags()
                        & (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.approved.setText("");
            }

            // A new listener is made on each bind so the tap opens the item now shown; it relies
            // on the host being a BaseActivity.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    selectedExpenseId = expense.getId();
                    activity.showExpenseDetailDialog(selectedExpenseId);
                }
            });

            return convertView;
        }

        @Override
        public ExpenseList getItem(int position) {
            return expenses.get(position);
        }

        @Override
        public long getHeaderId(int position) {
            // Rows with equal group strings share a header id and so a header; the group must be
            // non-null since hashCode is called on it.
            return getItem(position).getGroup().hashCode();
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change when the list is refreshed.
            return position;
        }

        class HeaderViewHolder {
            TextView headerTitle;
        }

        class ExpenseViewHolder {
            FontTextView title;
            FontTextView type;
            FontTextView statusDate;
            ColorStateList defaultStatusColor;
            ImageView icon;
            FontTextView currency;
            FontTextView approved;
            FontTextView description;
            RelativeLayout descRow;
        }

    }

    @Override
    public void onProgress(int id) {
        // Only request id 0 triggers a load; that id goes to ApiCaller and comes back as requestId
        // in onResponse.
        if (id == 0) {
            progressBar.setVisibility(View.VISIBLE);
            // Each filter part is null when there is no filter or the part is unset; the second
            // value's key is passed before the first value's key.
            ApiCaller.getInstance().loadExpenseList(expenseListFragment, app.getEmployee(), page,
                    pageSize, filter != null ? filter.getStartMillis() : null,
                    filter != null ? filter.getEndMillis() : null, searchKey,
                    (filter != null && filter.getTaskType() != null) ? filter
                            .getTaskType().getId() : null,
                    (filter != null && filter.getSecondValue() != null) ? filter
                            .getSecondValue().getKey() : null, (filter != null && filter
                            .getFirstValue() != null) ? filter.getFirstValue()
                            .getKey() : null, id);
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo info,
                           int requestId) {
        // Hidden for every reply, whatever its request id.
        AppUtils.hideProgress(activity);
        if (requestId == 0) {
            ExpenseListResponse res;
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);

            // A first-page reply replaces the whole list and also sets hasMore even when empty,
            // unlike later pages.
            if (page == 0) {
                if (AppUtils.isValidResponse(expenseListFragment, this, info, response, activity, false, requestId)) {
                    res = (ExpenseListResponse) response;
                    hasMore = res.isHm();
                    expenses.clear();
                    expenses.addAll(res.getData());
                    if (expenses.isEmpty()) {
                        // The server's ed text is shown when non-empty; otherwise the localized
                        // no_expense_found string.
                        String ed = response.getEd();
                        showError(!AppUtils.isNotEmpty(ed) ? AppUtils.localize(activity,
                                getResources().getString(R.string.no_expense_found)) : ed);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else if (AppUtils.isResponseOk(this, info, response, activity, requestId)) {
                res = (ExpenseListResponse) response;
                // An empty later page ends scroll paging.
                if (!res.getData().isEmpty()) {
                    expenses.addAll(res.getData());
                    adapter.notifyDataSetChanged();
                    hasMore = res.isHm();
                } else {
                    hasMore = false;
                }
            } else {
                page--;
            }
            // Cleared even after a failed response so scrolling can retry; a failure on a later
            // page steps page back so the retry asks for the same page.
            loading = false;
        }
    }
}
