/*
 * Presents a full-screen, searchable list of stages fetched for one group key, in which the user
 * taps a single stage and confirms it with the done button, which passes it to the
 * SelectionCallback and dismisses. allItems keeps every fetched stage, while items is the list the
 * adapter shows; a search replaces items with the filter's result list. reloadItems empties both
 * lists and calls onProgress, which asks ApiCaller for the stages. onResponse then appends the
 * results to both lists and marks the stage the user already tapped or, failing that, the
 * preselected key. Typed text is only stored; filtering runs when the keyboard's search action
 * fires or reset is pressed.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.callbacks.SelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.KeyValue;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.ExpenseGroupResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class TaskTypeDialog2 extends FullScreenDialog implements UploadView {
    private ImageView doneButton;
    private View errorLayout, dividerView;
    private ProgressBar progressBar;
    private FragmentActivity host;
    private SwipeRefreshLayout refreshLayout;
    private SelectionCallback listener;
    /**
     * Marks the initial row only while nothing has been tapped; it never sets selectedItem, so
     * done stays inert until a tap.
     */
    private String preselectedKey = null;
    /**
     * Set only by tapping a row; while it is null the done button does nothing.
     */
    private KeyValue selectedItem;
    private FontTextView errorMessage;
    private FontEditTextView searchField;
    /**
     * Rows the adapter shows; publishResults replaces this reference with each filter's result
     * list.
     */
    private List<KeyValue> items = new ArrayList<KeyValue>();
    /**
     * Every stage fetched since the last reload; the filter searches this list, and taps clear the
     * selection across all of it.
     */
    private List<KeyValue> allItems = new ArrayList<KeyValue>();
    private TrackApplication app;
    /**
     * Text colour for the selected row, always the same colour used for the header background;
     * while null, no row is highlighted.
     */
    private String highlightColor = null;
    private TaskTypeDialog2 self = this;
    /**
     * Tracks the field's text on every change, but it is applied only by the keyboard search
     * action.
     */
    private String searchQuery = null;
    private String groupKey;
    private TaskTypeAdapter adapter;

    /**
     * The context must be a FragmentActivity whose application is a TrackApplication, or the casts
     * throw ClassCastException.
     */
    public TaskTypeDialog2(Context context, SelectionCallback listener, String groupKey, String preselectedKey) {
        super(context, R.style.full_screen_without_status_bar);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        host = (FragmentActivity) context;
        app = (TrackApplication) host.getApplication();
        this.listener = listener;
        this.preselectedKey = preselectedKey;
        this.groupKey = groupKey;
        this.selectedItem = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_task_type);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        AppUtils.setupDialog(self);

        dividerView = findViewById(R.id.view_divider);
        searchField = findViewById(R.id.et_search);
        ImageView search = findViewById(R.id.search);
        ImageView reset = findViewById(R.id.reset);
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(TrackApplication.themeColor, TrackApplication.backgroundColor);
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = findViewById(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.themeColor);
        progressBar = findViewById(R.id.pb_loader);
        findViewById(R.id.iv_add).setVisibility(View.GONE);
        findViewById(R.id.ll_root).setBackgroundColor(TrackApplication.backgroundColor);
        ListView lvGroups = findViewById(R.id.lv_task_type);
        adapter = new TaskTypeAdapter();
        lvGroups.setAdapter(adapter);
        View headerLayout = findViewById(R.id.header_layout);
        TextView headerTitle = findViewById(R.id.tv_header_title);
        ImageView ivHome = findViewById(R.id.btnHome);
        doneButton = findViewById(R.id.iv_done);

        headerTitle.setText(AppUtils.getLabel(host,host.getResources().getString(R.string.stage)));

        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                self.dismiss();
            }
        });

        // highlightColor and the search-field background follow the header background colour, so
        // the selection matches the header in either theme.
        if (app.getConfig().getUi().isBg()) {
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            ivHome.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            doneButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerTitle);
            highlightColor = app.getConfig().getUi().getColors().getHeader().getBg();
            searchField.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            ivHome.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            doneButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerTitle);
            highlightColor = app.getConfig().getUi().getColors().getHeader().getSlider();
            searchField.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        // The tap is ignored without both a listener and a tapped selection, leaving the dialog
        // open.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null && selectedItem != null) {
                    listener.onKeyValueChosen(selectedItem);
                    self.dismiss();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadItems();
            }
        });

        // The first fetch starts here, before the text watcher and the search handlers are
        // attached.
        reloadItems();
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                searchQuery = sequence.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {}
        });


        // Clearing the field fires the watcher, which sets searchQuery to ""; it is then set to
        // null. Filtering with "" matches every value, because any string contains the empty
        // string.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchField.setText("");
                searchQuery = null;
                adapter.getFilter().filter("");
                reset.setVisibility(View.GONE);
                search.setVisibility(View.VISIBLE);
            }
        });

        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null or empty query becomes "" in performFiltering, so it shows every stage
                // and brings back the search icon.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){

                    adapter.getFilter().filter(searchQuery);


                    if(searchQuery != null && searchQuery.length()>0){
                        reset.setVisibility(View.VISIBLE);
                        search.setVisibility(View.GONE);
                    }else{
                        reset.setVisibility(View.GONE);
                        search.setVisibility(View.VISIBLE);
                    }


                    // Returning true after hiding the keyboard consumes the action, so the IME
                    // does not handle it again.
                    InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Empties the shown list in place and starts allItems over, so the adapter shows nothing until
     * the response arrives. Any search is not reapplied afterwards: onResponse fills items with
     * every fetched stage, even if the field still holds text.
     */
    private void reloadItems() {
        if (!isReady()) {
            return;
        }
        items.clear();
        allItems = new ArrayList<KeyValue>();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    private void showError(String errorMsg) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(errorMsg);
    }

    /**
     * Clears all three loading indicators first, so they stop even when handleResponse rejects the
     * result and nothing else happens. On success the response is treated as an
     * ExpenseGroupResponse.
     */
    @Override
    public void onResponse(GenericResponse gr, RequestInfo info, int code) {
        this.progressBar.setVisibility(View.GONE);
        AppUtils.hideProgressDialog(host);
        refreshLayout.setRefreshing(false);
        if (AppUtils.handleResponse(self, this, info, gr, null, false, code)) {
            ExpenseGroupResponse response = (ExpenseGroupResponse) gr;
            this.items.addAll(response.getData());
            // allItems is rebuilt as a new list rather than extended in place, so a list a filter
            // is already reading does not change under it.
            List<KeyValue> fetched = new ArrayList<KeyValue>(this.allItems);
            fetched.addAll(response.getData());
            this.allItems = fetched;
            // The server's message wins when it is non-empty; only the fallback label also hides
            // the divider.
            if (this.items.isEmpty()) {
                String message = response.getEd();
                if (!AppUtils.isNotEmpty(message)) {
                    dividerView.setVisibility(View.GONE);
                    message = AppUtils.getLabel(host,host.getResources().getString(R.string.no_group_found));
                }
                showError(message);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }

            // A tapped selection is matched by key, so it survives a refresh; before any tap the
            // preselected key is used. For example, preselectedKey "S2" with fetched keys S1 and
            // S2 marks only S2.
            if (this.items!= null && !this.items.isEmpty()) {
                for (KeyValue item : this.items) {
                    if (this.selectedItem != null) {
                        if (selectedItem.getKey().equals(item.getKey())) {
                            item.setSelected(true);
                        }
                    } else {
                        if (preselectedKey != null && preselectedKey.equals(item.getKey())) {
                            item.setSelected(true);
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Shows the inline loader and requests the stages for the current employee and groupKey; the
     * code comes back with the response in onResponse.
     */
    @Override
    public void onProgress(int code) {
        this.progressBar.setVisibility(View.VISIBLE);
        ApiCaller.getInstance().getFilterStages(self, app.getEmployee(), groupKey, code);
    }

    @Override
    public void onRetry(int code) {

    }

    /**
     * Always true, so reloadItems never returns early.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Reads the outer items field on every call, so when publishResults swaps that reference, the
     * next notifyDataSetChanged shows the new rows.
     */
    public class TaskTypeAdapter extends BaseAdapter implements Filterable {
        ViewHolder holder = new ViewHolder();
        private TaskTypeFilter filter = new TaskTypeFilter();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public KeyValue getItem(int position){
            return items.get(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public Filter getFilter(){
            return filter;
        }

        /**
         * Rows are recycled through the view tag, so every bound property, including both colours
         * and the visibilities, is set again on each call rather than left from another row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            KeyValue item = getItem(position);
            if (convertView == null) {
                convertView = host.getLayoutInflater().inflate(R.layout.task_inside_item_view, null);
                holder = new ViewHolder();
                holder.leftText = convertView.findViewById(R.id.tv_left);
                holder.titleRow = convertView.findViewById(R.id.rl_title);
                holder.titleLayout = convertView.findViewById(R.id.ll_title);
                holder.rightText = convertView.findViewById(R.id.tv_right);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleLayout.setVisibility(View.GONE);
            holder.titleRow.setVisibility(View.VISIBLE);
            holder.leftText.setText(item.getValue());
            // A row is highlighted only when it is selected and a highlight colour exists; every
            // other row is reset to black on white.
            if (item.isSelected() && highlightColor != null) {
                holder.leftText.setTextColor(Color.parseColor(highlightColor));
                holder.titleRow.setBackgroundColor(host.getResources().getColor(R.color.textHint));
            } else {
                holder.leftText.setTextColor(Color.BLACK);
                holder.titleRow.setBackgroundColor(host.getResources().getColor(R.color.white));
            }
            holder.rightText.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing every fetched item keeps the choice single, including items hidden
                    // by the current filter.
                    for (KeyValue data : allItems) {
                        data.setSelected(false);
                    }
                    // The rows in items are the same objects as in allItems, so the flag set here
                    // is what the filter results and later refreshes see.
                    item.setSelected(true);
                    selectedItem = item;
                    notifyDataSetChanged();
                    doneButton.setVisibility(View.VISIBLE);
                }
            });
            return convertView;
        }

        class ViewHolder {
            FontTextView leftText, rightText;
            RelativeLayout titleRow;
            LinearLayout titleLayout;

        }

        /**
         * Matches stages whose value contains the query, ignoring case, always searching allItems
         * rather than the current view; for example "ins" matches "Install". Filter runs
         * performFiltering on a worker thread and publishResults on the UI thread.
         */
        private class TaskTypeFilter extends Filter {
            protected FilterResults performFiltering(CharSequence text) {

                text = text == null ? "" : text.toString().toLowerCase();
                FilterResults result = new FilterResults();

                final List<KeyValue> list = allItems;

                int count = list.size();
                final ArrayList<KeyValue> nlist = new ArrayList<KeyValue>(count);

                KeyValue filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    if (filterableString.getValue().toLowerCase().contains(text)) {
                        nlist.add(filterableString);
                    }
                }

                result.values = nlist;
                result.count = nlist.size();

                return result;
            }

            /**
             * Replaces items with the result list, so a later reloadItems clears this list rather
             * than the fetched one. An empty result shows the no-type message; otherwise the error
             * layout is hidden.
             */
            protected void publishResults(CharSequence constraint, FilterResults results) {

                items = (ArrayList<KeyValue>) results.values;


                TaskTypeAdapter.this.notifyDataSetChanged();


                int count = items.size();
                if(count == 0){
                    showError(AppUtils.getLabel(host,host.getResources().getString(R.string.no_type_found)));
                }else{
                    errorLayout.setVisibility(View.GONE);
                }
            }

        }
    }
}
