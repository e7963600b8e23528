/*
 * Shows a full-screen, searchable list of key/value options for one form field and returns the
 * chosen items to a KeyValuesCallback. Options are fetched 20 per page through ApiCaller:
 * onProgress starts a request, onResponse fills or extends the shared items list, and onScroll
 * asks for the next page when the end of the list is visible. The page, loading, hasMore and
 * paginated fields carry paging state between these calls, and selectedItem or selectedItems carry
 * the current choice. Search text is sent to the server only for paginated lists; otherwise the
 * adapter filters the loaded rows. When a response includes a form, the add button opens a
 * FormDialog and the new entity is created with mode 1, followed by a reload.
 */
package com.melromex.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.adapter.SelectableListAdapter;
import com.melromex.callbacks.FollowUpSaveCallback;
import com.melromex.callbacks.KeyValueCallback;
import com.melromex.callbacks.KeyValuesCallback;
import com.melromex.callbacks.PositionSelectCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.FollowUp;
import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.FilterLabels;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.KeyValueResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ALL")
public class ListSelectDialog extends FullScreenDialog implements UploadView, KeyValueCallback, PositionSelectCallback, AbsListView.OnScrollListener {

    /**
     * Application object, used for the API config and UI colours.
     */
    private TrackApplication app;
    /**
     * The dialog itself, so anonymous listeners and API calls can pass this dialog as the
     * callback.
     */
    private ListSelectDialog self;
    private View errorLayout;
    private TextView errorMessage;
    private Activity activity;
    private FormDetails formDetails;
    /**
     * Current values of the whole form, keyed by field id. The entry for this field supplies the
     * preselected items and the map is passed back unchanged on Done.
     */
    private LinkedHashMap<String, Object> formValues;
    private FilterLabels labels;
    private boolean multiSelect, autoLoad;
    private ProgressBar loader;
    private KeyValuesCallback listener;
    private ListView listView;
    private SelectableListAdapter adapter;
    private KeyValue selectedItem;
    /**
     * items holds every loaded row across all pages and is cleared on reload. selectedItems holds
     * the multi-select choice and starts as the form's current value for this field.
     */
    private List<KeyValue> items = new ArrayList<>(), selectedItems;
    private ImageView doneButton, addButton;
    /**
     * Zero-based page index sent with each list request. It is reset to 0 by reload and stepped
     * back when a later page fails.
     */
    private int page = 0;
    /**
     * loading starts true so onScroll cannot request a page before the first response arrives.
     * paginated is set from each page-0 response and decides whether search goes to the server.
     */
    private boolean loading = true, hasMore = false, paginated = false;
    private FontEditTextView searchEdit;
    private String searchQuery = null, apiUrl, formParam;
    private FormDialog formDialog;
    /**
     * Request payloads for non-list modes, keyed by mode. Key 1 holds the params from the create
     * form for createEntity.
     */
    private Map<Integer, Object> extras = new HashMap<>();
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Handler used to delay remote searches. It is created without an explicit Looper, so it uses
     * the looper of the thread that builds the dialog.
     */
    private Handler handler = new Handler();
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                reload();
            } finally {
                // Removes any repost queued while reload ran, so one debounced search triggers
                // exactly one reload.
                handler.removeCallbacks(searchRunnable);
            }
        }
    };
    private String dependsValue;
    private String title;
    private boolean showAddButton;

    public ListSelectDialog(Context context, KeyValuesCallback listener, FormDetails formDetails,
                            LinkedHashMap<String, Object> formValues, boolean multiSelect,
                            boolean autoLoad, FilterLabels labels, boolean showAddButton, String title, String dependsValue) {
        // Window features must be requested before setContentView, which runs later in onCreate.
        super(context, true);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.self = this;
        this.title = title;
        this.autoLoad = autoLoad;
        // The context must be an Activity whose application is a TrackApplication, or these casts
        // throw ClassCastException.
        this.activity = (Activity) context;
        this.showAddButton = showAddButton;
        this.app = (TrackApplication) activity.getApplication();
        this.listener = listener;
        this.formDetails = formDetails;
        this.labels = labels;
        this.formValues = formValues;
        this.multiSelect = multiSelect;
        this.dependsValue = dependsValue;
        // Unchecked cast: the form value for this field is expected to be a List<KeyValue> or
        // null. A null value leaves the dialog with no preselection.
        selectedItems = (List<KeyValue>) formValues.get(formDetails.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_generic_list);

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);

        View headerLayout = findViewById(R.id.header_layout);
        ImageView back = findViewById(R.id.btnHome);
        doneButton = findViewById(R.id.iv_done);
        addButton = findViewById(R.id.iv_add);
        // The result of this lookup is not kept.
        findViewById(R.id.view_boarder);
        FontTextView headerTitle = findViewById(R.id.tv_header_title);
        headerTitle.setText(formDetails.getTitle());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });

        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = findViewById(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        loader = findViewById(R.id.pb_loader);
        searchEdit = findViewById(R.id.et_search);

        final ImageView resetIcon = findViewById(R.id.reset);
        final ImageView searchIcon = findViewById(R.id.search);
        if(showAddButton) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing is sent to the server only when the last page-0 response said the list is
                // paginated. Otherwise, and also when the box is cleared, the adapter filters the
                // rows already loaded; clearing a server search also drops the query and reloads.
                if (paginated && s.length() != 0) {
                    searchQuery = s.toString();
                    scheduleSearch();
                } else {
                    if (paginated && searchQuery != null) {
                        searchQuery = null;
                        scheduleSearch();
                    }
                    if (adapter != null) {
                        adapter.getFilter().filter(s.toString());
                    }
                }
                if (s.length() != 0) {
                    resetIcon.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.GONE);
                } else {
                    resetIcon.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                }
                // The reset listener is attached again on every keystroke. Each time it clears the
                // query and the text and schedules a reload.
                resetIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchQuery = null;
                        searchEdit.setText("");
                        scheduleSearch();
                        resetIcon.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listView = findViewById(R.id.lv_place);
        // isBg chooses which header colour fills the header and search box and which is used for
        // icons and title text; the else branch swaps the two.
        if (app.getAppConfig().getUi().isBg()) {
            searchEdit.setBackground(AppUtils.createBackground(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            searchIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            resetIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            back.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), headerTitle);
            doneButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            searchEdit.setBackground(AppUtils.createBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            searchIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            resetIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            back.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), headerTitle);
            doneButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        }
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done does nothing without a listener or a selection. A single selectedItem takes
                // priority and is wrapped in a one-element list; otherwise the multi-select list
                // is sent as it is.
                if (listener != null) {
                    if (selectedItem != null || (selectedItems != null && !selectedItems.isEmpty())) {
                        hideKeyboard();
                        if (selectedItem != null) {
                            listener.onKeyValuesChosen(new ArrayList<>(Collections.singleton(selectedItem)),
                                    formDetails.getId(), formValues, multiSelect);
                        } else if (selectedItems != null && !selectedItems.isEmpty()) {
                            listener.onKeyValuesChosen(selectedItems,
                                    formDetails.getId(), formValues, multiSelect);
                        }
                        dismiss();
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });


        listView.setOnScrollListener(self);
        reload();
    }

    // Requests the next page once the end of the list becomes visible.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: firstVisibleItem 10 with 10 visible rows gives lastItem 20. With totalItemCount
        // 20 the condition holds, so page goes from 0 to 1 and loading blocks repeat requests
        // until the response arrives.
        if (!loading && totalItemCount != 2 && hasMore) {
            final int lastItem = firstVisibleItem + visibleItemCount;
            if (totalItemCount <= lastItem) {
                loading = true;
                page += 1;
                onProgress(0);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Shows ed, or the localized no-data text, only when no rows are loaded. It then marks loaded
     * rows selected by key match and binds them to the adapter.
     */
    private void showEmptyState(String ed) {
        if (items.isEmpty()) {
            if (!AppUtils.isNotEmpty(ed)) {
                ed = AppUtils.localize(activity, activity.getResources().getString(R.string.no_data));
            }
            showError(ed);
        }

        if (items != null && items.size() > 0) {
            for (KeyValue item : items) {
                // Matching uses getKey equality, so a row counts as selected even if it is a
                // different object from the stored choice.
                if (selectedItem != null) {
                    if (selectedItem.getKey().equals(item.getKey())) {
                        item.setSelected(true);
                    }
                } else if (selectedItems != null && !selectedItems.isEmpty()) {
                    for (KeyValue selectedItem : selectedItems) {
                        if (selectedItem.getKey().equals(item.getKey())) {
                            item.setSelected(true);
                        }
                    }
                }

            }
        }

        // The adapter is created on the first response and only refreshed after that, so the
        // ListView keeps one adapter for the dialog's lifetime.
        if (adapter == null) {
            adapter = new SelectableListAdapter(activity, items, self, 0, self, multiSelect);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }
        adapter.notifyDataSetChanged();

        // Reapplies any local filter text, because setItems replaced the rows the filter was last
        // run on.
        if (searchEdit.getText().length() > 0) {
            adapter.getFilter().filter(searchEdit.getText().toString());
        }
    }

    private void showError(String value) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(value);
    }

    /**
     * Starts again from page 0 with an empty list and no error before fetching. It is used by
     * onCreate, swipe-to-refresh, the debounced search and a completed create.
     */
    private void reload() {
        if (isReady()) {
            page = 0;
            items.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            errorLayout.setVisibility(View.GONE);
            onProgress(0);
        }
    }

    // Debounces remote searches by one second.
    private void scheduleSearch() {
        // Drops any pending search first, so only the last change within a second runs.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 1000);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int mode) {
        // Loader and refresh spinner are hidden for every response, valid or not.
        loader.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if (AppUtils.isValidResponse(self, this, requestInfo, response, null, mode)) {
            switch (mode) {
                case 0:
                    // A page-0 response replaces the rows and resets hasMore and paginated. Later
                    // pages are appended.
                    if (page == 0) {
                        final KeyValueResponse keyValueResponse = (KeyValueResponse) response;
                        items.clear();
                        hasMore = keyValueResponse.isHm();
                        paginated = keyValueResponse.isPagination();
                        items.addAll(keyValueResponse.getData());
                        showEmptyState(response.getEd());

                        // The optional form in the page-0 response sets the create endpoint and
                        // param and arms the add button. The button is only visible when
                        // showAddButton was true.
                        if (keyValueResponse.getForm() != null) {
                            apiUrl = keyValueResponse.getForm().getApiUrl();
                            formParam = keyValueResponse.getForm().getParam();
                            addButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showFormDialog(keyValueResponse.getForm().getFormField(), null,
                                            null, AppUtils.localize(activity, activity.getResources().getString(R.string.create)) + (AppUtils.isNotEmpty(title) ? " " + title : ""), new FollowUpSaveCallback() {
                                                @Override
                                                public void onFollowUpSaved(FollowUp followUp, Location location, HashMap<String, String> params) {
                                                    // The create form's params are stored under key 1
                                                    // for onProgress(1) to read.
                                                    extras.put(1, params);
                                                    onProgress(1);
                                                }
                                            }, AppUtils.localize(activity,activity.getString(R.string.create)));
                                }
                            });

                        }
                    } else {
                        KeyValueResponse pageResponse = (KeyValueResponse) response;
                        // A later page's rows are appended only when the response flags success
                        // and carries data. hasMore is still updated from the response either way.
                        if(pageResponse.isS() && !pageResponse.getData().isEmpty()) {
                            items.addAll(pageResponse.getData());
                        }
                        hasMore = pageResponse.isHm();

                        if (items != null && items.size() > 0) {
                            for (KeyValue item : items) {
                                if (selectedItem != null) {
                                    if (selectedItem.getKey().equals(item.getKey())) {
                                        item.setSelected(true);
                                    }
                                } else if (selectedItems != null && !selectedItems.isEmpty()) {
                                    for (KeyValue selectedItem : selectedItems) {
                                        if (selectedItem.getKey().equals(item.getKey())) {
                                            item.setSelected(true);
                                        }
                                    }
                                }

                            }
                        }
                        // The adapter already exists here, because it is created during the page-0
                        // response handling.
                        adapter.notifyDataSetChanged();
                        if (searchEdit.getText().length() > 0) {
                            adapter.getFilter().filter(searchEdit.getText().toString());
                        }
                    }
                    break;
                case 1:
                    // After a successful create the list is refetched from page 0. The early
                    // return skips loading = false, but reload sets loading again through
                    // onProgress.
                    reload();
                    return;
            }
        } else if (mode == 0 && page > 0) {
            page--;
        }
        loading = false;
    }

    @Override
    public void onProgress(int mode) {
        // Set before every request so onScroll cannot start another page while this one is
        // pending.
        loading = true;
        loader.setVisibility(View.VISIBLE);
        switch (mode) {
            case 0:
                String param = formDetails.getParam();
                // Replaces the text "depends" in the field's param with the value of the field it
                // depends on. replaceAll treats the pattern as a regex, and this one has no
                // special characters.
                if (formDetails.getParam() != null && dependsValue != null) {
                    param = formDetails.getParam().replaceAll("depends", dependsValue);
                }
                // Requests the current page with a page size of 20. searchQuery is null unless a
                // server-side search is active.
                ApiCaller.getInstance().fetchFieldSelectList(self, app.getConfig(), formDetails.getApiUrl(), param,
                        mode, labels, autoLoad, page, 20, searchQuery);
                break;
            case 1:
                ApiCaller.getInstance().createEntity(self, app.getConfig(), apiUrl,
                        (Map) extras.get(mode), mode, labels, autoLoad, formParam);
                break;
        }
    }

    @Override
    public void onKeyValueSelected(KeyValue item) {
        // Single-select path: the latest tapped row replaces any earlier choice.
        selectedItem = item;
        doneButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onKeyValuesSelected(List<KeyValue> list) {
        // The adapter reports changed rows. Each row is added or removed according to its
        // isSelected flag.
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        for (KeyValue item : list) {
            if (item.isSelected()) {
                selectedItems.add(item);
            } else {
                selectedItems.remove(item);
            }
        }
        // Passing the list through a HashSet removes duplicates as KeyValue's equals and hashCode
        // define them, and does not keep the order. Done stays visible only while something is
        // selected.
        this.selectedItems = new ArrayList<>(new HashSet<>(selectedItems));
        if (!selectedItems.isEmpty()) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPositionSelected(int position) {
        // Ignored for paginated lists. Otherwise a value of 0 from the adapter hides the list and
        // shows the no-data message, and any other value shows the list again.
        if(!paginated) {
            if (position == 0) {
                listView.setVisibility(View.GONE);
                showError(AppUtils.localize(activity, activity.getResources().getString(R.string.no_data)));
            } else {
                listView.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
            }
        }
    }

    public void hideKeyboard() {
        final InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Uses the search box's window token, since the keyboard opens from that field.
        inputMethodManager.hideSoftInputFromWindow(
                searchEdit.getWindowToken(), 0);
    }

    private void showFormDialog(List<FormDetails> formDetails, String nFormStatus,
                                String nFormType, String title, FollowUpSaveCallback listener, String positiveTitle) {

        // Any create form still showing is closed first, so only one FormDialog is open at a time.
        if (formDialog != null && formDialog.isShowing()) {
            formDialog.dismiss();
            formDialog = null;
        }
        formDialog = new FormDialog(activity, formDetails,  nFormStatus,
                nFormType, title, listener, positiveTitle);
        formDialog.show();
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int mode) {

    }
}
