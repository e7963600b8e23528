/*
 * Shows one customer's detail screen. It loads the customer by id, taken from the "data" extra or
 * from a deep link payload, then builds a header and a tab pager from the reply, tinted with the
 * app config colors. The header icons (filter, date, create, refresh, call, edit) act on whichever
 * tab fragment is current. Many dialogs are opened on behalf of those fragments, and their dismiss
 * listeners clear SharedFlags.enabled and refresh the matching fragment. Network replies come back
 * through onResponse, keyed by the same id that onProgress used for the request. A separate flow
 * gathers a location and an optional photo, following the employee's location and selfie settings,
 * and hands the result to pendingCallback.
 */
package com.melromex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melromex.adapter.TabPagerAdapter;
import com.melromex.callbacks.ActivityResultCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.callbacks.LocationSubmitCallback;
import com.melromex.callbacks.PlaceRequestCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.callbacks.SelectionCallback;
import com.melromex.callbacks.StringListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.AddEmpCustomerDialog;
import com.melromex.dialog.CameraDialog;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.dialog.FormDialog;
import com.melromex.dialog.FormMultiSelectDialog;
import com.melromex.dialog.LocationCallback;
import com.melromex.dialog.LocationDialog;
import com.melromex.dialog.MapDialogFragment;
import com.melromex.dialog.OrderDetailDialog;
import com.melromex.dialog.OrderDialog;
import com.melromex.dialog.OrderTypeDialog;
import com.melromex.dialog.PlaceSearchDialog;
import com.melromex.dialog.PlaceSelectDialog;
import com.melromex.dialog.ProductPickerDialog;
import com.melromex.dialog.QrScannerDialog;
import com.melromex.dialog.RetryLocationDialog;
import com.melromex.dialog.SelectionDialog;
import com.melromex.dialog.TaskDialog2;
import com.melromex.dialog.TaskTypeDialog3;
import com.melromex.dialog.TicketUpdateDialog;
import com.melromex.dialog.customer.CreateNotesDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.WebViewFragment;
import com.melromex.fragment.customer.CustomerListFragment;
import com.melromex.fragment.customer.CustomerNotesFragment;
import com.melromex.fragment.customer.OrdersFragment;
import com.melromex.fragment.customer.TaskListFragment;
import com.melromex.fragment.customer.TicketListFragment;
import com.melromex.helper.AddPhotoDialog;
import com.melromex.helper.AppPreferences;
import com.melromex.helper.LocationUtils;
import com.melromex.location.config.LocationPriority;
import com.melromex.location.provider.GpsLocationProvider;
import com.melromex.model.APIData;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.Customer;
import com.melromex.model.FormDetails;
import com.melromex.model.GenericFormResponse;
import com.melromex.model.MapModel;
import com.melromex.model.MulImageData;
import com.melromex.model.OrderGetResponse;
import com.melromex.model.Place;
import com.melromex.model.Product;
import com.melromex.model.TabResponse;
import com.melromex.model.TaskType;
import com.melromex.model.TypeOrder;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.ImageListener;
import com.melromex.network.listener.ProductListener;
import com.melromex.network.listener.TextListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.PlaceRequest;
import com.melromex.response.ContactResponse;
import com.melromex.response.CustomerGetResponse;
import com.melromex.response.GenericResponse;
import com.melromex.response.GeoData;
import com.melromex.trackwick.R;
import com.melromex.upload.ImageUploader;
import com.melromex.views.FontTextView;
import com.melromex.views.ProgressHost;
import com.melromex.views.ToastHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the UploadView that ApiCaller reports to, so every request started with self as the view
 * ends in onResponse below with its source id as responseId.
 */
public class CustomerDetailActivity extends CallBaseActivity implements ProgressHost, UploadView, ImageListener, LocationCallback, PositionCallback, PlaceRequestCallback {

    /**
     * Intent extra key for the deep link payload: readIntentData reads it, and handleDeepLink
     * passes the same string on to BaseActivity or back to the caller.
     */
    public static String EXTRA_PAYLOAD = "mx-ext";
    /**
     * Gets activity results only when neither photoDialog nor customerDialog is showing; see
     * onActivityResult.
     */
    public ActivityResultCallback resultHandler;
    /**
     * Assigned in onCreate before anything else uses it; the anonymous handlers use it as both
     * context and listener.
     */
    CustomerDetailActivity self;
    /**
     * Holds the customer id sent to getCustomer. After each successful load it is replaced with
     * the id in the reply, and getScreenTitle returns it.
     */
    private String customerData;
    private ProgressBar loaderView;
    private FormDialog contactDialog;
    private ViewPager viewPager;
    private TabPagerAdapter tabAdapter;
    private LinearLayout containerLayout;
    /**
     * Null until the first accepted reply with id 0. Only that first reply builds the header and
     * tabs; later ones just replace this object.
     */
    private CustomerGetResponse customerResponse;
    private ImageView editIcon;
    private AddPhotoDialog photoDialog;
    private Dialog uploadDialog;
    private TaskDialog2 placeDialog;
    private AppPreferences locationHelper;
    private LocationDialog geoDialog;
    private CameraDialog locationDialog;
    private RetryLocationDialog progressDialog;
    /**
     * Final receiver of the location and photo flow, used by sendLocation, onImageSaved and
     * requestLocationChecked; setPendingCallback sets it.
     */
    private LocationSubmitCallback pendingCallback;
    private CreateNotesDialog customerDialog;
    private QrScannerDialog headerDialog;
    /**
     * Request parameters keyed by source id. Only key 1 is used: requestFormData writes it, and
     * onProgress(1) and onResponse case 1 read it.
     */
    private Map<Integer, Object> apiDataMap = new HashMap<>();
    private SelectionDialog selectionDialog;
    private TaskTypeDialog3 taskTypeDialog;
    private PlaceSelectDialog placeSelectDialog;
    private FormMultiSelectDialog multiSelectDialog;
    private OrderDialog orderDialog;
    private TicketUpdateDialog ticketUpdateDialog;
    private OrderDetailDialog orderDetailDialog;
    private OrderTypeDialog orderTypeDialog;
    private AddEmpCustomerDialog addEmpCustomerDialog;
    private ProductPickerDialog productPickerDialog;
    private SharedPreferences prefs;
    /**
     * Starting tab index from the "tabSelected" extra, default 0; it also picks the icon set shown
     * first.
     */
    private int selectedTab = 0;

    /**
     * Built on the thread that creates the activity, the main thread, so the location timeout runs
     * there.
     */
    Handler uiHandler = new Handler();

    /**
     * Response handler used when no user session is active. onProgress(int) points the shared
     * ApiCaller at this handler. A valid response is stored as the application's app config,
     * and the customer is then requested.
     */
    UploadView apiCallback = new UploadView() {
        @Override
        public void onResponse(GenericResponse response, RequestInfo requestInfo, int responseId) {
            // The loader is hidden before validation so a rejected reply leaves no spinner; it is
            // shown again only because the customer request follows.
            loaderView.setVisibility(View.GONE);
            if (AppUtils.validateResponse(this, requestInfo, response, self, true, responseId)) {
                AppConfigResponse configResponse = (AppConfigResponse) response;
                // The config must be stored before the customer request, because setupHeader and
                // setupTabs read application.getAppConfig() for every color.
                application.setAppConfig(configResponse);
                loaderView.setVisibility(View.VISIBLE);
                // This is the activity's onProgress, so case 0 fetches the customer with
                // customerData and the reply goes to the activity's onResponse, not here.
                self.onProgress(0);
            }
        }

        @Override
        public Context getContext() {
            return self;
        }

        @Override
        public void onProgress(int source) {
            loaderView.setVisibility(View.VISIBLE);
            // Sends the init request with this handler as the view, so its reply comes back to
            // onResponse above.
            ApiCaller.getInstance().init(apiCallback);
        }

        @Override
        public void onStart2() {

        }

        @Override
        public void onStop2() {

        }

        @Override
        public void onRetry(int source) {

        }

        @Override
        public boolean isReady() {
            return true;
        }
    };

    /**
     * Wires the header icons and the tab pager. It needs viewPager already found and
     * customerResponse loaded, which setupHeader ensures before calling it.
     */
    private void setupTabs() {
        ImageView filterIcon = (ImageView) findViewById(R.id.iv_filter);
        ImageView dateIcon = (ImageView) findViewById(R.id.iv_calendar);
        ImageView createIcon = (ImageView) findViewById(R.id.iv_create);
        ImageView refreshIcon = (ImageView) findViewById(R.id.iv_refresh);
        // Refresh reloads only a WebViewFragment; on any other tab the click does nothing, and
        // updateTabIcons shows this icon only on tabs that have a domain.
        refreshIcon.setOnClickListener(view -> {
            BaseFragment fragment = tabAdapter.getCurrentFragment();
            if (fragment instanceof WebViewFragment) {
                WebViewFragment frag = (WebViewFragment) fragment;
                frag.loadData();
            }
        });
        // The call icon is kept in imageView so setupHeader can show or hide it by
        // customerResponse.isCall().
        imageView = (ImageView) findViewById(R.id.iv_call);
        editIcon = (ImageView) findViewById(R.id.iv_edit);
        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customerResponse != null) {
                    // Opens the add/edit dialog in "CUSTOMER" mode for this customer's id, with no
                    // refresh callback.
                    showAddCustomerDialogWithMode(null, customerResponse.getId(), "CUSTOMER");
                }
            }
        });
        imageView.setOnClickListener(view -> {
            if (customerResponse != null) {
                // Source 2 shows a "Processing" progress and starts a telephony call for this
                // customer; the reply arrives as id 2 and goes to handleCallResponse.
                onProgress(2);
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // The pager's tab list comes from the customer reply, so each customer can show a
        // different set of tabs.
        tabAdapter = new TabPagerAdapter(getSupportFragmentManager(), customerResponse);
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // isBg decides which header color fills and which tints. When true, the tab strip takes
        // getBg() and the indicator, text and icons take getSlider(); when false, the two are
        // swapped.
        if (application.getAppConfig().getUi().isBg()) {
            tabLayout.setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            tabLayout.setSelectedTabIndicatorColor(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            // Unselected tab text uses the foreground color at alpha 200 of 255, and the selected
            // tab uses it fully opaque.
            tabLayout.setTabTextColors(AppUtils.withAlpha(application.getAppConfig().getUi().getColors().getHeader().getSlider(), 200, self),
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            filterIcon.setColorFilter(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            dateIcon.setColorFilter(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            imageView.setColorFilter(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            createIcon.setColorFilter(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            editIcon.setColorFilter(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            tabLayout.setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            tabLayout.setSelectedTabIndicatorColor(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            tabLayout.setTabTextColors(AppUtils.withAlpha(application.getAppConfig().getUi().getColors().getHeader().getBg(), 200, self),
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            filterIcon.setColorFilter(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            dateIcon.setColorFilter(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            imageView.setColorFilter(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            createIcon.setColorFilter(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            editIcon.setColorFilter(
                    Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
        }
        // The starting tab must be a valid index into getTabsBuilds(), because updateTabIcons
        // reads that list at this position.
        selectedTab = getIntent().getIntExtra("tabSelected", 0);
        viewPager.setCurrentItem(selectedTab);
        // The limit equals the tab count, so the pager keeps every tab's fragment alive instead of
        // rebuilding pages as the user swipes.
        viewPager.setOffscreenPageLimit(customerResponse.getTabsBuilds().size());
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each time the notes tab becomes current, its adapter is told to redraw before
                // the icons are updated for the new tab.
                BaseFragment fragment = tabAdapter.getCurrentFragment();
                if (fragment instanceof CustomerNotesFragment) {
                    CustomerNotesFragment frag = (CustomerNotesFragment) fragment;
                    frag.notifyAdapterChanged();
                }
                updateTabIcons(tab.getPosition(), filterIcon, dateIcon, createIcon, refreshIcon);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The filter click goes to the current fragment by type; the filter method name differs
        // per fragment, and other tabs ignore the click.
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment fragment = tabAdapter.getCurrentFragment();
                if (fragment instanceof OrdersFragment) {
                    OrdersFragment frag = (OrdersFragment) fragment;
                    frag.openTypeFilter();
                } else if (fragment instanceof TicketListFragment) {
                    TicketListFragment frag = (TicketListFragment) fragment;
                    frag.showTypeFilterDialog();
                } else if (fragment instanceof CustomerNotesFragment) {
                    CustomerNotesFragment frag = (CustomerNotesFragment) fragment;
                    frag.showStatusFilterDialog();
                } else if (fragment instanceof CustomerListFragment) {
                    CustomerListFragment frag = (CustomerListFragment) fragment;
                    frag.showFilterDialog();
                }
            }
        });
        // The date filter exists for the task, order and notes fragments only; clicks on any other
        // tab do nothing.
        dateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment fragment = tabAdapter.getCurrentFragment();
                if (fragment instanceof TaskListFragment) {
                    TaskListFragment frag = (TaskListFragment) fragment;
                    frag.showDateFilterDialog();
                } else if (fragment instanceof OrdersFragment) {
                    OrdersFragment frag = (OrdersFragment) fragment;
                    frag.openDateFilter();
                } else if (fragment instanceof CustomerNotesFragment) {
                    CustomerNotesFragment frag = (CustomerNotesFragment) fragment;
                    frag.openDateFilter();
                }
            }
        });
        // Sets the initial icon state for the starting tab chosen through "tabSelected".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTabIcons(selectedTab, filterIcon, dateIcon, createIcon, refreshIcon);
            }
        });
        // Create only acts on the contacts list fragment, and updateTabIcons hides it everywhere
        // else.
        createIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment fragment = tabAdapter.getCurrentFragment();
                if (fragment instanceof CustomerListFragment) {
                    CustomerListFragment frag = (CustomerListFragment) fragment;
                    frag.showAddContactDialog();
                }
            }
        });
    }

    /**
     * Runs once, after the first customer reply. With no tabs in the reply, the screen is left
     * through onBackPressed instead of showing an empty pager.
     */
    private void setupHeader() {
        if (customerResponse != null && customerResponse.getTabs() != null && !customerResponse.getTabs().isEmpty()) {
            containerLayout.setVisibility(View.VISIBLE);
            AppUtils.applyStatusBar(this);
            // viewPager must be found here, before setupTabs sets its adapter.
            viewPager = (ViewPager) findViewById(R.id.pager);
            setupTabs();
            View headerLayout = findViewById(R.id.header_layout);
            ImageView backButton = (ImageView) findViewById(R.id.iv_back_btn);
            backButton.setVisibility(View.VISIBLE);
            View navigationIcon = findViewById(R.id.btnHome);
            // This screen shows a back button in place of the home icon.
            navigationIcon.setVisibility(View.GONE);
            FontTextView titleTextView = (FontTextView) findViewById(R.id.title);
            titleTextView.setText(customerResponse.getName());
            // Call and edit icons follow per-customer flags from the reply.
            if (customerResponse.isCall()) {
                imageView.setVisibility(View.VISIBLE);
            } else
                imageView.setVisibility(View.GONE);
            if (customerResponse.isEdit()) {
                editIcon.setVisibility(View.VISIBLE);
            } else
                editIcon.setVisibility(View.GONE);
            // The header uses the same color swap as the tab strip, so the header, its borders and
            // the tabs always agree on which color fills.
            if (application.getAppConfig().getUi().isBg()) {
                AppUtils.setBackgroundColor(application.getAppConfig().getUi().getColors().getHeader().getBg(), headerLayout);
                backButton.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
                AppUtils.setTextColor(application.getAppConfig().getUi().getColors().getHeader().getSlider(), titleTextView);
                findViewById(R.id.view_boarder).setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
                findViewById(R.id.view_boarder_bottom).setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));

            } else {
                AppUtils.setBackgroundColor(application.getAppConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
                backButton.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
                AppUtils.setTextColor(application.getAppConfig().getUi().getColors().getHeader().getBg(), titleTextView);
                findViewById(R.id.view_boarder).setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
                findViewById(R.id.view_boarder_bottom).setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));

            }
        } else {
            // tabAdapter is still null on this path, so onBackPressed falls through to the default
            // behavior and closes the screen.
            onBackPressed();
        }
    }

    /**
     * Shown after a permission is denied. Yes opens this app's system details page through a
     * "package" Uri, and the dialog cannot be cancelled by back or an outside tap.
     */
    private void showSettingsDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(AppUtils.localize(this, getResources().getString(R.string.yes)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        i.setData(uri);
                        startActivity(i);
                    }
                })
                .setNegativeButton(AppUtils.localize(this, getResources().getString(R.string.no)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The deep link payload is split on ':'. A first part of "log_out" logs the user out. With
     * more than 3 parts, the second part is the customer id to load. With exactly 3 parts, the
     * payload is handed on to BaseActivity. Any other shape, such as "a:b", closes the screen.
     */
    private void handleDeepLink(String credData) {
        // Example: "a:42:c:d" splits into 4 parts and loads customer "42", while "a:b:c" has
        // exactly 3 parts and is passed on whole.
        String[] param = credData.split(":");
        // This check runs before any length check, so a bare "log_out" with no ':' still logs out.
        if (param[0].equals("log_out")) {
            logout();
        } else if (param.length > 3) {
            customerData = param[1];
            // Same login branch as readIntentData: without a session, the app config is fetched
            // first and the customer after it.
            if (!isLoggedIn()) {
                loaderView.setVisibility(View.VISIBLE);
                apiCallback.onProgress(0);
            } else {
                loaderView.setVisibility(View.VISIBLE);
                onProgress(0);
            }
        } else if (param.length > 2) {
            // When nothing sits below this activity in its task, BaseActivity is started with the
            // payload; otherwise the payload is returned as RESULT_OK to the activity that started
            // this one.
            if (isTaskRoot()) {
                Intent intent = new Intent(this, BaseActivity.class);
                intent.putExtra(EXTRA_PAYLOAD, credData);
                startActivity(intent);
                finish();
            } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_PAYLOAD, credData);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public CustomerGetResponse getCustomer() {
        return customerResponse;
    }

    /**
     * Any earlier notes dialog is dismissed so only one exists. On dismiss, the notes tab is
     * refreshed only when SharedFlags.enabled is true and that tab is current.
     */
    public void showCustomerDialog() {
        if (customerDialog != null) {
            customerDialog.dismiss();
            customerDialog = null;
        }
        customerDialog = new CreateNotesDialog(this);
        customerDialog.show();
        customerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (SharedFlags.enabled) {
                    // The flag is cleared before the refresh so a later dismiss does not refresh
                    // again.
                    SharedFlags.enabled = false;
                    BaseFragment fragment = tabAdapter.getCurrentFragment();
                    if (fragment instanceof CustomerNotesFragment) {
                        fragment.refreshIfConnected();
                    }
                }
            }
        });
    }

    /**
     * Used by onLocationReady when no location arrived and the employee settings require one.
     */
    public void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new RetryLocationDialog(this, false);
        progressDialog.show();
    }

    @Override
    public Context getContext() {
        return self;
    }

    @Override
    public void retry() {
        ApiCaller.getInstance().init(apiCallback);
    }

    @Override
    public void logout() {
        // commit() writes the removal synchronously, so the stored user is gone before
        // LoginActivity starts; the flags clear the task so back cannot return here.
        prefs.edit().remove("userpref_v1").commit();
        application.setUser(null);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean isLoggedIn() {
        // A session counts only when an employee is set and the application reports it active.
        return application.getEmployee() != null && application.isSessionActive();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (photoDialog != null && photoDialog.isShowing()) {
            photoDialog.handleActivityResult(requestCode, resultCode, data);
        } else if (customerDialog != null && customerDialog.isShowing()) {
            customerDialog.onFileChosen(requestCode, resultCode, data);
        } else if (resultHandler != null) {
            resultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (tabAdapter != null) {
            BaseFragment fragment = tabAdapter.getCurrentFragment();
            if (fragment != null && fragment instanceof WebViewFragment) {
                WebViewFragment fragmentView = (WebViewFragment) fragment;
                if (fragmentView.getWebView() != null && fragmentView.getWebView().canGoBack()) {
                    fragmentView.getWebView().goBack();
                } else
                    super.onBackPressed();
            } else
                super.onBackPressed();
        } else
            super.onBackPressed();
    }

    /**
     * Created in onCreate and used by uploadImage for photo uploads.
     */
    ImageUploader imageUploader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (TrackApplication) getApplication();
        self = this;
        AppUtils.applyStatusBar(this);
        imageUploader = new ImageUploader(this);
        locationHelper = new AppPreferences(self);
        // Private preferences file; logout removes the "userpref_v1" entry from it.
        prefs = getSharedPreferences(
                "TlpLocalPref", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_manpower_detail);
        containerLayout = (LinearLayout) findViewById(R.id.ll_container);
        loaderView = (ProgressBar) findViewById(R.id.pb_loader);
        findViewById(R.id.header_home_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });
        // readIntentData may call finish(), but the rest of onCreate still runs, so the launcher
        // is registered either way.
        readIntentData(getIntent());
        // Used by AddEmpCustomerDialog to pick a contact; the result is ignored unless that dialog
        // is still showing.
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (addEmpCustomerDialog != null && addEmpCustomerDialog.isShowing()) {
                        if (result.getData() != null) {
                            Uri uri = result.getData().getData();
                            String[] projection = {
                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                            };

                            // Asks the picked contact Uri for the phone number column only, and
                            // uses the first row.
                            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int numberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                String phoneNumber = cursor.getString(numberColumnIndex);

                                // Now you have the selected phone number
                                addEmpCustomerDialog.setMobile(CommonUtils.formatPhoneNumber(phoneNumber,getBaseContext()));

                            }
                            // The cursor is closed whether or not a row was found.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3
                || requestCode == 2
                || requestCode == 4
                || requestCode == 7
                || requestCode == 5
                || requestCode == 114
                || requestCode == 115
                || requestCode == 6
                || requestCode == 111
                || requestCode == 112
                || requestCode == 113
                || requestCode == 1) {

            boolean permDenied = false;
            // The loop stops at the first denial, so at most one settings dialog appears. With an
            // empty results array it finds no denial and goes on to the presenter step.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    showSettingsDialog(AppUtils.localize(self, getResources().getString(R.string.open_settings)));
                    permDenied = true;
                    break;
                }
            }
            if (!permDenied) {
                // resolveLocation sets presenter to this activity before asking for camera
                // permission with code 5, so a grant leads to onPositionChanged(5). presenter is
                // cleared so it fires only once.
                if (presenter != null) {
                    presenter.onPositionChanged(requestCode);
                    presenter = null;
                } else {
                    ToastHelper.getInstance(getContext()).showWithDuration("Permission received!! Please try now", Toast.LENGTH_SHORT);
                }

            }
        }

    }

    @Override
    public void hideLoading() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
    }

    @Override
    public void showLoading() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            return;
        }
        if (uploadDialog == null) {
            uploadDialog = new Dialog(self);
            uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        uploadDialog.setContentView(R.layout.dialog_uplaod_images);
        uploadDialog.show();
        uploadDialog.setCancelable(false);
        uploadDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public String getScreenTitle() {
        return customerData;
    }

    /**
     * Yes opens the system location source settings; shown when location is off, or in battery
     * saving mode for tracked employees.
     */
    private void showLocationDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(AppUtils.localize(this, getResources().getString(R.string.yes)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(AppUtils.localize(this, getResources().getString(R.string.no)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Unlike most dialogs here, the dismiss listener is attached before show(). On dismiss with
     * SharedFlags.enabled, only a current orders tab is refreshed.
     */
    public void showOrderDialog(String id) {
        if (orderDetailDialog != null) {
            orderDetailDialog.dismiss();
            orderDetailDialog = null;
        }
        orderDetailDialog = new OrderDetailDialog(self, id);
        orderDetailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (SharedFlags.enabled) {
                    SharedFlags.enabled = false;
                    BaseFragment fragment = tabAdapter.getCurrentFragment();
                    if (fragment instanceof OrdersFragment) {
                        fragment.refreshIfConnected();
                    }
                }
            }
        });
        orderDetailDialog.show();
    }

    /**
     * Ticket update dialog for the given id; its dismiss refreshes a current ticket list when
     * SharedFlags.enabled is true.
     */
    public void showNoteDialog(String id) {
        if (ticketUpdateDialog != null) {
            ticketUpdateDialog.dismiss();
            ticketUpdateDialog = null;
        }
        ticketUpdateDialog = new TicketUpdateDialog(self, id);
        ticketUpdateDialog.show();
        ticketUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (SharedFlags.enabled) {
                    SharedFlags.enabled = false;
                    BaseFragment fragment = tabAdapter.getCurrentFragment();
                    if (fragment instanceof TicketListFragment) {
                        fragment.refreshIfConnected();
                    }
                }
            }
        });
    }

    public void setData(String data) {
        this.customerData = data;
    }

    /**
     * "data" is read from getIntent() while the payload is read from the passed intent; from
     * onCreate these are the same intent. A "data" extra wins over the payload, and with neither
     * the screen closes.
     */
    private void readIntentData(Intent intent) {
        Bundle bundle = intent.getExtras();
        customerData = getIntent().getStringExtra("data");
        setData(customerData);
        if (customerData != null) {
            // Without a session, apiCallback.onProgress(0) sends the app config request first, and
            // the customer is requested when that reply arrives.
            if (!isLoggedIn()) {
                loaderView.setVisibility(View.VISIBLE);
                apiCallback.onProgress(0);
            } else {
                customerData = getIntent().getStringExtra("data");
                loaderView.setVisibility(View.VISIBLE);
                onProgress(0);
            }
        } else if (bundle != null && bundle.getString(EXTRA_PAYLOAD, null) != null) {
            String credData = bundle.getString(EXTRA_PAYLOAD, null);
            handleDeepLink(credData);
        } else
            finish();
    }

    /**
     * Chooses by location mode. Off shows the settings prompt; high accuracy fetches; battery
     * saving prompts tracked employees and fetches for others; -1 asks for fine location with
     * request code 10; any other mode fetches.
     */
    public void checkLocationAndFetch(int requestCode, RefreshCallback callback) {
        int locationMode = AppUtils.getLocationMode(this);
        switch (locationMode) {
            case Settings.Secure.LOCATION_MODE_OFF:
                showLocationDialog(AppUtils.localize(this, getResources().getString(R.string.location_disabled)));
                break;
            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                fetchLocation(requestCode, callback);
                break;
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                if (application.getEmployee().isTrack())
                    showLocationDialog(AppUtils.localize(this, getResources().getString(R.string.GPS_battery_mode)));
                else
                    fetchLocation(requestCode, callback);
                break;
            case -1:
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 10);
                break;
            default:
                fetchLocation(requestCode, callback);
                break;
        }
    }

    /**
     * Picks the header icons for the tab at tabPosition in getTabsBuilds(). Example: an "ORDER"
     * tab with no domain shows filter and date and hides create and refresh.
     */
    private void updateTabIcons(int tabPosition, ImageView filterIcon, ImageView dateIcon, ImageView createIcon, ImageView refreshIcon) {
        if (customerResponse.getTabsBuilds() != null) {
            TabResponse tab = customerResponse.getTabsBuilds().get(tabPosition);
            // Refresh is hidden first, and only the domain branch shows it again.
            refreshIcon.setVisibility(View.GONE);
            // A domain is checked before the key, so a tab with a domain shows only refresh,
            // whatever its key says.
            if (tab.getDomain() != null) {
                filterIcon.setVisibility(View.GONE);
                createIcon.setVisibility(View.GONE);
                dateIcon.setVisibility(View.GONE);
                refreshIcon.setVisibility(View.VISIBLE);
            } else if (tab.getKey().equals("TASK")) {
                filterIcon.setVisibility(View.GONE);
                dateIcon.setVisibility(View.VISIBLE);
                createIcon.setVisibility(View.GONE);
            } else if (tab.getKey().equals("ORDER")) {
                filterIcon.setVisibility(View.VISIBLE);
                createIcon.setVisibility(View.GONE);
                dateIcon.setVisibility(View.VISIBLE);
            } else if (tab.getKey().equals("TICKET")) {
                filterIcon.setVisibility(View.VISIBLE);
                dateIcon.setVisibility(View.GONE);
                createIcon.setVisibility(View.GONE);
            } else if (tab.getKey().equals("NOTES")) {
                filterIcon.setVisibility(View.VISIBLE);
                createIcon.setVisibility(View.GONE);
                dateIcon.setVisibility(View.VISIBLE);
            } else if (tab.getKey().equals("CONTACTS")) {
                dateIcon.setVisibility(View.GONE);
                filterIcon.setVisibility(View.VISIBLE);
                // For contacts, whether create appears depends on AppUtils.resolveVisibility for
                // the customer_contact_add string.
                createIcon.setVisibility(AppUtils.resolveVisibility(self, getResources().getString(R.string.customer_contact_add)));
            } else {
                filterIcon.setVisibility(View.GONE);
                createIcon.setVisibility(View.GONE);
                dateIcon.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Replaces any open CameraDialog with a new one for this location; isRequired and manpowerId
     * are passed as given.
     */
    private void showMapDialog(Location location, boolean isRequired, String manpowerId) {
        if (locationDialog != null) {
            locationDialog.dismiss();
            locationDialog = null;
        }
        locationDialog = new CameraDialog(self, self, location, isRequired, manpowerId, false);
        locationDialog.show();

    }

    /**
     * Replaces any open LocationDialog. The employee's strict GPS setting is passed along with the
     * type, remarks and image options.
     */
    public void showLocationFetchDialog(LocationNamedCallback callback, String type, Integer remarks, boolean isImageMode, String localImgUrl) {
        if (geoDialog != null) {
            geoDialog.dismiss();
            geoDialog = null;
        }
        geoDialog = new LocationDialog(this, this, callback, type, remarks, isImageMode, localImgUrl, false, application.getEmployee().isStrictGPS());
        geoDialog.show();
    }

    @Override
    public void onPositionChanged(int source) {
        if (source == 5) {
            resolveLocation(locationHelper.getLocation(), locationHelper.isBackEnabled(), locationHelper.getManpowerId());
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int responseId) {
        loaderView.setVisibility(View.GONE);
        AppUtils.hideProgress(self);
        switch (responseId) {
            case 0:
                if (AppUtils.checkResponse(this, requestInfo, response, self, responseId)) {
                    CustomerGetResponse taskResponse = (CustomerGetResponse) response;
                    // customerData takes the id from the reply, so later reloads and
                    // getScreenTitle use the server's id.
                    customerData = taskResponse.getId();
                    // Only the first accepted reply builds the header and tabs; a later one
                    // replaces the data without rebuilding the pager.
                    if (customerResponse == null) {
                        customerResponse = taskResponse;
                        setupHeader();
                    } else
                        customerResponse = taskResponse;
                }
                break;
            case 2:
                if (AppUtils.checkResponse(this, requestInfo, response, self, responseId)) {
                    handleCallResponse(response);
                }
                break;
            case 3:
                if (AppUtils.checkResponse(this, requestInfo, response, self, responseId)) {
                    showCallMessage(response);
                }
                break;
            case 1:
                if (AppUtils.checkResponse(this, requestInfo, response, self, responseId)) {
                    // Reads the parameters that requestFormData stored under key 1; their isEdit
                    // value is carried into the form dialog.
                    APIData data = (APIData) apiDataMap.get(responseId);
                    GenericFormResponse dataList = (GenericFormResponse) response;
                    showUpdateContactDialog(dataList.getForm().getFormField(), dataList.getForm().getApiUrl(), dataList.getForm().getParam(), data.isEdit());
                }
                break;
        }

    }

    @Override
    public void onContactClicked(ContactResponse contact) {
        AppUtils.showProgress("Processing", false, this);
        ApiCaller.getInstance().continueTelephonyCall(self, application.getEmployee(), 3, contact.getId());
    }

    @Override
    public void onProgress(int source) {
        switch (source) {
            case 1:
                ApiCaller.getInstance().getGenericData(self, application.getEmployee()
                        , (APIData) apiDataMap.get(source), source);
                break;
            case 0:
                ApiCaller.getInstance().getCustomer(self, application.getEmployee(), customerData, source);
                break;
            case 2:
                AppUtils.showProgress("Processing", false, this);
                ApiCaller.getInstance().initiateTelephonyCall(self, application.getEmployee(), source, customerResponse.getId(), "customer");
                break;
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread; the "genMap" tag check keeps a
     * second map dialog from opening.
     */
    public void showMapModel(MapModel dataList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MapDialogFragment frag = MapDialogFragment.newInstance(dataList);
                // The map is shown only when no "genMap" dialog is already added.
                if (getSupportFragmentManager().findFragmentByTag("genMap") == null) {
                    frag.show(getSupportFragmentManager(), "genMap");
                }
            }
        });
    }

    /**
     * Handle of the running GPS fetch, kept so locationTimeout can stop it; each fetchLocation
     * call overwrites it.
     */
    private ManagerFactory.ProviderHandle locationProvider;

    /**
     * Runs if no fix arrives in time. It stops the provider, hides the progress and asks the user
     * to try again.
     */
    Runnable locationTimeout = new Runnable() {
        @Override
        public void run() {
            try {
                if (locationProvider != null) {
                    locationProvider.stop();
                    locationProvider = null;
                }
                AppUtils.hideProgress(self);
                ToastHelper.getInstance(self).showWithDuration(AppUtils.localize(self, getResources().getString(R.string.no_location_found)) + " " + AppUtils.localize(self, getResources().getString(R.string.try_again)), Toast.LENGTH_SHORT);
            } finally {
                // Runs even if stopping the provider throws, and drops any still-queued copy of
                // this timeout.
                uiHandler.removeCallbacks(locationTimeout);
            }
        }
    };

    /**
     * Shows progress, arms the timeout and starts one high-accuracy GPS provider. The first fix
     * hides progress, cancels the timeout and, unless it is mocked, opens a PlaceSearchDialog at
     * that latitude and longitude.
     */
    public void fetchLocation(int requestCode, RefreshCallback callback) {
        AppUtils.showProgress(AppUtils.localize(self, getResources().getString(R.string.fetching_location)), false, this);
        // Removing first means repeated calls leave only one pending timeout, timed from the
        // latest call.
        uiHandler.removeCallbacks(locationTimeout);
        // give up waiting for a location after 20 seconds
        uiHandler.postDelayed(locationTimeout, 20000);
        final ManagerFactory manager = ManagerFactory.create(this);
        final ManagerFactory.ProviderHandle provider =
                manager.createHandle(new GpsLocationProvider(this));
        locationProvider = provider;
        provider.setPriority(LocationPriority.HIGH_ACCURACY);
        provider.start(new LocationChangeListener() {
            @Override
            public void onLocationChanged(final Location location) {
                AppUtils.hideProgress(self);
                uiHandler.removeCallbacks(locationTimeout);
                // A mocked fix opens no dialog; the progress is already hidden, so the fetch just
                // ends.
                if (!LocationUtils.isFromMockProvider(location)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GeoData resp = new GeoData(location.getLatitude(), location.getLongitude(), null);
                            PlaceSearchDialog frag = PlaceSearchDialog.getInstance(resp, self, requestCode, callback, null);
                            // The place dialog is shown only if that fragment is not already
                            // added.
                            if (!frag.isAdded()) {
                                frag.show(getSupportFragmentManager(), "place_map");
                            }

                        }
                    });

                }
                // The provider stops after the first fix, mocked or not, so each call handles at
                // most one location.
                provider.stop();
            }

        });
    }

    /**
     * Order dialog for the given order; on dismiss with SharedFlags.enabled, a current orders tab
     * is refreshed.
     */
    public void showOrderDetails(String id, OrderGetResponse taskResponse) {
        if (orderDialog != null) {
            orderDialog.dismiss();
            orderDialog = null;
        }
        orderDialog = new OrderDialog(this, id, taskResponse, true);
        orderDialog.show();
        orderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (SharedFlags.enabled) {
                    SharedFlags.enabled = false;
                    BaseFragment fragment = tabAdapter.getCurrentFragment();
                    if (fragment instanceof OrdersFragment) {
                        fragment.refreshIfConnected();
                    }
                }
            }
        });
    }

    /**
     * Replaces any open order type picker; the choice goes to callback.
     */
    public void showOrderTypeDialog(SelectionCallback callback, TypeOrder type) {
        if (orderTypeDialog != null) {
            orderTypeDialog.dismiss();
            orderTypeDialog = null;
        }
        orderTypeDialog = new OrderTypeDialog(self, callback, type);
        orderTypeDialog.show();
    }

    /**
     * Replaces any open product picker; selectedIds are the products already chosen.
     */
    public void showProductPicker(ProductListener productListener, String label, List<Product> selectedIds) {
        if (productPickerDialog != null) {
            productPickerDialog.dismiss();
            productPickerDialog = null;
        }

        productPickerDialog = new ProductPickerDialog(this, productListener, label, selectedIds);
        productPickerDialog.show();
    }

    /**
     * The add dialog gets imagePickerLauncher, so a contact picked from it fills its mobile field
     * through the launcher result in onCreate.
     */
    public void showAddCustomerDialog(RefreshCallback callback) {
        if (addEmpCustomerDialog != null) {
            addEmpCustomerDialog.dismiss();
            addEmpCustomerDialog = null;
        }
        addEmpCustomerDialog = new AddEmpCustomerDialog(this, callback, null, imagePickerLauncher);
        addEmpCustomerDialog.show();
    }

    /**
     * Same dialog in edit form, with 1, the record id and the mode string.
     */
    public void showAddCustomerDialogWithMode(RefreshCallback callback, String id, String modeWehica) {
        if (addEmpCustomerDialog != null) {
            addEmpCustomerDialog.dismiss();
            addEmpCustomerDialog = null;
        }
        addEmpCustomerDialog = new AddEmpCustomerDialog(this, callback, 1, id, modeWehica, imagePickerLauncher);
        addEmpCustomerDialog.show();
    }

    /**
     * Replaces any open task type picker and passes the preselected customer name and id.
     */
    public void showTaskTypeDialog(SelectionCallback callback, TaskType selected, String selCustomerName, String selCustomerId) {
        if (taskTypeDialog != null) {
            taskTypeDialog.dismiss();
            taskTypeDialog = null;
        }
        taskTypeDialog = new TaskTypeDialog3(this, callback, selected, selCustomerName, selCustomerId);
        taskTypeDialog.show();
    }

    /**
     * Replaces any open place picker; it is also closed when onPlaceRequested runs.
     */
    public void showPlaceSelectDialog(SelectionCallback callback, Place selected) {
        if (placeSelectDialog != null) {
            placeSelectDialog.dismiss();
            placeSelectDialog = null;
        }
        placeSelectDialog = new PlaceSelectDialog(self, callback, selected);
        placeSelectDialog.show();
    }

    /**
     * Replaces any open customer picker, filtered by the given mode string.
     */
    public void showCustomerSelectDialog(SelectionCallback callback, Customer selected, String modeWehica) {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
        selectionDialog = new SelectionDialog(this, callback, selected, modeWehica, null);
        selectionDialog.show();
    }

    /**
     * force decides whether an existing place dialog is dismissed first; the field always ends up
     * pointing at the new dialog.
     */
    public void showPlaceDialog(String customer, boolean force) {
        if (placeDialog != null && force) {
            placeDialog.dismiss();
            placeDialog = null;
        }
        placeDialog = new TaskDialog2(this, customer, null, true);
        placeDialog.show();
        placeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The identity check keeps the late dismiss of an older dialog from clearing the
                // field that now holds a newer one.
                if (placeDialog == dialog) {
                    placeDialog = null;
                }
                if (SharedFlags.enabled) {
                    SharedFlags.enabled = false;
                    BaseFragment fragment = tabAdapter.getCurrentFragment();
                    if (fragment instanceof TaskListFragment) {
                        fragment.refreshIfConnected();
                    }
                }
            }
        });
    }

    /**
     * Replaces any open multi-select dialog; the current selection is passed in as selecteList.
     */
    public void showListDialog(List<String> dataList, LinkedHashMap<String, Object> selecteList, StringListCallback listCallback, String type) {
        if (multiSelectDialog != null) {
            multiSelectDialog.dismiss();
            multiSelectDialog = null;
        }
        multiSelectDialog = new FormMultiSelectDialog(this, dataList, selecteList, listCallback, type);
        multiSelectDialog.show();
    }

    @Override
    public void onViewStateChanged(boolean isAdded, boolean isStaff, ImagePickCallback callback) {
        if (photoDialog != null) {
            photoDialog.dismiss();
            photoDialog = null;
        }
        photoDialog = new AddPhotoDialog(this, isAdded, isStaff, callback);
        photoDialog.show();
    }

    public void showAddPhotoDialogWithData(boolean isAdded, boolean isStaff, ImagePickCallback callback, boolean isImageMode, MulImageData data) {
        if (photoDialog != null) {
            photoDialog.dismiss();
            photoDialog = null;
        }
        photoDialog = new AddPhotoDialog(this, isAdded, isStaff, callback, isImageMode, data);
        photoDialog.show();
    }

    public void showAddPhotoDialog(boolean isAdded, boolean isStaff, ImagePickCallback callback, boolean isImageMode) {
        if (photoDialog != null) {
            photoDialog.dismiss();
            photoDialog = null;
        }
        photoDialog = new AddPhotoDialog(this, isAdded, isStaff, callback, isImageMode, null);
        photoDialog.show();
    }

    /**
     * Starts the capture flow. Employee location and selfie settings are Boolean, where null means
     * not configured. Only when location is null and selfie is set does it start with the camera;
     * every other case starts with the location request.
     */
    public void setPendingCallback(LocationSubmitCallback callback) {
        if (locationHelper != null) {
            // A location left over from an earlier flow is cleared so it cannot be reused.
            locationHelper.setLocation(null);
        }
        this.pendingCallback = callback;
        if (application.getEmployee().getLocation() != null && application.getEmployee().getSelfie() == null) {
            requestLocation(null, null, null, false, null);
        } else if (application.getEmployee().getLocation() == null && application.getEmployee().getSelfie() != null) {
            resolveLocationOnly(null, false);
        } else
            requestLocation(null, null, null, false, null);
    }

    public void resolveLocationOnly(Location location, boolean isDevPage) {
        resolveLocation(location, isDevPage, null);
    }

    /**
     * With camera permission, any open location dialog is closed and the camera dialog opens.
     * Without it, the arguments are saved in locationHelper and permission is requested with code
     * 5; a grant leads through onRequestPermissionsResult and onPositionChanged(5) back here.
     */
    private void resolveLocation(Location location, boolean isDevPage, String manpowerId) {
        if (CommonUtils.hasCameraPermission(self)) {
            //we have camera permission
            if (geoDialog != null && geoDialog.isShowing()) {
                geoDialog.dismiss();
                geoDialog = null;
            }
            showMapDialog(location, isDevPage, manpowerId);
        } else {
            this.presenter = self;
            locationHelper.setLocation(location);
            locationHelper.setManpowerId(manpowerId);
            locationHelper.setBackEnabled(isDevPage);
            ActivityCompat.requestPermissions(self, CommonUtils.getCameraPermissions(), 5);
        }
    }

    public void requestLocation(LocationNamedCallback callback, String type, Integer remarks, boolean isImageMode, String localImgUrl) {
        requestLocationChecked(callback, type, remarks, isImageMode, localImgUrl, false, null);
    }

    /**
     * Uses the same location mode choice as checkLocationAndFetch, with permission request code 1.
     * With isManpowerAlsoEnabled, no dialog opens and pendingCallback, which must already be set,
     * gets a null location and localImgUrl at once.
     */
    public void requestLocationChecked(LocationNamedCallback callback, String type, Integer remarks, boolean isImageMode, String localImgUrl, boolean isManpowerAlsoEnabled, String manpowerId) {
        int locationMode = AppUtils.getLocationMode(self);
        switch (locationMode) {
            case Settings.Secure.LOCATION_MODE_OFF:
                showLocationDialog(AppUtils.localize(self, getResources().getString(R.string.location_disabled)));
                break;
            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                if (!isManpowerAlsoEnabled)
                    showLocationFetchDialog(callback, type, remarks, isImageMode, localImgUrl);
                else
                    pendingCallback.onLocationNoteSubmitted(null, localImgUrl, false, manpowerId);
                break;
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                if (application.getEmployee().isTrack())
                    showLocationDialog(AppUtils.localize(self, getResources().getString(R.string.GPS_battery_mode)));
                else {
                    if (!isManpowerAlsoEnabled)
                        showLocationFetchDialog(callback, type, remarks, isImageMode, localImgUrl);
                    else
                        pendingCallback.onLocationNoteSubmitted(null, localImgUrl, false, manpowerId);
                }
                break;
            case -1:
                ActivityCompat.requestPermissions(self, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                break;
            default:
                if (!isManpowerAlsoEnabled)
                    showLocationFetchDialog(callback, type, remarks, isImageMode, localImgUrl);
                else
                    pendingCallback.onLocationNoteSubmitted(null, localImgUrl, false, manpowerId);
                break;
        }
    }


    /**
     * Applies the employee settings, where true means required, false optional and null not
     * configured. Example: location true and selfie true with a location but no image opens the
     * camera through resolveLocationOnly; the upload then calls back here with the image URL and
     * the data is submitted.
     */
    public void sendLocation(Location location, String localImgUrl) {
        if (locationHelper != null) {
            locationHelper.setLocation(location);
        }
        // With no pendingCallback, only the location is stored and nothing else happens.
        if (pendingCallback != null)
            if (application.getEmployee().getLocation() != null && application.getEmployee().getSelfie() != null) {
                if (location != null) {
                    //also need image submission
                    if (application.getEmployee().getSelfie()) {
                        //image is mandatory; ask for one if none was selected
                        if (localImgUrl != null)
                            pendingCallback.onLocationDataSubmitted(location, localImgUrl, null, false, false);
                        else
                            resolveLocationOnly(location, false);

                    } else
                        pendingCallback.onLocationDataSubmitted(location, null, null, false, false);
                } else if (application.getEmployee().getLocation()) {
                    //location is mandatory but missing: ask again
                    requestLocation(null, null, null, false, null);
                } else {
                    // Both settings are configured, location is optional and none came in: submit
                    // with an image if one exists, otherwise take a photo first.
                    if (localImgUrl != null)
                        pendingCallback.onLocationDataSubmitted(null, localImgUrl, null, false, false);
                    else
                        //location not provided still image required
                        resolveLocationOnly(null, false);

                }
            } else if (application.getEmployee().getLocation() != null && application.getEmployee().getSelfie() == null) {
                // Only location is configured. When it is required, a missing location restarts
                // the location request instead of submitting.
                if (application.getEmployee().getLocation()) {
                    //selfie not required. location is mandatory
                    if (location != null)
                        pendingCallback.onLocationDataSubmitted(location, localImgUrl, null, false, false);
                    else //prompt user to check location settings
                        requestLocation(null, null, null, false, null);
                } else {
                    // Location is optional here, so whatever is present is submitted, with the
                    // fourth argument true.
                    pendingCallback.onLocationDataSubmitted(location, localImgUrl, null, true, false);
                }
            } else if (application.getEmployee().getLocation() == null && application.getEmployee().getSelfie() != null) {
                //location is not required still image required
                //selfie is required.
                if (application.getEmployee().getSelfie()) {
                    // Only selfie is configured and required: submit only once an image URL
                    // exists, otherwise open the camera.
                    if (localImgUrl != null)
                        pendingCallback.onLocationDataSubmitted(null, localImgUrl, null, false, false);
                    else
                        resolveLocationOnly(null, false);

                } else
                    pendingCallback.onLocationDataSubmitted(null, localImgUrl, null, true, false);
            } else {
                //both none
                pendingCallback.onLocationDataSubmitted(location, localImgUrl, null, true, false);
            }
    }

    @Override
    public void onImageCaptured(Bitmap bitmap, Location location, boolean isImageMode) {
        if (bitmap != null) {
            AppUtils.showProgress(AppUtils.localize(self, getResources().getString(R.string.uploading_images)), true, self);
            Bitmap bmap = Bitmap.createScaledBitmap(bitmap, application.getEmployee().getImgWidth(), application.getEmployee().getImgHeight(), true);
            Uri uri = CommonUtils.saveBitmapToGallery(this, bmap);
            if (uri != null) {
                uploadImage(uri, location);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Uri is null while uploading image"));
                ToastHelper.getInstance(self).showWithDuration(getResources().getString(R.string.try_again), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Nothing happens when no file path can be resolved. On a "Success" reply, matched ignoring
     * case, with a URL, the URL goes to sendLocation with the same location.
     */
    private void uploadImage(Uri uri, Location location) {
        String urlStr = AppUtils.getRealPath(self, uri);
        if (urlStr != null) {
            imageUploader.startUpload(urlStr, new MulImageData(uri, null, false), "punch", "IMAGE", new ImageUploader.UploadCallback() {
                @Override
                public void onSuccess(String type, MulImageData url) {
                    if (type.equalsIgnoreCase("Success")) {
                        AppUtils.hideProgress(self);
                        if (url != null && url.getUrl() != null)
                            sendLocation(location, url.getUrl());
                    }
                }

                @Override
                public void onError(String imgUrl, MulImageData url) {
                    // A failed upload asks the user to confirm a retry; the retry runs when the
                    // confirm listener's onStop fires.
                    ConfirmDialog dialog = ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {
                            AppUtils.hideProgress(self);
                            // The retry uses the same upload flow, so its result comes back to
                            // sendLocation.
                            uploadImage(uri, location);
                        }
                    }, AppUtils.localize(self, getResources().getString(R.string.uploading_failed))
                            , AppUtils.localize(self, getResources().getString(R.string.uploading_again)), AppUtils.localize(self, getResources().getString(R.string.retry)));
                    dialog.show(getSupportFragmentManager(), AppUtils.localize(self, getResources().getString(R.string.confirm)));
                }
            });
        }
    }

    /**
     * Registered in onCreate; null until then.
     */
    ActivityResultLauncher<Intent> imagePickerLauncher = null;

    @Override
    public void onImageSaved(Bitmap bitmap, String manpowerId) {
        if (bitmap != null) {
            Bitmap bmap = Bitmap.createScaledBitmap(bitmap, application.getEmployee().getImgWidth(), application.getEmployee().getImgHeight(), true);
            Uri uri = CommonUtils.saveBitmapToGallery(this, bmap);
            if (uri != null) {
                String url = AppUtils.getRealPath(self, uri);
                if (locationHelper != null) {
                    locationHelper.setImageUrl(url);
                    locationHelper.setManpowerId(manpowerId);
                }
                if (application.getEmployee().isMpLoc()) {
                    requestLocationChecked(null, null, null, true, url, application.getEmployee().isMpLoc(), manpowerId);
                } else if (pendingCallback != null) {
                    pendingCallback.onLocationNoteSubmitted(null, url, false, manpowerId);
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Uri is null while uploading image"));
                ToastHelper.getInstance(self).showWithDuration(getResources().getString(R.string.try_again), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onLocationReady(Location location, LocationNamedCallback namedCallback, String type, Integer remarks, String localImgUrl, boolean isMpLoc) {
        BaseFragment fragment = tabAdapter.getCurrentFragment();
        if ((fragment instanceof TaskListFragment || fragment instanceof OrdersFragment) && namedCallback != null) {
            namedCallback.onLocationNamed(location, type, remarks);
        } else {
            if (location != null) {
                sendLocation(location, null);
            } else {
                if (application.getEmployee().getLocation() != null && !application.getEmployee().getLocation() && application.getEmployee().getSelfie() == null) {
                    sendLocation(null, null);
                } else
                    showProgressDialog();
            }
        }
    }

    @Override
    public void onPlaceRequested(PlaceRequest request) {
        if (placeDialog != null) {
            if (placeSelectDialog != null) {
                placeSelectDialog.dismiss();
                placeSelectDialog = null;
            }
            placeDialog.setPlaceRequest(request);
        }
    }

    /**
     * Only a showing scanner is dismissed first; the field then points at the new scanner.
     */
    public void showQrScannerDialog(TextListener listener) {
        if (headerDialog != null && headerDialog.isShowing()) {
            headerDialog.dismiss();
            headerDialog = null;
        }
        headerDialog = new QrScannerDialog(this, listener);
        headerDialog.show();
    }

    /**
     * Stores the parameters under key 1, then onProgress(1) sends them. A second call before the
     * reply overwrites the stored entry.
     */
    public void requestFormData(String url, String param, String key, boolean isEdit) {
        apiDataMap.put(1, new APIData(url, param, key, isEdit));
        onProgress(1);
    }

    /**
     * Opens a form dialog titled with the update_contact string; on dismiss with
     * SharedFlags.enabled, a current contacts list is reloaded.
     */
    public void showUpdateContactDialog(List<FormDetails> fieldList, String url, String key, boolean isEdit) {
        if (contactDialog != null && contactDialog.isShowing()) {
            contactDialog.dismiss();
            contactDialog = null;
        }
        contactDialog = new FormDialog(self, fieldList, AppUtils.localize(self, getResources().getString(R.string.update_contact)),
                url, key, AppUtils.localize(self, getResources().getString(R.string.update)), isEdit);
        contactDialog.show();
        contactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (SharedFlags.enabled) {
                    SharedFlags.enabled = false;
                    BaseFragment fragment = tabAdapter.getCurrentFragment();
                    if (fragment instanceof CustomerListFragment) {
                        CustomerListFragment fm = (CustomerListFragment) fragment;
                        fm.refreshList();
                    }
                }
            }
        });
    }


    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int source) {

    }

    @Override
    public boolean isReady() {
        return true;
    }
}
