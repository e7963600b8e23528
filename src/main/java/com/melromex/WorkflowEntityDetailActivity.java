/*
 * Shows one workflow entity, fetched by id, as a tabbed screen with a themed header, and hosts the
 * dialogs its tab fragments open. onCreate reads the "data" extra or a colon-separated deep link,
 * then onProgress(0) requests the entity and onResponse case 0 stores it in customer; the first
 * reply builds the header and tabs through setupHeader and setupTabs. The same onProgress and
 * onResponse pair, switched on request type, also loads form data for a contact update (1), starts
 * a telephony call (2) and continues it for a chosen contact (3). A location and selfie flow runs
 * from startLocationFlow through the location and camera dialogs and the image upload into
 * onLocationReceived, which uses the user's location and selfie flags to decide what reaches the
 * stored LocationSubmitCallback. Most show helpers dismiss the previous instance of their dialog
 * first, so one of each is live at a time.
 */
package com.melromex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melromex.adapter.CustomerTabsPagerAdapter;
import com.melromex.callbacks.ActivityResultCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.callbacks.LocationSubmitCallback;
import com.melromex.callbacks.PlaceRequestCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.CameraDialog;
import com.melromex.dialog.FormDialog;
import com.melromex.dialog.FormMultiSelectDialog;
import com.melromex.dialog.LocationCallback;
import com.melromex.dialog.LocationDialog;
import com.melromex.dialog.PlaceSelectDialog;
import com.melromex.dialog.QrScannerDialog;
import com.melromex.dialog.RetryLocationDialog;
import com.melromex.dialog.TaskDialog2;
import com.melromex.dialog.WorkflowEntityDialog;
import com.melromex.dialog.customer.CreateNotesDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.WebViewFragment;
import com.melromex.fragment.workflow.ContactListFragment;
import com.melromex.fragment.workflow.CustomerNotesFragment;
import com.melromex.fragment.workflow.LeadStageFragment;
import com.melromex.fragment.workflow.TaskListFragment;
import com.melromex.helper.AddPhotoDialog;
import com.melromex.helper.AppPreferences;
import com.melromex.model.APIData;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.FormDetails;
import com.melromex.model.GenericFormResponse;
import com.melromex.model.MulImageData;
import com.melromex.model.TabResponse;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.ImageListener;
import com.melromex.network.listener.TextListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.PlaceRequest;
import com.melromex.response.CustomerGetResponse;
import com.melromex.response.GenericResponse;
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
 * Serves as its own UploadView for entity, form and call requests, and as the PositionCallback
 * stored before the camera permission request so that onPositionChanged can resume the flow.
 */
public class WorkflowEntityDetailActivity extends CallBaseActivity implements ProgressHost, UploadView, ImageListener, LocationCallback, PositionCallback, PlaceRequestCallback {


    /**
     * Each dialog field holds the current instance of that dialog; its show method dismisses and
     * nulls the old one before building the next.
     */
    private QrScannerDialog statusDialog;
    private WorkflowEntityDialog actionDialog;
    /**
     * Holds the location, image path, comment and back flag between steps; requestLocationAndShow
     * writes them before a permission request and onPositionChanged reads them back.
     */
    private AppPreferences locationHelper;
    private AddPhotoDialog imagePickerDialog;
    private CreateNotesDialog customerDialog;
    private FormMultiSelectDialog listDialog;
    private PlaceSelectDialog searchDialog;
    private RetryLocationDialog gpsDialog;
    private LocationDialog formDialog;
    /**
     * Receives the final location, image and note; set by startLocationFlow and called directly by
     * startTaskWithPermissions when isWorkflow is true, so it must be set before that path runs.
     */
    private LocationSubmitCallback locationCallback;
    /**
     * Set to this in onCreate; inner listeners, PunchUploadCallback and RetryCallback use it as
     * Context and host.
     */
    WorkflowEntityDetailActivity activity;
    /**
     * Created in onCreate; PunchUploadCallback and RetryCallback reach it through this field to
     * start and restart uploads.
     */
    ImageUploader imageUploader;
    private CameraDialog locationDialog;
    private FormDialog updateContactDialog;
    private TaskDialog2 taskDialog;
    /**
     * Blocking upload dialog shared by showLoading and hideLoading; hideLoading nulls it, so the
     * next showLoading builds a new one.
     */
    private Dialog uploadDialog;
    /**
     * Intent extra key for the colon-separated deep-link string; handleIntent reads it and
     * handleDeepLink writes it back when it forwards or returns the link.
     */
    public static String EXTRA_KEY = "mx-ext";
    private LinearLayout container;
    private ProgressBar loader;
    private ImageView editButton;
    /**
     * Last receiver in onActivityResult, used only when neither the photo dialog nor the notes
     * dialog is showing.
     */
    public ActivityResultCallback resultHandler;
    /**
     * One-shot receiver for granted permissions; onRequestPermissionsResult calls it once and then
     * clears it.
     */
    public PositionCallback permissionCallback;
    /**
     * Local preferences file; logout removes the stored user entry from it.
     */
    private SharedPreferences prefs;
    private Handler handler = new Handler();
    /**
     * Handed to the action dialog; its onRefresh only hides the progress indicator.
     */
    private RefreshHandler refreshCallback = new RefreshHandler();
    /**
     * Hides progress and toasts the "no location found" and "try again" texts; the finally block
     * removes any pending post of this runnable from handler, even if the toast throws.
     */
    Runnable locationTimeout = new Runnable() {
        @Override
        public void run() {
            try {
                AppUtils.hideProgress(activity);
                ToastHelper.getInstance(activity).showWithDuration(
                        AppUtils.translate(activity, getResources().getString(R.string.no_location_found)) +
                                " " + AppUtils.translate(activity, getResources().getString(R.string.try_again)),
                        Toast.LENGTH_SHORT
                );
            } finally {
                handler.removeCallbacks(locationTimeout);
            }
        }
    };

    // Loads the app configuration before the entity when the session is not valid yet
    UploadView responseListener = new UploadView() {
        // Hides the loader and, when handleResponse accepts the reply, stores it as the
        // application config; the cast assumes only the config request reports to this listener.
        @Override
        public void onResponse(GenericResponse response, RequestInfo info, int requestType) {
            loader.setVisibility(View.GONE);
            if (AppUtils.handleResponse(this, info, response, activity, true, requestType)) {
                AppConfigResponse configResponse = (AppConfigResponse) response;
                application.setAppConfig(configResponse);
                loader.setVisibility(View.VISIBLE);
                activity.onProgress(0);
            }
        }

        @Override
        public Context getContext() {
            return activity;
        }

        // Ignores the request type: shows the loader and starts the config request with this
        // listener as receiver, which is how handleIntent and handleDeepLink load config before
        // the entity when not logged in.
        @Override
        public void onProgress(int requestType) {
            loader.setVisibility(View.VISIBLE);
            ApiCaller.getInstance().init(responseListener);
        }

        @Override
        public void onStartTwo() {
        }

        @Override
        public void onStopTwo() {
        }

        @Override
        public void onRetry(int requestType) {
        }

        // Always ready, so replies to this listener are never held back on this account.
        @Override
        public boolean isReady() {
            return true;
        }
    };

    /**
     * Found in setupHeader just before setupTabs, which sets its adapter and page.
     */
    private ViewPager viewPager;
    /**
     * Built only when the entity has tabs; until then it is null, which onBackPressed checks for.
     */
    private CustomerTabsPagerAdapter pagerAdapter;
    /**
     * Starting page from the "tabSelected" extra, 0 when absent.
     */
    private int selectedTab = 0;

    /**
     * Entity id sent by onProgress(0); comes from the "data" extra, the second deep-link segment
     * or setData, and is replaced by the id of every loaded entity.
     */
    private String dataString;

    /**
     * Wires header icons, tabs and pager for the loaded customer; runs only from setupHeader,
     * after customer and viewPager are set and the tab list is known to be non-empty.
     */
    private void setupTabs() {
        final ImageView filterIcon = findViewById(R.id.iv_filter);
        final ImageView calendarIcon = findViewById(R.id.iv_calendar);
        final ImageView createIcon = findViewById(R.id.iv_create);
        final ImageView refreshIcon = findViewById(R.id.iv_refresh);

        // Acts only on a web view tab, asking it to reload; other tabs ignore the tap.
        refreshIcon.setOnClickListener(v -> {
            BaseFragment fragment = pagerAdapter.getCurrentItem();
            if (fragment instanceof WebViewFragment) {
                ((WebViewFragment) fragment).loadData();
            }
        });


        editButton = findViewById(R.id.iv_edit);
        imageView = findViewById(R.id.iv_call);

        // Opens the action dialog for the loaded entity, passing its id, entity id and name and
        // the refresh handler that hides progress.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (customer != null) {
                    showActionDialog(refreshCallback, customer.getId(), customer.getEntityId(), customer.getName());
                }
            }
        });

        // Request type 2 starts a telephony call for this entity; the reply arrives in onResponse
        // case 2.
        imageView.setOnClickListener(v -> {
            if (customer != null) {
                onProgress(2);
            }
        });


        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        // setupHeader calls this only for a non-empty tab list, so from there the adapter is
        // always built here.
        if (customer.getTabs() != null && !customer.getTabs().isEmpty()) {

            pagerAdapter = new CustomerTabsPagerAdapter(getSupportFragmentManager(), customer);

            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        }
        // isBg picks the roles of the two header colours: true puts tab text, indicator and icons
        // in the slider colour over the bg colour, false swaps them; unselected tab text uses the
        // same colour through adjustAlpha with 200. Color.parseColor throws on a malformed string,
        // so both config colours must be valid colour strings such as "#RRGGBB".
        if (application.getAppConfig().getUi().isBg()) {
            tabLayout.setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            tabLayout.setTabTextColors(AppUtils.adjustAlpha(application.getAppConfig().getUi().getColors().getHeader().getSlider(), 200, activity), Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));

            filterIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            calendarIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            createIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            editButton.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            imageView.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            tabLayout.setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            tabLayout.setTabTextColors(AppUtils.adjustAlpha(application.getAppConfig().getUi().getColors().getHeader().getBg(), 200, activity), Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));

            filterIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            calendarIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            createIcon.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            editButton.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            imageView.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
        }
        selectedTab = getIntent().getIntExtra("tabSelected", 0);
        viewPager.setCurrentItem(selectedTab);
        // Limit equals the number of tab builds, so with 4 tabs ViewPager keeps up to 4 pages on
        // each side and every tab's fragment stays alive for the getCurrentItem-based handlers.
        viewPager.setOffscreenPageLimit(customer.getTabsBuilds().size());

        // Anonymous handler whose onTabSelected method, shown below, prepares the add-note state on the notes
        // tab and recomputes header icons for the index from tab.getPosition(); its other two methods do
        // nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                BaseFragment fragment = pagerAdapter.getCurrentItem();
                if (fragment instanceof CustomerNotesFragment) {
                    ((CustomerNotesFragment) fragment).prepareAddNote();
                }

                updateTabIcons(tab.getPosition(), filterIcon, calendarIcon, createIcon, refreshIcon);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        // Dispatch by tab type: notes opens its status filter, contacts opens its filters, other
        // tabs ignore the tap.
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseFragment fragment = pagerAdapter.getCurrentItem();
                if (fragment instanceof CustomerNotesFragment) {
                    ((CustomerNotesFragment) fragment).showStatusFilterDialog();
                } else if (fragment instanceof ContactListFragment) {
                    ((ContactListFragment) fragment).openFilters();
                }
            }
        });

        // Task and notes tabs open their date filter; other tabs ignore the tap.
        calendarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseFragment fragment = pagerAdapter.getCurrentItem();
                if (fragment instanceof TaskListFragment) {
                    ((TaskListFragment) fragment).openDateFilter();
                } else if (fragment instanceof CustomerNotesFragment) {
                    ((CustomerNotesFragment) fragment).openDateFilter();
                }
            }
        });

        // Only the contact list reacts, opening its add dialog.
        createIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseFragment fragment = pagerAdapter.getCurrentItem();
                if (fragment instanceof ContactListFragment) {
                    ((ContactListFragment) fragment).openAddDialog();
                }
            }
        });


        // Sets the starting icon visibility using the tab the pager shows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTabIcons(viewPager.getCurrentItem(), filterIcon, calendarIcon, createIcon, refreshIcon);
            }
        });
    }

    /**
     * Builds the screen only when the loaded entity has tabs; otherwise leaves through
     * onBackPressed, so a tabless entity is never shown.
     */
    private void setupHeader() {
        if (customer != null && customer.getTabs() != null && !customer.getTabs().isEmpty()) {
            container.setVisibility(View.VISIBLE);
            AppUtils.applyStatusBar(this);

            // Must be assigned before setupTabs, which sets its adapter and current page.
            viewPager = findViewById(R.id.pager);

            setupTabs();

            View header = findViewById(R.id.header_layout);
            ImageView homeButton = findViewById(R.id.iv_back_btn);
            homeButton.setVisibility(View.VISIBLE);
            findViewById(R.id.btnHome).setVisibility(View.GONE);
            TextView btnText = (FontTextView) findViewById(R.id.title);
            btnText.setText(customer.getName());
            // The call icon, found in setupTabs, shows only when the entity allows calls.
            if (customer.isCall()) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
            // Same colour-role swap as the tabs, applied to the header background, back button,
            // title and both border lines.
            if (application.getAppConfig().getUi().isBg()) {
                AppUtils.applyHeaderBackground(application.getAppConfig().getUi().getColors().getHeader().getBg(), header);
                homeButton.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
                AppUtils.applyTitleColor(application.getAppConfig().getUi().getColors().getHeader().getSlider(), btnText);
                findViewById(R.id.view_boarder).setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
                findViewById(R.id.view_boarder_bottom).setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getSlider()));
            } else {
                AppUtils.applyHeaderBackground(application.getAppConfig().getUi().getColors().getHeader().getSlider(), header);
                homeButton.setColorFilter(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
                AppUtils.applyTitleColor(application.getAppConfig().getUi().getColors().getHeader().getBg(), btnText);
                findViewById(R.id.view_boarder).setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
                findViewById(R.id.view_boarder_bottom).setBackgroundColor(Color.parseColor(application.getAppConfig().getUi().getColors().getHeader().getBg()));
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Null until the first entity reply; the first one triggers setupHeader and later replies only
     * replace the reference.
     */
    private CustomerGetResponse customer;

    @Override
    public CustomerGetResponse getCustomer() {
        return customer;
    }

    /**
     * Opens the notes dialog; on dismiss, a set SharedFlags.enabled is reset to false and, when
     * the notes tab is current, that tab refreshes if connected.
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
            public void onDismiss(DialogInterface dialogInterface) {
                // Resetting the shared flag first means only one dismiss handler acts on a given
                // change.
                if (SharedFlags.enabled) {
                    SharedFlags.enabled = false;
                    BaseFragment fragment = pagerAdapter.getCurrentItem();
                    if (fragment instanceof CustomerNotesFragment) {
                        fragment.refreshIfConnected();
                    }
                }
            }
        });
    }

    /**
     * Shown by onLocationReady when no location arrived and the user's flags still call for one.
     */
    public void showGpsDialog() {
        if (gpsDialog != null) {
            gpsDialog.dismiss();
            gpsDialog = null;
        }
        gpsDialog = new RetryLocationDialog(this, false);
        gpsDialog.show();
    }

    @Override
    public Context getContext() {
        return activity;
    }

    /**
     * Same config request that responseListener.onProgress starts, with the same listener.
     */
    @Override
    public void retry() {
        ApiCaller.getInstance().init(responseListener);
    }

    /**
     * The user entry is removed with commit, which writes before returning, and the user is
     * cleared before the login screen opens in a new cleared task, so back cannot return to this
     * screen.
     */
    @Override
    public void logout() {
        prefs.edit().remove("userpref_v1").commit();
        application.setUser((User) null);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Needs both a user and a valid session; when false, handleIntent and handleDeepLink fetch
     * config before the entity.
     */
    @Override
    public boolean isLoggedIn() {
        return application.getEmployee() != null && application.isSessionValid();
    }

    /**
     * Only one receiver gets each result, checked in order: photo picker, notes dialog, then
     * resultHandler; with none of them active the result is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (imagePickerDialog != null && imagePickerDialog.isShowing()) {
            imagePickerDialog.handleActivityResult(requestCode, resultCode, data);
        } else if (customerDialog != null && customerDialog.isShowing()) {
            customerDialog.onFileChosen(requestCode, resultCode, data);
        } else if (resultHandler != null) {
            resultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On a web view tab with history, back moves inside the web view; in every other case,
     * including before the pager is built, the normal back runs.
     */
    @Override
    public void onBackPressed() {
        if (pagerAdapter != null) {
            BaseFragment fragment = pagerAdapter.getCurrentItem();
            if (fragment != null && fragment instanceof WebViewFragment) {
                WebViewFragment webFragment = (WebViewFragment) fragment;
                if (webFragment.getWebView() != null && webFragment.getWebView().canGoBack()) {
                    webFragment.getWebView().goBack();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: application and activity are set before anything uses them, and
     * setContentView runs before the loader and container lookups that handleIntent relies on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (TrackApplication) getApplication();
        activity = this;
        AppUtils.applyStatusBar(this);
        imageUploader = new ImageUploader(this);
        locationHelper = new AppPreferences(activity);
        prefs = getSharedPreferences("TlpLocalPref", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_manpower_detail);
        container = findViewById(R.id.ll_container);
        loader = findViewById(R.id.pb_loader);
        // The home logo closes this screen.
        findViewById(R.id.header_home_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        handleIntent(getIntent());

    }

    /**
     * Handles only the listed request codes; any other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted = true;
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
            // The first denial shows the app-settings prompt once and stops the loop, and the
            // stored callback is then not called.
            for (final int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    showAppSettingsPrompt(AppUtils.translate(activity, getResources().getString(R.string.open_settings)));
                    break;
                }
            }

            // On full grant the stored callback runs once and is cleared; with none stored, a
            // toast asks the user to try again. For code 5, requestLocationAndShow stored this
            // activity, so the grant lands in onPositionChanged(5).
            if (allGranted) {
                if (permissionCallback != null) {
                    permissionCallback.onPositionChanged(requestCode);
                    permissionCallback = null;
                } else {
                    ToastHelper.getInstance(getContext()).showWithDuration("Permission received!! Please try now", Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Required by UploadView; nothing to do here.
     */
    @Override
    public void onStartTwo() {
    }

    @Override
    public void onStopTwo() {

    }

    @Override
    public void onRetry(int requestType) {

    }

    /**
     * Dismisses and nulls the upload dialog only while it is showing.
     */
    @Override
    public void hideLoading() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
    }

    /**
     * Does nothing while the dialog is already showing; otherwise reuses or creates it, sets the
     * upload layout, shows it as non-cancelable and sizes it to wrap content.
     */
    @Override
    public void showLoading() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
        } else {
            if (uploadDialog == null) {
                uploadDialog = new Dialog(activity);
                // requestWindowFeature must come before setContentView, so it runs only when the
                // dialog is first created.
                uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            uploadDialog.setContentView(R.layout.dialog_uplaod_images);
            uploadDialog.show();
            uploadDialog.setCancelable(false);
            Window window = uploadDialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Needs a loaded customer, since it returns the entity id.
     */
    @Override
    public String getScreenTitle() {
        return customer.getId();
    }

    /**
     * Non-cancelable prompt; yes opens the system location settings and no closes it.
     */
    private void showLocationSettingsPrompt(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(AppUtils.translate(this, getResources().getString(R.string.yes)), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(AppUtils.translate(this, getResources().getString(R.string.no)), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Non-cancelable prompt; yes opens this app's details page in system settings through a
     * "package:" URI built from the package name.
     */
    private void showAppSettingsPrompt(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(AppUtils.translate(this, getResources().getString(R.string.yes)), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(AppUtils.translate(this, getResources().getString(R.string.no)), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Splits the link on ":"; String.split drops trailing empty parts, so "a:b:" gives 2 parts.
     * Example: "x:42:y:z" gives 4 parts and loads entity "42" here, while "x:42:y" gives 3 parts
     * and is forwarded.
     */
    private void handleDeepLink(final String urlString) {
        final String[] urlParts = urlString.split(":");
        // A first segment of "log_out" logs out whatever follows.
        if (urlParts[0].equals("log_out")) {
            logout();
        } else {
            // More than three parts: the second becomes the entity id, loaded after a config fetch
            // when not logged in.
            if (urlParts.length > 3) {
                dataString = urlParts[1];
                if (!isLoggedIn()) {
                    loader.setVisibility(View.VISIBLE);
                    responseListener.onProgress(0);
                } else {
                    loader.setVisibility(View.VISIBLE);
                    onProgress(0);
                }
            } else if (urlParts.length > 2) {
                if (isTaskRoot()) {
                    final Intent intent = new Intent(this, BaseActivity.class);
                    intent.putExtra(EXTRA_KEY, urlString);
                    startActivity(intent);
                    finish();
                } else {
                    final Intent intent = new Intent();
                    intent.putExtra(EXTRA_KEY, urlString);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Opens the action dialog for an entity; refreshCallback is passed through to the dialog.
     */
    public void showActionDialog(RefreshCallback refreshCallback, String id, String viewId, String name) {
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }

        actionDialog = new WorkflowEntityDialog(this, refreshCallback, id, viewId, name);
        actionDialog.show();
    }

    /**
     * Sets the id that the next onProgress(0) request sends.
     */
    public void setData(String dataValue) {
        this.dataString = dataValue;
    }

    /**
     * Builds the camera dialog with this activity as both host and listener, passing the location,
     * image flag and image URL through.
     */
    private void showLocationDialog(Location location, boolean isImage, String imageUrl) {
        if (locationDialog != null) {
            locationDialog.dismiss();
            locationDialog = null;
        }
        locationDialog = new CameraDialog(activity, this, location, isImage, imageUrl, false);
        locationDialog.show();
    }

    /**
     * Called from onCreate with getIntent(), so the "data" extra and the extras bundle come from
     * the same intent. A "data" extra wins over a deep link; with neither the screen finishes.
     */
    private void handleIntent(Intent data) {
        final Bundle urlBundle = data.getExtras();
        dataString = getIntent().getStringExtra("data");
        setData(dataString);
        if (dataString != null) {
            // Not logged in: config is fetched first through responseListener instead of
            // requesting the entity.
            if (!isLoggedIn()) {
                loader.setVisibility(View.VISIBLE);
                responseListener.onProgress(0);
            } else {
                dataString = getIntent().getStringExtra("data");
                loader.setVisibility(View.VISIBLE);

                onProgress(0);
            }
        } else if (urlBundle != null
                && urlBundle.getString(EXTRA_KEY, null) != null) {
            handleDeepLink(urlBundle.getString(EXTRA_KEY, null));
        } else {
            finish();
        }
    }

    /**
     * index must be below the number of tab builds, and every tab without a domain needs a
     * non-null key, since equals is called on it.
     */
    private void updateTabIcons(int index, final ImageView filterIcon, final ImageView calendarIcon, final ImageView createIcon, final ImageView refreshIcon) {
        if (customer.getTabsBuilds() != null && !customer.getTabsBuilds().isEmpty()) {
            TabResponse response = customer.getTabsBuilds().get(index);
            refreshIcon.setVisibility(View.GONE);
            // A tab with a domain shows only the refresh icon; every other tab hides refresh.
            if (response.getDomain() != null) {
                filterIcon.setVisibility(View.GONE);
                calendarIcon.setVisibility(View.GONE);
                createIcon.setVisibility(View.GONE);
                refreshIcon.setVisibility(View.VISIBLE);
            } else if (customer.getTabsBuilds().get(index).getKey().equals("TASKS")) {
                filterIcon.setVisibility(View.GONE);
                createIcon.setVisibility(View.GONE);
                calendarIcon.setVisibility(View.VISIBLE);
            } else if (customer.getTabsBuilds().get(index).getKey().equals("ORDER")) {
                filterIcon.setVisibility(View.VISIBLE);
                createIcon.setVisibility(View.VISIBLE);
                calendarIcon.setVisibility(View.GONE);
            } else if (customer.getTabsBuilds().get(index).getKey().equals("TICKET")) {
                filterIcon.setVisibility(View.VISIBLE);
                createIcon.setVisibility(View.GONE);
                calendarIcon.setVisibility(View.GONE);
            } else if (customer.getTabsBuilds().get(index).getKey().equals("NOTES")) {
                filterIcon.setVisibility(View.VISIBLE);
                createIcon.setVisibility(View.GONE);
                calendarIcon.setVisibility(View.VISIBLE);
            } else if (customer.getTabsBuilds().get(index).getKey().equals("CONTACT")) {
                calendarIcon.setVisibility(View.GONE);
                filterIcon.setVisibility(View.VISIBLE);
                createIcon.setVisibility(AppUtils.getVisibilityFor(activity, getResources().getString(R.string.lead_contact_add)));
            } else {
                filterIcon.setVisibility(View.GONE);
                createIcon.setVisibility(View.GONE);
                calendarIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the location dialog, passing the user's strict GPS setting; an open one is dismissed
     * first.
     */
    public void showTaskDialog(LocationNamedCallback callback, String customer, Integer id, boolean update, String imageUrl) {
        if (formDialog != null) {
            formDialog.dismiss();
            formDialog = null;
        }
        formDialog = new LocationDialog(this, this, callback, customer, id, update, imageUrl, false, application.getEmployee().isStrictGPS());
        formDialog.show();
    }

    /**
     * Only code 5 resumes: it replays the stashed location, back flag and manpower id as the
     * location, isImage and imageUrl of requestLocationAndShow, which wrote them in that mapping.
     */
    @Override
    public void onPositionChanged(int requestCode) {
        if (requestCode == 5) {
            requestLocationAndShow(locationHelper.getLocation(), locationHelper.isBackEnabled(), locationHelper.getManpowerId());
        }

    }

    /**
     * Opens the QR scanner dialog that reports to listener; an older one is dismissed only while
     * still showing.
     */
    public void showStatusDialog(TextListener listener) {
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.dismiss();
            statusDialog = null;
        }
        statusDialog = new QrScannerDialog(this, listener);
        statusDialog.show();
    }

    /**
     * Loader and progress are hidden for every reply before dispatch on the request type.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int failureType) {
        loader.setVisibility(View.GONE);
        AppUtils.hideProgress(this);
        switch (failureType) {
            case 0:
                if (AppUtils.handleResponse(this, info, response, activity, failureType)) {
                    // The entity's own id replaces dataString, so later reloads ask for the same
                    // entity.
                    CustomerGetResponse customerResponse = (CustomerGetResponse) response;
                    dataString = customerResponse.getId();
                    // Only the first reply builds the header and sets the edit button; later
                    // replies just swap the data.
                    if (customer == null) {
                        customer = customerResponse;
                        setupHeader();
                        if (customerResponse.isEdit()) {
                            editButton.setVisibility(View.VISIBLE);
                        } else {
                            editButton.setVisibility(View.GONE);
                        }
                    } else {
                        customer = customerResponse;
                    }
                }
                break;
            case 1:
                if (AppUtils.handleResponse(this, info, response, activity, failureType)) {
                    // Reads the APIData stored by setApiData under key 1 for the edit flag.
                    APIData apiData = (APIData) apiDataMap.get(failureType);
                    GenericFormResponse formResponse = (GenericFormResponse) response;
                    showUpdateContactDialog(formResponse.getForm().getFormField(), formResponse.getForm().getApiUrl(), formResponse.getForm().getParam(), apiData.isEdit());
                }
                break;
            case 2:
                if (AppUtils.handleResponse(this, info, response, activity, failureType)) {
                    handleCallResponse(response);
                }
                break;
            case 3:
                if (AppUtils.handleResponse(this, info, response, activity, failureType)) {
                    showCallMessage(response);
                }
                break;
        }
    }

    /**
     * Shows progress and continues the call for the chosen contact with request type 3; the reply
     * lands in onResponse case 3.
     */
    @Override
    public void onContactClicked(com.melromex.response.ContactResponse contactResponse) {
        AppUtils.showProgress("Processing", false, this);
        ApiCaller.getInstance().continueTelephonyCall(activity, application.getEmployee(), 3, contactResponse.getId());
    }

    /**
     * Starts the request for a type: 0 fetches the entity by dataString, 1 fetches form data using
     * the APIData stored under key 1, 2 starts a telephony call for the entity with the "workflow"
     * tag. Other types do nothing.
     */
    @Override
    public void onProgress(int requestType) {
        switch (requestType) {
            case 0:
                ApiCaller.getInstance().getWorkflowEntity(activity, application.getEmployee(), dataString, requestType);
                break;
            case 1:
                ApiCaller.getInstance().getGenericData(activity, application.getEmployee(), (APIData) apiDataMap.get(requestType), requestType);
                break;
            case 2:
                AppUtils.showProgress("Processing", false, this);
                ApiCaller.getInstance().initiateTelephonyCall(activity, application.getEmployee(), requestType, customer.getId(), "workflow");
                break;
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * The previous task dialog is dismissed only when isBackEnabled is true.
     */
    public void showPlaceDialog(String name, boolean isBackEnabled) {
        if (taskDialog != null && isBackEnabled) {
            taskDialog.dismiss();
            taskDialog = null;
        }
        taskDialog = new TaskDialog2(this, name, null, true);
        taskDialog.show();
        taskDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clearing the reference on dismiss stops onPlaceRequested from forwarding to a
                // closed dialog; a set shared flag is consumed and refreshes the task list when it
                // is current.
                if (taskDialog == dialogInterface) {
                    taskDialog = null;
                }
                if (SharedFlags.enabled) {
                    SharedFlags.enabled = false;
                    BaseFragment fragment = pagerAdapter.getCurrentItem();
                    if (fragment instanceof TaskListFragment) {
                        fragment.refreshIfConnected();
                    }
                }
            }
        });
    }

    /**
     * Opens the multi-select dialog with the given values, map, callback and title.
     */
    public void showListDialog(List<String> customerValues, LinkedHashMap<String, Object> customerMap, com.melromex.callbacks.StringListCallback listCallback, String customerTitle) {
        if (listDialog != null) {
            listDialog.dismiss();
            listDialog = null;
        }
        listDialog = new FormMultiSelectDialog(this, customerValues, customerMap, listCallback, customerTitle);
        listDialog.show();
    }

    /**
     * Opens the photo picker; it shares the field with showImagePickerWithData, so
     * onActivityResult routes results to whichever picker is current.
     */
    @Override
    public void onViewStateChanged(boolean isAdded, boolean isPracticing, ImagePickCallback callback) {
        if (imagePickerDialog != null) {
            imagePickerDialog.dismiss();
            imagePickerDialog = null;
        }
        imagePickerDialog = new AddPhotoDialog(this, isAdded, isPracticing, callback);
        imagePickerDialog.show();
    }

    public void showImagePickerWithData(boolean isAdded, boolean isPracticing, ImagePickCallback callback, boolean isMp, MulImageData model) {
        if (imagePickerDialog != null) {
            imagePickerDialog.dismiss();
            imagePickerDialog = null;
        }
        imagePickerDialog = new AddPhotoDialog(this, isAdded, isPracticing, callback, isMp, model);
        imagePickerDialog.show();
    }

    /**
     * Clears any stashed location and stores the receiver. A user with only a selfie flag, and no
     * location flag, starts with the camera; every other user starts with the location-mode check.
     */
    public void startLocationFlow(LocationSubmitCallback locationCallback) {
        if (locationHelper != null) {
            locationHelper.setLocation(null);
        }
        this.locationCallback = locationCallback;
        if (application.getEmployee().getLocation() == null && application.getEmployee().getSelfie() != null) {
            requestLocation(null, false);
        } else {
            startTask(null, null, null, false, null);
        }
    }

    public void requestLocation(Location location, boolean isImage) {
        requestLocationAndShow(location, isImage, null);
    }

    /**
     * With camera permission, closes any open location dialog and shows the camera dialog; without
     * it, stashes the arguments and requests permission with code 5, resumed by onPositionChanged.
     */
    private void requestLocationAndShow(Location location, boolean isImage, String imageUrl) {
        if (CommonUtils.hasCameraPermission(activity)) {
            if (formDialog != null && formDialog.isShowing()) {
                formDialog.dismiss();
                formDialog = null;
            }
            showLocationDialog(location, isImage, imageUrl);
        } else {
            permissionCallback = activity;
            locationHelper.setLocation(location);
            locationHelper.setManpowerId(imageUrl);
            locationHelper.setBackEnabled(isImage);
            ActivityCompat.requestPermissions(activity, CommonUtils.getCameraPermissions(), 5);
        }
    }

    /**
     * Non-workflow entry: results go to the location dialog, not to locationCallback.
     */
    public void startTask(LocationNamedCallback callback, String customer, Integer id, boolean update, String imageUrl) {
        startTaskWithPermissions(callback, customer, id, update, imageUrl, false, null);

    }

    /**
     * Switches on the location mode from AppUtils.getLocationMode: -1 requests fine location
     * permission with code 1; off shows the location settings prompt; battery saving prompts
     * tracked users and lets others continue; any other mode continues.
     */
    public void startTaskWithPermissions(LocationNamedCallback callback, String customer, Integer id, boolean update, String imageUrl, boolean isWorkflow, String note) {
        switch (AppUtils.getLocationMode(activity)) {
            case -1:
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
                break;
            case Settings.Secure.LOCATION_MODE_OFF:
                showLocationSettingsPrompt(AppUtils.translate(activity, getResources().getString(R.string.location_disabled)));
                break;
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                if (application.getEmployee().isTrack()) {
                    showLocationSettingsPrompt(AppUtils.translate(activity, getResources().getString(R.string.GPS_battery_mode)));
                } else {
                    // Continuing means opening the location dialog, or for the workflow path
                    // sending the note and image to locationCallback with no location.
                    if (!isWorkflow) {
                        showTaskDialog(callback, customer, id, update, imageUrl);
                    } else {
                        locationCallback.onLocationNoteSubmitted(null, imageUrl, false, note);
                    }
                }
                break;
            default:
                if (!isWorkflow) {
                    showTaskDialog(callback, customer, id, update, imageUrl);
                } else {
                    locationCallback.onLocationNoteSubmitted(null, imageUrl, false, note);
                }
                break;
        }
    }

    /**
     * Stashes the location, then, when a receiver is set, branches on the user's nullable location
     * and selfie flags. Example: both flags true, a location and no image opens the camera with
     * that location; after upload PunchUploadCallback calls back with the URL and the location and
     * URL are submitted.
     */
    public void onLocationReceived(Location location, String imageUrl) {
        if (locationHelper != null) {
            locationHelper.setLocation(location);
        }
        if (locationCallback != null) {
            // Both flags set: with a location, submit directly unless a selfie is required and
            // missing; without one, retry the location task when location is required, otherwise
            // submit the image or open the camera.
            if (application.getEmployee().getLocation() != null && application.getEmployee().getSelfie() != null) {
                if (location != null) {
                    if (application.getEmployee().getSelfie()) {
                        if (imageUrl != null) {
                            locationCallback.onLocationDataSubmitted(location, imageUrl, null, false, false);
                        } else {
                            requestLocation(location, false);
                        }
                    } else {
                        locationCallback.onLocationDataSubmitted(location, null, null, false, false);
                    }
                } else {
                    if (application.getEmployee().getLocation()) {
                        startTask(null, null, null, false, null);
                    } else {
                        if (imageUrl != null) {
                            locationCallback.onLocationDataSubmitted(null, imageUrl, null, false, false);
                        } else {
                            requestLocation(null, false);
                        }
                    }
                }
            } else if (application.getEmployee().getLocation() != null && application.getEmployee().getSelfie() == null) {
                if (application.getEmployee().getLocation()) {
                    if (location != null) {
                        locationCallback.onLocationDataSubmitted(location, imageUrl, null, false, false);
                    } else {
                        startTask(null, null, null, false, null);
                    }
                } else {
                    locationCallback.onLocationDataSubmitted(location, imageUrl, null, true, false);
                }
            } else if (application.getEmployee().getLocation() == null && application.getEmployee().getSelfie() != null) {
                if (application.getEmployee().getSelfie()) {
                    if (imageUrl != null) {
                        locationCallback.onLocationDataSubmitted(null, imageUrl, null, false, false);
                    } else {
                        requestLocation(null, false);
                    }
                } else {
                    locationCallback.onLocationDataSubmitted(null, imageUrl, null, true, false);
                }
            } else {
                // Neither flag set: submits whatever arrived, with the fourth argument true.
                locationCallback.onLocationDataSubmitted(location, imageUrl, null, true, false);
            }
        }
    }

    /**
     * Shows progress, scales the bitmap to the user's configured image size, saves it to the
     * gallery and uploads it; a null Uri is recorded in Crashlytics and a retry toast is shown. A
     * null bitmap does nothing.
     */
    @Override
    public void onImageCaptured(Bitmap bitmap, Location location, boolean shouldClear) {
        if (bitmap != null) {
            String message = AppUtils.translate(activity, getResources().getString(R.string.uploading_images));
            AppUtils.showProgress(message, true, activity);

            Bitmap rotated = Bitmap.createScaledBitmap(bitmap, application.getEmployee().getImgWidth(), application.getEmployee().getImgHeight(), true);
            Uri tempUri = CommonUtils.saveBitmapToGallery(this, rotated);
            if (tempUri != null) {
                uploadImage(tempUri, location);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Uri is null while uploading image"));
                ToastHelper.getInstance(activity).showWithDuration(
                        getResources().getString(R.string.try_again),
                        Toast.LENGTH_SHORT
                );
            }
        }
    }

    /**
     * Needs a resolvable file path; with none no upload starts. The upload is tagged "punch" and
     * "IMAGE", and its callback keeps the location, path and Uri for success and retry.
     */
    private void uploadImage(Uri tempUri, final Location location) {
        String filePath = AppUtils.getRealPath(activity, tempUri);
        if (filePath != null) {
            imageUploader.startUpload(filePath, new MulImageData(tempUri, null, false), "punch", "IMAGE",
                    new PunchUploadCallback(this, location, filePath, tempUri));
        }
    }

    /**
     * Saves the scaled bitmap and stashes its path and the comment. Users with the mp location
     * flag go through the location-mode check on the workflow path, so the note reaches
     * locationCallback there; others send it directly with no location.
     */
    @Override
    public void onImageSaved(Bitmap bitmap, String comment) {
        if (bitmap != null) {
            Bitmap rotated = Bitmap.createScaledBitmap(bitmap, application.getEmployee().getImgWidth(), application.getEmployee().getImgHeight(), true);
            Uri tempUri = CommonUtils.saveBitmapToGallery(this, rotated);
            if (tempUri != null) {
                String filePath = AppUtils.getRealPath(activity, tempUri);
                if (locationHelper != null) {
                    locationHelper.setImageUrl(filePath);
                    locationHelper.setManpowerId(comment);
                }
                if (application.getEmployee() != null && application.getEmployee().isMpLoc()) {
                    startTaskWithPermissions(null, null, null, true, filePath, application.getEmployee().isMpLoc(), comment);
                } else {
                    if (locationCallback != null) {
                        locationCallback.onLocationNoteSubmitted(null, filePath, false, comment);
                    }
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Uri is null while uploading image"));
                ToastHelper.getInstance(activity).showWithDuration(
                        getResources().getString(R.string.try_again),
                        Toast.LENGTH_SHORT
                );
            }
        }
    }

    /**
     * A task or lead-stage tab with a callback gets the named location directly. Otherwise a
     * location goes to onLocationReceived without an image; a missing one continues with nulls
     * only when the location flag is false and no selfie flag is set, else the GPS retry dialog
     * opens. Example: location false and selfie null give onLocationReceived(null, null), which
     * submits with the fourth argument true.
     */
    @Override
    public void onLocationReady(Location location, LocationNamedCallback callback, String text, Integer id, String imageUrl, boolean isWorkflow) {
        BaseFragment fragment = pagerAdapter.getCurrentItem();
        if (fragment instanceof TaskListFragment && callback != null) {
            callback.onLocationNamed(location, text, id);
        } else if (fragment instanceof LeadStageFragment && callback != null) {
            callback.onLocationNamed(location, text, id);
        } else if (location != null) {
            onLocationReceived(location, null);
        } else {
            if (application.getEmployee().getLocation() != null && !application.getEmployee().getLocation() && application.getEmployee().getSelfie() == null) {
                onLocationReceived(null, null);
            } else {
                showGpsDialog();
            }
        }
    }

    /**
     * Acts only while a task dialog is open: closes the place search dialog and hands the request
     * to the task dialog.
     */
    @Override
    public void onPlaceRequested(PlaceRequest placeRequest) {
        if (taskDialog != null) {
            if (searchDialog != null) {
                searchDialog.dismiss();
                searchDialog = null;
            }
            taskDialog.setPlaceRequest(placeRequest);
        }
    }

    /**
     * Request data keyed by request type; only key 1 is written, by setApiData, and read by
     * onProgress and onResponse case 1.
     */
    private Map<Integer, Object> apiDataMap = new HashMap<>();

    /**
     * Stores the form request under key 1 and starts it; the reply opens the update-contact
     * dialog.
     */
    public void setApiData(String formField, String formFieldUrl, String apiParam, boolean isEdit) {
        APIData apiData = new APIData(formField, formFieldUrl, apiParam, isEdit);
        apiDataMap.put(1, apiData);
        onProgress(1);
    }

    /**
     * Opens the contact form dialog; on dismiss a set shared flag is consumed and the contact list
     * reloads when it is the current tab.
     */
    public void showUpdateContactDialog(final List<FormDetails> formList, String contactId, String endpoint,
                                        boolean isEdit) {
        if (updateContactDialog != null && updateContactDialog.isShowing()) {
            updateContactDialog.dismiss();
            updateContactDialog = null;
        }

        updateContactDialog = new FormDialog(activity, formList, AppUtils.translate(activity,
                getResources().getString(R.string.update_contact)), contactId, endpoint,
                AppUtils.translate(activity,
                        getResources().getString(R.string.update)), isEdit);
        updateContactDialog.show();
        updateContactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (SharedFlags.enabled) {
                    SharedFlags.enabled = false;
                    BaseFragment fragment = pagerAdapter.getCurrentItem();
                    if (fragment instanceof ContactListFragment) {
                        ((ContactListFragment) fragment).reload();
                    }
                }
            }
        });
    }


    /**
     * Handed to the action dialog; a refresh only hides the progress indicator.
     */
    private class RefreshHandler implements com.melromex.callbacks.RefreshCallback {

        @Override
        public void onRefresh() {
            AppUtils.hideProgress(activity);
        }
    }


}
