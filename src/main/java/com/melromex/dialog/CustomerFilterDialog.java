/*
 * Lists customers page by page from the server, lets the user tick them and returns the chosen
 * ones through a CustomerListCallback. reloadCustomers resets to page 0, and onProgress asks
 * ApiCaller for that page. onResponse then either replaces the list (page 0) or appends to it, and
 * onScroll requests the next page once the end of the list is visible and the server reported
 * more. Selection lives in two places, each Customer's own flag and the selectedIds list seeded
 * from preselected, and the apply button merges both. A name filter on the adapter narrows the
 * shown list locally by searching every customer loaded so far.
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.BaseActivity;
import com.melromex.callbacks.CustomerListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.Customer;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.CustomerResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the UploadView that ApiCaller reports back to, and as the list's scroll listener that
 * drives paging.
 */
public class CustomerFilterDialog extends FullScreenDialog implements UploadView,
        AbsListView.OnScrollListener {

    private TrackApplication app;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private View errorLayout;
    private TextView errorMessage;
    private CustomerAdapter tiAdapter;
    /**
     * Backs the adapter; the name filter replaces this list with a new list of matches.
     */
    private List<Customer> customers = new ArrayList<>();
    /**
     * Every customer loaded from the server since the last page-0 load; this is the list the name
     * filter searches.
     */
    private List<Customer> allCustomers = new ArrayList<>();
    /**
     * Ids of customers that count as selected in addition to each Customer's own flag; seeded from
     * preselected.
     */
    private List<String> selectedIds;
    private CustomerFilterDialog self;
    private String searchText = null;
    /**
     * Zero-based page index sent to getCustomers. Page 0 replaces the list and later pages append
     * to it.
     */
    private int page = 0;
    private boolean hasMore = false;
    /**
     * Starts true so that onScroll requests no page before the first response arrives. It is set
     * again for each request.
     */
    private boolean loading = true;
    private BaseActivity activity;
    private ImageView searchIcon;
    private CustomerListCallback listener;
    private List<Customer> preselected;

    /**
     * context must be a BaseActivity and preselected must not be null, because here the first is
     * cast and the second is iterated.
     */
    public CustomerFilterDialog(Context context, CustomerListCallback cCallback, List<Customer> preselected) {
        super(context, R.style.full_screen_without_status_bar);

        this.activity = (BaseActivity)context;
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature (Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        app = (TrackApplication)activity.getApplication();
        // self lets the anonymous listeners and the ApiCaller request refer to this dialog.
        self = this;
        listener = cCallback;

        selectedIds = new ArrayList<>();

        for (Customer customer: preselected) {
            selectedIds.add(customer.getId());
        }

        // The caller's list is kept by reference, not copied, so the Clear button empties that
        // same list.
        this.preselected = preselected;
    }

    //reload from server
    public void reloadCustomers() {
        //refresh request is allowed
        if (isReady()) {
            // Resets paging and empties the shown list before fetching page 0, so the response
            // replaces the list instead of appending to it.
            page = 0;
            customers.clear();
            tiAdapter.notifyDataSetChanged();
            errorLayout.setVisibility(View.GONE);
            onProgress(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_list_filter);

        // Stretches the window to full screen once the content view is set.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        AppUtils.setupDialog(self);

        //initialize
        FontTextView tv_header_title = findViewById(R.id.tv_header_title);

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.colorPrimary, TrackApplication.colorPrimaryDark);

        progressBar = findViewById(R.id.progressbar);
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (TextView)findViewById(R.id.error_message);
        errorMessage.setTextColor(TrackApplication.colorPrimary);
        ListView lv_listing = (ListView)findViewById(R.id.lv_listing);
        lv_listing.setOnScrollListener(this);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page 0 using the current searchText.
                reloadCustomers();
            }
        });

        searchIcon = (ImageView)findViewById(R.id.iv_search);
        searchIcon.setColorFilter(Color.BLACK);

        final RelativeLayout rl_search = (RelativeLayout)findViewById(R.id.rl_search);
        final FontEditTextView et_search = (FontEditTextView)findViewById(R.id.et_ast_gr_search);

        final ImageView reset = (ImageView)findViewById(R.id.reset);
        final ImageView search = (ImageView)findViewById(R.id.search);
        et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        ImageView ic_h_back = (ImageView)findViewById(R.id.iv_back_btn);
        ic_h_back.setColorFilter(Color.BLACK);
        findViewById(R.id.iv_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        tv_header_title.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.customer)));

        tiAdapter = new CustomerAdapter();
        lv_listing.setAdapter(tiAdapter);
        // Called only after the adapter is set, because reloadCustomers notifies tiAdapter.
        reloadCustomers();

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the search row each time the search icon is tapped.
                if(rl_search.getVisibility() == (View.VISIBLE)){
                    rl_search.setVisibility((View.GONE));
                }
                else {
                    rl_search.setVisibility((View.VISIBLE));
                }
            }
        });

        findViewById(R.id.tv_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // First collects the loaded customers that are ticked or whose id is in
                // selectedIds.
                List<Customer> selected = new ArrayList<>();

                for (Customer c: customers) {
                    if (c.isSelected() || selectedIds.contains(c.getId())) {
                        selected.add(c);
                    }
                }

                // Then adds each preselected customer whose id is not among the loaded ones, so
                // picks from pages that were never loaded are kept. Example: preselected A and B,
                // the loaded list holds only A, and A was unticked, so the result is B alone.
                if (preselected != null) {
                    for (Customer customer: preselected) {
                        boolean found = false;

                        for (Customer c: customers) {
                            if (customer.getId().equals(c.getId())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            selected.add(customer);
                        }
                    }
                }

                // With no listener, the selection is dropped and the dialog stays open.
                if (listener != null) {
                    listener.onCustomersLoaded(selected);
                    dismiss();
                }
            }
        });

        findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flags, selectedIds and preselected are cleared only when customers are loaded;
                // with an empty list, earlier selections remain.
                if (!customers.isEmpty()) {
                    for (Customer c : customers) {
                        c.setSelected(false);
                    }

                    selectedIds.clear();
                    preselected.clear();
                }

                tiAdapter.notifyDataSetChanged();
            }
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only records the text. The server query uses it on the next search action,
                // refresh or page request.
                searchText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the field and setting searchText to null makes the reload fetch the
                // unfiltered first page, and the reset and search icons swap back.
                et_search.setText("");
                searchText = null;
                reloadCustomers();
                reset.setVisibility(View.GONE);
                search.setVisibility(View.VISIBLE);
            }
        });

        et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search action reloads page 0 with the current searchText and shows the
                // reset icon only for non-empty text. It also hides the keyboard and consumes the
                // event; other actions return false so default handling runs.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {

                    reloadCustomers();

                    if(searchText != null && searchText.length() > 0 ){
                        reset.setVisibility(View.VISIBLE);
                        search.setVisibility(View.GONE);
                    }
                    else {
                        reset.setVisibility(View.GONE);
                        search.setVisibility(View.VISIBLE);
                    }

                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Asks for the next page only when no request is running, the server reported more, the
        // total is not 2 and the last item is on screen. Example: with 20 items, first visible 12
        // and 8 visible, 20 <= 20, so page becomes 1. loading is set before the request so further
        // scroll events don't repeat it.
        if ((!loading) && (totalItemCount != 2) && (hasMore) && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
            loading = true;
            page++;
            onProgress(0);
        }
    }

    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void onResponse(GenericResponse f_response, RequestInfo info, int tryCount) {
        // The progress bar and the refresh spinner stop on every response, whether or not it is
        // valid.
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);

        //if list is first fetched
        if (page == 0) {
            // The first page replaces both lists, but only when AppUtils.isValidResponse accepts
            // the response.
            if (AppUtils.isValidResponse(self, this, info, f_response, activity, tryCount)) {

                CustomerResponse response = (CustomerResponse)f_response;
                hasMore = response.isHm();

                customers.clear();
                customers.addAll(response.getData());

                allCustomers.clear();
                allCustomers.addAll(customers);

                // An empty first page shows the search icon and displays the response's ed text as
                // the error, falling back to the no-customer label when that text is empty.
                if (customers.isEmpty()) {
                    searchIcon.setVisibility(View.VISIBLE);

                    String text = f_response.getEd();

                    if(!AppUtils.isNotEmpty(text)){
                        text = AppUtils.getLabel(activity, activity.getResources().getString(R.string.no_customer_found));
                    }

                    showError(text);
                }

                else {
                    searchIcon.setVisibility(View.GONE);
                }

                tiAdapter.notifyDataSetChanged();
            }
        }

        else {
            // Later pages append to both lists.
            if (AppUtils.isValidResponse(self, this, info, f_response, activity,tryCount)) {

                CustomerResponse response = (CustomerResponse)f_response;
                hasMore = response.isHm();

                customers.addAll(response.getData());
                // This appends only the new page, so allCustomers holds each loaded customer once
                // for the local filter.
                allCustomers.addAll(response.getData());

                tiAdapter.notifyDataSetChanged();
            }
            else {
                // A rejected later page rolls page back by one, so the next scroll asks for the
                // same page again.
                page--;
            }
        }

        // Clearing loading here reopens onScroll paging after every response, valid or not.
        loading = false;
    }

    @Override
    public void onProgress(int tryCount) {
        // Requests the current page at 20 per page with searchText, which is null when nothing has
        // been searched or after reset. tryCount is passed through to ApiCaller.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        ApiCaller.getInstance().
         getCustomers(self, app.getEmployee(), page, 20, searchText, tryCount);
    }

    @Override
    public void onRetry(int count) {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public boolean isReady() {
        // Always true, so reloadCustomers always proceeds.
        return true;
    }


    /**
     * Reads the outer customers list directly, so changing or replacing that list and then calling
     * notifyDataSetChanged is how the rows update.
     */
    public class CustomerAdapter extends BaseAdapter implements Filterable {

        ViewHolder holder;
        CustomerFilter filter;

        public CustomerAdapter() {
            holder = new ViewHolder();
            filter= new CustomerFilter();
        }

        @Override
        public int getCount() {
            return customers.size();
        }

        @Override
        public Customer getItem(int position) {
            return customers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Customer customer = getItem(position);

            // Each row is inflated once and reused after that; the ViewHolder stored as the tag
            // saves repeated findViewById lookups.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.filter_items, null);
                holder = new ViewHolder();
                holder.container = (RelativeLayout)convertView.findViewById(R.id.rl_container);
                holder.title = (FontTextView)convertView.findViewById(R.id.tv_title);
                holder.checkBox = (ImageView)convertView.findViewById(R.id.iv_selected);

                convertView.setTag(holder);
            }

            else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.title.setText(customer.getName());

            // A row shows as checked when the customer's flag is set or its id is in selectedIds.
            if(customer.isSelected() || selectedIds.contains(customer.getId())){
                holder.checkBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.chkbox_selector));
            }
            else {
                holder.checkBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.checkbox_unselector));
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unticking clears both the flag and the id, while ticking only sets the flag,
                    // which the apply button also reads.
                    if(customer.isSelected() || selectedIds.contains(customer.getId())){
                        customer.setSelected(false);
                        selectedIds.remove(customer.getId());
                    }
                    else {
                        customer.setSelected(true);
                    }
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        private class ViewHolder {
            private RelativeLayout container;
            private FontTextView title;
            private ImageView checkBox;
        }

        private class CustomerFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // constraint must not be null. Matching is a case-insensitive substring test on
                // the name, so an empty constraint keeps every customer.
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();

                // Searches allCustomers rather than customers, so a wider constraint can bring
                // back names that an earlier filter removed.
                final List<Customer> list = allCustomers;
                int count = list.size();

                ArrayList<Customer> filterList = new ArrayList<Customer>(count);
                Customer filterableString ;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);

                    if (filterableString.getName().toLowerCase().contains(filterString)) {
                        filterList.add(filterableString);
                    }
                }

                results.values = filterList;
                results.count = filterList.size();

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // customers now points at the match list, so getCount and getItem see only
                // matches. An empty result shows the no-customer message; otherwise the error
                // layout is hidden.
                customers = (ArrayList<Customer>) results.values;
                notifyDataSetChanged();

                if(customers.size() == 0){
                    String text = "";
                    text = activity.getResources().getString(R.string.no_customer_found);
                    showError(AppUtils.getLabel(activity, text));
                }
                else {
                    errorLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
