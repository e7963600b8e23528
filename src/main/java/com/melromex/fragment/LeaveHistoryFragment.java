/*
 * Shows the employee's leave records in a paged list with pull-to-refresh, status filter chips and
 * row actions to cancel a leave or edit its comment. Every list load goes through reload or the
 * scroll handler into onProgress(0), which calls ApiCaller with the current page and the keys of
 * the selected status filters; onResponse with type 0 fills the shared leaves list that
 * LeaveAdapter renders. The cancel and comment actions store the target id and an UpdateLeave in
 * fields, then onProgress(1) sends them, and a valid type 1 response reloads from the first page.
 * Filter choices live in selectedFilters while being edited and are copied to appliedFilters, with
 * chips rebuilt, only when a valid first page arrives.
 */
package com.melromex.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.UploadView;
import com.melromex.model.LeaveList;
import com.melromex.model.LeaveStatusFilter;
import com.melromex.model.TrackStatus;
import com.melromex.request.UpdateLeave;
import com.melromex.response.GenericResponse;
import com.melromex.response.LeaveResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontButton;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Fragment class to display leave listing
 */

public class LeaveHistoryFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds this instance, set in createView; initViews registers it as the scroll listener and
     * onProgress passes it to ApiCaller as the callback, so it is null until createView has run.
     */
    private LeaveHistoryFragment fragment;
    private LeaveAdapter adapter;
    private RelativeLayout errorLayout,statusFilterLayout;
    private FontTextView errorMessage;
    private ProgressBar progressBar;
    /**
     * Backing list for LeaveAdapter; reload clears it, a first page replaces its contents and
     * later pages append to it.
     */
    private List<LeaveList> leaves = new ArrayList<>();
    /**
     * Zero-based page index sent with each load; onScroll increments it before requesting, and a
     * later page that fails validation decrements it back so the next scroll asks for the same
     * page again.
     */
    private int page = 0;
    private int pageSize = 20;
    /**
     * loading starts true, so onScroll requests nothing until the first response sets it false;
     * each scroll-driven request sets it true again until onResponse clears it. hasMore mirrors
     * the response's has-more flag.
     */
    private boolean loading = true, hasMore = false;
    /**
     * updateRequest and leaveId are the body and target of the pending update; the cancel and
     * comment flows set both, and onProgress(1) reads them when sending, so they must be set
     * before that call.
     */
    private UpdateLeave updateRequest;
    private String leaveId = null;
    /**
     * commentDialog is reused across opens until a successful update nulls it; filterDialog is
     * rebuilt on each open.
     */
    private Dialog commentDialog,filterDialog;
    private FlowLayout filterList;
    /**
     * Both maps are keyed by leave-status key. selectedFilters holds the choices being edited and
     * is what onProgress(0) sends; appliedFilters is the last set committed by updateFilterTags
     * and is used to restore selectedFilters on cancel or reopen. Entries whose isSelected is
     * false stay in the maps but are ignored by both readers.
     */
    private Map<String, LeaveStatusFilter> selectedFilters = new HashMap<>(),appliedFilters=new HashMap<>();

    /**
     * Method to get instance of fragment
     *
     * @return fragment instance
     */
    public static Fragment newInstance() {
        return new LeaveHistoryFragment();
    }

    /**
     * Method used to reset data, used in case of pull to refresh and on changing filters
     */
    private void reload() {
        // Rewinds to the first page and empties the list before requesting, so onResponse takes
        // its page-0 branch and replaces rather than appends.
        page = 0;
        leaves.clear();
        adapter.notifyDataSetChanged();
        // Hides any earlier error or empty message; showError shows it again if the new first page
        // has nothing.
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the root layout; child views are looked up later in initViews.
        rootView = inflater.inflate(R.layout.fragment_history_leave, container, false);
        fragment = LeaveHistoryFragment.this;
    }

    /**
     * Commits selectedFilters into appliedFilters and rebuilds one removable chip per selected
     * filter, showing the chip row only when at least one chip exists. onResponse calls it after a
     * valid first page, so a filter change counts as applied only once the reloaded list arrives.
     */
    private void updateFilterTags() {
        appliedFilters.clear();
        appliedFilters.putAll(selectedFilters);
        boolean show = false;
        // Clears the existing chips first, since each call rebuilds the whole row.
        filterList.removeAllViews();
        if (appliedFilters.size() > 0) {
            for (Map.Entry<String, LeaveStatusFilter> entry : appliedFilters.entrySet()) {
                final LeaveStatusFilter task = entry.getValue();
                if (task != null && task.isSelected()) {
                    View tagView = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                    TextView text = (TextView) tagView.findViewById(R.id.tv_geo_title);
                    ImageView remove = (ImageView) tagView.findViewById(R.id.iv_remove_geo);
                    text.setText(task.getTitle());
                    // Removing a chip drops that key from selectedFilters; the nested call then
                    // recommits the smaller set and redraws the chips before the list reloads with
                    // it.
                    remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedFilters.remove(entry.getKey().toString());
                            updateFilterTags();
                            reload();
                        }
                    });
                    filterList.addView(tagView);
                    show = true;
                }
            }
        }
        if (show) {
            statusFilterLayout.setVisibility(View.VISIBLE);
        } else {
            statusFilterLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void initViews() {
        // Starts each view setup with no filters, so the first load is unfiltered.
        selectedFilters.clear();
        appliedFilters.clear();
        filterList = (FlowLayout) findView(R.id.ll_filter_list);
        statusFilterLayout=(RelativeLayout) findView(R.id.rl_status_filter);
        ImageView resetFilter=(ImageView)rootView.findViewById(R.id.iv_filter_reset);
        swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        ListView listView = (ListView) findView(R.id.lv_leave);
        progressBar = (ProgressBar) findView(R.id.pb_leave);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorMessage = (FontTextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        adapter = new LeaveAdapter();
        listView.setAdapter(adapter);
        // Scroll events drive paging through onScroll.
        listView.setOnScrollListener(fragment);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        // Reset clears both maps and the chips at once, without waiting for a response, then
        // reloads unfiltered.
        resetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterList.removeAllViews();
                selectedFilters.clear();
                appliedFilters.clear();
                statusFilterLayout.setVisibility(View.GONE);
                reload();
            }
        });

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
    protected void loadData() {
        // The first load goes through reload, starting at page 0 with the current filters.
        reload();
    }

    // Request types: 0 loads the leave list, 1 updates a leave
    @Override
    public void onResponse(GenericResponse dataObject, RequestInfo requestInfo, int requestType) {
        // Both indicators are hidden for every response type, including failed ones.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        switch (requestType) {
            case 0:
                // Page 0 is a fresh load from reload, whose list is already cleared; any other
                // page is a scroll-driven append.
                if (page == 0) {
                    if (AppUtils.isValidListResponse(fragment, this, requestInfo, dataObject, activity, false, requestType)) {
                        updateFilterTags();
                        LeaveResponse response = (LeaveResponse) dataObject;
                        // The has-more flag on page 0 is taken from every valid response. On later
                        // pages it is updated when data arrives, and an empty later page ends
                        // paging.
                        hasMore = response.isHm();
                        if (response.getData() != null && response.getData().size() > 0) {
                            leaves.clear();
                            leaves.addAll(response.getData());
                            adapter.notifyDataSetChanged();
                        } else if (leaves.isEmpty()) {
                            String message = dataObject.getEd();
                            if(!AppUtils.isNotEmpty(message)){
                                message=AppUtils.translate(activity,getResources().getString(R.string.no_leave_found));
                            }
                            showError(message);
                        }
                    }
                } else {
                    if (AppUtils.isValidResponse(this, requestInfo, dataObject, activity, requestType)) {
                        LeaveResponse response = (LeaveResponse) dataObject;
                        if (!response.getData().isEmpty()) {
                            leaves.addAll(response.getData());
                            adapter.notifyDataSetChanged();
                            hasMore = response.isHm();
                        } else {
                            hasMore = false;
                        }
                    } else {
                        // Example: if page 2 fails validation, page returns to 1, and the next
                        // scroll to the bottom increments it to 2 and asks again.
                        page--;
                    }
                }
                // Cleared on every type-0 path, valid or not, so scrolling can request again.
                loading = false;
                break;
            case 1:
                AppUtils.hideProgress(activity);
                // The comment dialog is closed and dropped only on success, so after a failed
                // update it stays open with the typed text; the null makes showCommentDialog build
                // a new Dialog next time.
                if (AppUtils.isValidResponseWithAlert(this, requestInfo, dataObject, activity, true, requestType)) {
                    if (dataObject != null) {
                        if (commentDialog != null && commentDialog.isShowing()) {
                            commentDialog.dismiss();
                            commentDialog = null;
                        }
                        // After an update, the list is reloaded from the first page, and the
                        // summary is refreshed if present.
                        reload();
                        if (activity != null && activity.leaveTabsFragment != null) {
                            activity.leaveTabsFragment.refreshSummary();
                        }
                    }
                }
                break;

        }
    }

    @Override
    public void onProgress(int requestType) {
        switch (requestType) {
            case 0:
                // Shown for both first and later pages; onResponse hides it.
                progressBar.setVisibility(View.VISIBLE);
                // Only keys whose filter is marked selected are sent, and an empty list goes out
                // when none is. Example: entries a=true and b=false send just a.
                List<String> selected= new ArrayList<>();
                if(selectedFilters.size()>0){
                    for (Map.Entry<String, LeaveStatusFilter> entry : selectedFilters.entrySet()) {
                        final LeaveStatusFilter task = entry.getValue();
                        if (task != null && task.isSelected()) {
                            selected.add(entry.getKey().toString());
                        }
                    }
                }
                // Sends the current page with pageSize 20; the result returns to onResponse with
                // request type 0.
                ApiCaller.getInstance().loadLeaveHistory(fragment, app.getEmployee(), page, pageSize,selected, requestType);
                break;
            case 1:
                // The blocking progress shown here is hidden in onResponse case 1.
                AppUtils.showProgress(AppUtils.translate(activity, getResources().getString(R.string.please_wait)), false, activity);
                // Uses updateRequest and leaveId as left by the cancel or comment flow that made
                // this call.
                ApiCaller.getInstance().updateLeave(fragment, updateRequest, app.getEmployee(), leaveId, requestType);
                break;
        }
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    public void showFilterDialog(){
        // selectedFilters is reset from appliedFilters before the showing check, so edits from a
        // dialog closed without Cancel are dropped and the checkboxes reflect what is applied.
        selectedFilters.clear();
        selectedFilters.putAll(appliedFilters);
        // Opening again while one is visible returns without building a second dialog.
        if (filterDialog != null && filterDialog.isShowing()) {
            return;
        }
        filterDialog = new Dialog(activity);
        filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterDialog.setContentView(R.layout.dialog_leave_status_filter);
        // Copies the window's current attributes, then widens the dialog to full width with
        // content height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = filterDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        filterDialog.show();
        LinearLayout content = (LinearLayout) filterDialog.findViewById(R.id.ll_filter);
        FontButton apply = (FontButton) filterDialog.findViewById(R.id.btn_apply);
        FontButton cancel = (FontButton) filterDialog.findViewById(R.id.btn_cancel);
        // Rows come from the leave statuses in the app settings; when there are none the dialog
        // shows only its buttons.
        if (app.getSettings() != null && app.getSettings().getEmployeeResponse() != null && app.getSettings().getEmployeeResponse().getLeaveStatus() != null
                && app.getSettings().getEmployeeResponse().getLeaveStatus().size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            for (final TrackStatus status : app.getSettings().getEmployeeResponse().getLeaveStatus()) {
                View view = inflater.inflate(R.layout.item_filter, null);
                FontTextView task = (FontTextView) view.findViewById(R.id.tv_filter_name);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_filter);
                task.setText(status.getValue());
                // A box starts checked only when its key is applied as selected and the stored
                // title still equals the status label.
                if (selectedFilters.size() > 0) {
                    final LeaveStatusFilter selected = selectedFilters.get(status.getKey());
                    if (selected != null && selected.isSelected() && selected.getTitle().equals(status.getValue())) {
                        // Checked before the listener is attached, so restoring the state does not
                        // write into selectedFilters.
                        checkBox.setChecked(true);
                    }
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each toggle writes straight into selectedFilters; unchecking stores a
                        // false entry rather than removing the key.
                        if (isChecked) {
                            LeaveStatusFilter selectedTask = new LeaveStatusFilter(true, status.getValue());
                            selectedFilters.put(status.getKey(), selectedTask);
                        } else {
                            LeaveStatusFilter selectedTask = new LeaveStatusFilter(false, status.getValue());
                            selectedFilters.put(status.getKey(), selectedTask);

                        }

                    }
                });
                content.addView(view);
            }
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the toggles by copying appliedFilters back.
                selectedFilters.clear();
                selectedFilters.putAll(appliedFilters);
                filterDialog.dismiss();
            }
        });
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply reloads with selectedFilters; appliedFilters and the chips follow once the
                // first page comes back valid.
                reload();
                filterDialog.dismiss();
            }
        });
    }
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging needs no pending scroll request, a non-empty list and the server's has-more flag.
        if (!loading && totalItemCount != 2 && leaves.size() > 0 && hasMore) {
            // Fires when the last item is in view. Example: firstVisibleItem 15, visibleItemCount
            // 5 and totalItemCount 20 give 20 <= 20, so page goes from 0 to 1 and the next 20 are
            // requested.
            if (totalItemCount > 0 && totalItemCount <= firstVisibleItem + visibleItemCount) {
                if (pageSize == 20) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Set before onProgress so further scroll callbacks during the request do not
                    // advance page again.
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
     * Only shows the message; reload hides it again.
     */
    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    /**
     * Adapter Class to display listing items
     */
    public class LeaveAdapter extends BaseAdapter {

        /**
         * Shared holder reassigned on each getView call, either to a new instance at inflation or
         * to the recycled row's tag.
         */
        ViewHolder holder = new ViewHolder();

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
            // Uses the position as the id, so ids shift whenever the list is replaced.
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override

        public View getView(int position, View convertView, ViewGroup parent) {
            // leave is captured by the listeners below, so each rebind of a recycled row points
            // them at the current item.
            LeaveList leave = getItem(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.leave_listing_item, null);
                holder = new ViewHolder();
                holder.leaveType = (FontTextView) convertView.findViewById(R.id.tv_leave_type);
                holder.status =  (FontTextView) convertView.findViewById(R.id.tv_status);
                // Captured from the freshly inflated view before any status color is set, so rows
                // without a status color can be restored to the layout default.
                holder.defaultStatusColor = holder.status.getTextColors();
                holder.comment = (FontTextView) convertView.findViewById(R.id.tv_comment);
                holder.leaveIcon = (ImageView) convertView.findViewById(R.id.iv_leave_icon);
                holder.duration =  (FontTextView) convertView.findViewById(R.id.tv_duration);
                holder.commentEdit = (ImageView) convertView.findViewById(R.id.iv_comment_edit);
                holder.startDate = (FontTextView) convertView.findViewById(R.id.tv_start_date);
                holder.endDate =  (FontTextView) convertView.findViewById(R.id.tv_end_date);
                holder.startTime = (ImageView) convertView.findViewById(R.id.iv_start_time);
                holder.line = (ImageView) convertView.findViewById(R.id.iv_line);
                holder.workingDate = (FontTextView) convertView.findViewById(R.id.tv_working_date);
                holder.endDateIcon = (ImageView) convertView.findViewById(R.id.iv_end_date);
                holder.commentIcon = (ImageView) convertView.findViewById(R.id.iv_comment);
                holder.cancelIcon = (ImageView) convertView.findViewById(R.id.iv_cancel_icon);
                holder.commentLayout=(RelativeLayout) convertView.findViewById(R.id.rl_comment);
                holder.workingDateLayout=(RelativeLayout) convertView.findViewById(R.id.rl_working_date);
                holder.divider= convertView.findViewById(R.id.view_divider);
                holder.middleContainer=(LinearLayout)convertView.findViewById(R.id.ll_middle_container);
                holder.durationLayout=(RelativeLayout) convertView.findViewById(R.id.rl_duration);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // Icons are tinted with the header bg color when the UI bg flag is set, otherwise with
            // the header slider color; Color.parseColor throws IllegalArgumentException for a
            // string it cannot parse.
            if (app.getSettings().getUi().isBg()) {
                holder.leaveIcon.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getBg()));
                holder.commentEdit.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getBg()));
                holder.startTime.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getBg()));
                holder.line.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getBg()));
                holder.endDateIcon.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getBg()));
                holder.commentIcon.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getBg()));
                holder.cancelIcon.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getBg()));
            } else {
                holder.leaveIcon.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getSlider()));
                holder.commentEdit.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getSlider()));
                holder.startTime.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getSlider()));
                holder.line.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getSlider()));
                holder.endDateIcon.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getSlider()));
                holder.commentIcon.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getSlider()));
                holder.cancelIcon.setColorFilter(Color.parseColor(app
                        .getSettings().getUi().getColors().getHeader().getSlider()));
            }
            // Leave type, status and dates are cleared when absent, so a recycled row does not
            // keep the previous row's text.
            if (leave.getLeaveType() != null) {
                holder.leaveType.setText(leave.getLeaveType().getName());
            } else {
                holder.leaveType.setText("");
            }
            // The cancel icon appears only for cancellable leaves when the leave_update permission
            // lookup returns 0.
            if(leave.isCancel()&&AppUtils.getPermission(activity,activity.getResources().getString(R.string.leave_update)).intValue() == 0) {
                holder.cancelIcon.setVisibility(View.VISIBLE);
            }else{
                holder.cancelIcon.setVisibility(View.GONE);
            }
            if (leave.isCanComment()&&AppUtils.getPermission(activity,activity.getResources().getString(R.string.leave_update)).intValue() == 0) {
                holder.commentEdit.setVisibility(View.VISIBLE);
                // The click listener is set only when commenting is allowed and removed
                // otherwise.
                holder.middleContainer.setOnClickListener(view -> showCommentDialog(leave));
            }else{
                holder.commentEdit.setVisibility(View.GONE);
                holder.middleContainer.setOnClickListener(null);
            }
            if (leave.getStatus() != null) {
                // Example: a status of Approved shows as (Approved).
                holder.status.setText("(" + leave.getStatus() + ")");
            } else {
                holder.status.setText("");
            }
            if (leave.getStatusC() != null) {
                // The item's own color string wins when present, otherwise the saved default, so
                // recycled rows do not keep another row's color.
                holder.status.setTextColor(Color.parseColor(leave.getStatusC()));
            } else {
                holder.status.setTextColor(holder.defaultStatusColor);
            }
            // The comment block and its divider show or hide together, only for a non-empty
            // comment.
            if (leave.getComment() != null && !leave.getComment().isEmpty() && leave.getComment().length()>0) {
                holder.commentLayout.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.comment.setText(leave.getComment());
            } else {
                holder.commentLayout.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            }
            holder.duration.setText(String.valueOf(leave.getDuration()));
            // Dates are shown only as a pair; if either is null both are cleared.
            if (leave.getFromS() != null && leave.getToS() != null) {
                holder.startDate.setText(leave.getFromS());
                holder.endDate.setText(leave.getToS());
            } else {
                holder.startDate.setText("");
                holder.endDate.setText("");
            }

            // The cancel listener is replaced on every bind, even while the icon is hidden.
            holder.cancelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // leaveId is stored in the shared field at tap time; a null id opens no
                    // dialog.
                    leaveId = leave.getId();
                    if(leaveId != null){
                        ResultListener resultListener = new ResultListener() {
                            @Override
                            public void onStart() {
                            }

                            // The UpdateLeave with status cancelled is built and sent only from
                            // the listener's onStop callback; onStart does nothing.
                            @Override
                            public void onStop() {
                                updateRequest = new UpdateLeave();
                                updateRequest.setStatus("cancelled");
                                onProgress(1);
                            }
                        };
                        DialogFragment confirmDialog = ConfirmDialog.createConfirmWithLabel(resultListener, AppUtils.translate(activity, getResources().getString(R.string.are_sure)), AppUtils.translate(activity, getResources().getString(R.string.cancel_leave)), null);
                        confirmDialog.show(activity.getSupportFragmentManager(), AppUtils.translate(activity, getResources().getString(R.string.confirm)));
                    }
                }
            });

            holder.durationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the duration shows the item's hint only when it has one.
                    if (leave.getHint() != null) {
                        String message = leave.getHint();
                        AppUtils.showHint(v, message, activity, app);
                    }
                }
            });
            // The working-date row appears only for a non-empty work date.
            if (AppUtils.isNotEmpty(leave.getWorkDate())) {
                holder.workingDateLayout.setVisibility(View.VISIBLE);
                holder.workingDate.setText(leave.getWorkDate());
            } else {
                holder.workingDateLayout.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches a row's child views, stored as that row's tag, together with the status text's
         * original colors.
         */
        class ViewHolder {
            FontTextView leaveType, comment, status, duration, endDate, startDate,workingDate;
            ImageView leaveIcon, commentEdit, startTime, line, endDateIcon, commentIcon,cancelIcon;
            RelativeLayout commentLayout,workingDateLayout,durationLayout;
            View divider;
            LinearLayout middleContainer;
            ColorStateList defaultStatusColor;
        }

    }

    /**
     * Opens a comment editor for one leave, pre-filled with its current comment; Update stores the
     * leave id and a comment-only UpdateLeave, then sends them through onProgress(1). Calling it
     * while the dialog is visible returns at once.
     */
    private void showCommentDialog(final LeaveList leave) {
        if (commentDialog != null && commentDialog.isShowing()) {
            return;
        }
        // The Dialog object is reused while non-null; setContentView still runs on every open, so
        // the input and listeners are fresh each time.
        if (commentDialog == null) {
            commentDialog = new Dialog(activity);
            commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        commentDialog.setContentView(R.layout.dialog_update_comment);
        commentDialog.show();
        // Widens the shown window to full width with content height.
        commentDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final FontEditTextView commentInput = (FontEditTextView) commentDialog.findViewById(R.id.et_comments);
        FontButton update = (FontButton) commentDialog.findViewById(R.id.btn_update);
        ImageView close = (ImageView) commentDialog.findViewById(R.id.iv_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close only dismisses; the Dialog object is kept for the next open.
                commentDialog.dismiss();
            }
        });
        if (leave.getComment() != null && leave.getComment().length()>0) {
            commentInput.setText(leave.getComment());
            // Puts the cursor after the existing text; a 12-character comment gets selection 12.
            commentInput.setSelection(leave.getComment().length());
        }
        close.setColorFilter(Color.BLACK);

        // The input background uses the same bg-or-slider header color choice as the list icons.
        if (app.getSettings().getUi().isBg()) {
            commentInput.setBackground(AppUtils.createBackground(app.getSettings().getUi().getColors().getHeader().getBg()));
        } else {
            commentInput.setBackground(AppUtils.createBackground(app.getSettings().getUi().getColors().getHeader().getSlider()));
        }

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read at tap time, and the dialog stays open until onResponse dismisses
                // it on success.
                leaveId = leave.getId();
                updateRequest = new UpdateLeave();
                updateRequest.setComment(commentInput.getText().toString());
                onProgress(1);
            }
        });
    }
}
