/*
 * Shows a full-screen, multi-select list for one filter category, chosen by filterType: TYPE,
 * EMPLOYEE, CUSTOMER, PLACE or LEAVE. It then writes the chosen entries back into the given
 * Filter. Items come from the ApiCaller: onProgress sends a request, and onResponse appends the
 * returned rows. LEAVE entries are read from the app config instead. All rows share two lists:
 * displayedItems backs the adapter, and allItems keeps every loaded row so the local text filter
 * can narrow and restore the view. Customers alone use server-side search and paging by scrolling.
 * The other types are searched locally through SearchAdapter's ResultFilter.
 */
package com.melromex.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.BaseActivity;
import com.melromex.callbacks.FilterCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.Customer;
import com.melromex.model.Filter;
import com.melromex.model.KeyValue;
import com.melromex.model.Place;
import com.melromex.model.TaskType;
import com.melromex.model.TrackStatus;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.CustomerResponse;
import com.melromex.response.GenericResponse;
import com.melromex.response.PlaceListResponse;
import com.melromex.response.TaskTypeResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements UploadView so it can pass itself to the ApiCaller and receive the request callbacks.
 * It also implements OnScrollListener so the list can trigger the next customer page.
 */
public class FilterDialog4 extends FullScreenDialog implements AbsListView.OnScrollListener, UploadView {
    private BaseActivity activity;
    private TrackApplication app;
    /**
     * displayedItems is what the list shows and may be a filtered subset, while allItems holds
     * every loaded row. Both are volatile because ResultFilter reads allItems on the filter worker
     * thread and replaces displayedItems on the UI thread.
     */
    private volatile List<KeyValue> displayedItems = new ArrayList<>(), allItems = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private View errorLayout;
    private TextView errorMessage;
    private SearchAdapter adapter;
    /**
     * Updated on every keystroke, but it only takes effect when the keyboard's search action runs.
     * The adapter also reads it to highlight matches.
     */
    private String searchText = null;
    /**
     * The zero-based page of customers last requested. It is reset to 0 by reload, raised by
     * onScroll and lowered again when a page request fails.
     */
    private int pageIndex = 0;
    /**
     * loading starts true and stays so while a request is in flight, which stops onScroll from
     * requesting more. hasMore is set only from employee or customer responses.
     */
    private boolean hasMore = false, loading = true;
    private FilterDialog4 dialog;
    private FilterCallback callback;
    private Filter filterState;
    private String sourceTag, filterType;
    /**
     * Ids already chosen in the incoming filter. Together with each KeyValue's own selected flag,
     * they decide whether a row shows as checked.
     */
    private List<String> selectedIds;
    private ImageView searchIcon;

    /**
     * The context must be a BaseActivity, because it is cast both for the activity field and to
     * reach the TrackApplication.
     */
    public FilterDialog4(final Context activity, final FilterCallback callback, final Filter filterState, final String sourceTag, String filterType) {
        super(activity, R.style.full_screen_without_status_bar);
        this.activity = (BaseActivity) activity;
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        // Window features have to be requested before the content view is set, so this runs here
        // rather than in onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        app = (TrackApplication) ((BaseActivity) activity).getApplication();
        dialog = this;
        this.callback = callback;
        this.filterState = new Filter();
        this.filterState = filterState;
        this.sourceTag = sourceTag;
        this.filterType = filterType;
        // Stays empty when no filter is passed or the type matches none of the five names. A match
        // replaces it with a copy of that type's id list, which is null if the getter returned
        // null.
        selectedIds = new ArrayList<>();
        if (filterState != null) {
            if (filterType.equals("TYPE"))
                selectedIds = copyOf(filterState.getFormTypesIds());
            else if (filterType.equals("EMPLOYEE"))
                selectedIds = copyOf(filterState.getEmployeesIds());
            else if (filterType.equals("CUSTOMER"))
                selectedIds = copyOf(filterState.getCustomersIds());
            else if (filterType.equals("PLACE"))
                selectedIds = copyOf(filterState.getPlacesIds());
            else if (filterType.equals("LEAVE"))
                selectedIds = copyOf(filterState.getLeavesIds());
        }
    }


    @Override
    public void onStart2() {

    }

    /**
     * Starts a load for a request code and shows the spinner. Code 0 loads task types, 1 loads the
     * manager's employees, 2 loads one page of 20 customers matching searchText, and 3 loads the
     * first 20 places. The code goes out with the request, and onResponse switches on the same
     * values.
     */
    @Override
    public void onProgress(int i) {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        switch (i) {
            case 0:
                ApiCaller.getInstance().getTaskTypes(dialog, app.getEmployee(), true, sourceTag, i);
                break;
            case 1:
                ApiCaller.getInstance().getManagerEmployees(dialog, app.getEmployee(), null, i);
                break;
            case 2:
                ApiCaller.getInstance().getCustomers(dialog, app.getEmployee(), pageIndex, 20, searchText, i);
                break;
            case 3:
                ApiCaller.getInstance().loadPlaceList(dialog, app.getEmployee(), 0, 20, null, true, i);
                break;
            default:
        }
    }

    /**
     * Handles every request result. Rows that pass AppUtils.isValidResponse are appended to
     * displayedItems and mirrored into allItems. A failed paged request rolls pageIndex back, so
     * the same page is asked for again on the next scroll.
     */
    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int code) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if (AppUtils.isValidResponse(dialog, this, requestInfo, genericResponse, activity, code)) {
            // Remembers where the new rows start so that only this response's rows are copied into
            // allItems below.
            int before = displayedItems.size();
            switch (code) {
                case 0:
                    TaskTypeResponse typeResponse = (TaskTypeResponse) genericResponse;
                    for (TaskType type : typeResponse.getData())
                        displayedItems.add(new KeyValue(type.getId(), type.getTitle()));
                    break;
                case 1:
                case 2:
                    CustomerResponse response = (CustomerResponse) genericResponse;
                    // Codes 1 and 2 are both read as a CustomerResponse. Its hm flag tells
                    // onScroll whether another page exists.
                    hasMore = response.isHm();
                    for (Customer customer : response.getData())
                        displayedItems.add(new KeyValue(customer.getId(), customer.getName()));
                    break;
                case 3:
                    PlaceListResponse listResponse = (PlaceListResponse) genericResponse;
                    for (Place place : listResponse.getData())
                        displayedItems.add(new KeyValue(place.getId(), place.getTitle()));
                    break;
                default:
                    break;
            }
            // Builds a new list rather than adding to allItems in place. A filter pass running on
            // its worker thread keeps the list it already read. Example: with 20 rows loaded and
            // 20 more returned, before is 20, the slice covers 20 to 40, and allItems grows to 40.
            List<KeyValue> loadedItems = new ArrayList<>(allItems);
            loadedItems.addAll(displayedItems.subList(before, displayedItems.size()));
            allItems = loadedItems;
            // An empty result only counts as "nothing found" on the first page. An empty later
            // page simply leaves the rows already shown.
            if (pageIndex == 0) {
                if (!allItems.isEmpty())
                    searchIcon.setVisibility(View.VISIBLE);
                else {
                    searchIcon.setVisibility(View.GONE);
                    // The server's error text is preferred. When it is empty, a localized "not
                    // found" message for the request code is used instead.
                    String errorMsg = genericResponse.getEd();
                    if (!AppUtils.isNotEmpty(errorMsg)) {
                        if (code == 0)
                            errorMsg = AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.no_type_found));
                        else if (code == 1)
                            errorMsg = AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.no_employee_found));
                        else if (code == 2)
                            errorMsg = AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.no_customer_found));
                        else if (code == 3)
                            errorMsg = AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.no_place_found));
                    }
                    showError(errorMsg);
                }
            }
            adapter.notifyDataSetChanged();
        } else if (pageIndex > 0) {
            pageIndex--;
        }
        // Cleared on success and on failure alike, so scrolling can request again after an error.
        loading = false;
    }

    @Override
    public void onRetry(int i) {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Always true, so reload never skips a load.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * The views have to be bound and the adapter created before reload runs at the end of the
     * setup, because reload touches the progress bar, the search icon and
     * adapter.notifyDataSetChanged().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_list_filter);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.setupDialog(dialog);
        TextView title = (FontTextView) findViewById(R.id.tv_header_title);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (TextView) findViewById(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.primaryColor);
        ListView listView = (ListView) findViewById(R.id.lv_listing);
        listView.setOnScrollListener(dialog);
        // Pull-to-refresh starts over from page 0 and drops every loaded row.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        searchIcon = ((ImageView) findViewById(R.id.iv_search));
        searchIcon.setColorFilter(Color.BLACK);
        final RelativeLayout searchLayout = findViewById(R.id.rl_search);
        final FontEditTextView searchET = findViewById(R.id.et_ast_gr_search);
        final ImageView reset = findViewById(R.id.reset);
        final ImageView search = findViewById(R.id.search);
        searchET.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ((ImageView) findViewById(R.id.iv_back_btn)).setColorFilter(Color.BLACK);
        findViewById(R.id.iv_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // An unknown filterType leaves the layout's default header text.
        if (filterType.equals("TYPE"))
            title.setText(AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.type)));
        else if (filterType.equals("EMPLOYEE"))
            title.setText(AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.employee)));
        else if (filterType.equals("CUSTOMER"))
            title.setText(AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.customer)));
        else if (filterType.equals("PLACE"))
            title.setText(AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.place)));
        else if (filterType.equals("LEAVE"))
            title.setText(AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.leave_type)));
        adapter = new SearchAdapter();
        listView.setAdapter(adapter);
        // Starts the first load. For LEAVE the rows are filled in right away, without a network
        // request.
        reload();
        // Toggles the search bar. The icon is hidden whenever the first load returns no rows.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    searchLayout.setVisibility(View.GONE);
                } else
                    searchLayout.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.tv_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only rows in displayedItems are read. While a local search is active, that is
                // just the filtered subset.
                List<KeyValue> selectedItems = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                for (KeyValue keyValue : displayedItems) {
                    // A row counts as chosen if its flag was set by a tap, or if its id came in
                    // with the filter and has not been tapped off.
                    if (keyValue.isSelected() || selectedIds.contains(keyValue.getKey())) {
                        selectedItems.add(keyValue);
                        ids.add(keyValue.getKey());
                    }
                }
                // Keep previously selected customers that are not in the loaded list, unless
                // Clear dropped them
                if (callback != null && filterState != null && filterType.equals("CUSTOMER")) {
                    // For customers, an entry from the incoming filter that is not in the loaded
                    // list is kept only while its id is still in selectedIds. Example: customer 7
                    // was chosen before and page 0 does not contain it, so Apply keeps it unless
                    // Clear emptied selectedIds.
                    for (KeyValue customer : filterState.getCustomers()) {
                        boolean isAlreadySelected = false;
                        for (KeyValue currentItem : displayedItems) {
                            if (customer.getKey().equals(currentItem.getKey())) {
                                isAlreadySelected = true;
                                break;
                            }
                        }
                        if (!isAlreadySelected && selectedIds.contains(customer.getKey())) {
                            selectedItems.add(customer);
                            ids.add(customer.getKey());
                        }
                    }
                }
                // Without a callback the button does nothing and the dialog stays open. With a
                // callback but no incoming filter, an empty new Filter is sent.
                if (callback != null) {
                    if (filterState != null) {
                        if (filterType.equals("TYPE")) {
                            // The old lists for this category are emptied and then replaced by the
                            // new ones. selectedIds is a copy, so it is not affected by this
                            // clear.
                            filterState.getFormTypes().clear();
                            filterState.getFormTypesIds().clear();
                            filterState.setFormTypes(selectedItems);
                            filterState.setFormTypesIds(ids);
                        } else if (filterType.equals("EMPLOYEE")) {
                            filterState.getEmployees().clear();
                            filterState.getEmployeesIds().clear();
                            filterState.setEmployees(selectedItems);
                            filterState.setEmployeesIds(ids);
                        } else if (filterType.equals("CUSTOMER")) {
                            filterState.getCustomers().clear();
                            filterState.getCustomersIds().clear();
                            filterState.setCustomers(selectedItems);
                            filterState.setCustomersIds(ids);
                        } else if (filterType.equals("PLACE")) {
                            filterState.getPlaces().clear();
                            filterState.getPlacesIds().clear();
                            filterState.setPlaces(selectedItems);
                            filterState.setPlacesIds(ids);
                        } else if (filterType.equals("LEAVE")) {
                            filterState.getLeaves().clear();
                            filterState.getLeavesIds().clear();
                            filterState.setLeaves(selectedItems);
                            filterState.setLeavesIds(ids);
                        }
                    } else
                        filterState = new Filter();
                    // Hands the updated filter and the category back to the caller, then closes.
                    callback.onFilterApplied(filterState, filterType);
                    dismiss();
                }
            }
        });
        findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no rows are shown, selectedIds is left as it is and only the list is
                // redrawn.
                if (!displayedItems.isEmpty()) {
                    for (KeyValue selectedItems : displayedItems)
                        selectedItems.setSelected(false);
                    // filterState is the caller's filter, so it changes only at Apply and a
                    // cancelled dialog leaves it as it was.
                    selectedIds.clear();
                }
                adapter.notifyDataSetChanged();
            }
        });


        // Only records the text. Filtering waits for the keyboard's search action.
        searchET.addTextChangedListener(new TextWatcher() {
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

        // Empties the search field. Customers reload from page 0 with no search term. Other types
        // filter with "", which every value contains, so all of allItems comes back.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchET.setText("");
                searchText = null;
                if (filterType != null && filterType.equals("CUSTOMER")) {
                    reload();
                } else {
                    adapter.getFilter().filter("");
                }
                reset.setVisibility(View.GONE);
                search.setVisibility(View.VISIBLE);
            }
        });

        searchET.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Customers go back to the server with searchText from page 0, while other types filter
        // allItems locally. The clear button replaces the search icon only when some text was
        // entered, and the keyboard is then hidden.
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean isActionSearch = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (filterType != null && filterType.equals("CUSTOMER")) {
                        reload();
                    } else {
                        adapter.getFilter().filter(searchText);
                    }
                    if (searchText != null && searchText.length() > 0) {
                        reset.setVisibility(View.VISIBLE);
                        search.setVisibility(View.GONE);
                    } else {
                        reset.setVisibility(View.GONE);
                        search.setVisibility(View.VISIBLE);
                    }
                    InputMethodManager in = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
                    isActionSearch = true;
                }
                // Returning true only for the search action marks that event as handled. Other
                // actions are left to the default handling.
                return isActionSearch;
            }
        });

    }


    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    /**
     * Asks for the next customer page once the last row comes into view. Example: first visible 15
     * plus 5 visible reaches a total of 20, so page 1 is requested.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loading && totalItemCount != 2 && hasMore && totalItemCount <= (firstVisibleItem + visibleItemCount)) {
            // Set before the request so that the scroll events that follow do not fire the same
            // page again.
            loading = true;
            pageIndex++;
            if (filterType != null && filterType.equals("CUSTOMER"))
                onProgress(2);
        }
    }

    /**
     * Resets paging, empties both lists and hides the error, then starts the load for the current
     * filterType.
     */
    private void reload() {
        if (isReady()) {
            pageIndex = 0;
            displayedItems.clear();
            allItems = new ArrayList<>();
            adapter.notifyDataSetChanged();
            errorLayout.setVisibility(View.GONE);
            if (filterType.equals("TYPE"))
                onProgress(0);
            else if (filterType.equals("EMPLOYEE"))
                onProgress(1);
            else if (filterType.equals("CUSTOMER"))
                onProgress(2);
            else if (filterType.equals("PLACE"))
                onProgress(3);
            else if (filterType.equals("LEAVE")) {
                // LEAVE rows come from the leave statuses in the cached employee config, so the
                // spinners are stopped here instead of in onResponse.
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                for (TrackStatus trackStatus : app.getAppConfig().getEmployeeResponse().getLeaveStatus())
                    displayedItems.add(new KeyValue(trackStatus.getKey(), trackStatus.getValue()));
                // Copied so that later local filtering, which replaces displayedItems, cannot
                // change allItems.
                allItems = new ArrayList<>(displayedItems);
                if (!allItems.isEmpty())
                    searchIcon.setVisibility(View.VISIBLE);
                else {
                    searchIcon.setVisibility(View.GONE);
                    showError(AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.no_leave_found)));
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void showError(String msg) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(msg);
    }

    /**
     * Gives the dialog its own id list. Clearing or unticking here leaves the caller's filter
     * untouched until Apply, and a null list stays null.
     */
    private static List<String> copyOf(List<String> ids) {
        return ids == null ? null : new ArrayList<>(ids);
    }

    /**
     * Shows displayedItems through row holders, highlights the search text and toggles selection.
     * Its getFilter supplies the local search.
     */
    public class SearchAdapter extends BaseAdapter implements Filterable {

        private ResultFilter resultFilter;
        /**
         * Holds the holder of the row being bound. getView sets it on every call before using it.
         */
        ViewHolder currentHolder = new ViewHolder();

        SearchAdapter() {
            resultFilter = new ResultFilter();
        }

        @Override
        public int getCount() {
            return displayedItems.size();
        }

        @Override
        public KeyValue getItem(int i) {
            return displayedItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public android.widget.Filter getFilter() {
            return resultFilter;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final KeyValue item = getItem(position);
            final ViewHolder viewHolder;
            // A new row is inflated and its views are looked up once, then stored in the tag. A
            // recycled row reuses the holder from its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = activity.getLayoutInflater().inflate(R.layout.filter_items, null);
                viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.rl_container);
                viewHolder.title = (FontTextView) convertView.findViewById(R.id.tv_title);
                viewHolder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_selected);
                convertView.setTag(viewHolder);
                currentHolder = viewHolder;
            } else {
                currentHolder = (ViewHolder) convertView.getTag();
            }
            // Every occurrence of the search text is coloured, ignoring case. Example: searching
            // "an" in "Anand" colours the spans at 0 to 2 and 3 to 5.
            if (searchText != null && searchText.length() > 0) {
                SpannableStringBuilder sb = new SpannableStringBuilder(item.getValue());
                String searchTxt = searchText;
                // Search text is matched literally, not as a regular expression
                Pattern pattern = Pattern.compile(Pattern.quote(searchTxt.toLowerCase()));
                // Both sides are lowercased, so match positions line up with the original value
                // only while lowercasing keeps the string length.
                Matcher matcher = pattern.matcher(item.getValue().toLowerCase());
                while (matcher.find()) {
                    String highlightColor;
                    // The highlight colour is the header background when the UI config's bg flag
                    // is set, and the slider colour otherwise. Color.parseColor throws
                    // IllegalArgumentException for a colour string it cannot parse.
                    if (app.getAppConfig().getUi().isBg())
                        highlightColor = app.getAppConfig().getUi().getColors().getHeader().getBg();
                    else highlightColor = app.getAppConfig().getUi().getColors().getHeader().getSlider();
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor(highlightColor));
                    sb.setSpan(foregroundColorSpan, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                currentHolder.title.setText(sb);
            } else {
                currentHolder.title.setText(item.getValue());
            }

            // Uses the same two-way check as Apply, so the checkbox shows exactly what Apply would
            // collect.
            if (item.isSelected() || selectedIds.contains(item.getKey()))
                currentHolder.selectedIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.chkbox_selector));
            else
                currentHolder.selectedIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.checkbox_unselector));
            currentHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unticking clears both the flag and the incoming id, so the row stays
                    // unticked after the redraw. Ticking sets only the flag.
                    if (item.isSelected() || selectedIds.contains(item.getKey())) {
                        item.setSelected(false);
                        selectedIds.remove(item.getKey());
                    } else
                        item.setSelected(true);
                    SearchAdapter.this.notifyDataSetChanged();
                }
            });
            return convertView;
        }

        private class ViewHolder {
            private RelativeLayout container;
            private FontTextView title;
            private ImageView selectedIcon;
        }


        /**
         * Filters allItems by a case-insensitive substring match. A null or empty constraint keeps
         * every item.
         */
        private class ResultFilter extends android.widget.Filter {

            protected FilterResults performFiltering(CharSequence prefix) {
                final String compare = prefix == null ? "" : prefix.toString().toLowerCase();
                FilterResults filteredTrips = new FilterResults();
                // Works from a local copy of the allItems reference, so a response that replaces
                // allItems meanwhile does not change the list being scanned.
                final List<KeyValue> list = allItems;
                int count = list.size();
                final ArrayList<KeyValue> nlist = new ArrayList<KeyValue>(count);
                KeyValue trip;
                for (int i = 0; i < count; i++) {
                    trip = list.get(i);
                    if ((trip.getValue().toLowerCase()).contains(compare))
                        nlist.add(trip);
                }
                // The matching items are handed to publishResults, which runs on the UI thread and
                // replaces displayedItems with them.
                filteredTrips.values = nlist;
                filteredTrips.count = nlist.size();
                return filteredTrips;
            }


            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // displayedItems becomes the filtered list itself, so ticks made afterwards land
                // on the same KeyValue objects that allItems holds.
                displayedItems = (ArrayList<KeyValue>) results.values;
                notifyDataSetChanged();
                // When nothing matches, a "not found" message for the category is shown, with a
                // generic no-data text for an unknown type. Otherwise any earlier error is hidden.
                if (displayedItems.size() == 0 && filterType != null) {
                    String errorMsg = AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.no_data));
                    if (filterType.equals("TYPE"))
                        errorMsg = AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.no_type_found));
                    else if (filterType.equals("EMPLOYEE"))
                        errorMsg = AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.no_employee_found));
                    else if (filterType.equals("CUSTOMER"))
                        errorMsg = AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.no_customer_found));
                    else if (filterType.equals("PLACE"))
                        errorMsg = AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.no_place_found));
                    else if (filterType.equals("LEAVE"))
                        errorMsg = AppUtils.getLocalizedText(activity, activity.getResources().getString(R.string.no_leave_found));
                    showError(errorMsg);
                } else
                    errorLayout.setVisibility(View.GONE);
            }
        }
    }

}
