/*
 * Shows one employee's leave history as a paged, filterable list and lets rows be cancelled or
 * commented on. onProgress asks ApiCaller either for a page of history (type 0) or to send an
 * UpdateLeave (type 1), passing this fragment as the callback. onResponse then fills leaves and
 * refreshes LeaveAdapter. reload resets to page 0 and is the common path after a swipe, a filter
 * change, a reset or a successful update, while onScroll asks for later pages while hasMore holds.
 * Status filters live in two maps: selectedFilters drives queries and dialog edits, and
 * pendingFilters holds the set last shown as tags.
 */
package com.melromex.fragment.leave;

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

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.ManpowerDetailActivity;
import com.melromex.TeamDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.AddInfoViewHelper;
import com.melromex.model.LeaveList;
import com.melromex.model.LeaveStatusFilter;
import com.melromex.model.TrackStatus;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.UploadView;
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
 * Serves both as the ApiCaller callback (UploadView) and as the list's scroll listener, so network
 * results and scroll-driven paging meet in the same page, loading and hasMore fields.
 */
public class LeaveHistoryFragment extends BaseFragment implements UploadView, AbsListView.OnScrollListener {

    /**
     * Reference to this fragment, set in createView; it is handed to ApiCaller, AppUtils and the
     * ListView as their listener.
     */
    private LeaveHistoryFragment leaveFragment;
    /**
     * Host activity captured in createView; onProgress reads the employee id from it, and the
     * dialogs and inflaters here are built from it, so it must be set before any of them run.
     */
    private FragmentActivity activity;
    /**
     * Rows backing LeaveAdapter; a first-page response replaces them and later pages are appended.
     */
    private List<LeaveList> leaves = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private LeaveAdapter adapter;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private FontTextView errorMessage;
    /**
     * Zero-based page index sent with each history request; onScroll increments it, and onResponse
     * steps it back when a later page fails so that the next scroll retries the same page.
     */
    private int page = 0;
    /**
     * Rows asked for per request; onScroll fetches more only while this equals 20.
     */
    private int pageSize = 20;
    /**
     * Starts true so onScroll fetches nothing before the first response arrives; onScroll sets it
     * again when it requests a page, and every type-0 response clears it, so only one
     * scroll-driven request is outstanding at a time.
     */
    private boolean loading = true;
    /**
     * The server's has-more flag (isHm) from the latest first page or non-empty later page;
     * onScroll pages only while it is true.
     */
    private boolean hasMore = false;
    /**
     * Body of the next update request, built by the cancel confirmation or the comment dialog just
     * before onProgress(1) sends it.
     */
    private UpdateLeave pendingUpdate;
    /**
     * Id of the leave that pendingUpdate applies to, copied from the tapped row before the update
     * is sent.
     */
    private String selectedLeaveId = null;
    private Dialog commentDialog;
    /**
     * Working status filters keyed by status key; onProgress sends the keys whose entry is
     * selected, and the filter dialog edits this map directly. Unchecking stores an entry marked
     * unselected instead of removing the key.
     */
    private Map<String, LeaveStatusFilter> selectedFilters = new HashMap<>();
    /**
     * Last applied filter set: updateFilterTags copies selectedFilters into it after a valid first
     * page, and the dialog copies it back on opening and on cancel, so unapplied checkbox edits
     * are dropped.
     */
    private Map<String, LeaveStatusFilter> pendingFilters = new HashMap<>();
    private Dialog filterDialog;
    /**
     * Strip that holds the applied filter tags; it is hidden whenever no tag is shown.
     */
    private RelativeLayout rl_status_filter;
    /**
     * Flow container holding one removable tag per selected filter.
     */
    private FlowLayout ll_filter_list;

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Inflates the layout into rootView and captures this fragment and its activity. The adapter,
     * dialogs and requests all rely on these references, so this must run before them.
     */
    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history_leave, container, false);
        leaveFragment = this;
        activity = getActivity();
    }

    /**
     * Restarts the list from page 0: it empties leaves and the adapter at once, hides any error,
     * then requests the first page, whose response replaces the list. Swipe, filter apply, tag
     * removal, reset and successful updates all come through here.
     */
    private void reload() {
        page = 0;
        leaves.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    /**
     * Commits selectedFilters as the applied set and rebuilds one tag for each entry marked
     * selected; entries stored as unselected produce no tag. It runs after a valid first-page
     * response, so the tags match the filters the shown list was fetched with.
     */
    private void updateFilterTags(){
        pendingFilters.clear();
        pendingFilters.putAll(selectedFilters);
        ll_filter_list.removeAllViews();
        // Becomes true once any tag is added, and the strip is shown only then; for example, two
        // entries that are both unselected leave it false and hide the strip.
        boolean shouldHideLayout = false;
        if (pendingFilters.size() > 0) {
            shouldHideLayout = false;
            for (Map.Entry<String, LeaveStatusFilter> entrySet : pendingFilters.entrySet()) {
                final LeaveStatusFilter value = entrySet.getValue();
                if(value != null && value.isSelected()) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                    final TextView tv_title = view.findViewById(R.id.tv_geo_title);
                    ImageView iv_remove = view.findViewById(R.id.iv_remove_geo);
                    tv_title.setText(value.getTitle());
                    // Tags use white text and a white icon on a rounded background built from a
                    // fixed colour string.
                    iv_remove.setColorFilter(getResources().getColor(R.color.white));
                    tv_title.setTextColor(getResources().getColor(R.color.white));
                    RelativeLayout rl_tags = view.findViewById(R.id.rl_tags);
                    rl_tags.setBackground(AppUtils.getRoundedBackground("#ffffff"));
                    rl_tags.setPadding(5, 2, 5, 2);

                    // Removing a tag drops its key from selectedFilters, commits the smaller set
                    // by rebuilding the tags, then refetches from page 0 with the filters that
                    // remain.
                    iv_remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedFilters.remove(entrySet.getKey().toString());
                            updateFilterTags();
                            //reset the data:
                            reload();
                        }
                    });
                    ll_filter_list.addView(view);
                    shouldHideLayout = true;
                }
            }
        }
        if(shouldHideLayout){
            rl_status_filter.setVisibility(View.VISIBLE);
        }else{
            rl_status_filter.setVisibility(View.GONE);
        }
    }

    /**
     * Binds views, wires the adapter, scroll and swipe listeners, and clears both filter maps so a
     * rebuilt view starts with no filters.
     */
    @Override
    public void initViews() {
        selectedFilters.clear();
        pendingFilters.clear();
        ll_filter_list = (FlowLayout) findView(R.id.ll_filter_list);
        rl_status_filter = (RelativeLayout) findView(R.id.rl_status_filter);
        // The reset icon clears every filter and tag, then refetches the unfiltered list.
        ImageView iv_expense_reset = (ImageView) rootView.findViewById(R.id.iv_filter_reset);
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor,TrackApplication.secondaryColor);
        ListView lv_leave = (ListView) findView(R.id.lv_leave);
        progressBar = (ProgressBar) findView(R.id.pb_leave);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorMessage = (FontTextView) findView(R.id.error_message);
        adapter = new LeaveAdapter();
        lv_leave.setAdapter(adapter);
        // Paging is driven by this fragment's onScroll.
        lv_leave.setOnScrollListener((AbsListView.OnScrollListener) leaveFragment);
        // A swipe refetches from page 0; onResponse stops the refresh spinner when the result
        // arrives.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        iv_expense_reset.setColorFilter(getResources().getColor(R.color.white));
        iv_expense_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both maps so neither the dialog nor the next request keeps old filters,
                // and hides the strip at once instead of waiting for the response to rebuild the
                // tags.
                ll_filter_list.removeAllViews();
                selectedFilters.clear();
                pendingFilters.clear();
                rl_status_filter.setVisibility(View.GONE);
                reload();
            }
        });

    }

    /**
     * The first load shares the page-0 path through reload.
     */
    @Override
    protected void loadData() {
        reload();
    }

    /**
     * Opens a dialog with one checkbox per leave status taken from the employee settings. Checkbox
     * changes edit selectedFilters as they happen, Apply refetches with them, and Cancel restores
     * the applied set. When the settings hold no statuses, the dialog shows only its buttons.
     */
    public void showStatusFilterDialog() {
        // Starts from the applied set, so edits left by an earlier dialog that was never applied
        // are discarded.
        selectedFilters.clear();
        selectedFilters.putAll(pendingFilters);
        // While the dialog is already open, a second call goes no further, so only one filter
        // dialog exists at a time.
        if (filterDialog != null && filterDialog.isShowing()) {
            return;
        }
        filterDialog = new Dialog(activity);
        filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterDialog.setContentView(R.layout.dialog_leave_status_filter);
        // Copies the window's current attributes and overrides only the width and height, leaving
        // every other attribute as it was.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = filterDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        filterDialog.show();
        LinearLayout ll_filter = (LinearLayout) filterDialog.findViewById(R.id.ll_filter);
        FontButton Btn_apply = (FontButton) filterDialog.findViewById(R.id.btn_apply);
        FontButton Btn_cancel = (FontButton) filterDialog.findViewById(R.id.btn_cancel);
        // Each check guards one possibly-null step of the settings chain; if any step is null or
        // the status list is empty, no checkboxes are added.
        if (app.getSettings() != null && app.getSettings().getEmployeeResponse() != null && app.getSettings().getEmployeeResponse().getLeaveStatus() != null
                && app.getSettings().getEmployeeResponse().getLeaveStatus().size()>0) {
            //need to create the filter as per statuses.
            LayoutInflater Inflater = LayoutInflater.from(activity);
            for (final TrackStatus filter : app.getSettings().getEmployeeResponse().getLeaveStatus()) {
                View view_layout = Inflater.inflate(R.layout.item_filter, null);
                FontTextView tv_filter_name = view_layout.findViewById(R.id.tv_filter_name);
                CheckBox cb_filter = view_layout.findViewById(R.id.cb_filter);
                tv_filter_name.setText(filter.getValue());
                // A box starts checked only when its key has an entry marked selected whose title
                // still equals the status label; a stored title that differs from the current
                // label leaves the box unchecked.
                if (selectedFilters.size() > 0) {
                    LeaveStatusFilter filtervalue = selectedFilters.get(filter.getKey());
                    if (filtervalue != null && filtervalue.isSelected() && filtervalue.getTitle().equals(filter.getValue()))
                        cb_filter.setChecked(true);
                }
                // Both branches store an entry, so unchecking keeps the key with selected false;
                // onProgress and updateFilterTags skip such entries.
                cb_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            LeaveStatusFilter filterData = new LeaveStatusFilter(true, filter.getValue());
                            selectedFilters.put(filter.getKey(), filterData);
                        } else {
                            LeaveStatusFilter filterData = new LeaveStatusFilter(false, filter.getValue());
                            selectedFilters.put(filter.getKey(), filterData);
                        }
                    }
                });
                ll_filter.addView(view_layout);
            }
        }
        Btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel copies pendingFilters back over selectedFilters, dropping the edits.
                selectedFilters.clear();
                selectedFilters.putAll(pendingFilters);
                filterDialog.dismiss();
            }
        });
        // Apply does not copy anything into pendingFilters itself; the first-page response does
        // that through updateFilterTags, so the tags change only after a valid result.
        Btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload();
                filterDialog.dismiss();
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

    /**
     * Requests the next page once the last row is visible. For example, firstVisibleItem 12 and
     * visibleItemCount 8 with 20 items gives 20 <= 20, so page goes from 0 to 1 and onProgress(0)
     * fetches rows to append. It also needs loading false, a non-empty list, hasMore true and a
     * total other than 2.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loading && totalItemCount != 2 && leaves.size() > 0 && hasMore) {
            if (totalItemCount > 0 && totalItemCount <= (firstVisibleItem + visibleItemCount)) {
                if (pageSize == 20) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Set before the request so the scroll callbacks that follow are ignored until
                    // onResponse clears it.
                    loading = true;
                    page++;
                    onProgress(0);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    /**
     * Shows the error panel with the given text; reload hides it again.
     */
    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    /**
     * Renders leaves with the view-holder pattern. Every bind reattaches each row's listeners, and
     * each listener captures that row's LeaveList.
     */
    public class LeaveAdapter extends BaseAdapter {
        /**
         * Shared holder reference that getView reassigns on every call, either to a new holder or
         * to the one in the recycled view's tag.
         */
        ViewHolder holder = new ViewHolder();

        @Override
        public int getCount() {
            return leaves.size();
        }

        @Override
        public LeaveList getItem(int i) {
            return leaves.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final LeaveList leave = getItem(i);
            // Views are inflated and looked up only for a new row; recycled rows reuse the holder
            // stored in their tag.
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.leave_listing_item, null);
                holder = new ViewHolder();
                holder.leaveType = (FontTextView) view.findViewById(R.id.tv_leave_type);
                holder.status = (FontTextView) view.findViewById(R.id.tv_status);
                // Captures the layout's own status colours so that a row without statusC can
                // revert to them after the recycled view was tinted for another leave.
                holder.statusColor = holder.status.getTextColors();
                holder.comment = (FontTextView) view.findViewById(R.id.tv_comment);
                holder.leaveIcon = view.findViewById(R.id.iv_leave_icon);
                holder.duration = (FontTextView) view.findViewById(R.id.tv_duration);
                holder.commentEdit = view.findViewById(R.id.iv_comment_edit);
                holder.startDate = (FontTextView) view.findViewById(R.id.tv_start_date);
                holder.endDate = (FontTextView) view.findViewById(R.id.tv_end_date);
                holder.startTimeIcon = view.findViewById(R.id.iv_start_time);
                holder.line = view.findViewById(R.id.iv_line);
                holder.endDateIcon = view.findViewById(R.id.iv_end_date);
                holder.commentIcon = view.findViewById(R.id.iv_comment);
                holder.cancelIcon = view.findViewById(R.id.iv_cancel_icon);
                holder.commentLayout = (RelativeLayout) view.findViewById(R.id.rl_comment);
                holder.divider = view.findViewById(R.id.view_divider);
                holder.middleContainer = (LinearLayout) view.findViewById(R.id.ll_middle_container);
                holder.durationLayout = (RelativeLayout) view.findViewById(R.id.rl_duration);
                holder.addDetails = (LinearLayout) view.findViewById(R.id.ll_add_details);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Icons take the header background colour when the UI uses a background, otherwise the
            // slider colour; Color.parseColor throws IllegalArgumentException on a string it
            // cannot parse.
            if (app.getSettings().getUi().isBg()) {
                holder.leaveIcon.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                holder.commentEdit.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                holder.startTimeIcon.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                holder.line.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                holder.endDateIcon.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                holder.commentIcon.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
                holder.cancelIcon.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
            } else {
                holder.leaveIcon.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                holder.commentEdit.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                holder.startTimeIcon.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                holder.line.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                holder.endDateIcon.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                holder.commentIcon.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
                holder.cancelIcon.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
            }

            // Extra details appear only for a non-empty list; otherwise the container is hidden so
            // a recycled row shows no earlier leave's details.
            if(leave.getAddDetails()!=null && !leave.getAddDetails().isEmpty()) {
                holder.addDetails.setVisibility(View.VISIBLE);
                AddInfoViewHelper.populateAddInfo(activity, holder.addDetails, leave.getAddDetails());
            } else {
                holder.addDetails.setVisibility(View.GONE);
            }

            // Each field is set in both branches so a recycled row never keeps a previous leave's
            // text.
            if (leave.getLeaveType() != null) {
                holder.leaveType.setText(leave.getLeaveType().getName());
            } else {
                holder.leaveType.setText("");
            }

            // The cancel icon appears only for leaves flagged as cancellable.
            if (leave.isCancel()) {
                holder.cancelIcon.setVisibility(View.VISIBLE);
            } else {
                holder.cancelIcon.setVisibility(View.GONE);
            }

            // The comment click listener is attached only when commenting is allowed and is
            // cleared otherwise, so a recycled row does not keep an earlier leave's listener.
            if (leave.isCanComment()) {
                holder.commentEdit.setVisibility(View.VISIBLE);
                holder.middleContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCommentDialog(leave);

                    }
                });

            } else {
                holder.commentEdit.setVisibility(View.GONE);
                holder.middleContainer.setOnClickListener(null);
            }


            // The status is wrapped in parentheses; for example, "approved" is shown as
            // "(approved)".
            if (leave.getStatus() != null) {
                holder.status.setText("(" + leave.getStatus() + ")");
            } else {
                holder.status.setText("");
            }

            // statusC is parsed as a colour string; without it, the captured default colours are
            // restored.
            if (leave.getStatusC() != null) {
                holder.status.setTextColor(Color.parseColor(leave.getStatusC()));
            } else {
                holder.status.setTextColor(holder.statusColor);
            }

            // The comment row and its divider are shown or hidden together, and shown only for a
            // non-empty comment.
            if (leave.getComment() != null && !leave.getComment().isEmpty() && leave.getComment().length() > 0) {
                holder.commentLayout.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.comment.setText(leave.getComment());
            } else {
                holder.commentLayout.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            }


            holder.duration.setText(String.valueOf(leave.getDuration()));

            // Dates are shown only when both ends exist; if either one is null, both fields are
            // cleared.
            if (leave.getFromS() != null && leave.getToS() != null) {
                String fromDate = leave.getFromS();
                String toDate = leave.getToS();
                holder.startDate.setText(fromDate);
                holder.endDate.setText(toDate);
            } else {
                holder.startDate.setText("");
                holder.endDate.setText("");
            }

            // Tapping a row opens the leave dialog only inside TeamDetailActivity, and only for a
            // non-null status other than "cancelled", compared ignoring case.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (leave.getStatus() != null && !leave.getStatus().equalsIgnoreCase("cancelled")) {
                        if (activity instanceof TeamDetailActivity)
                            ((TeamDetailActivity) activity).showLeaveDialog(leave);
                    }
                }
            });

            // Cancelling asks for confirmation first. When ConfirmDialog calls onStop, a
            // status-only update set to "cancelled" is sent for the id stored here; onStart does
            // nothing.
            holder.cancelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Kept in the fragment field because onProgress(1) reads it later; when the id
                    // is null, no dialog opens.
                    selectedLeaveId = leave.getId();
                    if (selectedLeaveId != null) {
                        ConfirmDialog dialog = ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                            @Override
                            public void onStop() {
                                pendingUpdate = new UpdateLeave();
                                pendingUpdate.setStatus("cancelled");
                                onProgress(1);
                            }

                            @Override
                            public void onStart() {

                            }
                        }, AppUtils.getLocalizedText(activity, getResources().getString(R.string.are_sure)), AppUtils.getLocalizedText(activity, getResources().getString(R.string.cancel_leave)), null);
                        dialog.show(activity.getSupportFragmentManager(), AppUtils.getLocalizedText(activity, getResources().getString(R.string.confirm)));

                    }
                }
            });

            // Tapping the duration area shows the leave's hint next to that view, and only when
            // the leave has one.
            holder.durationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (leave.getHint() != null)
                        AppUtils.showHint(view, leave.getHint(), activity, app);
                }
            });

            return view;
        }

        /**
         * Cached child views of one row, together with its default status colours.
         */
        class ViewHolder {
            ImageView leaveIcon;
            FontTextView leaveType;
            FontTextView status;
            ColorStateList statusColor;
            FontTextView comment;
            FontTextView duration;
            ImageView commentEdit;
            FontTextView endDate;
            FontTextView startDate;
            ImageView startTimeIcon;
            ImageView line;
            ImageView endDateIcon;
            ImageView commentIcon;
            ImageView cancelIcon;
            RelativeLayout commentLayout;
            View divider;
            LinearLayout middleContainer;
            LinearLayout addDetails;
            RelativeLayout durationLayout;
        }
    }

    /**
     * Opens an editor for one leave's comment, and Update sends the text as the comment of an
     * UpdateLeave for that leave. The Dialog object is reused until a successful update clears it,
     * but its content view is set again on every call so the fields and listeners are rebound for
     * the given leave.
     */
    private void showCommentDialog(final LeaveList list) {
        // While the dialog is open, a second one cannot start, so tapping another row is ignored.
        if (commentDialog != null && commentDialog.isShowing()) return;
        if (commentDialog == null) {
            commentDialog = new Dialog(activity);
            commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        }
        commentDialog.setContentView(R.layout.dialog_update_comment);
        commentDialog.show();
        commentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final FontEditTextView commentInput = (FontEditTextView) commentDialog.findViewById(R.id.et_comments);
        FontButton btnUpdate = (FontButton) commentDialog.findViewById(R.id.btn_update);
        ImageView iv_close = (ImageView) commentDialog.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentDialog.dismiss();
            }
        });
        // Prefills the existing comment and puts the cursor at its end; for example, a
        // 12-character comment gets selection 12.
        if (list.getComment() != null && list.getComment().length() > 0) {
            commentInput.setText(list.getComment());
            commentInput.setSelection(list.getComment().length());
        }

        iv_close.setColorFilter(Color.BLACK);
        // The input's rounded background follows the same header bg or slider choice as the row
        // icons.
        if (app.getSettings().getUi().isBg()) {
            commentInput.setBackground(AppUtils.getRoundedBackground(app.getSettings().getUi().getColors().getHeader().getBg()));
        } else {
            commentInput.setBackground(AppUtils.getRoundedBackground(app.getSettings().getUi().getColors().getHeader().getSlider()));
        }

        // Update leaves the dialog open; onResponse closes it only for a valid result, so a failed
        // update keeps the typed text.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLeaveId = list.getId();
                pendingUpdate = new UpdateLeave();
                pendingUpdate.setComment(commentInput.getText().toString());
                onProgress(1);
            }
        });

    }


    /**
     * Dispatches by type: 0 fetches the current page of history, and 1 sends pendingUpdate for
     * selectedLeaveId behind a progress dialog. Both pass the type through so onResponse can tell
     * which request answered.
     */
    @Override
    public void onProgress(int type) {
        // The employee id comes from the host activity; in any other activity it stays null and
        // null is passed on.
        String employeeId = null;
        if (activity instanceof ManpowerDetailActivity) {
            employeeId = ((ManpowerDetailActivity) activity).getDataId();
        } else if (activity instanceof TeamDetailActivity) {
            employeeId = ((TeamDetailActivity) activity).getData();
        }
        switch (type) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                // Only keys whose entry is marked selected are sent; for example, {A: selected, B:
                // unselected} sends [A], and an empty map sends an empty list.
                List<String> selectedKeys = new ArrayList<>();
                if (selectedFilters.size() > 0) {
                    for (Map.Entry<String, LeaveStatusFilter> entrySet : selectedFilters.entrySet()) {
                        final LeaveStatusFilter value = entrySet.getValue();
                        if(value != null && value.isSelected()) {
                            selectedKeys.add(entrySet.getKey().toString());
                        }
                    }
                }
                ApiCaller.getInstance().loadLeaveHistory(leaveFragment, app.getEmployee(), page, pageSize, employeeId, selectedKeys, type);
                break;

            case 1:
                String config = AppUtils.getLocalizedText(activity, getResources().getString(R.string.please_wait));
                // This progress dialog is dismissed in onResponse under type 1.
                AppUtils.showProgressDialog(config, false, activity);
                ApiCaller.getInstance().updateLeave(leaveFragment, pendingUpdate, app.getEmployee(), employeeId, selectedLeaveId, type);
                break;
        }

    }

    @Override
    public void onResponse(GenericResponse data, final RequestInfo reqInfo, int type) {
        // Both spinners are stopped first, whatever the outcome, before handling by the type
        // passed to onProgress.
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        switch (type) {
            case 0:
                // The first page replaces the list and later pages append to it.
                if(page == 0) {
                    if (AppUtils.isResponseValid(leaveFragment, reqInfo, data, null, false, type )) {
                        updateFilterTags();
                        LeaveResponse leaveResponse = (LeaveResponse) data;
                        // hasMore is taken from the first page whether or not it holds rows.
                        hasMore = leaveResponse.isHm();
                        // An empty first page leaves the list untouched and shows the error panel
                        // only if the list is empty, using the server's text or a localized
                        // fallback when that text is blank.
                        if (leaveResponse.getData() != null && leaveResponse.getData().size() > 0) {
                            leaves.clear();
                            leaves.addAll(leaveResponse.getData());
                            adapter.notifyDataSetChanged();
                        } else if (leaves.isEmpty()) {
                            String error = data.getEd();
                            if (!AppUtils.hasText(error)) {
                                error = AppUtils.getLocalizedText(activity, getResources().getString(R.string.no_leave_found));
                            }
                            showError(error);
                        }
                    }
                } else {
                    // An empty later page changes nothing, not even hasMore, while an invalid one
                    // steps page back so the next scroll asks for it again.
                    if (AppUtils.isPageResponseValid(leaveFragment, reqInfo, data, null, type)) {
                        LeaveResponse response = (LeaveResponse) data;
                        if (!response.getData().isEmpty()) {
                            leaves.addAll(response.getData());
                            adapter.notifyDataSetChanged();
                            hasMore = response.isHm();
                        }
                    } else {
                        page--;
                    }
                }
                // Cleared for every type-0 response, valid or not, so scrolling can request again.
                loading = false;
                break;

            case 1:
                // Closes the progress dialog opened by onProgress(1), whether or not the update
                // succeeded.
                AppUtils.dismissProgressDialog(activity);
                if (AppUtils.isResponseValid(leaveFragment, reqInfo, data, null, true, type)) {
                    // A valid update closes the comment dialog and drops it, then reloads from
                    // the first page.
                    if (data == null) return;
                    if (commentDialog != null && commentDialog.isShowing()) {
                        commentDialog.dismiss();
                        commentDialog = null;
                    }
                    // This refetch resets page to 0, so the response replaces the list.
                    reload();
                }
                break;
        }
    }


}
