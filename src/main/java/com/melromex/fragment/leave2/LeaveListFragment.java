/*
 * Shows a paged, filterable list of leave requests fetched from the server. reloadLeaves resets to
 * page 0 and calls onProgress(0), which asks ApiCaller for a page. The answer comes back through
 * onResponse, which replaces the list on page 0 or appends on later pages. onScroll requests the
 * next page once the last row is visible, and the page, loading and hasMore fields let these three
 * methods gate each other. Filter chips built from the Filter object feed its id lists into every
 * request, and applying or removing a filter restarts from page 0; tag 1 sends a leave update and
 * then reloads the list.
 */
package com.melromex.fragment.leave2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.callbacks.FilterCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.FilterDialog3;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.AddInfoViewHelper;
import com.melromex.model.Filter;
import com.melromex.model.KeyValue;
import com.melromex.model.LeaveList;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.UpdateLeave;
import com.melromex.response.GenericResponse;
import com.melromex.response.LeaveResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own network callback, scroll listener and filter callback, so the same instance is
 * handed to ApiCaller, the ListView and FilterDialog3.
 */
public class LeaveListFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener, FilterCallback {

    /**
     * Kept so a second call to showFilterDialog can dismiss the previous dialog before opening a
     * new one.
     */
    FilterDialog3 filterDialog;
    /**
     * Set to this in createView; used wherever an anonymous inner class needs the fragment as a
     * listener or callback.
     */
    private LeaveListFragment fragmentRef;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar pb_leave;
    private RelativeLayout errorLayout;
    private FontTextView errorMessage;
    private LeaveAdapter leaveAdapter;
    /**
     * Current filter; its leave-type and employee id lists are sent with every loadLeaveHistory
     * call, and it is replaced by the object returned from the filter dialog.
     */
    private Filter filter;
    /**
     * Backing list for LeaveAdapter: cleared on reload, replaced on page 0 and appended to on
     * later pages, each change followed by notifyDataSetChanged.
     */
    private List<LeaveList> leaves = new ArrayList<>();

    private LinearLayout ll_type, ll_employee;
    private RelativeLayout rl_type_filter, rl_employee_filter;
    private UpdateLeave updateLeave;
    /**
     * Dismissed and cleared after a successful update response.
     */
    private Dialog progressDialog;
    /**
     * Leave id sent with the update request in onProgress(1).
     */
    private String pendingLeaveId = null;
    /**
     * Zero-based page index sent to the server; onScroll increments it and onResponse decrements
     * it again if a later page fails validation.
     */
    private int page = 0;
    private int pageSize = 20;
    /**
     * Starts true so onScroll cannot request page 1 before the first response arrives; set true
     * while a page is in flight and false once a list response (tag 0) has been handled.
     */
    private boolean loading = true;
    /**
     * Has-more flag from the latest list response; onScroll pages only while it is true.
     */
    private boolean hasMore = false;

    public LeaveListFragment() {
    }

    @Override
    public void createView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_emp_team_leave, container, false);
        fragmentRef = this;
    }

    @Override
    public void initViews() {
        // A fresh empty Filter, so the first load is unfiltered.
        filter = new Filter();

        rl_type_filter = findView(R.id.rl_type_filter);
        ImageView ivTypeClose = findView(R.id.iv_type_close);
        ivTypeClose.setColorFilter(Color.WHITE);
        ll_type = findView(R.id.ll_type);

        ll_employee = findView(R.id.ll_employee);
        ImageView iv_employee_close = findView(R.id.iv_employee_close);
        iv_employee_close.setColorFilter(Color.WHITE);
        rl_employee_filter = findView(R.id.rl_employee_filter);

        swipeRefreshLayout = findView(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        ListView leaves_list = findView(R.id.lv_leave);
        pb_leave = findView(R.id.pb_leave);
        errorLayout = findView(R.id.error_layout);
        errorMessage = findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);

        leaveAdapter = new LeaveAdapter();
        leaves_list.setAdapter(leaveAdapter);
        // The fragment itself receives scroll events, which drive the paging in onScroll.
        leaves_list.setOnScrollListener(fragmentRef);

        // Pull-to-refresh restarts from page 0; onResponse stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadLeaves();
            }
        });

        ivTypeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the chip list and the id list are cleared, because requests read only the
                // ids while the chips are drawn from the KeyValue list.
                filter.getLeaves().clear();
                filter.getLeavesIds().clear();

                rl_type_filter.setVisibility(View.GONE);
                reloadLeaves();
            }
        });

        iv_employee_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same clearing for employees; loadData just calls reloadLeaves, so both close
                // buttons reload the same way.
                filter.getEmployees().clear();
                filter.getEmployeesIds().clear();

                rl_employee_filter.setVisibility(View.GONE);
                loadData();
            }
        });
    }

    @Override
    protected void loadData() {
        reloadLeaves();
    }

    /**
     * Resets paging and empties the list before fetching page 0, so rows from an earlier filter
     * never mix with new ones. loading and hasMore are left as they are; onScroll stays idle
     * meanwhile because it requires a non-empty list.
     */
    public void reloadLeaves() {
        page = 0;
        leaves.clear();
        leaveAdapter.notifyDataSetChanged();

        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    /**
     * Replaces any open filter dialog with a new one built from the current filter; the chosen
     * filter comes back through onFilterApplied.
     */
    public void showFilterDialog() {
        if (null != filterDialog) {
            filterDialog.dismiss();
            filterDialog = null;
        }

        filterDialog = new FilterDialog3(activity, fragmentRef, filter, "LEAVE");
        filterDialog.show();
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible. Example: with 20 rows, firstVisibleItem 12 and
        // visibleItemCount 8 give 12 + 8 = 20, which reaches totalItemCount; if no load is running
        // and hasMore is true, page becomes 1 and a fetch starts.
        if (!loading
                && totalItemCount != 2
                && leaves.size() > 0 && hasMore
                && (totalItemCount > 0 && totalItemCount <= (firstVisibleItem + visibleItemCount))) {
            // Paging runs only while pageSize is 20; otherwise the bottom progress bar is hidden.
            // Setting loading before the fetch blocks repeat triggers from further scroll events.
            if (pageSize == 20) {
                pb_leave.setVisibility(View.VISIBLE);
                loading = true;
                page++;
                onProgress(0);
            } else {
                pb_leave.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Shows the error layout with the given text; reloadLeaves hides it again.
     */
    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void onResponse(GenericResponse responseObj, RequestInfo requestInfo, int tag) {
        // Both progress indicators are stopped on every response, whatever its tag.
        pb_leave.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);

        // Tag 1 answers an update request and tag 0 a list request; any other tag only stops the
        // indicators.
        if (tag != 0) {
            switch (tag) {
                case 1:
                    // The dialog from onProgress(1) is hidden before validation, so it closes even
                    // when the response is rejected.
                    AppUtils.hideProgressDialog(activity);

                    if (AppUtils.isValidResponse(fragmentRef, this, requestInfo, responseObj, activity, true, tag)) {

                        if (responseObj != null) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            // After a successful update the list is fetched again from the
                            // first page.
                            reloadLeaves();

                            // Refreshes the summary on the activity's leave tabs fragment, when
                            // present, so its counts match the reloaded list.
                            if (activity != null && activity.leaveTabsFragment != null) {
                                activity.leaveTabsFragment.refreshSummary();
                            }
                        }
                    }
                    break;

            }
        } else {

            // Page 0 replaces the whole list; later pages append to it.
            if (page == 0) {

                if (AppUtils.isValidResponse(fragmentRef, this, requestInfo, responseObj, activity, false, tag)) {
                    LeaveResponse leave = (LeaveResponse) responseObj;

                    hasMore = leave.isHm();

                    if (leave.getData() != null && leave.getData().size() > 0) {
                        leaves.clear();
                        leaves.addAll(leave.getData());

                        leaveAdapter.notifyDataSetChanged();
                    } else if (leaves.isEmpty()) {
                        //no leaves found

                        String errorx = responseObj.getEd();
                        if (AppUtils.isNotEmpty(errorx)) {
                            showError(errorx);
                        } else {
                            showError(AppUtils.translate(activity, getResources().getString(R.string.no_leave_found)));
                        }
                    }
                }

            } else {

                if (AppUtils.isValidPagedResponse(this, requestInfo, responseObj, activity, tag)) {
                    LeaveResponse list = (LeaveResponse) responseObj;

                    // An empty later page adds no rows and keeps hasMore as it was.
                    if (list.getData() != null && !list.getData().isEmpty()) {
                        leaves.addAll(list.getData());
                        leaveAdapter.notifyDataSetChanged();
                        hasMore = list.isHm();
                    }
                } else {
                    // A rejected later page rolls page back, so the next scroll asks for the same
                    // page again.
                    page--;
                }
            }

            // Reached for every list response, valid or not, so paging can resume afterwards.
            loading = false;
        }
    }

    @Override
    public void onProgress(int tag) {
        // Tag 0 fetches the current page with the filter ids; tag 1 shows a blocking please-wait
        // dialog and sends updateLeave for pendingLeaveId. The tag is passed through to the
        // request so onResponse can tell the answers apart.
        switch (tag) {
            case 0:
                pb_leave.setVisibility(View.VISIBLE);

                ApiCaller.getInstance().loadLeaveHistory(fragmentRef,
                        app.getConfig(),
                        page,
                        pageSize,
                        filter.getLeavesIds(),
                        filter.getEmployeesIds(),
                        tag);
                break;

            case 1:
                String msg = AppUtils.translate(activity, getResources().getString(R.string.please_wait));
                AppUtils.showProgressDialog(msg, false, activity);
                ApiCaller.getInstance().updateLeave(fragmentRef, updateLeave, app.getConfig(), pendingLeaveId, tag);
                break;

            default:
                break;
        }
    }

    @Override
    public void onFilterApplied(Filter filterObj, String type) {
        // The dialog's Filter replaces the current one. Each chip row is shown and refilled when
        // its list has entries and hidden otherwise, then the list reloads from page 0. A null
        // filterObj leaves the chips and the list untouched.
        filter = new Filter();
        filter = filterObj;

        if (filterObj != null) {

            if (filterObj.getLeaves() != null && (!filterObj.getLeaves().isEmpty())) {
                rl_type_filter.setVisibility(View.VISIBLE);

                renderFilterTags(filterObj.getLeaves(), "LEAVE", ll_type, rl_type_filter);
            } else {
                rl_type_filter.setVisibility(View.GONE);
            }

            if (filterObj.getEmployees() != null && !filterObj.getEmployees().isEmpty()) {
                rl_employee_filter.setVisibility(View.VISIBLE);
                renderFilterTags(filterObj.getEmployees(), "EMPLOYEE", ll_employee, rl_employee_filter);
            } else {
                rl_employee_filter.setVisibility(View.GONE);
            }

            loadData();
        }
    }

    /**
     * Rebuilds one chip row from scratch; removeAllViews runs first so a re-render after a removal
     * does not duplicate chips. Each remove button deletes its KeyValue and that key's id from the
     * matching lists in filter, re-renders the row from the updated list and reloads. Example:
     * with two employee chips, removing one redraws one chip; removing the last redraws an empty
     * list, which hides the row.
     */
    private void renderFilterTags(List<KeyValue> list, String type, LinearLayout container, RelativeLayout rlLayout) {
        container.removeAllViews();

        if (list != null && !list.isEmpty()) {
            rlLayout.setVisibility(View.VISIBLE);

            for (final KeyValue keyValue : list) {
                View geofence_view = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView tv_geo_title = (TextView) geofence_view.findViewById(R.id.tv_geo_title);
                ImageView iv_remove_geo = (ImageView) geofence_view.findViewById(R.id.iv_remove_geo);
                tv_geo_title.setText(keyValue.getValue());
                container.addView(geofence_view);

                iv_remove_geo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<KeyValue> list = new ArrayList<>();
                        // type picks which pair of lists is edited; any other type leaves filter
                        // unchanged and re-renders an empty list, which hides the row.
                        if (type.equals("EMPLOYEE")) {
                            filter.getEmployees().remove(keyValue);
                            filter.getEmployeesIds().remove(keyValue.getKey());
                            list = filter.getEmployees();
                        } else if (type.equals("LEAVE")) {
                            filter.getLeaves().remove(keyValue);
                            filter.getLeavesIds().remove(keyValue.getKey());
                            list = filter.getLeaves();
                        }

                        renderFilterTags(list, type, container, rlLayout);
                        loadData();
                    }
                });
            }
        } else {
            rlLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Draws rows from leaves using the view-holder pattern; the item id is simply the position.
     */
    public class LeaveAdapter extends BaseAdapter {
        /**
         * Reassigned on every getView call, so it holds only the holder of the row drawn last.
         */
        LeaveAdapter.ViewHolder holder = new LeaveAdapter.ViewHolder();

        @Override
        public int getCount() {
            return leaves.size();
        }

        @Override
        public LeaveList getItem(int position) {
            return leaves.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so every field set below must be set or reset on each call; text
            // inside the null checks is cleared when the field is null.
            final LeaveList leave = getItem(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.leave_listing_item, null);
                holder = new LeaveAdapter.ViewHolder();

                holder.leaveType = (FontTextView) convertView.findViewById(R.id.tv_leave_type);
                holder.statusText = (FontTextView) convertView.findViewById(R.id.tv_status);
                // Keeps the layout's original status colors, so rows with no statusC can get them
                // back after a recycled row was recolored.
                holder.statusColor = holder.statusText.getTextColors();
                holder.commentText = (FontTextView) convertView.findViewById(R.id.tv_comment);
                holder.leaveIcon = (ImageView) convertView.findViewById(R.id.iv_leave_icon);
                holder.durationText = (FontTextView) convertView.findViewById(R.id.tv_duration);
                holder.employeeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_emp_details);
                holder.commentEditIcon = (ImageView) convertView.findViewById(R.id.iv_comment_edit);
                holder.startDateText = (FontTextView) convertView.findViewById(R.id.tv_start_date);
                holder.endDateText = (FontTextView) convertView.findViewById(R.id.tv_end_date);
                holder.employeeNameText = (FontTextView) convertView.findViewById(R.id.tv_employee_name);
                holder.startTimeIcon = (ImageView) convertView.findViewById(R.id.iv_start_time);
                holder.lineIcon = (ImageView) convertView.findViewById(R.id.iv_line);
                holder.endDateIcon = (ImageView) convertView.findViewById(R.id.iv_end_date);
                holder.commentIcon = (ImageView) convertView.findViewById(R.id.iv_comment);
                holder.cancelIcon = (ImageView) convertView.findViewById(R.id.iv_cancel_icon);
                holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_comment);
                holder.divider = convertView.findViewById(R.id.view_divider);
                holder.middleContainer = (LinearLayout) convertView.findViewById(R.id.ll_middle_container);
                holder.durationLayout = (RelativeLayout) convertView.findViewById(R.id.rl_duration);
                holder.addDetailsContainer = (LinearLayout) convertView.findViewById(R.id.ll_add_details);
                convertView.setTag(holder);
            } else {
                holder = (LeaveAdapter.ViewHolder) convertView.getTag();
            }

            // Icons take the header background color when the UI config's bg flag is set,
            // otherwise the header slider color. Color.parseColor throws IllegalArgumentException
            // if the configured string is not a valid color.
            if (app.getAppConfig().getUi().isBg()) {
                holder.leaveIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                holder.commentEditIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                holder.startTimeIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                holder.lineIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                holder.endDateIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                holder.commentIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                holder.cancelIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            } else {
                holder.leaveIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                holder.commentEditIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                holder.startTimeIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                holder.lineIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                holder.endDateIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                holder.commentIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                holder.cancelIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            }

            // Extra detail rows are filled by AddInfoViewHelper only when present; otherwise the
            // container is hidden.
            if (leave.getAddDetails() != null && !leave.getAddDetails().isEmpty()) {
                holder.addDetailsContainer.setVisibility(View.VISIBLE);
                AddInfoViewHelper.populateAddInfo(activity, holder.addDetailsContainer, leave.getAddDetails());
            } else {
                holder.addDetailsContainer.setVisibility(View.GONE);
            }

            /** show leave details (like name, type, comment, status etc) */
            {
                holder.employeeLayout.setVisibility(View.VISIBLE);
                holder.employeeNameText.setText(leave.getName());
                if (leave.getLeaveType() != null) {
                    holder.leaveType.setText(leave.getLeaveType().getName());
                } else {
                    holder.leaveType.setText("");
                }


                /** hide cancel and edit icons in the list item */
                holder.cancelIcon.setVisibility(View.GONE);
                holder.commentEditIcon.setVisibility(View.GONE);

                if (leave.getStatus() != null) {
                    // A status of Approved is shown as (Approved).
                    holder.statusText.setText("(" + leave.getStatus() + ")");
                } else {
                    holder.statusText.setText("");
                }

                if (leave.getStatusC() != null) {
                    holder.statusText.setTextColor(Color.parseColor(leave.getStatusC()));
                } else {
                    holder.statusText.setTextColor(holder.statusColor);
                }

                // Without a comment, the comment row and its divider are hidden rather than
                // cleared.
                if (leave.getComment() != null && !leave.getComment().isEmpty()
                        && leave.getComment().length() > 0) {
                    holder.commentLayout.setVisibility(View.VISIBLE);
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.commentText.setText(leave.getComment());
                } else {
                    holder.commentLayout.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);
                }

                holder.durationText.setText(String.valueOf(leave.getDuration()));

                // Dates are shown only when both ends are present; if either is missing, both
                // fields are blanked.
                if (leave.getFromS() != null && leave.getToS() != null) {
                    holder.startDateText.setText(leave.getFromS());
                    holder.endDateText.setText(leave.getToS());
                } else {
                    holder.startDateText.setText("");
                    holder.endDateText.setText("");
                }

                // Tapping a row opens the activity's detail dialog unless the status is null or
                // equals cancelled, ignoring case. A new listener is set on each bind so it refers
                // to the leave now shown in the recycled row.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (leave.getStatus() != null && !leave.getStatus().equalsIgnoreCase("cancelled")) {
                            activity.showLeaveDetailDialog(leave);
                        }
                    }
                });

                // Tapping the duration area shows the leave's hint, if it has one, anchored to the
                // tapped view.
                holder.durationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (leave.getHint() != null) {
                            String hint = leave.getHint();
                            AppUtils.showHint(v, hint, activity, app);
                        }
                    }
                });
            }

            return convertView;
        }

        /**
         * Holds one row's child views so recycled rows skip findViewById; statusColor keeps the
         * default status text colors.
         */
        class ViewHolder {
            FontTextView leaveType, statusText, commentText, durationText, startDateText, endDateText, employeeNameText;
            ImageView leaveIcon, commentEditIcon, startTimeIcon, lineIcon, endDateIcon, commentIcon, cancelIcon;
            RelativeLayout employeeLayout, commentLayout, durationLayout;
            LinearLayout middleContainer, addDetailsContainer;
            View divider;
            ColorStateList statusColor;
        }
    }
}
