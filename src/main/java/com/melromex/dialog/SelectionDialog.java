/*
 * A full-screen dialog that lets the user pick one customer, employee or lead from a server-backed
 * list and hands the choice back through one of two callback types. onCreate builds and themes the
 * views and ends with reloadItems, which resets paging and calls onProgress with a request type (0
 * customers, 1 employees, 2 leads). onProgress sends the request through ApiCaller with this
 * dialog as the listener, and onResponse fills the shared lists and refreshes the matching
 * adapter. Scrolling to the end asks for the next page, and typing in the search field either
 * reloads from the server after a delay or, for employees, filters the loaded rows locally.
 * Tapping a row records the selection, and the done icon passes it to the callback and dismisses
 * the dialog.
 */
package com.melromex.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.callbacks.SelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.Customer;
import com.melromex.model.KeyValue;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.EntitySelectListener;
import com.melromex.network.listener.UploadView;
import com.melromex.response.CustomerResponse;
import com.melromex.response.GenericResponse;
import com.melromex.response.KeyValueResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as its own listener for API results, pull-to-refresh and list scrolling, so one instance
 * ties together request, response and paging state.
 */
public class SelectionDialog extends FullScreenDialog implements UploadView, RefreshCallback, AbsListView.OnScrollListener {

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Rows the customer adapter shows; the employee filter replaces this reference with its
     * filtered list.
     */
    private List<Customer> customers = new ArrayList<>();
    /**
     * Unfiltered copy of every customer or employee loaded so far; the local filter always
     * searches this list, not customers.
     */
    private List<Customer> allCustomers = new ArrayList<>();
    private List<KeyValue> leads = new ArrayList<>();
    private ProgressBar progressBar;
    private View errorLayout, dividerView;
    private FontTextView errorText;
    private CustomerAdapter customerAdapter;
    private LeadAdapter leadAdapter;
    private String extraKey, accentColor = null, searchText = null;
    private Customer selectedCustomer;
    private KeyValue selectedLead;
    /**
     * Starts true so onScroll asks for no further page until the first response has arrived and
     * set it back to false.
     */
    private boolean loading = true, allowCreate;
    /**
     * Zero-based page index sent with paged requests; reset to 0 by reloadItems and moved back one
     * when a later page fails validation.
     */
    private int page = 0;
    /**
     * hasMore comes from the last response and gates paging; showContact is passed to the
     * callbacks together with the chosen customer.
     */
    private boolean hasMore = false, showContact = false;
    private FragmentActivity activity;
    private FontEditTextView searchField;
    private ImageView searchIcon, resetIcon, doneIcon;
    /**
     * Handler that runs the delayed search; it is created when the dialog object is constructed.
     */
    private Handler handler = new Handler();
    private Object extraObject;
    private SelectionCallback customerCallback;
    private EntitySelectListener selectionCallback;
    private TrackApplication app;
    /**
     * Reference to this dialog for use inside the anonymous listeners, where this would name the
     * listener instead.
     */
    private SelectionDialog self = this;
    /**
     * Chooses the list mode: "CUSTOMER", "LEADS" and "EMPLOYEE" are compared against it, and null
     * is handled as a customer list.
     */
    private String listType;
    /**
     * Task run by scheduleSearch after the typing pause; it searches with whatever searchText
     * holds at that moment.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Employees are filtered on the device over allCustomers, while every other mode
                // requests a fresh first page from the server with the search text.
                if (listType != null && listType.equals("EMPLOYEE")) {
                    customerAdapter.getFilter().filter(searchText);
                } else {
                    reloadItems();
                }
                // The reset icon replaces the search icon while there is text, so the user can
                // clear the query with one tap.
                if (searchText != null && searchText.length() > 0) {
                    resetIcon.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.GONE);
                } else {
                    resetIcon.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                }
            } finally {
                // Removes any copy of this task still waiting in the handler, so only one search
                // is pending at a time.
                handler.removeCallbacks(searchRunnable);
            }
        }
    };

    /**
     * Customer or employee picker that answers through an EntitySelectListener; no extra filter
     * object is set, so customer searches use the plain search call.
     */
    public SelectionDialog(Context context, EntitySelectListener selectionCallback, Customer selectedCustomer, String extraKey, String listType) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        // requestFeature must come before content is added; setContentView only runs later in
        // onCreate, so doing it here keeps that order.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The context must be a FragmentActivity, or this cast throws; the activity is used for
        // resources, inflating rows and the add-entity dialogs.
        activity = (FragmentActivity) context;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        app = (TrackApplication) activity.getApplication();
        this.selectedCustomer = selectedCustomer;
        this.customerCallback = null;
        this.extraKey = extraKey;
        this.selectionCallback = selectionCallback;
        this.listType = listType;
        this.extraObject = null;
    }

    /**
     * Lead picker that answers through an EntitySelectListener; the lead passed in is marked as
     * selected once the list loads.
     */
    public SelectionDialog(Context context, EntitySelectListener selectionCallback, KeyValue selectedLead, String extraKey, String listType) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        activity = (FragmentActivity) context;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        app = (TrackApplication) activity.getApplication();
        this.selectedLead = selectedLead;
        this.customerCallback = null;
        this.extraKey = extraKey;
        this.selectionCallback = selectionCallback;
        this.listType = listType;
        this.extraObject = null;
    }

    /**
     * Customer picker that answers through a SelectionCallback; listType stays null, so the title
     * and requests follow the customer path, and a non-null extraObject switches the search to the
     * POST form.
     */
    public SelectionDialog(Context context, SelectionCallback customerCallback, Customer selectedCustomer, String extraKey, Object extraObject) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        activity = (FragmentActivity) context;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        app = (TrackApplication) activity.getApplication();
        this.selectedCustomer = selectedCustomer;
        this.customerCallback = customerCallback;
        this.extraKey = extraKey;
        this.selectionCallback = null;
        this.listType = null;
        this.extraObject = extraObject;
    }

    /**
     * Lead picker answering through a SelectionCallback; extraObject picks the filtered lead
     * request and allowCreate is forwarded with every paged request.
     */
    public SelectionDialog(Context context, SelectionCallback customerCallback, KeyValue selectedLead, String extraKey, String listType, Object extraObject, boolean allowCreate) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        activity = (FragmentActivity) context;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        app = (TrackApplication) activity.getApplication();
        this.selectedLead = selectedLead;
        this.customerCallback = null;
        this.extraKey = extraKey;
        this.customerCallback = customerCallback;
        this.listType = listType;
        this.extraObject = extraObject;
        this.allowCreate = allowCreate;
    }

    /**
     * Same as the customer SelectionCallback constructor, adding the allowCreate flag that is sent
     * with each search request.
     */
    public SelectionDialog(Context context, SelectionCallback customerCallback, Customer selectedCustomer, String extraKey, Object extraObject, boolean allowCreate) {
        this(context, customerCallback, selectedCustomer, extraKey, extraObject);
        this.allowCreate = allowCreate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_task_type);
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the window fills the screen in both
        // directions.
        getWindow().setLayout(-1, -1);
        AppUtils.applyTheme(self);

        View header = findViewById(R.id.header_layout);
        TextView header_title = (TextView) findViewById(R.id.tv_header_title);
        ImageView btnHome = (ImageView) findViewById(R.id.btnHome);
        ImageView iv_add = (ImageView) findViewById(R.id.iv_add);
        doneIcon = (ImageView) findViewById(R.id.iv_done);

        // Title comes from the list mode: any listType other than "CUSTOMER" and "LEADS" shows the
        // employee title, and a null listType shows the customer title.
        if (listType != null) {
            if (listType.equals("CUSTOMER")) {
                header_title.setText(AppUtils.formatText(activity,activity.getResources().getString(R.string.customer)));
            } else if (listType.equals("LEADS")) {
                header_title.setText(AppUtils.formatText(activity,activity.getResources().getString(R.string.lead)));
            } else {
                header_title.setText(AppUtils.formatText(activity,activity.getResources().getString(R.string.employee)));
            }
        } else {
            header_title.setText(AppUtils.formatText(activity,activity.getResources().getString(R.string.customer)));
        }
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });
        dividerView = findViewById(R.id.view_divider);

        searchField = (FontEditTextView) findViewById(R.id.et_search);
        searchIcon = (ImageView) findViewById(R.id.search);
        resetIcon = (ImageView) findViewById(R.id.reset);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.secondaryColor);
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorText = (FontTextView) findViewById(R.id.error_message);
        errorText.setTextColor(TrackApplication.primaryColor);
        progressBar = (ProgressBar) findViewById(R.id.pb_loader);
        findViewById(R.id.ll_root).setBackgroundColor(TrackApplication.secondaryColor);
        ListView lvTaskType = (ListView) findViewById(R.id.lv_task_type);
        // Registers this dialog as the scroll listener, which drives the page-by-page loading in
        // onScroll.
        lvTaskType.setOnScrollListener(self);
        // Leads use their own adapter over the leads list; every other mode uses the customer
        // adapter, so only one of the two adapters is ever created.
        if (listType != null && listType.equals("LEADS")) {
            leadAdapter = new LeadAdapter();
            lvTaskType.setAdapter(leadAdapter);
        } else {
            customerAdapter = new CustomerAdapter();
            lvTaskType.setAdapter(customerAdapter);
        }

        // isBg swaps the two header colors: one fills the header and the other tints icons and
        // text, and the tint color also becomes accentColor for highlighting rows.
        if (app.getConfig().getUi().isBg()) {
            AppUtils.applyBackground(app.getConfig().getUi().getColors().getHeader().getBg(), header);
            btnHome.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            doneIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            iv_add.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), header_title);
            accentColor = app.getConfig().getUi().getColors().getHeader().getBg();
            searchField.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            searchIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            resetIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            AppUtils.applyBackground(app.getConfig().getUi().getColors().getHeader().getSlider(), header);
            btnHome.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            doneIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            iv_add.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), header_title);
            accentColor = app.getConfig().getUi().getColors().getHeader().getSlider();
            searchField.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            searchIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            resetIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        doneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Callback checks run in order: a SelectionCallback with a customer wins, then a
                // SelectionCallback with a lead, then an EntitySelectListener that needs a
                // listType to choose its method; if none matches, the tap does nothing and the
                // dialog stays open.
                if (customerCallback != null && selectedCustomer != null) {
                    customerCallback.onCustomerSelected(selectedCustomer, showContact);
                    self.dismiss();
                } else if (customerCallback != null && selectedLead != null) {
                    customerCallback.onKeyValueEdited(selectedLead);
                    self.dismiss();
                } else if (selectionCallback != null && (selectedCustomer != null || selectedLead != null) && listType != null) {
                    if (listType.equals("CUSTOMER")) {
                        selectionCallback.onCustomerChanged(selectedCustomer, showContact);
                    } else if (listType.equals("LEADS")) {
                        selectionCallback.onKeyValueSelected(selectedLead);
                    } else {
                        selectionCallback.onCustomerSelected(selectedCustomer);
                    }
                    self.dismiss();
                }
            }
        });
        // Opens the screen's create dialog with this dialog passed along; which dialog depends on
        // whether the host is a BaseActivity or a CustomerDetailActivity, and other hosts do
        // nothing.
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showCheckInDialog(self, listType, (selectionCallback != null && listType != null && listType.equals("CUSTOMER")), (selectionCallback != null));
                } else if (activity instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) activity).showAddCustomerDialog(self);
                }
            }
        });
        // Pull-to-refresh restarts from page 0 with the current search text.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadItems();
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is stored on every change, but a delayed search is only scheduled once
                // the text is longer than 2 characters; for example "ab" updates searchText
                // without searching.
                searchText = s.toString();
                if (searchText.length() > 2) {
                    scheduleSearch();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Clearing resets the query to null, then restores the full list: locally for employees,
        // from the server for the rest.
        resetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") also reaches the text watcher, which stores an empty searchText but
                // schedules no search, because the length is 0.
                searchField.setText("");
                searchText = null;
                if (listType != null && listType.equals("EMPLOYEE")) {
                    customerAdapter.getFilter().filter("");
                } else {
                    reloadItems();
                }
                resetIcon.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
            }
        });
        // Shows a search action on the keyboard; the editor listener below handles it.
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // Only the keyboard's search action is consumed; any other action returns false
                // and is left to the system.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (listType != null && listType.equals("EMPLOYEE")) {
                        customerAdapter.getFilter().filter(searchText);
                    } else {
                        // Text longer than 2 characters was already scheduled by the text watcher,
                        // so here only shorter queries, including an empty one, reload at once.
                        if (searchText == null || searchText.length() <= 2) {
                            reloadItems();
                        }
                    }
                    if (searchText != null && searchText.length() > 0) {
                        resetIcon.setVisibility(View.VISIBLE);
                        searchIcon.setVisibility(View.GONE);
                    } else {
                        resetIcon.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                    }
                    // Hides the keyboard after a search so the results can be seen.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    consumed = true;
                }
                return consumed;
            }
        });

        // The add icon never shows for employees; otherwise it needs a loaded employee with
        // lead-creation rights on the lead list, or customer-creation rights in any mode.
        if (listType != null && listType.equals("EMPLOYEE")) {
            iv_add.setVisibility(View.GONE);
        } else {
            if (app != null && app.getEmployee() != null &&
                    ((listType != null && listType.equals("LEADS") && app.getEmployee().isCreateLead())
                            || app.getEmployee().isCreateCustomer())) {
                iv_add.setVisibility(View.VISIBLE);
            } else {
                iv_add.setVisibility(View.GONE);
            }
        }
        // Sends the first request once all views exist, since onProgress and onResponse touch the
        // progress bar and adapters.
        reloadItems();
    }

    /**
     * No work is needed when the dialog starts or stops; all loading is started from onCreate.
     */
    @Override
    public void onStart2() {

    }

    /**
     * Loads the next page when the list's end is on screen, and only while no request is running
     * and the last response reported more rows.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loading) {
            // A list that reports a total of exactly 2 items never triggers paging.
            if (totalItemCount != 2) {
                // Example: with 50 rows, first visible 42 and 8 visible, 42 + 8 reaches 50, so
                // page 1 is requested.
                if (hasMore && totalItemCount <= (firstVisibleItem + visibleItemCount)) {
                    // Setting loading before the request stops further scroll events from asking
                    // for the same page again.
                    loading = true;
                    page = page + 1;
                    // Leads page with request type 2; other modes page with the customer request
                    // type 0.
                    if (listType != null && listType.equalsIgnoreCase("LEADS")) {
                        onProgress(2);
                    } else {
                        onProgress(0);
                    }
                }
            }
        }
    }

    /**
     * Always true, so reloadItems never skips a load.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    private void reloadItems() {
        if (isReady()) {
            // A reload always starts at page 0, so onResponse replaces the lists instead of
            // appending.
            page = 0;
            // Only the customer list is emptied here; the leads list is replaced when its page-0
            // response arrives.
            customers.clear();
            if (customerAdapter != null) {
                customerAdapter.notifyDataSetChanged();
            } else if (leadAdapter != null) {
                leadAdapter.notifyDataSetChanged();
            }
            errorLayout.setVisibility(View.GONE);
            // A listType outside the three known values sends no request, while a null listType
            // loads customers.
            if (listType != null) {
                if (listType.equals("EMPLOYEE")) {
                    onProgress(1);
                } else if (listType.equals("LEADS")) {
                    onProgress(2);
                } else if (listType.equals("CUSTOMER")) {
                    onProgress(0);
                }
            } else {
                onProgress(0);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Turns a request type into an API call with this dialog as listener; the type is passed along
     * so onResponse knows which branch to run, and 50 is the page size.
     */
    @Override
    public void onProgress(int type) {
        // Marks a request as running so onScroll waits for its response.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        switch (type) {
            case 0:
                // Customer search: a non-null extraObject is sent through the POST form, otherwise
                // the plain search is used; both carry the page, text and allowCreate.
                if (extraObject == null) {
                    ApiCaller.getInstance().searchCustomers(self, app.getEmployee(), page, 50, searchText, extraKey, type, allowCreate);
                } else {
                    ApiCaller.getInstance().searchCustomersWithPost(self, extraObject, app.getEmployee(), page, 50, searchText, extraKey, type, allowCreate);
                }
                break;
            // The employee request carries no page or search text, so employees arrive in one call
            // and are searched locally.
            case 1:
                ApiCaller.getInstance().getManagerEmployees(self, app.getEmployee(), extraKey, type);
                break;
            // Lead search follows the same rule as customers: extraObject chooses the filtered
            // request.
            case 2:
                if (extraObject == null) {
                    ApiCaller.getInstance().loadLeadsSearch(self, app.getEmployee(), page, 50, searchText, extraKey, type, allowCreate);
                } else {
                    ApiCaller.getInstance().loadLeadsFilter(self, extraObject, app.getEmployee(), page, 50, searchText, extraKey, type, allowCreate);
                }
                break;
        }
    }

    /**
     * Retrying needs no extra step here; a reload or refresh sends the request again.
     */
    @Override
    public void onRetry(int type) {

    }

    // Debounces the search while the user is still typing
    private void scheduleSearch() {
        // Removing the pending run before posting restarts the 1000 ms wait on each keystroke, so
        // a search fires 1 second after the last qualifying change.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 1000L);
    }

    /**
     * Handles every result sent by onProgress: type 0 and 1 fill the customer lists, type 2 fills
     * the leads list, page 0 replaces and later pages append, and loading is reset at the end.
     */
    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int type) {
        // The spinner and refresh indicator are hidden first, whether or not the response passes
        // validation.
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        switch (type) {
            case 0:
            case 1:
                if (page == 0) {
                    // The page-0 branch changes the lists only when validateResponse accepts the
                    // response.
                    if (AppUtils.validateResponse(self, this, requestInfo, genericResponse, null, false, type)) {
                        CustomerResponse customerResponse = (CustomerResponse) genericResponse;
                        // Both lists are cleared before filling, so a refresh or new search never
                        // keeps rows from an earlier result.
                        customers.clear();
                        allCustomers.clear();
                        hasMore = customerResponse.isHm();
                        showContact = customerResponse.isShowCustomerContact();
                        // Employee responses carry rows in getData(), customer responses in
                        // getCustomers().
                        if (type == 1) {
                            customers.addAll(customerResponse.getData());
                        } else {
                            customers.addAll(customerResponse.getCustomers());
                        }
                        // allCustomers starts as a copy of the first page so the local filter can
                        // later search it.
                        allCustomers.addAll(customers);
                        // On an empty result the message comes from getEd() when it has text, else
                        // from the local "not found" string; the divider is hidden only in that
                        // local-string case.
                        if (customers.isEmpty()) {
                            String errorMessage = genericResponse.getEd();
                            if (!AppUtils.isNotEmpty(errorMessage)) {
                                dividerView.setVisibility(View.GONE);
                                if (type == 1) {
                                    errorMessage = AppUtils.formatText(activity,activity.getResources().getString(R.string.no_employee_found));
                                } else {
                                    errorMessage = AppUtils.formatText(activity,activity.getResources().getString(R.string.no_customer_found));
                                }
                            }
                            showError(errorMessage);
                        } else {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        customerAdapter.notifyDataSetChanged();
                    }
                } else {
                    // A later page appends to both lists instead of replacing them.
                    if (AppUtils.validateResponse(self, this, requestInfo, genericResponse, null, false, type)) {
                        CustomerResponse customerResponse = (CustomerResponse) genericResponse;
                        hasMore = customerResponse.isHm();
                        if (type == 1) {
                            customers.addAll(customerResponse.getData());
                        } else {
                            customers.addAll(customerResponse.getCustomers());
                        }
                        // Only the rows of this page are appended to allCustomers.
                        if (type == 1) {
                            allCustomers.addAll(customerResponse.getData());
                        } else {
                            allCustomers.addAll(customerResponse.getCustomers());
                        }
                        customerAdapter.notifyDataSetChanged();
                    } else {
                        // Moving the page back means the next scroll event asks for the same page
                        // again.
                        page--;
                    }
                }
                break;
            case 2:
                if (page == 0) {
                    if (AppUtils.validateResponse(self, this, requestInfo, genericResponse, null, false, type)) {
                        KeyValueResponse keyValueResponse = (KeyValueResponse) genericResponse;
                        leads.clear();
                        hasMore = keyValueResponse.isHm();
                        leads.addAll(keyValueResponse.getData());
                        // Marks the lead whose key matches the one passed in, so the adapter
                        // highlights the earlier choice; the loop stops at the first match.
                        if (selectedLead != null) {
                            for (KeyValue keyValue : leads) {
                                if (selectedLead.getKey().equals(keyValue.getKey())) {
                                    keyValue.setSelected(true);
                                    break;
                                }
                            }
                        }
                        if (leads.isEmpty()) {
                            String errorMessage = genericResponse.getEd();
                            if (!AppUtils.isNotEmpty(errorMessage)) {
                                dividerView.setVisibility(View.GONE);
                                errorMessage = AppUtils.formatText(activity,activity.getResources().getString(R.string.no_lead_found));
                            }
                            showError(errorMessage);
                        } else {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        leadAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Later lead pages are appended and the selection is marked again, because the
                    // earlier choice may only appear on this page.
                    if (AppUtils.validateResponse(self, this, requestInfo, genericResponse, null, false, type)) {
                        KeyValueResponse keyValueResponse = (KeyValueResponse) genericResponse;
                        hasMore = keyValueResponse.isHm();
                        leads.addAll(keyValueResponse.getData());
                        if (selectedLead != null) {
                            for (KeyValue keyValue : leads) {
                                if (selectedLead.getKey().equals(keyValue.getKey())) {
                                    keyValue.setSelected(true);
                                    break;
                                }
                            }
                        }
                        leadAdapter.notifyDataSetChanged();
                    } else {
                        page--;
                    }
                }
                break;
        }
        // Set last so onScroll can ask for a further page only after this response has been
        // handled.
        loading = false;
    }

    @Override
    public void onStop2() {

    }

    /**
     * Handler for RefreshCallback; it starts a fresh load from page 0 just as pull-to-refresh
     * does.
     */
    @Override
    public void onRefresh() {
        reloadItems();
    }

    /**
     * Shows the message in the error area; reloadItems and a non-empty filter result hide it
     * again.
     */
    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    /**
     * Adapter over customers that also filters locally; employee mode uses its filter and the
     * other modes reload from the server instead.
     */
    public class CustomerAdapter extends BaseAdapter implements Filterable {
        CustomerViewHolder holder = new CustomerViewHolder();
        CustomerFilter filter = new CustomerFilter();

        @Override
        public int getCount() {
            return customers.size();
        }

        @Override
        public Customer getItem(int i) {
            return customers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Builds a row from task_inside_item_view, reusing the view holder stored in the row's tag
         * for recycled views.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Customer customer = getItem(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.task_inside_item_view, null);
                holder = new CustomerViewHolder();
                holder.titleRow = (RelativeLayout) convertView.findViewById(R.id.rl_title);
                holder.leftText = (FontTextView) convertView.findViewById(R.id.tv_left);
                holder.rightText = (FontTextView) convertView.findViewById(R.id.tv_right);
                holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.ll_title);
                convertView.setTag(holder);
            } else {
                holder = (CustomerViewHolder) convertView.getTag();
            }

            // The layout's title section stays hidden; only the single row with left and right
            // text is used.
            holder.titleLayout.setVisibility(View.GONE);
            holder.titleRow.setVisibility(View.VISIBLE);

            // Every match of the search text in the name is colored; both strings are lowercased
            // and Pattern.quote keeps regex characters literal, so "a.b" matches only that exact
            // text.
            if (searchText != null && searchText.length() > 0) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(customer.getName());
                final Matcher textMatcher = Pattern.compile(Pattern.quote(searchText.toLowerCase())).matcher(customer.getName().toLowerCase());
                while (textMatcher.find()) {
                    String color;
                    if (app.getConfig().getUi().isBg()) {
                        color = app.getConfig().getUi().getColors().getHeader().getBg();
                    } else {
                        color = app.getConfig().getUi().getColors().getHeader().getSlider();
                    }
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor(color)), textMatcher.start(), textMatcher.end(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                holder.leftText.setText(ssb);
            } else {
                holder.leftText.setText(customer.getName());
            }
            // The right-hand text is shown only when the customer has a non-empty value for it.
            if (AppUtils.isNotEmpty(customer.getRight())) {
                holder.rightText.setText(customer.getRight());
                holder.rightText.setVisibility(View.VISIBLE);
            } else {
                holder.rightText.setVisibility(View.GONE);
            }
            holder.rightText.setTextColor(Color.parseColor(accentColor));
            // The chosen customer is found by id, so it is still highlighted after the list is
            // reloaded with new objects.
            if (accentColor != null && selectedCustomer != null && selectedCustomer.getId() != null && selectedCustomer.getId().equals(customer.getId())) {
                holder.leftText.setTextColor(Color.parseColor(accentColor));
                holder.titleRow.setBackgroundColor(activity.getResources().getColor(R.color.textHint));
            } else {
                holder.leftText.setTextColor(Color.BLACK);
                holder.titleRow.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }

            // A tap stores the choice, redraws so the highlight moves to this row, and shows the
            // done icon that sends the choice.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedCustomer = customer;
                    notifyDataSetChanged();
                    doneIcon.setVisibility(View.VISIBLE);
                }
            });
            return convertView;
        }

        class CustomerViewHolder {
            FontTextView leftText, rightText;
            RelativeLayout titleRow;
            LinearLayout titleLayout;
        }

        /**
         * Case-insensitive contains match on names over allCustomers; an empty constraint keeps
         * every row.
         */
        private class CustomerFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final String filterPattern = constraint.toString().toLowerCase();

                final FilterResults results = new FilterResults();
                // Filtering always reads the full list, so each new query is matched against every
                // loaded row and not the previous result.
                final List<Customer> result = allCustomers;

                final int count = result.size();
                final ArrayList<Customer> newValues = new ArrayList<>(count);
                Customer value;

                for (int i = 0; i < count; i++) {
                    value = result.get(i);
                    if (value.getName().toLowerCase().contains(filterPattern)) {
                        newValues.add(value);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter results are published on the UI thread; the adapter then reads the
                // filtered list through customers.
                customers = (ArrayList<Customer>) results.values;
                notifyDataSetChanged();
                // An empty result shows the "not found" message for the list type, and any other
                // result hides the error area.
                if (customers.size() == 0) {
                    if (listType != null && listType.equals("EMPLOYEE")) {
                        showError(AppUtils.formatText(activity,activity.getResources().getString(R.string.no_employee_found)));
                    } else {
                        showError(AppUtils.formatText(activity,activity.getResources().getString(R.string.no_customer_found)));
                    }

                } else {
                    errorLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Adapter over leads; selection is kept by the isSelected flag on each item rather than by a
     * separate id check.
     */
    public class LeadAdapter extends BaseAdapter {
        LeadViewHolder holder = new LeadViewHolder();

        @Override
        public int getCount() {
            return leads.size();
        }

        @Override
        public KeyValue getItem(int i) {
            return leads.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final KeyValue lead_type = getItem(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.task_inside_item_view, null);
                holder = new LeadViewHolder();
                holder.titleRow = (RelativeLayout) convertView.findViewById(R.id.rl_title);
                holder.leftText = (FontTextView) convertView.findViewById(R.id.tv_left);
                holder.rightText = (FontTextView) convertView.findViewById(R.id.tv_right);
                holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.ll_title);
                convertView.setTag(holder);
            } else {
                holder = (LeadViewHolder) convertView.getTag();
            }

            holder.titleLayout.setVisibility(View.GONE);
            holder.titleRow.setVisibility(View.VISIBLE);

            // Search matches in the lead's value are colored the same way as customer names.
            if (searchText != null && searchText.length() > 0) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(lead_type.getValue());
                final Matcher textMatcher = Pattern.compile(Pattern.quote(searchText.toLowerCase())).matcher(lead_type.getValue().toLowerCase());
                while (textMatcher.find()) {
                    String color;
                    if (app.getConfig().getUi().isBg()) {
                        color = app.getConfig().getUi().getColors().getHeader().getBg();
                    } else {
                        color = app.getConfig().getUi().getColors().getHeader().getSlider();
                    }
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor(color)), textMatcher.start(), textMatcher.end(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                holder.leftText.setText(ssb);
            } else {
                holder.leftText.setText(lead_type.getValue());
            }

            // Lead rows have no right-hand text, so that view is always hidden.
            holder.rightText.setVisibility(View.GONE);
            holder.rightText.setTextColor(Color.parseColor(accentColor));
            if (lead_type.isSelected() && accentColor != null) {
                holder.leftText.setTextColor(Color.parseColor(accentColor));
                holder.titleRow.setBackgroundColor(activity.getResources().getColor(R.color.textHint));
            } else {
                holder.leftText.setTextColor(Color.BLACK);
                holder.titleRow.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All flags are cleared before the tapped lead is marked, so only one lead is
                    // selected at a time.
                    for (KeyValue keyValue : leads) {
                        keyValue.setSelected(false);
                    }
                    lead_type.setSelected(true);
                    selectedLead = lead_type;
                    notifyDataSetChanged();
                    doneIcon.setVisibility(View.VISIBLE);
                }
            });
            return convertView;
        }

        class LeadViewHolder {
            FontTextView leftText, rightText;
            RelativeLayout titleRow;
            LinearLayout titleLayout;
        }
    }
}
