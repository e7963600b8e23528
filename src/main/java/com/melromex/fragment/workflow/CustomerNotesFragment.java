/*
 * Shows a paged list of notes for a workflow entity, fetched twenty at a time through ApiCaller,
 * with an optional date range and note-type filters shown as removable bars above the list. Every
 * filter change, swipe refresh or successful delete goes through resetAndReload, which empties the
 * list and asks for page zero via onProgress(0). Scrolling to the last row asks for the next page
 * while the server reports more. Results come back to onResponse under the same type codes
 * onProgress uses: 0 loads notes, 1 deletes the note whose id onTextChanged stored. The loading
 * flag is set when a request starts and cleared when any response arrives, which keeps scrolling
 * from sending overlapping page requests.
 */
package com.melromex.fragment.workflow;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.adapter.CustomerNotesAdapter;
import com.melromex.callbacks.TextChangeCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.DateFilterDialog;
import com.melromex.helper.DateFormats;
import com.melromex.helper.MovableFloatingActionButton;
import com.melromex.model.CustomerNotes;
import com.melromex.model.FilterOperation;
import com.melromex.model.FilterType;
import com.melromex.model.KeyValue;
import com.melromex.model.LayoutDetails;
import com.melromex.model.TableFilter;
import com.melromex.model.TableState;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.UploadView;
import com.melromex.response.CustomerNotesResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontLightTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * The fragment is its own listener for clicks, list scrolling, note-delete requests and
 * date-filter results, and it is the UploadView that ApiCaller reports responses to.
 */
public class CustomerNotesFragment extends BaseFragment implements View.OnClickListener, UploadView, AbsListView.OnScrollListener, TextChangeCallback, DateRangeFilterView {
    private WorkflowEntityDetailActivity activity;
    /**
     * Holds the same object as this, assigned in createView. It is passed to the adapter, the date
     * dialog and ApiCaller as their callback target, so it is null until createView has run.
     */
    private CustomerNotesFragment fragmentRef;
    private SwipeRefreshLayout swipeRefresh;
    private View errorLayout;
    private TextView errorMessage;
    /**
     * Zero-based page counter. The request offset is pageIndex * pageSize, so page 2 with size 20
     * starts at row 40.
     */
    private int pageIndex = 0;
    private int pageSize = 20;
    /**
     * Starts true so onScroll cannot ask for another page before the first response has arrived.
     */
    private boolean loading = true;
    /**
     * Copied from the response's isHm flag. onScroll only loads further pages while this is true.
     */
    private boolean hasMore = false;
    private List<CustomerNotes> notes = new ArrayList<>();
    private ProgressBar progressBar;
    private CustomerNotesAdapter adapter;
    /**
     * Id of the note waiting for delete confirmation. onProgress(1) reads it when the user
     * confirms.
     */
    private String pendingNoteId;
    /**
     * When both dates are null, no date filter is sent. applyRange widens them to whole days.
     */
    private Calendar startDate;
    private Calendar endDate;
    private RelativeLayout dateFilterLayout, statusFilterLayout;
    private FontTextView dateFilterText;
    private FlowLayout statusChipsLayout;
    /**
     * Keys of the note types chosen in the filter dialog. They are joined with commas into the
     * type filter and rebuilt on each renderStatusFilters call.
     */
    private List<String> selectedTypes = new ArrayList<>();
    private Dialog filterDialog;
    /**
     * Keyword passed to DateFilterDialog so it opens on the current choice. It is "ALL" whenever
     * the date filter is cleared.
     */
    public String currentFilter = "ALL";

    /**
     * onResponse appends page zero to whatever the list holds, so the list must be emptied first
     * or old rows would mix with the new result. An earlier empty-state error is also hidden
     * before the request goes out.
     */
    private void resetAndReload() {
        pageIndex = 0;
        notes.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }


    @Override
    public void initViews() {
        // Filters are reset each time the views are built, so a rebuilt view always starts
        // unfiltered.
        startDate = null;
        endDate = null;
        currentFilter = "ALL";
        swipeRefresh = findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.accentColor);
        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        progressBar = findView(R.id.progressbar);
        ListView listView = findView(R.id.listView);
        // The adapter is handed the same notes list object. Rows added or removed here appear once
        // notifyDataSetChanged is called.
        adapter = new CustomerNotesAdapter(notes, activity, fragmentRef, CustomerNotesAdapter.NoteOwner.LEAD);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(fragmentRef);
        adapter.notifyDataSetChanged();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetAndReload();
            }
        });

        MovableFloatingActionButton fab = findView(R.id.fab_add_notes);
        fab.setOnClickListener(fragmentRef);
        // The header bg and slider colours swap places between the button tint and the icon filter
        // depending on isBg. Color.parseColor throws IllegalArgumentException if either configured
        // string cannot be parsed.
        if (app.getSettings().getUi().isBg()) {
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg())));
            fab.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
        } else {
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider())));
            fab.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
        }
        // Permission lookup for adding notes. A result of 0 takes the first branch.
        if (AppUtils.getPermission(activity, getResources().getString(R.string.lead_notes_add)) == 0) {
            fab.show();
        } else {
            fab.hide();
        }

        // Filter UI references
        dateFilterText = findView(R.id.tv_date_filter);
        dateFilterLayout = findView(R.id.rl_date_filter);
        statusFilterLayout = findView(R.id.rl_status_filter);
        statusChipsLayout = findView(R.id.ll_status);

        // Closing the type bar drops every chip and key, then reloads without a type filter.
        findView(R.id.iv_status_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusChipsLayout.removeAllViews();
                selectedTypes.clear();
                statusFilterLayout.setVisibility(View.GONE);
                resetAndReload();
            }
        });
        // Closing the date bar clears the range and sets the keyword back to "ALL" before
        // reloading.
        findView(R.id.iv_date_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDate = null;
                endDate = null;
                dateFilterLayout.setVisibility(View.GONE);
                currentFilter = "ALL";
                resetAndReload();
            }
        });
        dateFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDateFilter();
            }
        });
    }

    @Override
    protected void loadData() {
        resetAndReload();
    }

    /**
     * The dialog gets this fragment as its DateRangeFilterView, so the user's choice comes back
     * through applyRange or applyKeyword.
     */
    public void openDateFilter() {
        new DateFilterDialog(activity, fragmentRef, currentFilter);
    }


    /**
     * selectedItems is local to one dialog instance. It is pre-filled with the types whose key is
     * already in selectedTypes, and it is only committed when Apply calls renderStatusFilters;
     * closing the dialog discards it.
     */
    public void showStatusFilterDialog() {
        List<LayoutDetails> selectedItems = new ArrayList<>();
        List<CheckBox> cbList = new ArrayList<>();
        // Returns early while a dialog is already showing, so repeated taps do not stack dialogs.
        if (filterDialog != null && filterDialog.isShowing()) return;
        filterDialog = new Dialog(activity);
        filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterDialog.setContentView(R.layout.feed_filter_item);
        // Copies the window's current attributes, then forces full width with content height.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = filterDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        filterDialog.show();

        LinearLayout ll = filterDialog.findViewById(R.id.ll_filter);
        FontLightTextView tv_done = filterDialog.findViewById(R.id.tv_apply);
        FontLightTextView tv_clear = filterDialog.findViewById(R.id.tv_clear);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // When the settings list no note types, the dialog opens with no rows.
        if (app.getSettings().getEmployeeResponse().getNoteTypes() != null && !app.getSettings().getEmployeeResponse().getNoteTypes().isEmpty()) {
            for (final LayoutDetails noteType : app.getSettings().getEmployeeResponse().getNoteTypes()) {
                View itemView = inflater.inflate(R.layout.item_filter, null);
                FontTextView name = itemView.findViewById(R.id.tv_filter_name);
                CheckBox cb = itemView.findViewById(R.id.cb_filter);
                cbList.add(cb);
                // Membership is checked by key, so a type counts as selected when its key matches
                // one already applied.
                if (selectedTypes != null && selectedTypes.contains(noteType.getKey())) {
                    cb.setChecked(true);
                    selectedItems.add(noteType);
                } else {
                    cb.setChecked(false);
                }
                name.setText(noteType.getValue());
                ll.addView(itemView);


                // Keeps selectedItems in step with each checkbox as the user toggles it.
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectedItems.add(noteType);
                            cb.setChecked(true);
                        } else {
                            selectedItems.remove(noteType);
                            cb.setChecked(false);
                        }
                    }
                });
            }
        }

        filterDialog.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDialog.dismiss();
            }
        });

        // Unchecking every box fires each listener, which removes the type from selectedItems.
        // Nothing is applied until Apply is pressed.
        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItems.clear();
                for (CheckBox checkBox : cbList) {
                    checkBox.setChecked(false);
                }
            }
        });


        // The list object itself is handed over. The chip remove buttons made in
        // renderStatusFilters later edit this same list.
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renderStatusFilters(selectedItems);
                filterDialog.dismiss();
            }
        });
    }

    /**
     * Stops any audio the adapter is playing before the add-note dialog opens.
     */
    public void prepareAddNote() {
        if (adapter != null) adapter.stopAudio();
    }

    /**
     * Returns the live Calendar field, or null when no date filter is set.
     */
    @Override
    public Calendar getStartDate() {
        return startDate;
    }

    @Override
    public Calendar getEndDate() {
        return endDate;
    }

    @Override
    public void onClick(View v) {
        // Only the add-notes button is handled. Other views routed here are ignored.
        if (v.getId() == R.id.fab_add_notes) {
            prepareAddNote();
            activity.showCustomerDialog();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (!loading && totalItemCount != 2 && notes.size() > 0) {
            if (hasMore) {
                // The next page is requested when the last row becomes visible. For example, with
                // 20 rows, firstVisibleItem 12 and visibleItemCount 8, 20 <= 20 holds, so
                // pageIndex becomes 1 and offset 20 is requested. loading is set before the call
                // so further scroll events send nothing until the response arrives.
                if (totalItemCount > 0 && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
                    if (pageSize == 20) {
                        progressBar.setVisibility(View.VISIBLE);
                        loading = true;
                        pageIndex++;
                        onProgress(0);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void showError(String error) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }


    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_customer_notes, container, false);
        // initViews relies on activity and fragmentRef being assigned here, so it must run after
        // createView.
        activity = (WorkflowEntityDetailActivity) getActivity();
        fragmentRef = this;
    }

    /**
     * Used as the delete request from the list. The id is stored and a confirmation shown, and a
     * null id does nothing. Confirming, through the listener's onStop, shows a blocking progress
     * and sends the delete via onProgress(1).
     */
    @Override
    public void onTextChanged(String id) {
        pendingNoteId = id;
        if (id != null) {
            ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                @Override
                public void onStop() {
                    AppUtils.showProgress(AppUtils.getLabel(activity, activity.getResources().getString(R.string.loading)), false, activity);
                    onProgress(1);
                }

                @Override
                public void onStart() {

                }
            }, AppUtils.getLabel(activity, getResources().getString(R.string.are_sure)), AppUtils.getLabel(activity, getResources().getString(R.string.delete_confirm)), null).show(activity.getSupportFragmentManager(), AppUtils.getLabel(activity, getResources().getString(R.string.confirm)));
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo rI, int type) {
        // A page asked for before a refresh or a filter change answers for another page than the
        // current one, so it is dropped.
        if (type == 0 && rI.getRequestedOffset() != pageIndex * pageSize) {
            return;
        }
        // Every progress indicator and the loading flag are cleared first, for every type and
        // whether or not the response is valid, so a failed request does not leave spinners
        // showing or paging blocked.
        AppUtils.hideProgress(activity);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;

        switch (type) {
            case 0:
                // Page zero goes through validateResponse. An empty first page shows the server's
                // ed text, or the no-notes label when ed is empty.
                if (pageIndex == 0) {
                    if (AppUtils.validateResponse(this, rI, response, activity, false, type)) {
                        CustomerNotesResponse r = (CustomerNotesResponse) response;
                        hasMore = r.isHm();
                        notes.addAll(r.getData());
                        if (notes.isEmpty()) {
                            String error = response.getEd();
                            if (!AppUtils.isNotEmpty(error)) {
                                error = AppUtils.getLabel(activity, activity.getResources().getString(R.string.no_notes_found));
                            }
                            showError(error);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Later pages go through isValidResponse. An empty page adds nothing and
                    // clears hasMore; a failed page steps pageIndex back.
                    if (AppUtils.isValidResponse(this, rI, response, activity, type)) {
                        CustomerNotesResponse r = (CustomerNotesResponse) response;
                        if (!r.getData().isEmpty()) {
                            notes.addAll(r.getData());
                            adapter.notifyDataSetChanged();
                            hasMore = r.isHm();
                        } else {
                            hasMore = false;
                        }
                    } else {
                        pageIndex--;
                    }
                }

                break;
            case 1:
                // After a successful delete, the whole list is fetched again from page zero.
                if (AppUtils.isValidResponse(this, rI, response, activity, type)) {
                    if (response != null) {
                        resetAndReload();
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Type 0 builds the paging and filter state and requests notes. Type 1 deletes pendingNoteId.
     * These codes match the cases in onResponse.
     */
    @Override
    public void onProgress(int type) {
        switch (type) {
            case 0:
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                TableState tableState = new TableState();
                int offest = pageIndex * pageSize;
                tableState.setPagination(new TableState.Pagination(offest, pageSize));
                Map<String, TableFilter> filtersFull = new HashMap<>();
                if (startDate != null && endDate != null) {
                    // The range is sent as start and end epoch milliseconds joined by a hyphen,
                    // for example "1000-5000". It is only added when both ends are set.
                    filtersFull.put("createTime", new TableFilter(FilterType.STATIC, FilterType.DATE, FilterOperation.DATE_RANGE, (startDate.getTimeInMillis()) + "-" + (endDate.getTimeInMillis())));
                }
                if (selectedTypes != null && !selectedTypes.isEmpty()) {
                    // Selected keys are joined with commas, so keys A and B are sent as "A,B".
                    filtersFull.put("type", new TableFilter(FilterType.DYNAMIC, FilterOperation.EQUAL, TextUtils.join(",", selectedTypes), FilterType.MULTIPLE));
                }

                tableState.setTableFilter(filtersFull);
                ApiCaller.getInstance().loadCustomerNotes(fragmentRef, tableState, app.getEmployee(), "workflow", activity.getScreenTitle(), type);
                break;
            case 1:
                ApiCaller.getInstance().deleteCustomerNotes(fragmentRef, app.getEmployee(), pendingNoteId, type);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds selectedTypes and the chip row from selectedItems, then reloads. Every call
     * reloads, even when the selection has not changed. An empty or null list hides the bar.
     */
    private void renderStatusFilters(List<LayoutDetails> selectedItems) {
        selectedTypes.clear();
        statusChipsLayout.removeAllViews();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            statusFilterLayout.setVisibility(View.VISIBLE);
            List<LayoutDetails> selectedItemsCopy = new ArrayList<>();
            selectedItemsCopy.addAll(selectedItems);
            // The loop runs over a copy because a chip's remove handler edits selectedItems and
            // calls this method again.
            for (final LayoutDetails noteType : selectedItemsCopy) {
                View itemView = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView product_name = itemView.findViewById(R.id.tv_geo_title);
                ImageView iv_remove_product = itemView.findViewById(R.id.iv_remove_geo);

                product_name.setText(noteType.getValue());
                selectedTypes.add(noteType.getKey());
                iv_remove_product.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing one chip takes its type out of the shared list and redraws the
                        // rest. Removing the last chip hides the bar.
                        selectedItems.remove(noteType);
                        renderStatusFilters(selectedItems);
                    }
                });
                statusChipsLayout.addView(itemView);
            }
        } else {
            statusFilterLayout.setVisibility(View.GONE);
        }
        resetAndReload();
    }

    /**
     * When both dates are set, the Calendars handed in are moved in place to 00:00:00 and 23:59:59
     * of their days, so a one-day range covers the whole day. Milliseconds are left as they were.
     * The label is then built from both dates and the keyword's filter label.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void applyRange(Calendar startDate, Calendar endDate, String strStartDate, String strEndDate, String keyword) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.currentFilter = keyword;
        if (this.startDate != null && this.endDate != null) {
            this.startDate.set(Calendar.HOUR_OF_DAY, 0);
            this.startDate.set(Calendar.MINUTE, 0);
            this.startDate.set(Calendar.SECOND, 0);
            this.endDate.set(Calendar.HOUR_OF_DAY, 23);
            this.endDate.set(Calendar.MINUTE, 59);
            this.endDate.set(Calendar.SECOND, 59);
        }
        dateFilterLayout.setVisibility(View.VISIBLE);
        dateFilterText.setText(DateFormats.dateFormat.format(this.startDate.getTimeInMillis()) + " - " + DateFormats.dateFormat.format(this.endDate.getTimeInMillis()) + AppUtils.getFilterLabel(activity, keyword));
        resetAndReload();
    }

    /**
     * Does nothing in this fragment. No filter state changes.
     */
    @Override
    public void applyRangeWithKey(Calendar from, Calendar to, String startDate, String endDate, String keyword, KeyValue selectedEntity) {

    }

    /**
     * A keyword with no dates clears any date range and hides the date bar before reloading.
     */
    @Override
    public void applyKeyword(String keyword) {
        currentFilter = keyword;
        startDate = null;
        endDate = null;
        dateFilterLayout.setVisibility(View.GONE);
        resetAndReload();
    }

    /**
     * Does nothing in this fragment. Filters stay as they were.
     */
    @Override
    public void applyFullFilter(Calendar from, Calendar to, String fromDate, String toDate, String comment, String status, boolean createAppointment, boolean createVisitReport, String selectedLocation, KeyValue selectedProduct) {

    }

    /**
     * Does nothing in this fragment. Filters stay as they were.
     */
    @Override
    public void applyRangeWithParams(Calendar startDate, Calendar endDate, String keyword, LinkedHashMap<String, Object> params) {

    }
}
