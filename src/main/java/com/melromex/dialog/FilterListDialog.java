/*
 * Full-screen dialog that lists key/value options for one sub-filter and hands the user's choice
 * to a SubFilterListener. The options come from one of two sources. Either the filter's additional
 * list is copied in at construction, which also turns search off, or the filter's URL is fetched
 * page by page through ApiCaller, with this dialog as the UploadView callback. onProgress starts a
 * fetch, onResponse replaces the lists for page 0 or appends to them for later pages, and onScroll
 * requests the next page when the end of the list is visible. Selection lives both in each item's
 * selected flag and in selectedKeys, which is seeded from the earlier choice; the done button
 * combines the two.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.GenericSubFilter;
import com.melromex.model.KeyValue;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.SubFilterListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.KeyValueResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class FilterListDialog extends Dialog implements UploadView, View.OnClickListener, AbsListView.OnScrollListener {
    private TrackApplication app;
    private FragmentActivity activity;
    private ProgressBar loader;
    /**
     * Zero-based page index sent with each request. reload sets it to 0, onScroll increments it,
     * and a failed later-page response decrements it again.
     */
    private int page = 0;
    /**
     * True while a request is outstanding, so onScroll does not stack fetches. It starts true, so
     * nothing pages before the first response; in the static-list case no request runs and it
     * stays true.
     */
    private boolean loading = true;
    /**
     * Copied from response.isHm() on each successful page; onScroll fetches more only while it is
     * true.
     */
    private boolean hasMore = false;
    /**
     * Updated on every keystroke and sent with every fetch, but a fetch only starts on the search
     * key or the reset button.
     */
    private String searchQuery;
    private String url;
    private GenericSubFilter filter;
    /**
     * Single-mode choice. It starts as the earlier selected value and is replaced when a row is
     * tapped.
     */
    private KeyValue selectedItem;
    /**
     * Passed to ApiCaller as the UploadView that receives onResponse.
     */
    private FilterListDialog self = this;
    private SubFilterListener listener;
    private int pageSize = 20;
    /**
     * items is what the adapter shows and allItems is what the done button scans. Every code path
     * here fills both with the same entries.
     */
    private List<KeyValue> items, allItems;
    private FontTextView errorView;
    /**
     * Keys of the earlier selection. A row counts as selected if its flag is set or its key is in
     * this list, because freshly fetched items arrive with their own flags.
     */
    private List<String> selectedKeys;
    private ItemAdapter adapter;
    private boolean searchEnabled = true;

    /**
     * Casts context to FragmentActivity, so the dialog must be built from one. Without an
     * additional list, items and allItems stay null here, and onCreate creates them only when a
     * URL is present. Preselected keys come from the multiple data of selected when that is
     * non-empty, and otherwise from its single value.
     */
    public FilterListDialog(Context context, GenericSubFilter filter, GenericSubFilter selected, SubFilterListener listener) {
        super(context, R.style.full_screen_dialog);
        // requestFeature has to run before content is set, which happens later in onCreate.
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        activity = (FragmentActivity) context;
        app = (TrackApplication) activity.getApplication();
        selectedKeys = new ArrayList<>();

        this.listener = listener;
        if (filter != null) {
            this.url = filter.getUrl();
            if (filter.getAdditionalList() != null) {
                items = new ArrayList<>();
                allItems = new ArrayList<>();
                KeyValue item;
                // Clears the flags on the list's own objects, which are then shared by both lists.
                // The earlier selection is restored only through selectedKeys, not through these
                // flags.
                for (KeyValue aItem : filter.getAdditionalList()) {
                    item = aItem;
                    item.setSelected(false);
                }
                searchEnabled = false;
                items.addAll(filter.getAdditionalList());
                allItems.addAll(filter.getAdditionalList());
            }
            this.filter = filter;
        }
        if (selected != null) {
            if (selected.getMultipleData() != null && !selected.getMultipleData().isEmpty()) {
                for (KeyValue item : selected.getMultipleData()) {
                    selectedKeys.add(item.getKey());
                }
            } else {
                this.selectedItem = selected.getValueS();
                if (selectedItem != null) {
                    selectedKeys.add(selectedItem.getKey());
                }
            }
        }
    }

    /**
     * Back dismisses without calling the listener. The done button passes the listener the
     * multiple list, selectedItem and the filter, and dismisses only when a listener is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                dismiss();
                break;
            case R.id.iv_done:
                String valueType;
                List<KeyValue> multipleItems = null;
                // getFilterValue returns null when filter is null, so the isNotEmpty check
                // short-circuits before filter.getValueType() is reached.
                valueType = getFilterValue("VALUE_TYPE");
                if (AppUtils.isNotEmpty(valueType) && filter.getValueType().equals("MULTIPLE")) {
                    multipleItems = new ArrayList<KeyValue>();
                    // Example: allItems holds A (flag on), B (flag off, key preselected) and C
                    // (neither); the result holds copies of A and B.
                    for (KeyValue item : allItems) {
                        if (item.isSelected() || selectedKeys.contains(item.getKey())) {
                            // Each copy carries the item's current flag, so a preselected but
                            // unflagged item is passed with selected false.
                            multipleItems.add(new KeyValue(item.getKey(), item.getValue(), item.isSelected()));
                        }
                    }
                }
                if (listener != null) {
                    listener.onSubFilterSelected(multipleItems, selectedItem, filter);
                    dismiss();
                }
                break;
        }
    }

    /**
     * Binds the header buttons, tints them from the app's UI config, wires search when it is
     * enabled and attaches the adapter. With a URL it starts the first fetch; without one it shows
     * the static items and the empty message when there are none.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_report_filter_list);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView backLabel = (ImageView) findViewById(R.id.iv_back);
        backLabel.setOnClickListener(this);
        ImageView doneLabel = (ImageView) findViewById(R.id.iv_done);
        doneLabel.setOnClickListener(this);
        ImageView toggleSearch = (ImageView) findViewById(R.id.iv_search);
        toggleSearch.setVisibility(View.VISIBLE);
        errorView = (FontTextView) findViewById(R.id.error_msg);

        ImageView searchButton;
        ImageView resetButton;
        final RelativeLayout filterLayout;
        final FontEditTextView searchEdit;
        filterLayout = (RelativeLayout) findViewById(R.id.rl_search);
        searchEdit = (FontEditTextView) findViewById(R.id.et_search);
        searchButton = (ImageView) findViewById(R.id.search);
        resetButton = (ImageView) findViewById(R.id.reset);

        loader = (ProgressBar) findViewById(R.id.pb_loader);
        // The title is set only when the filter has a non-empty name.
        if (AppUtils.isNotEmpty(getFilterValue("NAME"))) {
            FontBoldTextView titleLabel = (FontBoldTextView) findViewById(R.id.tv_header_title);
            titleLabel.setText("Select " + filter.getName());
        }
        ListView listView = (ListView) findViewById(R.id.lv_session);
        listView.setOnScrollListener(this);

        // isBg picks which header color tints the icons, search box and divider: the bg color when
        // true, the slider color otherwise.
        if (app.getConfig().getUi().isBg()) {
            backLabel.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            toggleSearch.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            doneLabel.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));


            searchEdit.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));

            findViewById(R.id.view_divider_first).setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

        } else {
            backLabel.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            doneLabel.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));

            searchEdit.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));

            findViewById(R.id.view_divider_first).setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));

            toggleSearch.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));


        }
        // searchEnabled is false only when the constructor received an additional list.
        if(searchEnabled) {
            setupSearch(searchEdit, resetButton, searchButton, filterLayout, toggleSearch);
        }
        else
        {
            toggleSearch.setVisibility(View.GONE);
        }
        adapter = new ItemAdapter();
        // A non-empty URL replaces any lists built by the constructor with fresh empty ones before
        // reload fetches page 0.
        if (AppUtils.isNotEmpty(url)) {
            items = new ArrayList<>();
            allItems = new ArrayList<>();
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            reload();
        } else {
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (items.isEmpty()) {
                // A null message makes showError fall back to the "No <name> Found" text.
                showError(null);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * The next page is fetched only when nothing is loading, the total is not 2, items is
     * non-empty, hasMore is set and the last row is visible. Example: first visible row 12, 8
     * visible, 20 in total gives 20 <= 20, so page goes from 0 to 1 and a fetch starts.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loading) {
            if (totalItemCount != 2)
                if (items != null && items.size() > 0)
                    if (hasMore) {
                        if (totalItemCount > 0 && totalItemCount <= (firstVisibleItem + visibleItemCount)) {
                            // Load the next page only while full pages are being returned
                            if (pageSize == 20) {
                                loader.setVisibility(View.VISIBLE);
                                // The page is advanced before the request. onResponse undoes this
                                // on failure, so the next scroll asks for the same page again.
                                page++;
                                onProgress(0);
                            } else {
                                loader.setVisibility(View.GONE);
                            }
                        }
                    }
        }
    }

    /**
     * Restarts paging. It empties both lists and refreshes the view so stale rows disappear, then
     * fetches page 0 with the current searchQuery. It runs from onCreate, the reset button and the
     * search key.
     */
    private void reload() {
        page = 0;
        allItems.clear();
        items.clear();
        adapter.notifyDataSetChanged();
        onProgress(0);
    }

    /**
     * A non-empty message wins, then the name-based text. If neither applies the view keeps its
     * previous text. The view is made visible in every case.
     */
    private void showError(String message) {
        if (AppUtils.isNotEmpty(message)) {
            errorView.setText(message);
        } else if (AppUtils.isNotEmpty(getFilterValue("NAME"))) {
            errorView.setText("No " + filter.getName() + " Found");
        }
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * The text watcher only records the query. The reset button and the search key both run
     * reload, and the toggle shows or hides the search bar.
     */
    private void setupSearch(final FontEditTextView searchEdit, final ImageView resetButton, final ImageView searchButton, final RelativeLayout filterLayout, ImageView toggleSearch) {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s.toString();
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
            public void onClick(View v) {
                // Clearing the text triggers onTextChanged, which sets searchQuery to an empty
                // string before it is set to null here.
                searchEdit.setText("");
                searchQuery = null;
                resetButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
                reload();
            }
        });
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    reload();
                    // The reset icon replaces the search icon only while a non-empty query is
                    // active.
                    if (searchQuery != null && searchQuery.length() > 0) {
                        resetButton.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.GONE);
                    } else {
                        resetButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.VISIBLE);
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    // Returning true consumes the search action; other actions return false and
                    // get default handling.
                    return true;
                }
                return false;
            }
        });
        toggleSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterLayout.getVisibility() == View.VISIBLE) {
                    filterLayout.setVisibility(View.GONE);
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Maps an identifier to one field of the filter. It returns null for a null filter or an
     * unknown identifier; "IDENTIFIER" returns getStSort.
     */
    private String getFilterValue(String identifier) {
        String returnValue = null;
        if (filter != null) {
            switch (identifier) {
                case "NAME":
                    returnValue = filter.getName();
                    break;
                case "IDENTIFIER":
                    returnValue = filter.getStSort();
                    break;
                case "VALUE_TYPE":
                    returnValue = filter.getValueType();
                    break;
            }
        }
        return returnValue;
    }

    /**
     * Backs the ListView with items. Each row's views are cached in a ViewHolder stored as the
     * row's tag, and the holder field is overwritten on each bind.
     */
    private class ItemAdapter extends BaseAdapter {
        ViewHolder holder;

        ItemAdapter() {
            holder = new ViewHolder();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public KeyValue getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Final so the row's click listener captures this exact item.
            final KeyValue item = getItem(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.task_filter_items, null);
                holder = new ViewHolder();
                holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_container);
                holder.title = (FontTextView) convertView.findViewById(R.id.tv_title);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(item.getValue());
            if (app.getConfig().getUi().isBg()) {
                holder.checkIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            } else {
                holder.checkIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            // In MULTIPLE mode every row shows a checked or unchecked box. Otherwise one check
            // icon is shown or made INVISIBLE, which keeps the row layout unchanged.
            if (getFilterValue("VALUE_TYPE") != null && getFilterValue("VALUE_TYPE").equals("MULTIPLE")) {
                if (item.isSelected() || selectedKeys.contains(item.getKey())) {
                    holder.checkIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.selected));
                } else {
                    holder.checkIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.checkbox_unselector));
                }
            } else {
                holder.checkIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.selected));
                if (item.isSelected() || selectedKeys.contains(item.getKey())) {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.checkIcon.setVisibility(View.INVISIBLE);
                }
            }
            // A new listener is set on every bind, so a recycled row always acts on its current
            // item.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getFilterValue("VALUE_TYPE") != null && getFilterValue("VALUE_TYPE").equals("MULTIPLE")) {
                        // Unchecking also removes a preselected key, or the row would still count
                        // as selected. Example: B is preselected with its flag off; a tap clears
                        // B, and a second tap sets its flag.
                        if (item.isSelected() || selectedKeys.contains(item.getKey())) {
                            item.setSelected(false);
                            selectedKeys.remove(item.getKey());
                        } else {
                            item.setSelected(true);
                        }
                    } else {
                        // Single mode clears every flag in the loaded items and the preselected
                        // keys before marking this one, so at most one of them is flagged.
                        selectedKeys.clear();
                        // The loop covers only items, so entries in allItems that are not in items
                        // keep their flags.
                        KeyValue eachItem;
                        for (KeyValue eachItem2 : items) {
                            eachItem = eachItem2;
                            eachItem.setSelected(false);
                        }
                        item.setSelected(true);
                        selectedItem = item;
                        notifyDataSetChanged();
                    }
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        class ViewHolder {
            RelativeLayout container;
            FontTextView title;
            ImageView checkIcon;

            ViewHolder() {
            }
        }
    }

    /**
     * Always ready, so ApiCaller may deliver responses at any time.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    /**
     * Sets loading so onScroll issues nothing more, shows the loader, and requests the current
     * page, pageSize and query from url. loaderLabel comes back unchanged in onResponse.
     */
    @Override
    public void onProgress(int loaderLabel) {
        loading = true;
        loader.setVisibility(View.VISIBLE);
        ApiCaller.getInstance().fetchDirectUrl(self, app.getConfig(), url, page, pageSize, loaderLabel, searchQuery);
    }

    /**
     * For page 0, a valid response replaces both lists and shows the server's error text when the
     * list is empty; an invalid one only hides the loader. For later pages, a valid response
     * appends to both lists, and an invalid one moves page back. Example: page 2 fails, page
     * returns to 1, and the next scroll asks for 2 again.
     */
    @Override
    public void onResponse(GenericResponse responseData, RequestInfo info, int loaderLabel) {
        loader.setVisibility(View.GONE);
        loading = false;
        if (page == 0) {
            if (AppUtils.isValidResponse(this, info, responseData, null, loaderLabel)) {
                KeyValueResponse response = (KeyValueResponse) responseData;
                items.clear();
                items.addAll(response.getData());
                // Both lists are emptied first, so copying items into allItems mirrors exactly
                // this first page.
                allItems.clear();
                allItems.addAll(items);
                hasMore = response.isHm();
                if (items.isEmpty()) {
                    String dataMessage = responseData.getEd();
                    showError(dataMessage);
                }
                adapter.notifyDataSetChanged();
            }
        } else if (AppUtils.isValidResponse(this, info, responseData, null, loaderLabel)) {
            KeyValueResponse response = (KeyValueResponse) responseData;
            items.addAll(response.getData());
            allItems.addAll(response.getData());
            hasMore = response.isHm();
            adapter.notifyDataSetChanged();
        } else {
            page--;
        }
    }

    @Override
    public void onRetry(int loaderLabel) {
    }
}
