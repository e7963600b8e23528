/*
 * Shows a full-screen dialog that fetches task types from the server, lists them, lets the user
 * search them by title and choose exactly one, then hands the choice to a callback. onCreate
 * builds the views and calls loadTypes, which empties both lists and goes through onProgress to
 * one of two ApiCaller requests; the reply comes back through onResponse, which fills the lists
 * and marks the initially chosen entry. allTypes keeps every loaded type, while shownTypes is what
 * the adapter draws and what the filter rebuilds from allTypes. Tapping a row records
 * selectedType, and the done button sends it to whichever listener is set and closes the dialog.
 */
package com.melromex.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.callbacks.SelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.TaskType;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.EntitySelectListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.TaskTypeResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class TaskTypeDialog3 extends FullScreenDialog implements UploadView {

    private FragmentActivity activity;
    private SelectionCallback selectListener;
    /**
     * The chosen type. onResponse matches it by id to mark a row, a row tap replaces it, and the
     * done button delivers it.
     */
    private TaskType selectedType;
    /**
     * Read only when selectedType is null. The loaded row whose id equals it is highlighted, but
     * selectedType stays null until the user taps a row.
     */
    private String preselectedId = null;
    /**
     * Backing list of the adapter. The filter replaces it with a new list, so never keep a
     * reference to it across a search.
     */
    private List<TaskType> shownTypes = new ArrayList<>();
    /**
     * The full loaded set. Every search filters from it, and a tap clears the selected flag on all
     * its entries.
     */
    private List<TaskType> allTypes = new ArrayList<>();
    private FontTextView errorText;
    private ListView typeList;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private ImageView doneButton;
    private TaskTypeAdapter typeAdapter;
    private View errorLayout;
    private boolean refreshRequested;
    /**
     * Colour string of the filled header, set in onCreate. Selected rows use it for their text,
     * and while it is null a selected row is drawn like an unselected one.
     */
    private String headerColor = null;
    private String parentId, parentName = null;
    /**
     * Alternative result listener. Its presence also makes loadTypes request manager forms (flag
     * 1) instead of the task form list (flag 0).
     */
    private EntitySelectListener chooser;
    /**
     * Mirrors the search box text. It is applied only when the keyboard search action fires, not
     * on every keystroke.
     */
    private String searchText=null;
    private TrackApplication app;
    private View dividerView;
    /**
     * Lets the anonymous listeners below reach the dialog, since inside them this refers to the
     * listener.
     */
    private TaskTypeDialog3 self = this;
    private FontEditTextView searchInput;

    /**
     * Each constructor casts context to FragmentActivity and its application to TrackApplication,
     * so any other context fails with ClassCastException. The window feature is requested here
     * because requestFeature must come before onCreate sets the content view.
     */
    public TaskTypeDialog3(Context context, SelectionCallback listener, TaskType type, String parentId) {
        super(context, R.style.full_screen_without_status_bar);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (FragmentActivity) context;
        app = (TrackApplication) activity.getApplication();
        selectListener = listener;
        selectedType = type;
        preselectedId = null;
        this.parentId = parentId;
    }

    /**
     * Same as the first constructor, but also stores parentName, which the form-list request
     * passes along.
     */
    public TaskTypeDialog3(Context context, SelectionCallback listener, TaskType type, String parentId, String parentName) {
        super(context, R.style.full_screen_without_status_bar);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (FragmentActivity) context;
        app = (TrackApplication) activity.getApplication();
        selectListener = listener;
        selectedType = type;
        preselectedId = null;
        this.parentId = parentId;
        this.parentName = parentName;
    }

    /**
     * Starts with no selected object, so the first highlight comes only from matching
     * preselectedId against the loaded ids.
     */
    public TaskTypeDialog3(Context context, SelectionCallback listener, String preselectedId, String parentId) {
        super(context, R.style.full_screen_without_status_bar);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (FragmentActivity) context;
        app = (TrackApplication) activity.getApplication();
        selectListener = listener;
        this.preselectedId = preselectedId;
        selectedType = null;
        this.parentId = parentId;
    }

    /**
     * Reports through an EntitySelectListener instead of a SelectionCallback. Setting chooser
     * switches the load to manager forms.
     */
    public TaskTypeDialog3(Context context, EntitySelectListener listener, TaskType type, String parentId) {
        super(context, R.style.full_screen_without_status_bar);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (FragmentActivity) context;
        app = (TrackApplication) activity.getApplication();
        chooser = listener;
        selectListener = null;
        selectedType = type;
        preselectedId = null;
        this.parentId = parentId;
    }

    /**
     * Wires every view before the first load, because onResponse and the adapter use errorLayout,
     * dividerView, progressBar and headerColor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_task_type);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.setupDialog(self);
        dividerView = findViewById(R.id.view_divider);
        searchInput = findViewById(R.id.et_search);
        ImageView searchButton = findViewById(R.id.search);
        ImageView resetButton = findViewById(R.id.reset);
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(TrackApplication.accentColor, TrackApplication.backgroundColor);
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorText = findViewById(R.id.error_message);
        errorText.setTextColor(TrackApplication.accentColor);
        progressBar = findViewById(R.id.pb_loader);
        findViewById(R.id.ll_root).setBackgroundColor(TrackApplication.backgroundColor);
        typeList = findViewById(R.id.lv_task_type);
        typeAdapter = new TaskTypeAdapter();
        typeList.setAdapter(typeAdapter);

        View view = findViewById(R.id.header_layout);
        TextView title = (TextView) findViewById(R.id.tv_header_title);
        ImageView home = (ImageView) findViewById(R.id.btnHome);
        doneButton = (ImageView) findViewById(R.id.iv_done);

        title.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.type)));

        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });

        // In background mode the header is filled with the bg colour and the icons and title take
        // the slider colour; otherwise the two colours swap. headerColor always takes the fill
        // colour. Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        if (app.getSettings().getUi().isBg()) {
            AppUtils.applyHeaderBackground(app.getSettings().getUi().getColors().getHeader().getBg(), view);
            home.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
            doneButton.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyTextColor(app.getSettings().getUi().getColors().getHeader().getSlider(), title);
            headerColor = app.getSettings().getUi().getColors().getHeader().getBg();
            searchInput.setBackground(AppUtils.createRoundedBackground(app.getSettings().getUi().getColors().getHeader().getBg()));
        } else {
            AppUtils.applyHeaderBackground(app.getSettings().getUi().getColors().getHeader().getSlider(), view);
            home.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
            doneButton.setColorFilter(Color.parseColor(app.getSettings().getUi().getColors().getHeader().getBg()));
            AppUtils.applyTextColor(app.getSettings().getUi().getColors().getHeader().getBg(), title);
            headerColor = app.getSettings().getUi().getColors().getHeader().getSlider();
            searchInput.setBackground(AppUtils.createRoundedBackground(app.getSettings().getUi().getColors().getHeader().getSlider()));
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a type is chosen. selectListener is checked first, and no
                // constructor sets both listeners.
                if (selectListener != null && selectedType != null) {
                    selectListener.onTaskTypeSelected(selectedType);
                    self.dismiss();
                } else if (chooser != null && selectedType != null) {
                    chooser.onTaskTypeSelected(selectedType);
                    self.dismiss();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads from the server, throwing away the current lists and any search
                // result on screen.
                refreshRequested = true;
                loadTypes();
            }
        });

        // The first request starts as soon as the dialog is created, so a reply may arrive while
        // the listeners below are still being set up.
        loadTypes();

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the box fires onTextChanged, which sets searchText to an empty string,
                // so it is reset to null afterwards. Filtering on "" matches every title and
                // restores the full list.
                searchInput.setText("");
                searchText = null;
                typeAdapter.getFilter().filter("");
                resetButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
            }
        });
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH); // Set IME action to search
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For example, typing "rep" and pressing search keeps only titles containing
                // "rep", ignoring case, and swaps the search icon for the reset icon. An empty
                // search swaps them back.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    typeAdapter.getFilter().filter(searchText);
                    if (searchText != null && searchText.length() > 0) {
                        resetButton.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.GONE);
                    } else {
                        resetButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.VISIBLE);
                    }
                    // Hides the soft keyboard once the search has run.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    return true; // Return true to indicate that the event has been handled
                }
                return false;
            }
        });
    }

    /**
     * Clears the shown list and gives allTypes a fresh empty list, so the next reply's data is
     * added to empty lists instead of being appended to the previous load. The flag chosen here
     * travels through the request and back to onResponse.
     */
    private void loadTypes() {
        if (isReady()) {
            shownTypes.clear();
            allTypes = new ArrayList<>();
            // Redraws straight away, so the old rows disappear while the request is in progress.
            typeAdapter.notifyDataSetChanged();
            errorLayout.setVisibility(View.GONE);
            if (chooser != null) {
                onProgress(1);
            } else {
                onProgress(0);
            }
        }
    }

    /**
     * Shows the message in the error area. Callers hide that area again when there are results.
     */
    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    @Override
    public boolean isReady() {
        // Always true, so every loadTypes call resets the lists and sends a request.
        return true;
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo,
                           int flag) {
        // The spinner and refresh indicator stop whatever the outcome. AppUtils.handleResponse
        // decides whether the reply is processed, and only then is it cast to TaskTypeResponse.
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        if (AppUtils.handleResponse(self, this, requestInfo, response, null, false, flag)) {
            TaskTypeResponse taskTypeResponse = (TaskTypeResponse) response;
            shownTypes.addAll(taskTypeResponse.getData());
            allTypes.addAll(taskTypeResponse.getData());
            // With no rows, the server's ed message is shown if it has text. Otherwise the
            // localized "no type found" text is shown and the divider is hidden, which happens
            // only in that second case.
            if (shownTypes.isEmpty()) {
                String error = response.getEd();
                if (!AppUtils.isNotEmpty(error)) {
                    dividerView.setVisibility(View.GONE);
                    error = AppUtils.localize(activity, activity.getResources().getString(R.string.no_type_found));
                }
                showError(error);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
            // An existing selectedType has priority, and preselectedId is used only without one.
            // For example, with preselectedId "7" and loaded ids "3" and "7", only the second row
            // is marked.
            if (shownTypes != null && shownTypes.size() > 0) {
                for (TaskType type : shownTypes) {
                    if (selectedType != null) {
                        if (selectedType.getId().equals(type.getId())) {
                            type.setSelected(true);
                        }
                    } else {
                        if (preselectedId != null && preselectedId.equals(type.getId())) {
                            type.setSelected(true);
                        }
                    }
                }
            }
            typeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProgress(int flag) {
        progressBar.setVisibility(View.VISIBLE);
        switch (flag) {
            case 0:
                ApiCaller.getInstance().loadFormList(self, app.getEmployee(), parentId, parentName, null, null, flag, "TASK");
                break;
            case 1:
                ApiCaller.getInstance().loadManagerForms(self, app.getEmployee(), true, parentId, flag);
                break;
            default:
        }
    }

    @Override
    public void onRetry(int flag) {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Draws shownTypes and filters them through a single reused TaskTypeFilter. getItemId returns
     * the position, so ids change whenever a search changes the list.
     */
    public class TaskTypeAdapter extends BaseAdapter implements Filterable {

        ViewHolder holder = new ViewHolder();
        private TaskTypeFilter filter = new TaskTypeFilter();

        @Override
        public int getCount() {
            return shownTypes.size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Kept final so the click listener below selects this row's own item, even after the
            // view is reused.
            final TaskType item = getItem(position);
            // Reuses a recycled row through its tagged ViewHolder and inflates a new row only when
            // there is none to reuse.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.task_inside_item_view, null);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tv_title);
                holder.titleLayout = convertView.findViewById(R.id.ll_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleView.setText(item.getTitle());

            // The highlight is set for both states on every call, so a recycled row never keeps
            // the colours of its previous item.
            if (item.isSelected() && headerColor != null) {
                holder.titleView.setTextColor(Color.parseColor(headerColor));
                holder.titleLayout.setBackgroundColor(activity.getResources().getColor(R.color.textHint));
            } else {
                holder.titleView.setTextColor(Color.BLACK);
                holder.titleLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is single-choice: every item, including those hidden by the
                    // current filter, is cleared first, then only the tapped one is marked.
                    for (TaskType type : allTypes) {
                        type.setSelected(false);
                    }
                    item.setSelected(true);
                    selectedType = item;
                    // Redraws every row so the old highlight goes away, then shows the done button
                    // now that selectedType is set.
                    notifyDataSetChanged();
                    doneButton.setVisibility(View.VISIBLE);
                }
            });
            return convertView;
        }

        @Override
        public TaskType getItem(int position) {
            return shownTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            FontTextView titleView;
            LinearLayout titleLayout;
        }

        /**
         * Per the Filter contract, performFiltering runs on a worker thread and publishResults on
         * the UI thread. Only publishResults changes shownTypes.
         */
        @SuppressWarnings("unchecked")
        private class TaskTypeFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // a search without any typed text matches every type
                final String term = constraint == null ? "" : constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                // Always filters from the full set, so narrowing a search and then widening it
                // brings back the rows that were hidden.
                final List<TaskType> values = allTypes;
                final int countItems = values.size();
                final ArrayList<TaskType> filtered = new ArrayList<>(countItems);
                for (int i = 0; i < countItems; i++) {
                    TaskType contactRealm = values.get(i);
                    // Case-insensitive substring match. For example, the term "visit" matches the
                    // title "Site Visit".
                    if (contactRealm.getTitle().toLowerCase().contains(term)) {
                        filtered.add(contactRealm);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the new list, leaving allTypes untouched. A later loadTypes clears this
                // filtered list rather than the earlier one.
                shownTypes = (ArrayList<TaskType>) results.values;
                notifyDataSetChanged();
                // An empty result shows the localized "no type found" message. A non-empty one
                // hides the error area, including any message left from loading.
                if (shownTypes.size() == 0) {
                    showError(AppUtils.localize(activity, activity.getResources().getString(R.string.no_type_found)));
                } else {
                    TaskTypeDialog3.this.errorLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
