/*
 * Shows one lead's notes as a paged list that the user can filter by date range and note type, and
 * lets the user add or delete notes. createView must run before initViews, because it
 * sets the activity and the self-reference that initViews hands to the adapter and the add button.
 * Any change to a filter goes through reloadFeeds, which clears the shared notes list and calls
 * onProgress(0). onProgress(0) builds a TableState from pageIndex, pageSize and the current
 * filters, then asks ApiCaller for a page. onResponse appends the page to the list the adapter
 * displays, and onScroll requests the next page while hasMore is true. Deletes go through a
 * confirm dialog and onProgress(1), and a successful delete reloads the list from page 0.
 */
package com.melromex.fragment.customernotes;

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

import com.melromex.LeadDetailActivity;
import com.melromex.adapter.CustomerNotesAdapter;
import com.melromex.api.listener.ResultListener;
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

public class CustomerNotesFragment extends BaseFragment implements View.OnClickListener, UploadView, AbsListView.OnScrollListener, TextChangeCallback, DateRangeFilterView {

    private LeadDetailActivity activity;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private View errorLayout;
    private TextView errorMessage;
    private CustomerNotesAdapter notesAdapter;
    /**
     * The adapter is built on this same list instance, so the fragment changes it in place and
     * calls notifyDataSetChanged; it never replaces the list.
     */
    private List<CustomerNotes> notes = new ArrayList<>();

    private RelativeLayout statusFilterLayout, dateFilterLayout;
    private FontTextView dateFilterText;



    /**
     * Pagination
     **/
    private int pageIndex = 0;
    /**
     * pageIndex is zero-based, and the server offset is pageIndex * pageSize, so page 2 asks for
     * rows 40 to 59.
     */
    private int pageSize = 20;
    /**
     * loading starts true so onScroll cannot ask for another page before the first response
     * arrives; onResponse clears it. hasMore is copied from the response's isHm flag.
     */
    private boolean loading = true, hasMore = false;

    /**
     * Set to this in createView; it is passed as the listener to the adapter, the add
     * button, DateFilterDialog and ApiCaller.
     */
    private CustomerNotesFragment notesFragment;
    /**
     * Holds the id of the note awaiting delete confirmation; onProgress(1) sends this value.
     */
    private String noteId;





    /**
     * Keyword chosen in the date filter dialog; it is passed back into DateFilterDialog and reset
     * to "ALL" when the date filter chip is closed.
     */
    public String statusFilter = "ALL";
    /**
     * Both are null when no date filter is active; onProgress adds a date filter only when both
     * are set.
     */
    private Calendar startDate, endDate;

    private FlowLayout statusFlowLayout;
    /**
     * Keys of the note types picked in the type filter dialog; showSelectedTypes rebuilds this
     * list, and onProgress joins it into the "type" filter.
     */
    private List<String> selectedTypeKeys = new ArrayList<>();
    private Dialog filterDialog;


    /**
     * Restarts paging from the first page: clearing the list means the pageIndex 0 branch of
     * onResponse fills it from empty, and hiding the error layout removes any earlier "no notes"
     * message before the new request.
     */
    private void reloadFeeds() {
        pageIndex = 0;
        notes.clear();
        notesAdapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    @Override
    public void initViews() {
        // Filters are reset each time the views are built, so a rebuilt view starts with no date
        // filter and the "ALL" keyword.
        startDate = null;
        endDate = null;
        statusFilter = "ALL";
        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (TextView) findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        progressBar = (ProgressBar) findView(R.id.progressbar);
        ListView listView = (ListView) findView(R.id.listView);
        // notesFragment must already be set by createView here, or the adapter gets a
        // null callback.
        notesAdapter = new CustomerNotesAdapter(notes, activity, notesFragment, CustomerNotesAdapter.NoteOwner.LEAD);
        listView.setAdapter(notesAdapter);
        listView.setOnScrollListener(notesFragment);
        notesAdapter.notifyDataSetChanged();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFeeds();
            }
        });

        MovableFloatingActionButton fabLead = (MovableFloatingActionButton) findView(R.id.fab_add_notes);
        fabLead.setOnClickListener(notesFragment);

        // The button's tint and icon colour swap the header bg and slider colours, depending on
        // the isBg flag.
        if (app.getConfig().getUi().isBg()){
            fabLead.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg())));
            fabLead.setColorFilter(Color.parseColor( app.getConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            fabLead.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider())));
            fabLead.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }

        // The add button is only shown when the user may add lead notes
        Integer i = AppUtils.getPermission(activity, getResources().getString(R.string.lead_notes_add));
        if(i==0) fabLead.hide();
        else fabLead.show();

        dateFilterText = (FontTextView) findView(R.id.tv_date_filter);
        dateFilterLayout = (RelativeLayout) findView(R.id.rl_date_filter);
        statusFilterLayout = (RelativeLayout) findView(R.id.rl_status_filter);
        statusFlowLayout = (FlowLayout) findView(R.id.ll_status);
        View imgCloseLabel = findView(R.id.iv_status_close);
        // Closing the type chip row drops every selected type and reloads without the type filter.
        imgCloseLabel.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View view) {
                statusFlowLayout.removeAllViews();
                selectedTypeKeys.clear();
                statusFilterLayout.setVisibility(View.GONE);
                reloadFeeds();
            }
        });
        View imgCloseDate = findView(R.id.iv_date_close);
        // Closing the date chip removes both the date range and the keyword, then reloads.
        imgCloseDate.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View view) {
                startDate = null;
                endDate = null;
                dateFilterLayout.setVisibility(View.GONE);
                statusFilter = "ALL";
                reloadFeeds();
            }
        });

        dateFilterLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateFilter();
            }
        });


    }

    @Override
    protected void loadData() {
        reloadFeeds();
    }

    /**
     * show date filter options
     */
    public void showDateFilter() {
        // The dialog reports back through the DateRangeFilterView callbacks applyRange or
        // applyKeyword, using notesFragment as the listener.
        new DateFilterDialog(activity, notesFragment, statusFilter);
    }

    /**
     * Shows the note type filter dialog
     */
    public void showStatusFilter() {
        // selectedValue holds the types ticked in this dialog; it is handed to showSelectedTypes
        // only when Apply is pressed, so closing the dialog changes nothing.
        final List<LayoutDetails> selectedValue = new ArrayList<>();
        final List<CheckBox> checkBoxList = new ArrayList<>();

        // Prevents a second dialog from stacking on one that is already open.
        if (filterDialog != null && filterDialog.isShowing()) {
            return;
        }

        filterDialog = new Dialog(activity);
        filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterDialog.setContentView(R.layout.feed_filter_item);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = filterDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        // Copies the window's current attributes and then overrides only the size, making the
        // dialog full width and as tall as its content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        filterDialog.show();
        LinearLayout filterLayout = (LinearLayout) filterDialog.findViewById(R.id.ll_filter);
        FontLightTextView apply = (FontLightTextView) filterDialog.findViewById(R.id.tv_apply);
        FontLightTextView clear = (FontLightTextView) filterDialog.findViewById(R.id.tv_clear);
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (app.getConfig().getEmployeeResponse().getNoteTypes() != null && !app.getConfig().getEmployeeResponse().getNoteTypes().isEmpty()) {
            for(final LayoutDetails values : app.getConfig().getEmployeeResponse().getNoteTypes()){
                View mainView = inflater.inflate(R.layout.item_filter, null);
                FontTextView filterTextView = (FontTextView) mainView.findViewById(R.id.tv_filter_name);
                final CheckBox checkBox = (CheckBox) mainView.findViewById(R.id.cb_filter);
                checkBoxList.add(checkBox);

                // Types already in selectedTypeKeys start checked and are pre-added to
                // selectedValue. This happens before the listener is attached, so building the
                // rows adds no duplicates.
                if (selectedTypeKeys != null && !selectedTypeKeys.isEmpty() && selectedTypeKeys.contains(values.getKey())) {
                    checkBox.setChecked(true);
                    selectedValue.add(values);
                } else {
                    checkBox.setChecked(false);
                }
                filterTextView.setText(values.getValue());
                filterLayout.addView(mainView);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Ticking adds the type and unticking removes it, so selectedValue tracks
                        // the visible check state.
                        if (isChecked) {
                            selectedValue.add(values);
                            checkBox.setChecked(true);
                        } else {
                            selectedValue.remove(values);
                            checkBox.setChecked(false);
                        }
                    }
                });
            }
        }

        filterDialog.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterDialog.dismiss();
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear only resets this dialog's selection; the list reloads only when Apply is
                // pressed.
                selectedValue.clear();
                for (CheckBox checkBox : checkBoxList) {
                    checkBox.setChecked(false);
                }
            }
        });

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectedTypes(selectedValue);
                filterDialog.dismiss();
            }
        });

    }




    /**
     * Stops any audio playing in the notes list
     */
    public void clearSelection() {
        // Null check allows a call before initViews has created the adapter.
        if (notesAdapter != null) notesAdapter.stopAudio();
    }


    @Override
    public Calendar getStartDate() {
        return startDate;
    }

    @Override
    public Calendar getEndDate() {
        return endDate;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_add_notes:
                // Any playing audio is stopped before the activity opens its add-note dialog.
                clearSelection();
                activity.showCustomerDialog();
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
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    // Loads the next page once the end of the list is reached
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A next page is requested only when no request is in flight, the list is not empty, the
        // server reported more rows, and the adapter's total is not exactly 2.
        if (!loading && totalItemCount != 2 && notes.size() > 0 && hasMore) {
            // Fires when the last row is visible: with 20 items, first visible 12 and 8 visible,
            // 20 <= 12 + 8, so the next page loads.
            if (totalItemCount > 0 && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
                if (pageSize == 20) {

                    progressBar.setVisibility(View.VISIBLE);
                    // loading is set before the request so that further scroll events ignore this
                    // position until onResponse clears the flag.
                    loading = true;
                    pageIndex = pageIndex + 1;
                    onProgress(0);
                } else {
                    progressBar.setVisibility(View.GONE);
                }

            }
        }
    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_customer_notes, container, false);
        // The cast requires the fragment to be hosted by LeadDetailActivity; initViews and
        // onProgress use its lead id and dialogs.
        activity = (LeadDetailActivity) getActivity();
        notesFragment = this;
    }

    @Override
    public void onTextChanged(String id) {
        // Receives the id of a note to delete through TextChangeCallback; a null id does nothing.
        noteId = id;
        if(noteId != null) {
            ConfirmDialog confirmMeeting = ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                @Override
                public void onStart() {
                }

                // The delete request is sent only from the confirm dialog's onStop callback, after
                // a blocking progress indicator is shown; its result arrives in onResponse as
                // action 1.
                @Override
                public void onStop() {
                    AppUtils.showProgress(AppUtils.getLabel(activity, activity.getResources().getString(R.string.loading)), false, activity);
                    onProgress(1);
                }

            }, AppUtils.getLabel(activity, getResources().getString(R.string.are_sure)), AppUtils.getLabel(activity, getResources().getString(R.string.delete_confirm)), null);
            confirmMeeting.show(activity.getSupportFragmentManager(), AppUtils.getLabel(activity, getResources().getString(R.string.confirm)));
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int action) {
        // Every response, valid or not, hides both progress indicators, ends the swipe refresh and
        // clears loading, so a failed request does not leave paging locked.
        AppUtils.hideProgress(activity);
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        loading = false;
        switch (action) {
            case 0:
                // The first page is checked with validateResponse, while later pages use
                // isValidResponse.
                if (pageIndex == 0) {
                    if (AppUtils.validateResponse(this, requestInfo, response, activity, false, action)) {
                        CustomerNotesResponse customerNotesResponse = (CustomerNotesResponse) response;
                        hasMore = customerNotesResponse.isHm();
                        notes.addAll(customerNotesResponse.getData());
                        // When the first page is empty, the server's ed text is shown if it has
                        // any; otherwise a localized "no notes" label is shown.
                        if (notes.isEmpty()) {
                            String message = response.getEd();

                            if (!AppUtils.hasText(message)) {
                                message = AppUtils.getLabel(activity, activity.getResources().getString(R.string.no_notes_found));
                            }


                            showError(message);
                        }
                        notesAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (AppUtils.isValidResponse(this, requestInfo, response, activity, action)) {
                        CustomerNotesResponse customerNotesResponse = (CustomerNotesResponse) response;
                        // An empty later page adds nothing and leaves hasMore at its previous
                        // value.
                        if (!customerNotesResponse.getData().isEmpty()) {
                            notes.addAll(customerNotesResponse.getData());
                            notesAdapter.notifyDataSetChanged();
                            hasMore = customerNotesResponse.isHm();
                        }
                    } else {
                        pageIndex--;
                    }
                }
                break;
            case 1:
                // A confirmed delete refreshes the whole list from the first page instead of
                // removing one row.
                if (AppUtils.isValidResponse(this, requestInfo, response, activity, action)) {
                    if (response != null) {
                        reloadFeeds();
                    }
                }
                break;

        }

    }

    @Override
    public void onProgress(int action) {
        switch (action) {
            case 0:
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                TableState tableState = new TableState();
                // Pagination takes a row offset, not a page number: pageIndex 1 with pageSize 20
                // gives offset 20, size 20.
                TableState.Pagination pagination = new TableState.Pagination(pageIndex * pageSize, pageSize);
                tableState.setPagination(pagination);
                Map<String, TableFilter> filters = new HashMap<>();

                if (startDate != null && endDate != null) {
                    // The value is the start millis, a hyphen and the end millis, so a range from
                    // 1000 to 2000 sends "1000-2000" under the "createTime" key.
                    TableFilter tableFilter = new TableFilter(FilterType.STATIC, FilterType.DATE, FilterOperation.DATE_RANGE, startDate.getTimeInMillis() + "-" + endDate.getTimeInMillis());
                    filters.put("createTime", tableFilter);
                }

                if (selectedTypeKeys != null && !selectedTypeKeys.isEmpty()) {
                    // Selected type keys are comma-joined, so keys A and B give "A,B", matched
                    // with EQUAL under "type".
                    TableFilter tableFilter = new TableFilter(FilterType.DYNAMIC, FilterOperation.EQUAL, TextUtils.join(",", selectedTypeKeys), FilterType.MULTIPLE);
                    filters.put("type", tableFilter);
                }
                tableState.setTableFilter(filters);
                ApiCaller.getInstance().getCustomerNotes(notesFragment, tableState, app.getEmployee(), activity.getScreenTitle(), action);
                break;
            case 1:
                // Uses the id saved by onTextChanged; the result returns as action 1.
                ApiCaller.getInstance().deleteCustomerNotes(notesFragment, app.getEmployee(), noteId, action);
                break;
        }
    }



    /**
     * Rebuilds the chip row and selectedTypeKeys from the given values, then reloads. An empty or
     * null list hides the row, and the reload then runs with no type filter.
     */
    private void showSelectedTypes(List<LayoutDetails> selectedValues) {
        this.selectedTypeKeys.clear();
        statusFlowLayout.removeAllViews();
        if (selectedValues == null || selectedValues.isEmpty()) {
            statusFilterLayout.setVisibility(View.GONE);
        } else {
            statusFilterLayout.setVisibility(View.VISIBLE);
            // Iterates over a copy, while the close handlers below remove entries from
            // selectedValues itself.
            List<LayoutDetails> selected = new ArrayList<>();
            selected.addAll(selectedValues);
            for (final LayoutDetails status : selected) {
                View mainView = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView geoTextView = (TextView) mainView.findViewById(R.id.tv_geo_title);
                ImageView imgClose = (ImageView) mainView.findViewById(R.id.iv_remove_geo);
                geoTextView.setText(status.getValue());
                this.selectedTypeKeys.add(status.getKey());
                imgClose.setOnClickListener(new ImageView.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removing a chip edits the shared list and calls this method again, so
                        // the chips, the keys and the list are all rebuilt and reloaded with the
                        // remaining types.
                        selectedValues.remove(status);
                        showSelectedTypes(selectedValues);
                    }
                });
                statusFlowLayout.addView(mainView);
            }
        }
        reloadFeeds();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void applyRange(Calendar startDate, Calendar endDate, String definedRange, String status, String ipCheck) {
        this.startDate = startDate;
        this.endDate = endDate;
        statusFilter = ipCheck;
        // Stretches the range to whole days, from 00:00:00 on the start date to 23:59:59 on the
        // end date, so notes made on the end date are included. The Calendar objects passed in are
        // changed in place.
        if (this.startDate != null && this.endDate != null) {
            this.startDate.set(Calendar.HOUR_OF_DAY, 0);
            this.startDate.set(Calendar.MINUTE, 0);
            this.startDate.set(Calendar.SECOND, 0);
            this.endDate.set(Calendar.HOUR_OF_DAY, 23);
            this.endDate.set(Calendar.MINUTE, 59);
            this.endDate.set(Calendar.SECOND, 59);
        }
        dateFilterLayout.setVisibility(View.VISIBLE);
        // The chip text shows both dates in DateFormats.dateFormat, followed by the label AppUtils
        // gives for the keyword.
        dateFilterText.setText(DateFormats.dateFormat.format(this.startDate.getTimeInMillis()) + " - " + DateFormats.dateFormat.format(this.endDate.getTimeInMillis()) + AppUtils.getFilterLabel(activity, ipCheck));
        reloadFeeds();
    }

    @Override
    public void applyRangeWithParams(Calendar startDate, Calendar endDate, String definedRange, LinkedHashMap<String, Object> params) {

    }

    @Override
    public void applyKeyword(String ipCheck) {
        // Choosing a keyword without a date range clears both dates and hides the date chip, so
        // only the keyword remains before the reload.
        statusFilter = ipCheck;
        startDate = null;
        endDate = null;
        dateFilterLayout.setVisibility(View.GONE);
        reloadFeeds();
    }

    @Override
    public void applyRangeWithKey(Calendar startDate, Calendar endDate, String status, String definedRange, String ipCheck, KeyValue keyValue) {

    }

    @Override
    public void applyFullFilter(Calendar startDate, Calendar endDate, String status, String definedRange, String ipCheck, String closedWon, boolean usePipeline, boolean unassigned, String keyword, KeyValue pipeline) {

    }
}
