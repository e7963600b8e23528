/*
 * Shows a customer's notes in a paged list with pull-to-refresh, filtering by date range and by
 * note type, and deleting a note after confirmation. initViews wires the views and filter
 * controls, and every filter change, refresh or successful delete goes through reloadFirstPage.
 * reloadFirstPage clears the shared notes list and calls onProgress(0), which builds a TableState
 * with the pagination and any active filters and asks ApiCaller for the list. onResponse with
 * request code 0 appends the returned page to notes and refreshes the adapter; code 1 is a
 * finished delete and reloads page 0. Scrolling to the end of the list requests the next page
 * while loading is false and hasMore is true.
 */
package com.melromex.fragment.customer;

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

import com.melromex.CustomerDetailActivity;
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

import org.apmem.tools.layouts.FlowLayout;

public class CustomerNotesFragment extends BaseFragment implements View.OnClickListener, UploadView,
        AbsListView.OnScrollListener, TextChangeCallback, DateRangeFilterView {
    /**
     * pageIndex is the zero-based page number and pageSize the rows per page, so the request
     * offset is pageIndex * pageSize, e.g. page 2 starts at row 40.
     */
    private int pageIndex = 0, pageSize = 20;
    /**
     * Starts true so onScroll cannot request a further page before the first response arrives;
     * onResponse sets it back to false.
     */
    private boolean loading = true;
    private CustomerDetailActivity activity;
    private CustomerNotesAdapter adapter;
    private CustomerNotesFragment selfFragment;
    private View errorLayout;
    private TextView errorMessage;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Copied from the response's isHm flag; onScroll only asks for another page while it is true.
     */
    private boolean hasMore = false;
    /**
     * The same list instance is handed to the adapter, so it is cleared and appended in place and
     * then followed by notifyDataSetChanged.
     */
    private List<CustomerNotes> notes = new ArrayList<>();
    /**
     * Set by onTextChanged and read by the delete request in onProgress(1).
     */
    private String selectedNoteId;
    private FontTextView dateFilterText;
    /**
     * Keys of the note types chosen in the filter dialog, sent comma-joined as the "type" filter
     * and rebuilt by renderStatusTags.
     */
    private List<String> selectedTypes = new ArrayList<>();
    /**
     * Passed to DateFilterDialog when it opens; "ALL" means no date filter is active.
     */
    public String filterType = "ALL";
    private RelativeLayout dateFilterLayout;
    private RelativeLayout statusFilterLayout;
    private FlowLayout statusLayout;
    private Dialog filterDialog;
    /**
     * Both must be non-null for a createTime filter to be sent; they are null whenever the date
     * filter is cleared.
     */
    private Calendar startDate, endDate;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_customer_notes, container, false);
        // The host activity must be a CustomerDetailActivity, otherwise this cast throws.
        activity = (CustomerDetailActivity) getActivity();
        selfFragment = this;
    }

    /**
     * Stops any audio the adapter is playing; the null check covers calls made before initViews
     * has created the adapter.
     */
    public void notifyAdapterChanged() {
        if (adapter != null)
            adapter.stopAudio();
    }

    @Override
    protected void loadData() {
        reloadFirstPage();
    }

    /**
     * Needs initViews to have run, because adapter and errorLayout are used without null checks.
     * Clearing notes and notifying first removes stale rows before the new first page is
     * requested.
     */
    private void reloadFirstPage() {
        pageIndex = 0;
        notes.clear();
        adapter.notifyDataSetChanged();

        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    @Override
    public void initViews() {
        // Every view creation starts with no date filter, whatever was chosen before.
        startDate = endDate = null;
        filterType = "ALL";
        swipeRefresh = findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);

        errorLayout = findView(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = findView(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);

        progressBar = findView(R.id.progressbar);

        ListView listView = findView(R.id.listView);
        // The adapter receives this fragment as well as the list, with the owner set to CUSTOMER.
        adapter = new CustomerNotesAdapter(notes, activity, selfFragment, CustomerNotesAdapter.NoteOwner.CUSTOMER);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(selfFragment);
        adapter.notifyDataSetChanged();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFirstPage();
            }
        });

        MovableFloatingActionButton addNotes = findView(R.id.fab_add_notes);
        addNotes.setOnClickListener(selfFragment);

        // The header background and slider colours swap roles for the button's tint and icon,
        // depending on the isBg setting.
        if (app.getConfig().getUi().isBg()) {
            addNotes.setBackgroundTintList(ColorStateList.valueOf(
                    Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg())));
            addNotes.setColorFilter(
                    Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            addNotes.setBackgroundTintList(ColorStateList.valueOf(
                    Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider())));
            addNotes.setColorFilter(
                    Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

        }

        if (AppUtils.getPermission(activity, getResources().getString(R.string.customer_notes_add)) == 0) {
            addNotes.show();
        } else {
            addNotes.hide();
        }

        dateFilterText = findView(R.id.tv_date_filter);
        dateFilterLayout = findView(R.id.rl_date_filter);
        statusFilterLayout = findView(R.id.rl_status_filter);
        statusLayout = findView(R.id.ll_status);
        // Clearing the type filter removes the chips and the stored keys, hides the bar and
        // reloads without a "type" filter.
        findView(R.id.iv_status_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusLayout.removeAllViews();
                selectedTypes.clear();
                statusFilterLayout.setVisibility(View.GONE);
                reloadFirstPage();
            }
        });

        // Clearing the date filter nulls both dates and resets filterType to "ALL" before
        // reloading, so no createTime filter is sent.
        findView(R.id.iv_date_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDate = endDate = null;
                dateFilterLayout.setVisibility(View.GONE);
                filterType = "ALL";
                reloadFirstPage();
            }
        });

        dateFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDateFilter();
            }
        });
    }

    public void openDateFilter() {
        // The dialog is not stored; the fragment is passed as the DateRangeFilterView, whose
        // applyRange and applyKeyword methods set the range and reload.
        DateFilterDialog dateFilterDialog = new DateFilterDialog(activity, selfFragment, filterType);
    }

    /**
     * Lists the configured note types as checkboxes. The local selected list starts from the types
     * already in selectedTypes, and only Apply commits it through renderStatusTags, so closing the
     * dialog discards any changes. The guard stops a second dialog from opening while one is
     * showing.
     */
    public void showStatusFilterDialog() {
        List<LayoutDetails> selected = new ArrayList<>();
        List<CheckBox> checkBoxes = new ArrayList<>();
        if (filterDialog != null && filterDialog.isShowing())
            return;
        filterDialog = new Dialog(activity);
        filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterDialog.setContentView(R.layout.feed_filter_item);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = filterDialog.getWindow();
        // Copies the current window attributes before widening to full width, so other window
        // settings keep their values.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        filterDialog.show();

        LinearLayout filterLayout = filterDialog.findViewById(R.id.ll_filter);
        TextView applyAction = (FontLightTextView) filterDialog.findViewById(R.id.tv_apply);
        TextView clearAction = (FontLightTextView) filterDialog.findViewById(R.id.tv_clear);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // With no note types configured, the dialog opens with no checkboxes, and Apply then
        // clears the type filter.
        if (app.getConfig().getEmployeeResponse().getNoteTypes() != null && !app.getConfig().getEmployeeResponse().getNoteTypes().isEmpty()) {

            for (final LayoutDetails type : app.getConfig().getEmployeeResponse().getNoteTypes()) {
                View view = inflater.inflate(R.layout.item_filter, null);
                FontTextView name = view.findViewById(R.id.tv_filter_name);
                final CheckBox checkBox = view.findViewById(R.id.cb_filter);
                checkBoxes.add(checkBox);
                // Pre-checking happens before the listener is attached, so it does not add a type
                // to selected a second time.
                if (selectedTypes != null && selectedTypes.contains(type.getKey())) {
                    checkBox.setChecked(true);
                    selected.add(type);
                } else checkBox.setChecked(false);
                name.setText(type.getValue());
                filterLayout.addView(view);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            selected.add(type);
                            checkBox.setChecked(true);
                        } else {
                            selected.remove(type);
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

        clearAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each setChecked(false) below fires its listener, but selected is already empty,
                // so those removals do nothing.
                selected.clear();
                for (CheckBox box : checkBoxes) {
                    box.setChecked(false);
                }
            }
        });

        applyAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list held by the dialog goes to renderStatusTags, which replaces
                // selectedTypes and reloads page 0.
                renderStatusTags(selected);
                filterDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.fab_add_notes) {
            // Audio playback is stopped before the add-note dialog opens over the list.
            notifyAdapterChanged();
            activity.showCustomerDialog();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging only runs when no request is in flight, some notes are loaded and the server
        // reported more; a total of exactly 2 items never triggers it.
        if (!loading && totalItemCount != 2 && notes.size() > 0 && hasMore) {
            // Fires once the last row is visible, e.g. 20 items with first visible 15 and 5
            // visible gives 20 <= 20, which requests page 1 at offset 20.
            if (totalItemCount > 0 && (totalItemCount <= firstVisibleItem + visibleItemCount)) {
                if (pageSize == 20) {
                    progressBar.setVisibility(View.VISIBLE);
                    loading = true;
                    // Incremented before onProgress so the request is built with the new page's
                    // offset.
                    pageIndex++;
                    onProgress(0);
                } else
                    progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Calendar getStartDate() {
        return startDate;
    }

    @Override
    public Calendar getEndDate() {
        return endDate;
    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onTextChanged(String text) {
        selectedNoteId = text;
        if (text != null) {
            ConfirmDialog confirmDialog = ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {
                    AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                    onProgress(1);
                }
            }, AppUtils.localize(activity, getResources().getString(R.string.are_sure)), AppUtils
                    .localize(activity, getResources().getString(R.string.delete_confirm)), null);
            confirmDialog.show(activity.getSupportFragmentManager(),
                    AppUtils.localize(activity, getResources().getString(R.string.confirm)));
        }
    }

    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int requestCode) {
        AppUtils.hideProgress(activity);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;

        switch (requestCode) {
            case 0:
                // The first page is checked with an AppUtils.a overload that takes an extra false
                // flag. An empty result shows the response's ed text, falling back to the
                // no_notes_found string when AppUtils.g rejects it.
                if (pageIndex == 0) {
                    if (AppUtils.checkResponse(this, requestInfo, genericResponse, activity, false, requestCode)) {
                        CustomerNotesResponse reponse = (CustomerNotesResponse) genericResponse;
                        hasMore = reponse.isHm();
                        notes.addAll(reponse.getData());
                        if (notes.isEmpty()) {
                            String message = genericResponse.getEd();
                            if (!AppUtils.isNotEmpty(message))
                                message = AppUtils.localize(activity, activity.getResources().getString(R.string.no_notes_found));
                            showError(message);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Later pages append rows and update hasMore when the page has data; an
                    // empty page clears hasMore, and a failed page steps pageIndex back.
                    if (AppUtils.checkResponse(this, requestInfo, genericResponse, activity, requestCode)) {
                        CustomerNotesResponse reponse = (CustomerNotesResponse) genericResponse;
                        if (!reponse.getData().isEmpty()) {
                            notes.addAll(reponse.getData());
                            adapter.notifyDataSetChanged();
                            hasMore = reponse.isHm();
                        } else {
                            hasMore = false;
                        }
                    } else {
                        pageIndex--;
                    }
                }
                break;

            case 1:
                // A successful delete reloads from page 0, so the list no longer shows the removed
                // note.
                if (AppUtils.checkResponse(this, requestInfo, genericResponse, activity, requestCode)) {
                    if (genericResponse != null) {
                        reloadFirstPage();
                    }
                }
                break;
        }
    }

    @Override
    public void onProgress(int requestCode) {
        switch (requestCode) {
            case 0:
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                TableState tableState = new TableState();
                // Pagination is built as (offset, size), e.g. pageIndex 1 gives (20, 20).
                tableState.setPagination(new TableState.Pagination(pageIndex * pageSize, pageSize));
                HashMap<String, TableFilter> listHashMap = new HashMap<>();
                if (startDate != null && endDate != null) {
                    // The date range goes out as "startMillis-endMillis" under createTime and can
                    // be combined with the type filter; with neither filter the map is sent empty.
                    listHashMap.put("createTime", new TableFilter(
                            FilterType.STATIC, FilterType.DATE, FilterOperation.DATE_RANGE,
                            startDate.getTimeInMillis() + "-" + endDate.getTimeInMillis()));

                }
                if (selectedTypes != null && !selectedTypes.isEmpty()) {
                    // Multiple selected type keys are comma-joined, e.g. keys A and B are sent as
                    // "A,B".
                    listHashMap.put("type", new TableFilter(FilterType.DYNAMIC,
                            FilterOperation.EQUAL, TextUtils.join(",", selectedTypes), FilterType.MULTIPLE));
                }
                tableState.setTableFilter(listHashMap);
                ApiCaller.getInstance().listCustomerNotes(selfFragment, tableState,
                        app.getEmployee(), activity.getScreenTitle(), requestCode);
                break;

            case 1:
                ApiCaller.getInstance().deleteCustomerNotes(selfFragment,
                        app.getEmployee(), selectedNoteId, requestCode);
                break;

        }
    }

    /**
     * Rebuilds the chips and selectedTypes from items, then always reloads page 0, including when
     * items is empty and the bar is hidden.
     */
    private void renderStatusTags(final List<LayoutDetails> items) {
        selectedTypes.clear();
        statusLayout.removeAllViews();
        if (items == null || items.isEmpty()) {
            statusFilterLayout.setVisibility(View.GONE);
        } else {
            statusFilterLayout.setVisibility(View.VISIBLE);
            // The loop runs over a copy, while each chip's listener holds the original items list.
            List<LayoutDetails> removalItems = new ArrayList<>();
            removalItems.addAll(items);
            for (final LayoutDetails spacialTags : removalItems) {
                View geoFenceView = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView titleName = geoFenceView.findViewById(R.id.tv_geo_title);
                ImageView removeImage = geoFenceView.findViewById(R.id.iv_remove_geo);
                titleName.setText(spacialTags.getValue());
                selectedTypes.add(spacialTags.getKey());
                removeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removing a chip takes its entry out of items and re-renders from what is
                        // left, which rebuilds selectedTypes and reloads the list.
                        items.remove(spacialTags);
                        renderStatusTags(items);
                    }
                });

                statusLayout.addView(geoFenceView);
            }
        }
        reloadFirstPage();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void applyRange(Calendar fromCalendar, Calendar toCalendar, String from, String to, String filter) {
        // The Calendar objects are kept as passed and then changed in place below.
        this.startDate = fromCalendar;
        this.endDate = toCalendar;
        this.filterType = filter;
        // Widen the range to cover the whole first and last day
        if (startDate != null && endDate != null) {
            // Only hours, minutes and seconds are set, so any milliseconds remain. For example,
            // the 3rd at 14:20 to the 5th at 09:00 becomes the 3rd at 00:00:00 to the 5th at
            // 23:59:59.
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);

            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
        }
        dateFilterLayout.setVisibility(View.VISIBLE);
        // The label shows both formatted dates followed by the text AppUtils.d returns for the
        // filter key.
        dateFilterText.setText(DateFormats.dateFormat.format(startDate.getTimeInMillis()) + " - " + DateFormats.dateFormat.format(endDate.getTimeInMillis()) + AppUtils.getDateFilterSuffix(activity, filter));

        reloadFirstPage();
    }

    @Override
    public void applyKeyword(String keyword) {
        this.filterType = keyword;
        this.startDate = endDate = null;
        dateFilterLayout.setVisibility(View.GONE);
        reloadFirstPage();
    }

    /**
     * This callback and the next two DateRangeFilterView callbacks have no effect in this
     * fragment.
     */
    @Override
    public void applyRangeWithParams(Calendar fromCalendar, Calendar toCalendar, String message, LinkedHashMap<String, Object> paramss) {

    }

    @Override
    public void applyFullFilter(Calendar fromCalendar, Calendar toCalendar, String from, String to, String message, String range, boolean showMyStaff, boolean showTagged, String groupBy, KeyValue selectedStaffIds) {

    }

    @Override
    public void applyRangeWithKey(Calendar fromCalendar, Calendar toCalendar, String from, String to, String filter, KeyValue selectedStaffIds) {

    }
}
