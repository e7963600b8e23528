/*
 * Shows a searchable, full-screen list of expense groups and lets the user pick one, create one,
 * or switch a group between open and closed. Each server call goes through onProgress with a
 * number: 0 loads the list, 1 creates a group and 2 updates a status. That same number comes back
 * as the identifier in onResponse, which fills the list for 0 and reloads for 1 and 2. allItems
 * holds every loaded group. items is the list the adapter shows, and GroupFilter replaces it with
 * a filtered copy. Tapping a row marks the single selected group, and the done button hands it to
 * the callback.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.callbacks.ConditionSelectionCallback;
import com.melromex.callbacks.SelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.DropDownHelperV1;
import com.melromex.model.KeyValue;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.ExpenseGroupCreate;
import com.melromex.response.ExpenseGroupResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontButton;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupListDialog extends FullScreenDialog implements UploadView {
    private FragmentActivity activity;
    private TrackApplication app;
    private View errorLayout;
    private FontTextView errorMessage;
    private ProgressBar progressBar;
    private GroupAdapter adapter;
    /**
     * Rows the adapter currently shows; after a search it is the filtered list that publishResults
     * installs, not the full set.
     */
    private List<KeyValue> items = new ArrayList<>();
    /**
     * Every group from the last load. It is locked on itself because the filter copies it on a
     * worker thread while reload and onResponse change it on the UI thread.
     */
    private List<KeyValue> allItems = new ArrayList<>();
    /**
     * canUpdate comes from the last load response and enables the long-press status dialog;
     * openStatus is the target status sent by request 2.
     */
    private boolean canUpdate, openStatus;
    /**
     * selectedKey is the key of the group whose status request 2 changes; selectedColor is the
     * header color used for selected rows; searchText is the latest typed text, applied only on
     * the search action.
     */
    private String selectedKey, selectedColor, searchText;
    /**
     * Titles waiting to be created, keyed by request number; AddGroupDialog writes key 1 and
     * onProgress(1) reads it.
     */
    private Map<Integer, String> pendingTitles;
    private GroupListDialog self;
    private ImageView doneButton;
    private SelectionCallback callback;
    /**
     * selectedItem, once a row is tapped, takes priority over initialKey when the selection is
     * restored after a reload.
     */
    private KeyValue selectedItem;
    private String initialKey;
    private SwipeRefreshLayout swipeRefresh;
    private Dialog statusDialog;
    private View dividerView;
    /**
     * Passed unchanged to loadExpenseGroupList on each load.
     */
    private Boolean updateFlag;
    private FontEditTextView searchEditText;
    private AddGroupDialog addGroupDialog;

    public GroupListDialog(Context context, SelectionCallback callback, String initialKey, boolean canUpdate,
                           Boolean update) {
        super(context, R.style.full_screen_without_status_bar);
        this.self = this;
        selectedColor = null;
        searchText = null;
        pendingTitles = new HashMap<>();
        // The window feature is requested here because features must be requested before onCreate
        // sets the content view.
        this.getWindow().requestFeature(1);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) this.activity.getApplication();
        this.callback = callback;
        this.initialKey = initialKey;
        this.selectedItem = null;
        this.updateFlag = update;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.dialog_task_type);
        this.getWindow().setLayout(-1, -1);

        AppUtils.setupDialog(self);

        dividerView = this.findViewById(R.id.view_divider);

        searchEditText = (FontEditTextView) findViewById(R.id.et_search);
        final ImageView searchButton = (ImageView) findViewById(R.id.search);
        final ImageView resetButton = (ImageView) findViewById(R.id.reset);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.backgroundColor);
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (FontTextView) findViewById(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        progressBar = (ProgressBar) findViewById(R.id.pb_loader);

        // The add icon shows only when the permission check returns 0; otherwise it is hidden.
        findViewById(R.id.iv_add).setVisibility(AppUtils
                .checkPermission(activity, activity.getResources().getString(R.string.expense_group_create)) == 0 ?
                View.VISIBLE : View.GONE);

        findViewById(R.id.iv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });

        findViewById(R.id.ll_root).setBackgroundColor(TrackApplication.backgroundColor);

        ListView listView = (ListView) findViewById(R.id.lv_task_type);
        this.adapter = new GroupAdapter();
        listView.setAdapter(this.adapter);
        View headerView = findViewById(R.id.header_layout);
        TextView headerText = (TextView) findViewById(R.id.tv_header_title);
        ImageView closeIcon = (ImageView) findViewById(R.id.btnHome);
        doneButton = (ImageView) findViewById(R.id.iv_done);
        headerText.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.group)));
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                self.dismiss();
            }
        });

        // The two branches swap the header colors. If the UI config's bg flag is set, the header
        // is filled with bg while icons and title use slider; otherwise the header is filled with
        // slider while icons and title use bg.
        if (app.getConfig().getUi().isBg()) {
            AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerView);

            closeIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            doneButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));

            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerText);

            // Selected rows take the header fill color, so their text matches the header in either
            // theme.
            selectedColor = app.getConfig().getUi().getColors().getHeader().getBg();
            searchEditText.setBackground(AppUtils
                    .getBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerView);

            closeIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            doneButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerText);

            selectedColor = app.getConfig().getUi().getColors().getHeader().getSlider();
            searchEditText.setBackground(AppUtils
                    .getBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        // Without a callback a selection cannot be handed back, so the done button is hidden.
        if (this.callback == null) {
            this.doneButton.setVisibility(View.GONE);
        } else {
            this.doneButton.setVisibility(View.VISIBLE);
        }

        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done button does nothing until a row is tapped; then it passes the selected
                // group to onKeyValueRemoved and closes the list.
                if (callback != null && selectedItem != null) {
                    callback.onKeyValueRemoved(selectedItem);
                    self.dismiss();
                }
            }
        });

        // Setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // Starts the first load as soon as the views exist.
        this.reload();

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing only records the text; filtering waits for the keyboard's search action.
                searchText = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Filtering with an empty string restores every group, because each value contains
                // the empty string.
                searchEditText.setText("");
                searchText = null;
                // RE ADD ALL ITEMS
                adapter.getFilter().filter("");
                resetButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
            }
        });
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // searchText may be null if nothing was typed; performFiltering treats null as
                    // an empty query and so matches all groups.
                    adapter.getFilter().filter(searchText);
                    if (searchText != null && searchText.length() > 0) {
                        resetButton.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.GONE);
                    } else {
                        resetButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.VISIBLE);
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    // Returning true consumes the search action so it is not handled again.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Clears both lists and starts a fresh load (request 0). isReady always returns true, so this
     * always runs.
     */
    private void reload() {
        if (this.isReady()) {
            this.items.clear();
            synchronized (this.allItems) {
                this.allItems.clear();
            }
            // The adapter is notified before the request, so old rows disappear while the new list
            // loads.
            this.adapter.notifyDataSetChanged();
            this.errorLayout.setVisibility(View.GONE);
            this.onProgress(0);
        }
    }

    private void hideKeyboard() {
        if (this.activity != null && this.activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void showAddDialog() {
        // Any add dialog still showing is closed before a new one is created, so only one is on
        // screen at a time.
        if (this.addGroupDialog != null && this.addGroupDialog.isShowing()) {
            this.addGroupDialog.dismiss();
            this.addGroupDialog = null;
        }
        this.addGroupDialog = new AddGroupDialog(this.activity);
        this.addGroupDialog.show();
    }

    public void showStatusDialog(final KeyValue keyValue) {
        // A second long-press while the status dialog is showing is ignored.
        if (this.statusDialog != null && this.statusDialog.isShowing()) {
            return;
        }
        DropDownHelperV1 typeHelper = new DropDownHelperV1(this.activity);
        this.statusDialog = new Dialog(this.activity);
        this.statusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.statusDialog.setContentView(R.layout.dialog_leave_status_filter);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = this.statusDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = -1;
        layoutParams.height = -2;
        window.setAttributes(layoutParams);
        this.statusDialog.show();
        LinearLayout linearLayout = (LinearLayout) this.statusDialog.findViewById(R.id.ll_filter);
        FontBoldTextView headerText = (FontBoldTextView) this.statusDialog.findViewById(R.id.tv_header_title);
        headerText.setText("Update group status");
        final Button applyButton = (FontButton) this.statusDialog.findViewById(R.id.btn_apply);
        final Button resetButton = (FontButton) this.statusDialog.findViewById(R.id.btn_cancel);
        List<String> filterList = new ArrayList<>();
        // Only the opposite status is offered: an open group gets just the close label and a
        // closed group just the open label.
        if (keyValue.isOpen()) {
            filterList.add(AppUtils.getLabel(
                    activity, activity.getResources().getString(R.string.close)));
        } else {
            filterList.add(AppUtils.getLabel(
                    activity, activity.getResources().getString(R.string.open)));
        }
        ArrayList<String> statusList = new ArrayList<>(filterList);
        linearLayout.addView(typeHelper.createView(new ArrayList<>(statusList), "DROP_DOWN_FORM_LIST",
                false, AppUtils.getLabel(activity, activity.getResources().getString(R.string.select_group_status)), null, null, new ConditionSelectionCallback() {
                    @Override
                    public void onConditionSelected(String str, String str2, String str3, int i) {
                    }
                }, false));
        resetButton.setOnClickListener((view) -> this.statusDialog.dismiss());
        applyButton.setOnClickListener((view) -> {
            // The selected entry is compared case-insensitively against the open and close labels.
            // With no selection, or an entry matching neither label, no request is sent and the
            // dialog simply closes.
            if (typeHelper.getSelectedId() != null) {
                if (typeHelper.getSelectedId().equalsIgnoreCase(AppUtils.getLabel(
                        activity, activity.getResources().getString(R.string.open)))) {
                    this.openStatus = true;
                    selectedKey = keyValue.getKey();
                    // onProgress(2) reads openStatus and selectedKey, so both must be set before
                    // this call.
                    this.onProgress(2);
                } else if (typeHelper.getSelectedId().equalsIgnoreCase(AppUtils.getLabel(
                        activity, activity.getResources().getString(R.string.close)))) {
                    this.openStatus = false;
                    selectedKey = keyValue.getKey();
                    this.onProgress(2);
                }
            }
            // The dialog closes right after the request starts, so in onResponse case 2 it is
            // usually no longer showing.
            this.statusDialog.dismiss();
        });
    }

    private void showError(String msg) {
        this.errorLayout.setVisibility(View.VISIBLE);
        this.errorMessage.setText(msg);
    }

    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int identifier) {
        // The loading indicators are cleared whether or not the response succeeds.
        progressBar.setVisibility(View.GONE);
        AppUtils.hideProgressDialog(activity);
        swipeRefresh.setRefreshing(false);
        if (AppUtils.isSuccessResponse(
                self, this, requestInfo, genericResponse, null, false, identifier)) {
            // The identifier is the number onProgress was called with: 0 for load, 1 for create, 2
            // for status.
            switch (identifier) {
                case 0:
                    ExpenseGroupResponse response = (ExpenseGroupResponse) genericResponse;
                    // Results are appended, not replaced, which relies on reload having cleared
                    // both lists before request 0.
                    this.items.addAll(response.getData());
                    synchronized (this.allItems) {
                        this.allItems.addAll(response.getData());
                    }
                    this.canUpdate = response.isUpdate();
                    // An empty list shows the server's ed message, or the no-group label when that
                    // message is empty. The divider is hidden only in the fallback case.
                    if (this.items.isEmpty()) {
                        String msg = genericResponse.getEd();
                        if (!AppUtils.isNotEmpty(msg)) {
                            this.dividerView.setVisibility(View.GONE);
                            msg = AppUtils.getLabel(
                                    activity, activity.getResources().getString(R.string.no_group_found));
                        }
                        this.showError(msg);
                    } else {
                        this.dividerView.setVisibility(View.VISIBLE);
                    }
                    // Restores the highlight after a reload. For example, with initialKey G2 and
                    // no tap yet, the row with key G2 is marked; after the user taps G5, the next
                    // reload marks G5 instead, because selectedItem is checked first.
                    if (this.items != null && !this.items.isEmpty()) {
                        for (KeyValue item : this.items) {
                            if (this.selectedItem != null) {
                                if (this.selectedItem.getKey()
                                        .equals(item.getKey())) {
                                    item.setSelected(true);
                                }
                            } else if (this.initialKey != null
                                    && this.initialKey.equals(item.getKey())) {
                                item.setSelected(true);
                            }
                        }
                    }
                    this.adapter.notifyDataSetChanged();
                    break;
                case 1:
                    // After a group is created, any add dialog still showing is closed and the
                    // list is reloaded so the new group appears.
                    if (this.addGroupDialog != null && this.addGroupDialog.isShowing()) {
                        this.addGroupDialog.dismiss();
                        this.addGroupDialog = null;
                    }
                    this.reload();
                    break;
                case 2:
                    // After a status change the list is reloaded, so canUpdate and each row's
                    // status come from the server again.
                    if (this.statusDialog != null && this.statusDialog.isShowing()) {
                        this.statusDialog.dismiss();
                        this.statusDialog = null;
                    }
                    this.reload();
                    break;
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        // Requests 1 and 2 show a blocking progress dialog; request 0 shows only the inline
        // progress bar.
        switch (progress) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().loadExpenseGroupList(
                        this, app.getEmployee(), progress, this.updateFlag);
                break;
            case 1:
                AppUtils.showProgressDialog(
                        AppUtils.getLabel(
                                activity,
                                activity.getResources().getString(R.string.loading)),
                        false, activity);
                // progress is 1 here, so this reads the title AddGroupDialog stored under key 1.
                ApiCaller.getInstance().createExpenseGroup(
                        this, app.getEmployee(), progress, new ExpenseGroupCreate(
                                pendingTitles.get(progress)));
                break;
            case 2:
                AppUtils.showProgressDialog(
                        AppUtils.getLabel(
                                activity,
                                activity.getResources().getString(R.string.loading)),
                        false, activity);
                ApiCaller.getInstance().updateExpenseGroupStatus(
                        this, app.getEmployee(), progress, this.openStatus, this.selectedKey);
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
    public void onRetry(int retry) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    public class GroupAdapter extends BaseAdapter implements Filterable {

        /**
         * The filter is created once and reused for every search.
         */
        private GroupFilter groupFilter = new GroupFilter();
        GroupViewHolder holder = new GroupViewHolder();

        @Override
        public int getCount() {
            // Counts and positions refer to items, so after a search they index the filtered list.
            return items.size();
        }

        @Override
        public android.widget.Filter getFilter() {
            return groupFilter;
        }

        @Override
        public KeyValue getItem(int arg0) {
            return items.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            final KeyValue value = this.getItem(position);
            // A new row view is inflated only when there is none to reuse; its holder is saved as
            // the tag and read back on reuse.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.task_inside_item_view, null);
                this.holder = new GroupViewHolder();
                this.holder.titleText = (FontTextView) convertView.findViewById(R.id.tv_left);
                this.holder.titleRow = (RelativeLayout) convertView.findViewById(R.id.rl_title);
                this.holder.titleBox = (LinearLayout) convertView.findViewById(R.id.ll_title);
                this.holder.rightText = (FontTextView) convertView.findViewById(R.id.tv_right);
                this.holder.createdText = (FontTextView) convertView.findViewById(R.id.tv_created);
                this.holder.statusText = (FontTextView) convertView.findViewById(R.id.tv_status);
                convertView.setTag(this.holder);
            } else {
                this.holder = (GroupViewHolder) convertView.getTag();
            }
            // Every bind sets the title box and title row visibility explicitly.
            this.holder.titleBox.setVisibility(View.GONE);
            this.holder.titleRow.setVisibility(View.VISIBLE);
            this.holder.titleText.setText(value.getValue());
            // Selected styling needs a non-null selectedColor. Both branches set all three views'
            // colors, so a recycled row never keeps another row's highlight.
            if (value.isSelected() && selectedColor != null) {
                this.holder.titleText.setTextColor(Color.parseColor(selectedColor));
                this.holder.titleRow.setBackgroundColor(activity.getResources().getColor(R.color.textHint));
                this.holder.createdText.setTextColor(Color.parseColor(selectedColor));
                this.holder.createdText.setBackgroundColor(activity.getResources().getColor(R.color.textHint));
                this.holder.statusText.setTextColor(Color.parseColor(selectedColor));
                this.holder.statusText.setBackgroundColor(activity.getResources().getColor(R.color.textHint));
            } else {
                this.holder.titleText.setTextColor(Color.BLACK);
                this.holder.titleRow.setBackgroundColor(activity.getResources().getColor(R.color.white));
                this.holder.createdText.setTextColor(Color.BLACK);
                this.holder.createdText.setBackgroundColor(activity.getResources().getColor(R.color.white));
                this.holder.statusText.setTextColor(Color.BLACK);
                this.holder.statusText.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }
            // The created and status texts are hidden when their values are null, so a reused row
            // does not show stale text.
            if (value.getCreated() != null) {
                this.holder.createdText.setVisibility(View.VISIBLE);
                this.holder.createdText.setText(value.getCreated());
            } else {
                this.holder.createdText.setVisibility(View.GONE);
            }
            if (value.getStatus() != null) {
                this.holder.statusText.setVisibility(View.VISIBLE);
                this.holder.statusText.setText(value.getStatus());
            } else {
                this.holder.statusText.setVisibility(View.GONE);
            }
            this.holder.rightText.setVisibility(View.VISIBLE);
            // The right-hand text shows the group key.
            this.holder.rightText.setText(value.getKey());
            // A tap makes this group the only selected one and remembers it for the done button
            // and for restoring the highlight after reloads.
            convertView.setOnClickListener((view) -> {
                // Only one selection is allowed. This clears the flag on every loaded item,
                // including ones hidden by the current filter.
                for (KeyValue item : allItems) {
                    item.setSelected(false);
                }
                value.setSelected(true);
                selectedItem = value;
                notifyDataSetChanged();
                if (callback == null) {
                    doneButton.setVisibility(View.GONE);
                } else {
                    doneButton.setVisibility(View.VISIBLE);
                }
            });
            // The long-press listener is only set when canUpdate is true and is cleared otherwise,
            // so a recycled view does not keep one set earlier.
            if (canUpdate) {
                convertView.setOnLongClickListener((v) -> {
                    showStatusDialog(value);
                    return true;
                });
            } else {
                convertView.setOnLongClickListener(null);
            }
            return convertView;
        }

        private class GroupFilter extends android.widget.Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // searching without typing passes a null constraint
                String query = constraint == null ? "" : constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                final List<KeyValue> originalList;
                // Copies allItems under its lock, so a reload that clears or refills it cannot
                // change the list mid-iteration.
                synchronized (allItems) {
                    originalList = new ArrayList<>(allItems);
                }
                int count = originalList.size();
                final ArrayList<KeyValue> filteredList = new ArrayList<>(count);
                KeyValue filteredModel;
                for (int i = 0; i < count; i++) {
                    filteredModel = originalList.get(i);
                    // Matching is a case-insensitive substring test; for example, the query "tr"
                    // matches "Travel" because "travel" contains "tr".
                    if (filteredModel.getValue().toLowerCase().contains(query)) {
                        filteredList.add(filteredModel);
                    }
                }
                result.values = filteredList;
                result.count = filteredList.size();
                return result;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Replaces items with the filtered list, so the adapter shows only the matches
                // until the next filter or reload.
                items = (ArrayList<KeyValue>) results.values;
                notifyDataSetChanged();
                // An empty search result shows the no-type label in the error area; any match
                // hides that area again.
                if (items.size() == 0) {
                    showError(AppUtils
                            .getLabel(activity, activity.getResources().getString(R.string.no_type_found)));
                } else {
                    errorLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Caches a row's views so getView does not look them up again on each bind.
         */
        class GroupViewHolder {
            FontTextView titleText;
            FontTextView rightText;
            FontTextView createdText;
            FontTextView statusText;
            LinearLayout titleBox;
            RelativeLayout titleRow;
        }
    }

    public class AddGroupDialog extends Dialog {

        AddGroupDialog(Context context) {
            super(context);
            // The animation, title-less window, resize-on-keyboard mode and transparent background
            // are set in the constructor, before onCreate sets the content view.
            this.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
            this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_ADJUST_RESIZE);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            this.setContentView(R.layout.dialog_add_group_expense);

            final EditText titleEdit = (EditText) this.findViewById(R.id.et_title);
            this.findViewById(R.id.ll_root).setBackgroundColor(TrackApplication.backgroundColor);
            this.findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleEdit.getText().clear();
                }
            });
            this.findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a completely empty title is rejected with a toast; any other text is
                    // sent as typed.
                    if (!titleEdit.getText().toString().isEmpty()) {
                        // The title must be stored under key 1 before onProgress(1), which reads
                        // it to build the create request.
                        pendingTitles.put(1, titleEdit.getText().toString());
                        hideKeyboard();
                        dismiss();
                        onProgress(1);
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(
                                AppUtils.getLabel(
                                        activity, (activity.getResources().getString(R.string.enter_title))), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }
}
