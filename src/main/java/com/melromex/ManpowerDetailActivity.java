/*
 * Shows one manpower record in a three-tab pager, loading it by id from an intent extra or from a
 * colon-separated command. handleIntent or handleDeepLink set dataId. If an employee and app
 * config are already loaded, sendRequest fetches the details at once; otherwise refreshCallback
 * reloads the config first and then calls sendRequest. onResponse stores the result in manpower
 * and, on the first valid response only, builds the header and tabs, which both read manpower.
 * Header buttons act on the current tab's fragment, and the activity keeps its photo and detail
 * dialogs so later results can be routed to them.
 */
package com.melromex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melromex.adapter.AttendanceTabsPagerAdapter;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.AttendanceDetailDialog;
import com.melromex.dialog.FullScreenDialog;
import com.melromex.dialog.ManpowerDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.AddPhotoDialog;
import com.melromex.helper.DateFilterDialog;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.push.PushCallback;
import com.melromex.response.GenericResponse;
import com.melromex.response.ManpowerGetResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.ProgressHost;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own UploadView for the detail request, so onResponse and sendRequest below handle
 * the manpower fetch while refreshCallback handles the config fetch.
 */
public class ManpowerDetailActivity extends AppCompatActivity implements UploadView, ProgressHost, PushCallback {
  private TrackApplication app;
  private ManpowerDetailActivity activity;
  private SharedPreferences prefs;
  private FontTextView titleView;
  private LinearLayout container;
  private AttendanceTabsPagerAdapter tabAdapter;
  private ViewPager pager = null;
  private ProgressBar loader;
  /**
   * Initial tab index, read from the tabSelected extra in setupTabs; it is not updated when the
   * user switches tabs.
   */
  private int selectedTab = 0;
  /**
   * Id of the record to load; sendRequest backs out of the screen when it is null.
   */
  private String dataId = null;
  private ManpowerDialog detailDialog;
  /**
   * Null until the first valid detail response, and that change is what triggers setupHeader.
   */
  private ManpowerGetResponse manpower;
  private AttendanceDetailDialog messageDialog;
  private AddPhotoDialog photoDialog;
  private ImageView calendarButton;
  private ImageView filterButton;
  protected float density;
  public int spacingLarge;
  public int spacingSmall;
  /**
   * Set from outside before a permission request, then consumed and cleared once every requested
   * permission is granted for request code 2 or 4.
   */
  public PositionCallback pendingPermissionCallback;
  /**
   * Extra key for a deep-link command, used both in incoming intents and in results handed back to
   * the caller.
   */
  public static String EXTRA_COMMAND = "mx-ext";

  /**
   * Must run only after manpower is set, because it reads the name and setupTabs builds tabs only
   * for a non-null manpower; onResponse ensures this by calling it on the first valid response.
   */
  private void setupHeader() {
    container.setVisibility(View.VISIBLE);
    AppUtils.applyTheme(this);
    calendarButton = (ImageView) findViewById(R.id.iv_calendar);
    ImageView editButton = (ImageView) findViewById(R.id.iv_edit);
    editButton.setVisibility(View.VISIBLE);
    filterButton = (ImageView) findViewById(R.id.iv_filter);
    pager = (ViewPager) findViewById(R.id.pager);
    // setupTabs uses pager, and its tab listener reads calendarButton and filterButton, so those
    // fields must be assigned before this call.
    setupTabs();
    filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Acts only when the current page is a leave history fragment; on other tabs the tap does
        // nothing.
        BaseFragment bfr = tabAdapter.getCurrentItem();
        if (bfr instanceof com.melromex.fragment.leave.LeaveHistoryFragment) {
          com.melromex.fragment.leave.LeaveHistoryFragment afr = (com.melromex.fragment.leave.LeaveHistoryFragment) bfr;
          afr.showStatusFilterDialog();
        }
      }
    });
    calendarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BaseFragment bfr = tabAdapter.getCurrentItem();
        if (bfr instanceof com.melromex.fragment.leave.AttendanceReportFragment) {
          com.melromex.fragment.leave.AttendanceReportFragment afr = (com.melromex.fragment.leave.AttendanceReportFragment) bfr;
          // The dialog is given the fragment and its current filter type, so the chosen range goes
          // back to that fragment.
          new DateFilterDialog(activity, afr, afr.filterType);
        }
      }
    });
    editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the detail dialog for the record currently loaded.
        showDetailDialog(dataId);
      }
    });
    View trl = findViewById(R.id.header_layout);
    ImageView backBtn = (ImageView) findViewById(R.id.iv_back_btn);
    backBtn.setVisibility(View.VISIBLE);
    findViewById(R.id.btnHome).setVisibility(View.GONE);
    titleView = (FontTextView) findViewById(R.id.title);
    titleView.setText(manpower.getName());
    // isBg picks which of the two configured header colors fills the header. When true, bg is the
    // background and slider tints icons, title and borders; otherwise the two swap.
    // Color.parseColor expects strings such as #RRGGBB.
    if (app.getAppConfig().getUi().isBg()) {
      AppUtils.setBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), trl);
      backBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
      calendarButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
      filterButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
      editButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
      AppUtils.setTextColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), titleView);
      findViewById(R.id.view_boarder).setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
      findViewById(R.id.view_boarder_bottom).setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
    } else {
      AppUtils.setBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), trl);
      backBtn.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
      calendarButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
      filterButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
      editButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
      AppUtils.setTextColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), titleView);
      findViewById(R.id.view_boarder).setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
      findViewById(R.id.view_boarder_bottom).setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
    }
  }

  private void setupTabs() {
    List<String> titles = new ArrayList<>();
    List<String> fragmentNames = new ArrayList<>();
    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
    if (manpower != null) {
      // Titles and fragment names are parallel lists, so index i of one belongs with index i of
      // the other. Their order fixes tab positions 0, 1 and 2, which the listener below and
      // refreshLeaveList rely on.
      titles.add(AppUtils.localize(this, getResources().getString(R.string.apply)));
      fragmentNames.add("MPLeaveApplyFragment");
      titles.add(AppUtils.localize(this,getResources().getString(R.string.leave)));
      fragmentNames.add("MPLeaveFragment");
      titles.add(AppUtils.localize(this,getResources().getString(R.string.attendance)));
      fragmentNames.add("MPAttendanceFragment");
    }
    // With no manpower both lists are empty, so the pager has no pages.
    tabAdapter = new AttendanceTabsPagerAdapter(getSupportFragmentManager(), titles, fragmentNames);
    pager.setAdapter(tabAdapter);
    tabLayout.setupWithViewPager(pager);
    // Same color swap as the header. The second argument of setTabTextColors is the selected-tab
    // color, and 200 is passed as the alpha for unselected text.
    if (app.getAppConfig().getUi().isBg()) {
      tabLayout.setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
      tabLayout.setSelectedTabIndicatorColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
      tabLayout.setTabTextColors(AppUtils.getColorWithAlpha(app.getAppConfig().getUi().getColors().getHeader().getSlider(), 200, activity),
              Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
    } else {
      tabLayout.setBackgroundColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
      tabLayout.setSelectedTabIndicatorColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
      tabLayout.setTabTextColors(AppUtils.getColorWithAlpha(app.getAppConfig().getUi().getColors().getHeader().getBg(), 200, activity),
              Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
    }
    // A caller can open a given tab with the tabSelected extra; without the extra, tab 0 is shown.
    selectedTab = getIntent().getIntExtra("tabSelected", 0);
    pager.setCurrentItem(selectedTab);
    pager.setOffscreenPageLimit(0);
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      // Tab 1 (leave list) offers the status filter, tab 2 (attendance) the date filter
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // Tab 0 uses neither filter, so both header buttons are hidden.
        if (tab.getPosition() == 0) {
          calendarButton.setVisibility(View.GONE);
          filterButton.setVisibility(View.GONE);
        } else if (tab.getPosition() == 1) {
          calendarButton.setVisibility(View.GONE);
          filterButton.setVisibility(View.VISIBLE);
        } else if (tab.getPosition() == 2) {
          calendarButton.setVisibility(View.VISIBLE);
          filterButton.setVisibility(View.GONE);
        }
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }
    });
  }

  @Override
  public void retry() {
    // Reloads the app config through refreshCallback, which repeats the detail request when the
    // config comes back valid.
    ApiCaller.getInstance().init(refreshCallback);
  }

  @Override
  public void logout() {
    // Removes the saved user JSON (the key MyBroadcastReceiver reads) and clears the in-memory
    // user before going to login. commit writes synchronously, so the removal is complete before
    // the new task starts.
    prefs.edit().remove("userpref_v1").commit();
    app.setUser((User) null);
    Intent intent = new Intent(activity, LoginActivity.class);
    // NEW_TASK with CLEAR_TASK discards the whole back stack, so pressing back on the login screen
    // cannot return here.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }

  @Override
  public boolean isLoggedIn() {
    // A detail request needs both an employee and a loaded config; if either is missing, the
    // config is fetched first.
    return app.getEmployee() != null && app.isConfigLoaded();
  }

  /**
   * Separate listener for the config request, so its AppConfigResponse never reaches the
   * activity's own onResponse, which casts to ManpowerGetResponse.
   */
  UploadView refreshCallback = new UploadView() {
    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestId) {
      loader.setVisibility(View.GONE);
      // The cast to AppConfigResponse happens only after validation, and the config is stored
      // before sendRequest(0) so the detail request runs with the refreshed state.
      if (AppUtils.isValidResponse(this, requestInfo, response, activity, true, requestId)) {
        AppConfigResponse appConfigResponse = (AppConfigResponse) response;
        app.setAppConfig(appConfigResponse);
        activity.sendRequest(0);
      }
    }

    @Override
    public void sendRequest(int requestId) {
      // Starts the config load with this listener as the receiver.
      ApiCaller.getInstance().init(this);
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onSessionExpired(int requestId) {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public boolean isActive() {
      // Reports active regardless of whether the activity is finishing.
      return true;
    }

    @Override
    public Context getContext() {
      return activity;
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results go to the photo dialog only while it is on screen; otherwise nothing here handles
    // them.
    if (photoDialog != null && photoDialog.isShowing()) {
      photoDialog.handleActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after the default back handling; this path is also reached from the home logo and from
    // sendRequest when no id is set.
    SharedFlags.enabled = true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (TrackApplication) getApplication();
    activity = this;
    prefs = getSharedPreferences("TlpLocalPref", MODE_PRIVATE);
    setContentView(R.layout.activity_manpower_detail);
    container = (LinearLayout) findViewById(R.id.ll_container);
    loader = (ProgressBar) findViewById(R.id.pb_loader);
    findViewById(R.id.header_home_logo).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    // Pixel spacing derived from density and truncated: at density 1.5, spacingSmall is 7 (from
    // 7.5) and spacingLarge is 15; at 2.0 they are 10 and 20.
    density = this.getResources().getDisplayMetrics().density;
    spacingSmall = (int) (5 * density);
    spacingLarge = (int) (10 * density);
    // Loads content or finishes based on the launch intent; onNewIntent repeats this for later
    // intents.
    handleIntent(getIntent());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request codes 2 and 4 are handled; results for any other code are ignored.
    if (requestCode == 2 || requestCode == 4) {
      boolean allow = true;
      // A single denied permission shows the settings prompt and skips the callback. An empty
      // permissions array leaves allow true.
      for (int index = 0; index < permissions.length; index++) {
        if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
          showSettingsDialog(AppUtils.localize(activity, getResources().getString(R.string.open_settings)));
          allow = false;
          break;
        }
      }
      if (allow) {
        if (pendingPermissionCallback != null) {
          // The pending action receives the request code and is cleared so it runs only once; with
          // none pending, a toast asks the user to try again.
          pendingPermissionCallback.onPositionChanged(requestCode);
          pendingPermissionCallback = null;
        } else {
          ToastHelper.getInstance(getContext())
                  .showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.per_recvd_try)), Toast.LENGTH_SHORT);
        }
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  public String getDataId() {
    return dataId;
  }

  /**
   * Takes the page at position 1 from the adapter and casts it to LeaveHistoryFragment, so the tab
   * order in setupTabs must keep the leave list second.
   */
  public void refreshLeaveList() {
    com.melromex.fragment.leave.LeaveHistoryFragment afr =
            (com.melromex.fragment.leave.LeaveHistoryFragment) pager.getAdapter().instantiateItem(pager, 1);
    afr.refreshIfConnected();
  }

  private void showSettingsDialog(String string) {
    // Not cancelable: the user must pick Yes, which opens this app's details page in system
    // settings, or No.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(string)
            .setCancelable(false)
            .setPositiveButton(AppUtils.localize(this, getResources().getString(R.string.yes)), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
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

  // Commands are colon separated: "log_out", "asset:<id>:<customerId>" or "screen:<name>"
  private void handleDeepLink(String command) {
    // For example, asset:42:C7 splits into three parts. asset:42 has only two parts, so it matches
    // no branch and nothing happens; the same holds for any unknown first part.
    String[] parts = command.split(":");
    if (parts[0].equals("log_out")) {
      logout();
    } else if (parts[0].equals("asset") && parts.length > 2) {
      dataId = parts[1];
      String platform = parts[2];
      // parts[2] is compared with the signed-in employee's customer id. A match, or no employee at
      // all, loads the record here using the same logged-in check as handleIntent.
      if (app.getEmployee() == null || app.getEmployee().getCustomerId().equals(platform)) {
        if (!isLoggedIn()) {
          loader.setVisibility(View.VISIBLE);
          refreshCallback.sendRequest(0);
        } else {
          loader.setVisibility(View.VISIBLE);
          sendRequest(0);
        }
      } else {
        // A different customer id hands the full command back to the caller as a result and closes
        // this screen.
        Intent in = new Intent();
        in.putExtra(EXTRA_COMMAND, command);
        setResult(RESULT_OK, in);
        finish();
      }
    } else if (parts[0].equals("screen") && parts.length > 1) {
      // As the task root there is no caller to return to, so the command goes to a newly started
      // BaseActivity; otherwise it is returned as a result, as in the asset case.
      if (isTaskRoot()) {
        Intent intent = new Intent(this, BaseActivity.class);
        intent.putExtra(EXTRA_COMMAND, command);
        startActivity(intent);
        finish();
      } else {
        Intent in = new Intent();
        in.putExtra(EXTRA_COMMAND, command);
        setResult(RESULT_OK, in);
        finish();
      }
    }
  }

  public void setManpower(ManpowerGetResponse manpower) {
    this.manpower = manpower;
  }

  @Override
  public void onSessionExpired(int requestId) {
    logout();
  }

  public void setDataId(String dataId) {
    this.dataId = dataId;
  }

  /**
   * Replaces any message dialog still showing, so only one is on screen at a time.
   */
  public void showMessageDialog(String message) {
    if (messageDialog != null && messageDialog.isShowing()) {
      messageDialog.dismiss();
      messageDialog = null;
    }
    messageDialog = new AttendanceDetailDialog(activity, message);
    messageDialog.show();
  }

  public void showDetailDialog(String dataId) {
    // Any previous detail dialog is dismissed whether or not it is showing, then a new one is
    // built for the given id.
    FullScreenDialog dialog = this.detailDialog;
    if (dialog != null) {
      dialog.dismiss();
      detailDialog = null;
    }
    detailDialog = new ManpowerDialog(this, dataId);
    detailDialog.show();
  }

  @Override
  public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestId) {
    // Hides the loader before validation, so it also clears when the response is rejected.
    loader.setVisibility(View.GONE);
    if (AppUtils.isValidResponse(this, requestInfo, response, activity, true, requestId)) {
      ManpowerGetResponse pad = (ManpowerGetResponse) response;
      // Only the first valid response builds the header and tabs; later ones, such as after
      // onNewIntent or retry, just replace the data and title.
      if (manpower == null) {
        manpower = pad;
        setupHeader();
      } else {
        manpower = pad;
      }
      titleView.setText(manpower.getName());
      setManpower(manpower);
    }
  }

  @Override
  public boolean isActive() {
    // Reports inactive once finish() has been called.
    return !isFinishing();
  }

  private void handleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    // The data extra takes priority over a command extra; with neither, the screen closes at once.
    dataId = intent.getStringExtra("data");
    setDataId(dataId);
    if (dataId != null) {
      if (!isLoggedIn()) {
        loader.setVisibility(View.VISIBLE);
        refreshCallback.sendRequest(0);
      } else {
        loader.setVisibility(View.VISIBLE);
        dataId = intent.getStringExtra("data");
        sendRequest(0);
      }
    } else if (extras != null && extras.getString(EXTRA_COMMAND, null) != null) {
      handleDeepLink(extras.getString(EXTRA_COMMAND, null));
    } else {
      finish();
    }
  }

  @Override
  public void sendRequest(int requestId) {
    // Without an id there is nothing to fetch, so the screen backs out instead.
    if (dataId != null) {
      // Passes this activity as the listener, along with the current employee and id.
      ApiCaller.getInstance().getManpowerDetails(activity, app.getEmployee(), dataId, requestId);
    } else {
      onBackPressed();
    }
  }

  @Override
  public void onStarted() {

  }

  @Override
  public void onFinished() {

  }

  @Override
  public Context getContext() {
    return activity;
  }

  public void showPermissionRequest(boolean isCm, boolean isGl, ImagePickCallback callback) {
    // Only one photo dialog is kept, and this field is what lets onActivityResult pass results on
    // to it.
    if (photoDialog != null) {
      photoDialog.dismiss();
      photoDialog = null;
    }
    photoDialog = new AddPhotoDialog(this, isCm, isGl, callback);
    photoDialog.show();
  }
}
