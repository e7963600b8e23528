/*
 * Shows the detail screen for one record, which is identified by the `data` string taken from the
 * launching intent or from a deep link. handleIntent starts loading: when no user is logged in,
 * apiListener first reloads the app config, and in both cases onProgress(0) asks ApiCaller for the
 * Manpower record. The first id 0 response in onResponse builds the header and the tab pager
 * through setupViews and setupTabs. Later responses only refresh the title and the punch menu. The
 * header buttons act on whichever fragment the pager adapter reports as current. The punch menu
 * actions go through showConfirmAction to onProgress(1..3), and each successful action reloads the
 * record; while the screen is resumed, refreshRunnable repeats the load.
 */
package com.melromex;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melromex.adapter.TabResponsePagerAdapter;
import com.melromex.callbacks.PositionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.AttendanceDetailDialog;
import com.melromex.dialog.CheckInDialog2;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.dialog.EmployeeDetailsDialog;
import com.melromex.dialog.FullScreenDialog;
import com.melromex.dialog.LeaveDetailDialog;
import com.melromex.dialog.MapDialogFragment;
import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.WebViewFragment;
import com.melromex.fragment.leave.AttendanceReportFragment;
import com.melromex.fragment.leave.LeaveHistoryFragment;
import com.melromex.fragment.feed.FeedFragment;
import com.melromex.fragment.feed.HistoryFragment;
import com.melromex.fragment.feed.LiveMapFragment;
import com.melromex.helper.DateFilterDialog;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;
import com.melromex.model.LeaveList;
import com.melromex.model.MapModel;
import com.melromex.model.TabResponse;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.UploadView;
import com.melromex.push.PushCallback;
import com.melromex.response.GenericResponse;
import com.melromex.response.Manpower;
import com.melromex.response.PunchOutButton;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ProgressHost;
import com.melromex.views.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TeamDetailActivity extends AppCompatActivity implements UploadView, ProgressHost, PushCallback {

    /**
     * Intent extra key that carries a deep-link string. handleIntent reads it, and handleDeepLink
     * writes it back when it forwards a link to BaseActivity or returns it as an activity result.
     */
    public static String extraKey = "mx-ext";

    /**
     * Set from outside; onRequestPermissionsResult calls it once, when every permission for
     * request code 2, 4 or 6 is granted, and then clears it.
     */
    public PositionCallback pendingPermissionRequest;
    /**
     * The dialog references are kept so that a dialog already on screen is not opened a second
     * time; uploadDialog is reused until dismissUploadDialog clears it.
     */
    private Dialog uploadDialog,menuDialog,expDetailDialog;
    private ProgressBar progressBar;
    private Dialog formDetailsDialog;
    protected float density;
    private LinearLayout containerLayout;
    private ImageView calendarButton;
    private ImageView filterButton,menuButton,refreshButton,moneyButton;
    private EmployeeDetailsDialog manpowerDialog;
    private SharedPreferences prefs;
    private TrackApplication app;
    private TeamDetailActivity activity;
    private Handler handler;
    private Manpower manpower;
    private TabResponsePagerAdapter pagerAdapter;
    /**
     * Stays null until setupViews runs on the first successful record response.
     */
    private ViewPager pager = null;
    private int selectedTab = 0;
    private LeaveDetailDialog leaveDialog;
    private FontTextView titleView;
    private AttendanceDetailDialog mapDialog;
    /**
     * Record identifier sent with every ApiCaller request in onProgress; while it is null,
     * onProgress calls onBackPressed instead of loading anything.
     */
    private String data = null;
    /**
     * Key of the tab to select when the tabs are first built; handleDeepLink and handleIntent set
     * it.
     */
    private String subTab = null;
    /**
     * Chosen in pickPunchOutTime before the confirm dialog for action 1 appears, and later sent by
     * forcePunchOut; it stays null until the user picks a valid time.
     */
    private Long punchOutTime;
    /**
     * The four filter fields are filled from the record in setupViews and passed unchanged to the
     * DateFilterDialog opened for the history tab.
     */
    public String speedFilter = null;
    public boolean stopFilterSet = false;
    public boolean speedFilterSet = false;
    public String stopFilter = null;

    /**
     * Shows the header menu button only when the record offers at least one of the three punch
     * actions. The click listener reads this.manpower when it runs, so records that arrive later
     * are used without registering the listener again.
     */
    private void updatePunchOutButton() {
        Manpower manpower = this.manpower;
        if (manpower != null && (manpower.getPunchOutButton() != null || manpower.isUnlockImei() || manpower.isUnlockPunch())) {
            this.menuButton.setVisibility(View.VISIBLE);
            this.menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    TeamDetailActivity teamDetailActivity = TeamDetailActivity.this;
                    teamDetailActivity.showPunchMenu(teamDetailActivity.manpower.getPunchOutButton() != null, TeamDetailActivity.this.manpower.isUnlockImei(), TeamDetailActivity.this.manpower.isUnlockPunch(), TeamDetailActivity.this.manpower.getPunchOutButton(), TeamDetailActivity.this.manpower.getImei());
                }
            });
            return;
        }
        this.menuButton.setVisibility(View.GONE);
    }

    /**
     * Builds the pager adapter only when the record has a non-empty tab list; otherwise
     * pagerAdapter keeps its old value. It also sets up the money and menu buttons, colours the
     * tab strip, selects the first tab and wires the per-tab button visibility. setupViews calls
     * it after all header buttons have been looked up.
     */
    private void setupTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        Manpower manpower = this.manpower;
        if (!(manpower == null || manpower.getTabs() == null || this.manpower.getTabs().isEmpty())) {
            this.pagerAdapter = new TabResponsePagerAdapter(getSupportFragmentManager(), this.manpower.getTabs());
            this.pager.setAdapter(this.pagerAdapter);
            tabLayout.setupWithViewPager(this.pager);
        }
        Manpower manpower2 = this.manpower;
        // The money button appears only when there are expense payment entries, and it opens them
        // in showExpDetails.
        if (manpower2 == null || manpower2.getExpPayment() == null || this.manpower.getExpPayment().isEmpty()) {
            this.moneyButton.setVisibility(View.GONE);
        } else {
            this.moneyButton.setVisibility(View.VISIBLE);
            moneyButton.setOnClickListener(v -> showExpDetails(this.manpower.getExpPayment()));
        }
        updatePunchOutButton();
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // When isBg is true, the header bg colour becomes the strip background and the slider
        // colour is used for the indicator and the selected text; when false, the two colours swap
        // roles. Unselected tab text uses the same colour passed through AppUtils.withAlpha with
        // 200.
        if(app.getAppConfig().getUi().isBg()){
            tabLayout.setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            tabLayout.setTabTextColors(AppUtils.withAlpha(app.getAppConfig().getUi().getColors().getHeader().getSlider(),200,activity),Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        }else{
            tabLayout.setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            tabLayout.setTabTextColors(AppUtils.withAlpha(app.getAppConfig().getUi().getColors().getHeader().getBg(),200,activity),Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        }

        // The intent's tabSelected index, 0 by default, is used only when subTab is empty or there
        // are no tabs.
        selectedTab = getIntent().getIntExtra("tabSelected",0);
        if (AppUtils.isNotEmpty(subTab) && manpower != null && this.manpower.getTabs() != null && !this.manpower.getTabs().isEmpty()) {
            int pos = 0;
            // Finds the first tab whose key equals subTab. For example, with keys FEEDS, LEAVE,
            // ATTENDANCE and subTab LEAVE, pos reaches 1 and page 1 is shown; if no key matches,
            // the pager keeps its current page.
            for (TabResponse response : this.manpower.getTabs()){
                if(subTab.equals(response.getKey())){
                    pager.setCurrentItem(pos);
                    break;
                }
                pos++;
            }
        } else {
            pager.setCurrentItem(selectedTab);
        }
        // ViewPager raises any limit below 1 to 1, so the pages next to the current one are still
        // created.
        pager.setOffscreenPageLimit(0);
        // The tab list is captured once here. Later record responses do not rebuild the adapter,
        // so this list keeps matching the adapter's positions.
        final List<TabResponse> tabs = manpower != null ? manpower.getTabs() : null;
        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                // All three context buttons are hidden first, and then only the ones that suit the
                // newly selected tab are shown again.
                TeamDetailActivity.this.calendarButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                // The tab index is used to look up the tab list the adapter was built from.
                if (tabs != null && !tabs.isEmpty()) {
                    TabResponse responseTab = tabs.get(tab.getPosition());
                    // Tabs with a domain are web tabs and show refresh only. Every other tab keeps
                    // refresh hidden.
                    if (responseTab.getDomain() != null) {
                        calendarButton.setVisibility(View.GONE);
                        filterButton.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.VISIBLE);
                    } else if (responseTab.getKey().equals("PLAYBACK") || responseTab.getKey().equals("LEAVE")) {
                        filterButton.setVisibility(View.VISIBLE);
                    } else if (responseTab.getKey().equals("ATTENDANCE")) {
                        calendarButton.setVisibility(View.VISIBLE);
                    } else if (responseTab.getKey().equals("FEEDS")) {
                        calendarButton.setVisibility(View.VISIBLE);
                        filterButton.setVisibility(View.VISIBLE);

                    }
                }
            }

            public void onTabReselected(TabLayout.Tab tab) {
            }

            public void onTabUnselected(TabLayout.Tab tab) {
            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);
        // Adding the listener does not report the tab that is already selected, so it is called by
        // hand once to set the initial button visibility.
        if (tabLayout.getSelectedTabPosition() >= 0) {
            tabListener.onTabSelected(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()));
        }
    }

    /**
     * Runs only once, from the first successful id 0 response, and needs manpower to be non-null.
     * It looks up the header views, wires their click handlers, builds the tabs and applies the
     * header colours.
     */
    private void setupViews() {
        // Integer.toString returns a string for every int, so both flags end up true here; the
        // limits are kept as decimal strings, for example 20 becomes "20".
        speedFilterSet = Integer.toString(manpower.getSpeedFilter()) != null;
        stopFilterSet = Integer.toString(manpower.getStopFilter()) != null;
        speedFilter = Integer.toString(manpower.getSpeedFilter());
        stopFilter = Integer.toString(manpower.getStopFilter());
        containerLayout.setVisibility(View.VISIBLE);
        AppUtils.prepareScreen(this);
        calendarButton = (ImageView) findViewById(R.id.iv_calendar);
        ImageView imageView = (ImageView) findViewById(R.id.iv_view);
        imageView.setVisibility(View.VISIBLE);
        // Opens the employee details dialog for the record's id; nothing happens while the record
        // or its id is null.
        imageView.setOnClickListener(v -> {
            Manpower manpower = this.manpower;
            if(manpower != null && manpower.getId() != null){
                showManpowerView(manpower.getId());
            }
        });
        filterButton = (ImageView) findViewById(R.id.iv_filter);
        refreshButton = (ImageView) findViewById(R.id.iv_refresh);
        // Refresh reloads only a WebViewFragment page; onTabSelected shows this button only for
        // tabs that have a domain.
        refreshButton.setOnClickListener(v -> {
            BaseFragment f = pagerAdapter.getCurrentFragment();
            if (f instanceof WebViewFragment) {
                ((WebViewFragment) f).loadData();
            }
        });
        menuButton = (ImageView) findViewById(R.id.iv_menu);
        moneyButton = (ImageView) findViewById(R.id.iv_money);
        pager = (ViewPager) findViewById(R.id.pager);
        // setupTabs changes the visibility of the menu, money, calendar, filter and refresh
        // buttons, so it has to run after they are all looked up.
        setupTabs();
        // Dispatches by the current fragment's type: the leave history status filter, the feed
        // filter, or a DateFilterDialog for history that also gets the speed and stop filters, the
        // fragment's filterType and the record's filter limit flag.
        filterButton.setOnClickListener(v -> {
            BaseFragment f = pagerAdapter.getCurrentFragment();
            if (f instanceof LeaveHistoryFragment) {
                ((LeaveHistoryFragment) f).showStatusFilterDialog();
            } else if(f instanceof FeedFragment) {
                ((FeedFragment) f).showFilterDialog();
            } else if(f instanceof HistoryFragment) {
                new DateFilterDialog(activity, ((HistoryFragment) f),speedFilterSet,stopFilterSet,speedFilter,stopFilter,((HistoryFragment) f).filterType,manpower.isFilterLimitor());
            }
        });

        // Only the attendance report and the feed fragments get a date filter dialog; for any
        // other page a tap does nothing.
        calendarButton.setOnClickListener(v -> {
            BaseFragment f = pagerAdapter.getCurrentFragment();
            if (f instanceof AttendanceReportFragment) {
                new DateFilterDialog(activity, ((AttendanceReportFragment) f),((AttendanceReportFragment) f).filterType);
            }else if(f instanceof FeedFragment){
                new DateFilterDialog(activity, ((FeedFragment) f),((FeedFragment) f).filterType);
            }
        });
        View headerLayout = findViewById(R.id.header_layout);
        ImageView imageView2 = (ImageView) findViewById(R.id.iv_back_btn);
        imageView2.setVisibility(View.VISIBLE);
        findViewById(R.id.btnHome).setVisibility(View.GONE);
        titleView = (FontTextView) findViewById(R.id.title);
        titleView.setText(manpower.getTitle());
        // The same colour swap as the tab strip applies here: with isBg, the header uses bg as its
        // background and slider for every icon, the title and both border lines; otherwise the
        // roles are reversed.
        if (app.getAppConfig().getUi().isBg()) {
            AppUtils.applyBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getBg(),headerLayout);
            imageView2.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            calendarButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            filterButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            menuButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            refreshButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            moneyButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            imageView.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyTextColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(),titleView);
            findViewById(R.id.view_boarder).setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            findViewById(R.id.view_boarder_bottom).setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            AppUtils.applyBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(),headerLayout);
            imageView2.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            calendarButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            filterButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            menuButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            refreshButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            moneyButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            imageView.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyTextColor(app.getAppConfig().getUi().getColors().getHeader().getBg(),titleView);
            findViewById(R.id.view_boarder).setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            findViewById(R.id.view_boarder_bottom).setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        }
    }

    /**
     * Returns the record identifier that onProgress sends with each request.
     */
    public String getData() {
        return this.data;
    }

    /**
     * Reloads only when the current page is a LeaveHistoryFragment; for any other page the call
     * does nothing.
     */
    public void refreshCurrentFragment(){
        BaseFragment f = pagerAdapter.getCurrentFragment();
        if (f instanceof LeaveHistoryFragment) {
            ((LeaveHistoryFragment) f).refreshIfConnected();
        }
    }

    /**
     * Removes the stored user entry with a synchronous commit and clears the user held by the
     * application. It then opens LoginActivity in a new, cleared task, so no earlier screen
     * remains behind it.
     */
    @Override
    public void logout() {
        prefs.edit().remove("userpref_v1").commit();
        app.setUser((User) null);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Both checks must pass: the application must hold an employee and must report itself logged
     * in.
     */
    @Override
    public boolean isLoggedIn() {
        return this.app.getEmployee() != null && this.app.isLoggedIn();
    }

    /**
     * A retry request from the network layer is handled by logging the user out, whatever the
     * request code.
     */
    @Override
    public void onRetry(int requestCode) {
        logout();
    }

    // Reloads the data at the configured live interval while the screen is resumed
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            // The finally block reschedules the runnable even when the user is not logged in or
            // onProgress throws, so the cycle ends only when stopRefreshing removes it.
            try {
                if (TeamDetailActivity.this.isLoggedIn()) {
                    onProgress(0);
                }
            } finally {
                // The delay is the app config's live value in milliseconds, as Handler.postDelayed
                // expects.
                TeamDetailActivity.this.handler.postDelayed(refreshRunnable, app.getAppConfig().getLive());
            }
        }
    };

    /**
     * Runs the first pass at once instead of posting it. On a first launch, onResume therefore
     * sends a second load right after the one started by handleIntent.
     */
    void startRefreshing() {
       refreshRunnable.run();
    }

    /**
     * Removes the pending pass. Because onResume and onPause always pair the start and stop calls,
     * only one refresh chain exists at a time.
     */
    void stopRefreshing() {
        this.handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Responses are still handled until the activity is finishing.
     */
    @Override
    public boolean isReady() {
        return !isFinishing();
    }

    /**
     * The progress bar is hidden for every response, even an invalid one. id 0 is a record load;
     * 1, 2 and 3 are the force punch-out and unlock actions sent by onProgress.
     */
    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int id) {
        this.progressBar.setVisibility(View.GONE);
        if (AppUtils.isValidResponse(activity, requestInfo, genericResponse, activity, true, id)) {
            // After a successful action, the punch menu is closed and the record is reloaded so
            // that the menu button reflects the new state; any other non-zero id is ignored.
            if (id != 0) {
                if (id == 1 || id == 2 || id == 3) {
                    Dialog dialog = this.menuDialog;
                    if (dialog != null && dialog.isShowing()) {
                        this.menuDialog.dismiss();
                        this.menuDialog = null;
                    }
                    onProgress(0);
                }
                return;
            }
            Manpower response = (Manpower) genericResponse;
            // Only the first record builds the views. Later ones, from refresh or a new intent,
            // replace the record and update the punch menu, but the tabs stay as they were first
            // built.
            if (this.manpower == null) {
                this.manpower = response;
                setupViews();
            } else {
                this.manpower = response;
                updatePunchOutButton();
            }
            // pagerAdapter is still null when the first record had no tabs; in that case the title
            // is not updated here and no fragment is refreshed.
            if (response != null && TeamDetailActivity.this.pagerAdapter != null) {
                titleView.setText(response.getTitle());
                setManpower(response);
                BaseFragment f = pagerAdapter.getCurrentFragment();
                if (f instanceof LiveMapFragment) {
                    f.refreshIfConnected();
                }
            }
        }
    }

    /**
     * The Dialog object is created once and reused, but its content view is set again on every
     * show. It cannot be cancelled by the user, so it has to be closed with dismissUploadDialog;
     * -2 is WRAP_CONTENT for both width and height.
     */
    public void showUploadDialog() {
        Dialog dialog = this.uploadDialog;
        if (dialog == null || !dialog.isShowing()) {
            if (this.uploadDialog == null) {
                this.uploadDialog = new Dialog(activity);
                this.uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            this.uploadDialog.setContentView(R.layout.dialog_uplaod_images);
            this.uploadDialog.show();
            this.uploadDialog.setCancelable(false);
            this.uploadDialog.getWindow().setLayout(-2, -2);
        }
    }

    public Manpower getManpower() {
        return this.manpower;
    }

    /**
     * Splits the link on colons. If the first part is log_out, the user is logged out. Four or
     * more parts load a record, using part 1 as data and part 2 as subTab; for example,
     * a:12:LEAVE:b loads record 12 on the LEAVE tab. Exactly three parts are passed on to another
     * screen, and fewer close this one.
     */
    private void handleDeepLink(String link) {

        String param[] = link.split(":");
        if(param[0].equals("log_out")){
            logout();
        }else if(param.length > 3) {
            data = param[1];
            subTab = param[2];
            // Without a logged-in user, apiListener reloads the app config first and then loads
            // the record.
            if (!isLoggedIn()) {
                progressBar.setVisibility(View.VISIBLE);
                apiListener.onProgress(0);
            }else{
                progressBar.setVisibility(View.VISIBLE);
                onProgress(0);
            }
        }else if(param.length > 2) {
            // When nothing lies below this activity in the task, the link is handed to a new
            // BaseActivity; otherwise it goes back to the caller as a RESULT_OK result under
            // extraKey.
            if (isTaskRoot()) {
                Intent in = new Intent(this, BaseActivity.class);
                in.putExtra(extraKey, link);
                startActivity(in);
                finish();
            } else {
                Intent mIntent = new Intent();
                mIntent.putExtra(extraKey, link);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        } else {
            finish();
        }

    }

    /**
     * Starts over by reloading the app config through apiListener, which then loads the record
     * again.
     */
    @Override
    public void retry() {
        ApiCaller.getInstance().init(apiListener);
    }

    /**
     * Builds a new dialog each time, unless one is already showing. It fills the whole width (-1)
     * and wraps its height (-2), and adds one key/value row for each entry in list order.
     */
    private void showExpDetails(List<KeyValue> list) {
        Dialog dialog = this.expDetailDialog;
        if (dialog == null || !dialog.isShowing()) {
            this.expDetailDialog = new Dialog(activity);
            this.expDetailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.expDetailDialog.setContentView(R.layout.dialog_exp_detail);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = this.expDetailDialog.getWindow();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = -1;
            layoutParams.height = -2;
            window.setAttributes(layoutParams);
            ((ImageView) this.expDetailDialog.findViewById(R.id.iv_close)).setOnClickListener(v -> expDetailDialog.dismiss());
            LinearLayout linearLayout = (LinearLayout) this.expDetailDialog.findViewById(R.id.ll_reff_detail);
            for (KeyValue response : list) {
                View inflate = LayoutInflater.from(activity).inflate(R.layout.item_emp_detail, null);
                TextView textView = (FontTextView) inflate.findViewById(R.id.tv_key);
                TextView textView2 = (FontTextView) inflate.findViewById(R.id.tv_value);
                textView.setText(response.getKey());
                textView2.setText(response.getValue());
                linearLayout.addView(inflate);
            }
            this.expDetailDialog.show();
        }
    }

    /**
     * Yes opens the system application details settings for this package so that permissions can
     * be changed there; No only cancels the dialog.
     */
    private void showSettingsDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton(AppUtils.translate(this, getResources().getString(R.string.yes)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", TeamDetailActivity.this.getPackageName(), null));
                TeamDetailActivity.this.startActivity(intent);
            }
        }).setNegativeButton(AppUtils.translate(this, getResources().getString(R.string.no)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public void setData(String data) {
        this.data = data;
    }

    private void handleIntent(Intent intent) {
        // The extras bundle, data and subTab all come from the passed intent. With no data and
        // no deep link the screen closes.
        Bundle bundle = intent.getExtras();
        // data is read from the extra here and passed to setData right away; if the extra is
        // absent, data is null and the deep-link branch below is tried instead.
        data = intent.getStringExtra("data");
        subTab = intent.getStringExtra("subTab");
        setData(data);
        // When no user is logged in, the load goes through apiListener, so that the app config is
        // refreshed before the record is requested.
        if(data != null){
            if (!isLoggedIn()) {
                progressBar.setVisibility(View.VISIBLE);
                apiListener.onProgress(0);
            }else{
                data = intent.getStringExtra("data");
                progressBar.setVisibility(View.VISIBLE);
                onProgress(0);
            }
        } else if (bundle != null && bundle.getString(extraKey, null) != null) {
            handleDeepLink(bundle.getString(extraKey, null));
        } else {
            finish();
        }
    }

    /**
     * Any existing employee dialog is dismissed and replaced, even one that is not showing, so
     * only the newest one for manpowerId is on screen.
     */
    public void showManpowerView(String manpowerId) {
        FullScreenDialog fullScreenDialog = this.manpowerDialog;
        if (fullScreenDialog != null) {
            fullScreenDialog.dismiss();
            this.manpowerDialog = null;
        }
        this.manpowerDialog = new EmployeeDetailsDialog(this, manpowerId);
        this.manpowerDialog.show();
    }

    /**
     * Asks for confirmation and then runs onProgress with the same action number when the dialog
     * calls onStop. Action 1 is labelled as force punch-out and 2 as unlock login; any other value
     * gets the unlock punch label.
     */
    private void showConfirmAction(int action) {
        int intValue = action;
        ResultListener resultListener = new ResultListener() {
            public void onStop() {
                onProgress(intValue);
            }

            public void onStart() {
            }
        };
        // The message is the translated confirm word, a space, then the translated label of the
        // action.
        String stringBuilder = "" + AppUtils.translate(activity, getResources().getString(R.string.confirm)) + " " + (intValue == 1 ? AppUtils.translate(activity, getResources().getString(R.string.force_punch_out)) : intValue == 2 ? AppUtils.translate(activity, getResources().getString(R.string.unlock_login)) : AppUtils.translate(activity, getResources().getString(R.string.unlock_punch)));
        ConfirmDialog instanceWithLabel = ConfirmDialog.createConfirmWithLabel(resultListener, AppUtils.translate(activity, getResources().getString(R.string.are_sure)), stringBuilder, AppUtils.translate(activity, activity.getResources().getString(R.string.confirm)));
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String tag = AppUtils.translate(activity, getResources().getString(R.string.confirm));
        instanceWithLabel.show(fragmentManager, tag);
    }

    /**
     * A dialog that is already showing is closed before a new one is opened for sourceId.
     */
    public void showLoadingDialog(String sourceId) {
        AttendanceDetailDialog attendanceDetailDialog = this.mapDialog;
        if (attendanceDetailDialog != null && attendanceDetailDialog.isShowing()) {
            this.mapDialog.dismiss();
            this.mapDialog = null;
        }
        this.mapDialog = new AttendanceDetailDialog(activity, sourceId);
        this.mapDialog.show();
    }

    public void setManpower(Manpower manpower) {
        this.manpower = manpower;
    }

    /**
     * Sends the request that matches `what`, using the stored data identifier, and passes the same
     * number as the request id so that onResponse can tell the replies apart. Values other than 0
     * to 3 send nothing.
     */
    @Override
    public void onProgress(int what) {
        if(data !=null){
            switch (what){
                case 0:{
                    ApiCaller.getInstance().getManpower(activity, this.app.getEmployee(), data,what);
                    break;
                }
                case 1:{
                    // punchOutTime comes from pickPunchOutTime, which sets it just before action 1
                    // is confirmed.
                    ApiCaller.getInstance().forcePunchOut(activity, this.app.getEmployee(), data,punchOutTime, what);
                    break;
                }
                case 2:{
                    // Actions 2 and 3 use the same loadManpowerAction call, each with its own
                    // endpoint path.
                    ApiCaller.getInstance().loadManpowerAction(activity,app.getEmployee(), data,what,"manager/emp/unlock/login");
                    break;
                }
                case 3:{
                    ApiCaller.getInstance().loadManpowerAction(activity,app.getEmployee(), data,what,"manager/emp/unlock/punch");
                    break;
                }
            }
       }else
        onBackPressed();
    }

    /**
     * Always replaces any earlier form details dialog with a new CheckInDialog2 for the given
     * list, page name and position.
     */
    public void showFormDetails(List<FormDetails> list, String pageName, int pos) {
        Dialog dialog = this.formDetailsDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.formDetailsDialog = null;
        }
        this.formDetailsDialog = new CheckInDialog2(this, list, pageName, pos);
        this.formDetailsDialog.show();
    }

    /**
     * The work is posted to the UI thread, so callers may run on other threads. The genMap tag
     * check stops a second map dialog from opening while one is already attached.
     */
    public void showMap(final MapModel model) {
        runOnUiThread(new Runnable() {
            public void run() {
                MapDialogFragment instance = MapDialogFragment.newInstance(model);
                if (TeamDetailActivity.this.getSupportFragmentManager().findFragmentByTag("genMap") == null) {
                    instance.show(TeamDetailActivity.this.getSupportFragmentManager(), "genMap");
                }
            }
        });
    }

    /**
     * A new leave dialog is created only when none is showing; a call made while one is showing is
     * ignored.
     */
    public void showLeaveDialog(LeaveList leave) {
        Dialog dialog = this.leaveDialog;
        if (dialog == null || !dialog.isShowing()) {
            this.leaveDialog = new LeaveDetailDialog(this, leave);
            this.leaveDialog.show();
        }
    }

    /**
     * updatePunchOutButton passes, in order: whether a PunchOutButton exists, isUnlockImei,
     * isUnlockPunch, the PunchOutButton itself and the IMEI. Each flag shows or hides one row of
     * the menu.
     */
    public void showPunchMenu(boolean requestCode, boolean checkBox, boolean layoutParams, PunchOutButton dialog, String window) {
        Dialog dialog2 = this.menuDialog;
        // A new menu dialog is built for each call unless one is already showing; it fills the
        // whole width (-1) and wraps its height (-2).
        if (dialog2 == null || !dialog2.isShowing()) {
            this.menuDialog = new Dialog(activity);
            this.menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.menuDialog.setContentView(R.layout.dialog_menu);
            WindowManager.LayoutParams layoutParams2 = new WindowManager.LayoutParams();
            android.view.Window window2 = this.menuDialog.getWindow();
            layoutParams2.copyFrom(window2.getAttributes());
            layoutParams2.width = -1;
            layoutParams2.height = -2;
            window2.setAttributes(layoutParams2);
            ImageView imageView = (ImageView) this.menuDialog.findViewById(R.id.iv_force_punch_out);
            ImageView imageView2 = (ImageView) this.menuDialog.findViewById(R.id.iv_imei_unlock);
            ImageView imageView3 = (ImageView) this.menuDialog.findViewById(R.id.iv_punch_in_unlock);
            ((ImageView) this.menuDialog.findViewById(R.id.iv_close)).setOnClickListener(v -> menuDialog.dismiss());
            TextView textView = (FontTextView) this.menuDialog.findViewById(R.id.tv_force_punch_out_desc);
            TextView textView2 = (FontTextView) this.menuDialog.findViewById(R.id.tv_user_lock_desc);
            LinearLayout linearLayout = (LinearLayout) this.menuDialog.findViewById(R.id.ll_reff_force_punch_out);
            LinearLayout linearLayout2 = (LinearLayout) this.menuDialog.findViewById(R.id.ll_reff_unlock_imei);
            LinearLayout linearLayout3 = (LinearLayout) this.menuDialog.findViewById(R.id.ll_reff_unlock_punch_in);
            TextView textView3 = (FontBoldTextView) this.menuDialog.findViewById(R.id.tv_force_punch_out);
            // The force punch-out row opens the date and time pickers, limited by the punch-in
            // time from the button. The row is visible only when that button is not null.
            linearLayout.setOnClickListener(v -> pickPunchOutTime(dialog.getTime()));
            linearLayout2.setOnClickListener(v -> showConfirmAction(2));
            linearLayout3.setOnClickListener(v -> showConfirmAction(3));
            // The row icons use the opposite colour to the header icons, so with isBg they take
            // the bg colour.
            if (app.getAppConfig().getUi().isBg()) {
                imageView.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                imageView2.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                imageView3.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            } else {
                imageView.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                imageView2.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                imageView3.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            }
            // The force punch-out row needs both the flag and a non-null button. It shows the
            // button's value and its punch-in time, formatted as year/month/day and 24-hour time.
            if (requestCode && dialog != null) {
                linearLayout.setVisibility(View.VISIBLE);
                textView3.setText(dialog.getValue());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                textView.setText(AppUtils.translate(activity, getResources().getString(R.string.punch_in_time))+" : "+simpleDateFormat.format(new Date(dialog.getTime())));
            } else {
                linearLayout.setVisibility(View.GONE);
            }
            if (checkBox) {
                linearLayout2.setVisibility(View.VISIBLE);
                // The IMEI value is shown after a fixed IMEI prefix.
                textView2.setText("IMEI " + window);
            } else {
                linearLayout2.setVisibility(View.GONE);
            }
            if (layoutParams) {
                linearLayout3.setVisibility(View.VISIBLE);
            } else {
                linearLayout3.setVisibility(View.GONE);
            }
            this.menuDialog.show();
        }
    }

    /**
     * Picks a date between the punch-in day and today, then a 24-hour time. The time is accepted
     * only if the result is later than punchInTime; it is then stored and confirmed as action 1.
     * Otherwise a toast shows the punch-in time.
     */
    private void pickPunchOutTime(long punchInTime) {
        final Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(punchInTime));
        Calendar instance2 = Calendar.getInstance();

        DatePickerDialog datePicker = new DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
            int initialHour;
            int initialMinute;
            // On the punch-in day, the time picker starts at the punch-in time; for example, a
            // 09:30 punch-in opens at 09:30. On any other day it starts at the current time.
            if (instance.get(Calendar.DAY_OF_MONTH) == dayOfMonth && instance.get(Calendar.MONTH) == month && instance.get(Calendar.YEAR) == year) {
                initialHour = instance.get(Calendar.HOUR_OF_DAY);
                initialMinute = instance.get(Calendar.MINUTE);
            } else {
                initialHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                initialMinute = Calendar.getInstance().get(Calendar.MINUTE);
            }

            TimePickerDialog timePickerDialog = new TimePickerDialog(activity, (view1, hourOfDay, minute) -> {
                Calendar instance1 = Calendar.getInstance();
                // Only the year through minute are set, so the seconds and milliseconds come from
                // the current clock. The comparison is made with those values; for example, 09:15
                // after a 09:30 punch-in is rejected, and 17:00 is accepted.
                instance1.set(year, month, dayOfMonth, hourOfDay, minute);
                if (instance1.getTimeInMillis() > punchInTime) {
                    punchOutTime = instance1.getTimeInMillis();
                    showConfirmAction(1);
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(activity, getResources().getString(R.string.time_should_greater_then))+" "+simpleDateFormat.format(new Date(punchInTime)), Toast.LENGTH_SHORT);
                }
            }, initialHour, initialMinute, true);
            timePickerDialog.setTitle(AppUtils.translate(activity, getResources().getString(R.string.select_time)));
            timePickerDialog.show();
        }, instance2.get(Calendar.YEAR), instance2.get(Calendar.MONTH), instance2.get(Calendar.DAY_OF_MONTH));
        // The selectable dates run from the punch-in time to now. The date picker opens on today.
        datePicker.getDatePicker().setMinDate(punchInTime);
        datePicker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        datePicker.setTitle("Set punch out time");
        datePicker.show();
    }
    /**
     * Used while no user is logged in. It loads the app config, and a valid response with id 0
     * replaces the app's config and then loads the record. isReady always returns true, so
     * responses are handled even while the activity is finishing.
     */
    UploadView apiListener = new UploadView() {
        public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int id) {
            progressBar.setVisibility(View.GONE);
            // The listener itself is passed to the validity check, and the activity supplies the
            // context. Only the config request, id 0, is acted on.
            if (AppUtils.isValidResponse(this, requestInfo, genericResponse, activity, true,id) && id == 0) {
                app.setAppConfig((AppConfigResponse) genericResponse);
                // The progress bar is shown again because the record request follows right away.
                progressBar.setVisibility(View.VISIBLE);
                activity.onProgress(0);
            }
        }

        public boolean isReady() {
            return true;
        }

        public void onStart2() {

        }

        public void onStop2() {

        }

        public void onRetry(int tryCount) {

        }

        public Context getContext() {
            return activity;
        }

        // The type argument is ignored; each call starts the config request again.
        public void onProgress(int type) {
            progressBar.setVisibility(View.VISIBLE);
            ApiCaller.getInstance().init(this);
        }

    };

    /**
     * The application, prefs, layout, container, progress bar and handler are all set up before
     * handleIntent. handleIntent uses the progress bar and may send requests or finish the
     * activity right away.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        app = (TrackApplication) getApplication();
        activity = this;
        prefs = getSharedPreferences("TlpLocalPref", MODE_PRIVATE);
        setContentView(R.layout.activity_manpower_detail);
        // The header logo closes this screen.
        findViewById(R.id.header_home_logo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TeamDetailActivity.this.activity.finish();
            }
        });
        containerLayout = (LinearLayout) findViewById(R.id.ll_container);
        progressBar = (ProgressBar) findViewById(R.id.pb_loader);
        handler = new Handler();
        density = getResources().getDisplayMetrics().density;
        handleIntent(getIntent());
    }

    /**
     * Only request codes 2, 4 and 6 are handled. One denied result (-1) is enough to stop the
     * check and show the settings dialog. When all are granted, the pending callback runs with the
     * request code; if no callback is pending, a toast asks the user to try again. An empty result
     * list counts as granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;

        if (requestCode == 2 || ((requestCode == 4) | (requestCode == 6))) {
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                if (grantResults[i] == -1) {
                    showSettingsDialog(AppUtils.translate(activity, getResources().getString(R.string.open_settings)));
                    granted = false;
                    break;
                }
            }
            if (granted) {
                PositionCallback positionCallback = pendingPermissionRequest;
                if (positionCallback != null) {
                    positionCallback.onPositionChanged(requestCode);
                    pendingPermissionRequest = null;
                    return;
                }
                ToastHelper.getInstance(getContext()).showWithDuration(AppUtils.translate(activity, getResources().getString(R.string.per_recvd_try)), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        // Stops the periodic reload while the screen is not in the foreground.
        super.onPause();
        stopRefreshing();
    }

    @Override
    protected void onResume() {
        // Restarts the periodic reload, running one pass at once.
        super.onResume();
        startRefreshing();
    }

    @Override
    public void onBackPressed() {
        BaseFragment baseFragment = this.pagerAdapter != null ? this.pagerAdapter.getCurrentFragment() : null;
        if (baseFragment!= null && baseFragment instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment) baseFragment;
            if (webViewFragment.getWebView() == null || !webViewFragment.getWebView().canGoBack()) {
                super.onBackPressed();
                SharedFlags.enabled = true;
                return;
            }
            webViewFragment.getWebView().goBack();
            return;
        }
        super.onBackPressed();
        SharedFlags.enabled = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The reference is cleared, so the next showUploadDialog creates a new Dialog.
     */
    public void dismissUploadDialog() {
        Dialog dialog = this.uploadDialog;
        if (dialog != null && dialog.isShowing()) {
            this.uploadDialog.dismiss();
            this.uploadDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 results are passed to AppUtils.hideProgress first. A deep link is handled only on
        // RESULT_OK.
        if (requestCode == 1) {
            AppUtils.hideProgress(this);
            if (resultCode == RESULT_OK) {
                // The link comes back under extraKey and goes through the same parsing as an
                // incoming deep link.
                handleDeepLink(data.getStringExtra(extraKey));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * No work is done in these UploadView start and stop callbacks. The progress bar is shown
     * where requests are sent and hidden in onResponse.
     */
    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    @Override
    public Context getContext() {
        return this;
    }
}
