/*
 * Main screen after login: a drawer menu plus one content container whose fragment is chosen by
 * the selected channel, with header icons whose visibility and click actions depend on which
 * fragment fills the container. The activity also owns the app's dialogs, keeping one field per
 * dialog kind and dismissing the old instance before showing a new one. While resumed, two Handler
 * loops retry background work: manpower sync every 5 seconds and pending punch upload every 20
 * seconds. A punch runs from startPunch through fingerprint and notification checks, location
 * capture, and selfie capture and upload, and ends in LocationSubmitCallback; permission results
 * re-enter that flow through onRequestPermissionsResult. onCreate must set self, trackApp and the
 * database helpers before initViews, which runs only for a logged-in employee.
 */
package com.melromex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.EntitySelectListener;
import com.melromex.network.listener.FilterApplyListener;
import com.melromex.network.listener.ImageListener;
import com.melromex.network.listener.ListSelectListener;
import com.melromex.network.listener.ProductListener;
import com.melromex.api.listener.PromptListener;
import com.melromex.network.listener.ReportFilterListener;
import com.melromex.network.listener.SubFilterListener;
import com.melromex.network.listener.TextListener;
import com.melromex.network.listener.UploadView;
import com.melromex.api.listener.ResultListener;
import com.melromex.callbacks.ActivityResultCallback;
import com.melromex.callback.AuthCallback;
import com.melromex.callbacks.CloseCallback;
import com.melromex.callbacks.DateSetCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.KeyValueCallback;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.callbacks.LocationSubmitCallback;
import com.melromex.callbacks.PlaceRequestCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.callbacks.SelectionCallback;
import com.melromex.callbacks.StringListCallback;
import com.melromex.callbacks.UserCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.AddEmpCustomerDialog;
import com.melromex.dialog.BaseDialog;
import com.melromex.dialog.BroadcastDetailsDialog;
import com.melromex.dialog.BroadcastDialog;
import com.melromex.dialog.CameraDialog;
import com.melromex.dialog.ChatDialog;
import com.melromex.dialog.ChatListDialog;
import com.melromex.dialog.CheckInDialog;
import com.melromex.dialog.CheckInDialog2;
import com.melromex.dialog.CheckInDialog3;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.dialog.CustomerDetailDialog;
import com.melromex.dialog.EntityDetailDialog;
import com.melromex.dialog.ExpenseDetailDialog;
import com.melromex.dialog.ExpenseDetailDialog2;
import com.melromex.dialog.CreateExpenseDialog;
import com.melromex.dialog.FilterListDialog;
import com.melromex.dialog.FingerprintDialog;
import com.melromex.dialog.WorkflowEntityDialog;
import com.melromex.dialog.FormMultiSelectDialog;
import com.melromex.dialog.GroupListDialog;
import com.melromex.dialog.LeaveDetailDialog;
import com.melromex.dialog.LocationCallback;
import com.melromex.dialog.LocationConfirmDialog;
import com.melromex.dialog.LocationDialog;
import com.melromex.dialog.ManpowerDialog;
import com.melromex.dialog.MapDialogFragment;
import com.melromex.dialog.ModuleSelectDialog;
import com.melromex.dialog.MultipleValuesDialog;
import com.melromex.dialog.OrderDetailDialog;
import com.melromex.dialog.OrderDialog;
import com.melromex.dialog.OrderTypeDialog;
import com.melromex.dialog.PlaceSelectDialog;
import com.melromex.dialog.ProductPickerDialog;
import com.melromex.dialog.ProfileDialog;
import com.melromex.dialog.PromptDialog;
import com.melromex.dialog.QrScannerDialog;
import com.melromex.dialog.ReportDialog;
import com.melromex.dialog.ReportFilterDialog2;
import com.melromex.dialog.RetryLocationDialog;
import com.melromex.dialog.ScreenshotDetailDialog;
import com.melromex.dialog.SelectionDialog;
import com.melromex.dialog.TaskDialog;
import com.melromex.dialog.TaskDialog2;
import com.melromex.dialog.TaskRouteMapDialog;
import com.melromex.dialog.TaskTypeDialog;
import com.melromex.dialog.TaskTypeDialog2;
import com.melromex.dialog.TaskTypeDialog3;
import com.melromex.dialog.TextInputDialog;
import com.melromex.dialog.TicketUpdateDialog;
import com.melromex.dialog.WebViewDialog;
import com.melromex.fragment.AttendanceReportFragment;
import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.BroadcastListFragment;
import com.melromex.fragment.ChatListFragment;
import com.melromex.fragment.DashboardFragment;
import com.melromex.fragment.TaskFilterFragment;
import com.melromex.fragment.HolidayFragment;
import com.melromex.fragment.LeaveTabsFragment;
import com.melromex.fragment.ManpowerFragment;
import com.melromex.fragment.MenuFragment;
import com.melromex.fragment.OrdersFragment;
import com.melromex.fragment.ReportsFragment;
import com.melromex.fragment.SettingsFragment;
import com.melromex.fragment.TaskFragment;
import com.melromex.fragment.TeamFragment;
import com.melromex.fragment.TicketFragment;
import com.melromex.fragment.TracksFragment;
import com.melromex.fragment.WebViewFragment;
import com.melromex.fragment.calls.CallLogTabsFragment;
import com.melromex.fragment.customer.CustomerFragment;
import com.melromex.fragment.customernotes.LeadsFragment;
import com.melromex.fragment.employeeinsight.EmployeeInsightFragment;
import com.melromex.fragment.employeeinsight.ScreenshotFragment;
import com.melromex.fragment.expensemanager.ExpenseFilterFragment;
import com.melromex.fragment.leave2.LeaveListFragment;
import com.melromex.fragment.teamtask.TeamTaskFragment;
import com.melromex.fragment.workflow.WorkflowEntityListFragment;
import com.melromex.fragment.workflow.WorkflowTabFragment;
import com.melromex.helper.AddPhotoDialog;
import com.melromex.helper.AppPreferences;
import com.melromex.helper.DateFilterDialog;
import com.melromex.helper.DateFormats;
import com.melromex.helper.ImageUtils;
import com.melromex.helper.LocationUtils;
import com.melromex.helper.ManpowerDbHelper;
import com.melromex.helper.PermissionUtils;
import com.melromex.helper.PunchDbHelper;
import com.melromex.location.config.LocationPriority;
import com.melromex.location.provider.GpsLocationProvider;
import com.melromex.model.BroadcastList;
import com.melromex.model.ChatList;
import com.melromex.model.CheckButton;
import com.melromex.model.Customer;
import com.melromex.model.Expense;
import com.melromex.model.FormDetails;
import com.melromex.model.GenericSubFilter;
import com.melromex.model.KeyValue;
import com.melromex.model.LeaveList;
import com.melromex.model.MapModel;
import com.melromex.model.MulImageData;
import com.melromex.model.OrderGetResponse;
import com.melromex.model.Place;
import com.melromex.model.Product;
import com.melromex.model.ReportSelectFilter;
import com.melromex.model.Task;
import com.melromex.model.TaskType;
import com.melromex.model.TypeOrder;
import com.melromex.model.User;
import com.melromex.push.PushReceiver;
import com.melromex.request.PlaceRequest;
import com.melromex.request.PunchInOut;
import com.melromex.response.AppChannel;
import com.melromex.response.ChannelType;
import com.melromex.response.GenericResponse;
import com.melromex.response.PunchResponse;
import com.melromex.response.ScreenshotItem;
import com.melromex.service.MelromexDbHelper;
import com.melromex.sync.ManpowerSyncTask;
import com.melromex.sync.PendingPunchUploader;
import com.melromex.sync.SyncCallback;
import com.melromex.trackwick.R;
import com.melromex.upload.ImageUploader;
import com.melromex.views.FontTextView;
import com.melromex.views.ProgressHost;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the callback interfaces that its dialogs, helpers and network calls report back to,
 * so a dialog built with this activity as its listener lands in one of the methods below. The
 * punch flow uses onLocationReady, onImageCaptured, onImageSaved and onPositionChanged.
 */
public class BaseActivity extends FragmentActivity implements PlaceRequestCallback, ProgressHost, View.OnClickListener, UploadView, ImageListener, LocationCallback, PositionCallback, DateSetCallback {
    /**
     * Intent extra key for a notification action string. handleIntent reads it from launch and new
     * intents, and onActivityResult reads it from the result of request code 1, the
     * TeamDetailActivity started in handleChannelAction.
     */
    public static String EXTRA_NOTIFICATION_ACTION = "mx-ext";
    /**
     * Header views are public so fragments can toggle them, but openChannel resets most of their
     * visibility each time a channel is opened.
     */
    public View headerLayout;
    /**
     * Shared by the enrolment prompt in checkFingerprint and the retry prompt in uploadPunchImage;
     * a new prompt overwrites the reference.
     */
    private ConfirmDialog confirmDialog;
    public TextView titleText;
    private FontTextView rightSideText;
    public LeaveTabsFragment leaveTabsFragment;
    private GroupListDialog groupListDialog;
    private ModuleSelectDialog moduleSelectDialog;
    /**
     * Pixel paddings computed in onCreate from screen density as 5 and 10 density-independent
     * pixels, for example 10 and 20 pixels at density 2.0.
     */
    public int iconPaddingSmall;
    public int iconPaddingLarge;
    private TextInputDialog textInputDialog;
    /**
     * Holds the TaskTypeDialog opened by showMultipleValuesDialog, not the dialog from
     * showMultiSelectDialog, which is kept in multiSelectDialog.
     */
    TaskTypeDialog multipleValuesDialog;
    private PromptDialog promptDialog;
    public ImageView calendarIcon;
    private ReportsFragment reportsFragment;
    public ImageView listIcon;
    private ScreenshotDetailDialog screenshotDetailDialog;
    public ImageView routeIcon;
    private EntityDetailDialog entityDetailDialog;
    public ImageView doneIcon;
    private ManpowerFragment manpowerFragment;
    private ManpowerDialog manpowerDialog;
    public ImageView filterIcon;
    private TeamFragment teamFragment;
    public ImageView searchIcon;
    private TicketFragment ticketFragment;
    public ImageView createIcon;
    private BroadcastListFragment broadcastListFragment;
    public ImageView refreshIcon;
    private BroadcastDetailsDialog broadcastDetailsDialog;
    public ImageView expenseGroupIcon;
    private BroadcastDialog broadcastDialog;
    public ImageView menuIcon;
    private TicketUpdateDialog ticketUpdateDialog;
    /**
     * The database helpers come from getInstance in onCreate and are closed by releaseResources on
     * logout.
     */
    public PunchDbHelper punchDbHelper;
    public ManpowerDbHelper manpowerDbHelper;
    /**
     * Request body sent again by onRetry when the punch call with request code 2 is retried.
     */
    private PunchInOut punchRequest;
    /**
     * Last receiver in onActivityResult. It is reached only when the request code is neither 1438
     * nor 1 and neither the chat dialog nor the photo dialog is showing.
     */
    public ActivityResultCallback activityResultCallback;
    /**
     * Built lazily by showUploadDialog and reused until dismissUploadDialog clears it.
     */
    private Dialog uploadDialog;
    /**
     * Date behind the right-hand header text. initViews sets it to now, onDateSet replaces it, and
     * the tracks date picker receives it from the tv_right_side click.
     */
    public Calendar calendar;
    private FormMultiSelectDialog filterListDialog;
    protected float density;
    /**
     * Created in initViews, so it is null when onCreate redirected to StartActivity. It keeps
     * punch state across permission prompts and uploads: location, image path, distance report,
     * task flag and upload request id.
     */
    private AppPreferences sessionManager;
    /**
     * Uploads punch selfies and is also handed to every ManpowerSyncTask.
     */
    private ImageUploader imageUploader;
    /**
     * Receiver of the punch flow's result, set by startPunch and startSelfiePunch.
     * onLocationReady, onImageSaved and the submit lambda in ensureLocationAndCapture report to
     * it, and onLocationReady submits nothing while it is null.
     */
    private LocationSubmitCallback locationSubmitCallback;
    /**
     * Holds the AddEmpCustomerDialog from the showCheckInDialog overloads. The contact-picker
     * result registered in onCreate writes into it, and onRequestPermissionsResult and the
     * six-argument onLocationReady forward location events to it.
     */
    private AddEmpCustomerDialog checkInDialog;
    /**
     * Set to this in onCreate and used as the Context inside anonymous callbacks.
     */
    BaseActivity self;
    private WorkflowEntityDialog followUpDialog;
    /**
     * Channel whose page is shown; openChannel, selectChannel and openChannelById set it. Dismiss
     * listeners and updateLeaveFilterIcon read its type to decide whether to refresh, and it stays
     * null until the first channel is opened.
     */
    private AppChannel currentChannel;
    private WebViewFragment webViewFragment;
    /**
     * Taken from the layout in initViews; onPause and onBackPressed close its start drawer.
     */
    private DrawerLayout drawerLayout;
    private CustomerDetailDialog customerDetailDialog;
    private SettingsFragment settingsFragment;
    private TaskDialog taskDialog;
    /**
     * Drawer menu declared in the layout; selectChannel, openChannelById and the module dialog
     * move its selection.
     */
    private MenuFragment menuFragment;
    private TeamTaskFragment teamTaskFragment;
    private TrackManager trackManager;
    private ExpenseFilterFragment teamExpenseFragment;
    private ProfileDialog profileDialog;
    private LeaveListFragment teamLeaveFragment;
    private TaskFragment taskFragment;
    private ExpenseDetailDialog teamExpenseDetailDialog;
    /**
     * Page opened for employee_expense channels, typed TaskFilterFragment; the expense dialogs
     * below reload it when they close.
     */
    private TaskFilterFragment expenseTabsFragment;
    private CustomerFragment customerFragment;
    private TaskDialog2 taskDialog2;
    private WorkflowEntityListFragment workflowEntityListFragment;
    private TaskTypeDialog3 taskTypeDialog;
    private WorkflowTabFragment workflowTabFragment;
    private PlaceSelectDialog placeSelectDialog;
    private LeadsFragment leadsFragment;
    private CreateExpenseDialog expenseDialog;
    /**
     * The CheckInDialog2 opened by showFormMultiSelectDialog; location permission results and
     * location fixes are forwarded to it.
     */
    private CheckInDialog2 formMultiSelectDialog;
    private ExpenseDetailDialog2 expenseDetailDialog;
    private AddPhotoDialog addPhotoDialog;
    private OrderDetailDialog orderDetailDialog;
    /**
     * The CheckInDialog opened by showCheckInDialog2.
     */
    private CheckInDialog checkInDialog2;
    private HolidayFragment holidayFragment;
    private CheckInDialog3 checkInDialog3;
    private ChatListFragment chatListFragment;
    private TracksFragment tracksFragment;
    private DashboardFragment dashboardFragment;
    private EmployeeInsightFragment employeeInsightFragment;
    private ChatDialog chatDialog;
    private ScreenshotFragment screenshotFragment;
    private ChatListDialog chatUserListDialog;
    private AttendanceReportFragment attendanceReportFragment;
    private CallLogTabsFragment callLogTabsFragment;
    /**
     * The location, camera and retry dialogs are all dismissed and cleared in onPause by
     * dismissLocationDialogs.
     */
    private LocationDialog locationDialog;
    private MelromexDbHelper melromexDbHelper;
    private CameraDialog cameraDialog;
    private ReportDialog reportDialog;
    private RetryLocationDialog retryLocationDialog;
    private QrScannerDialog qrScannerDialog;
    private LeaveDetailDialog leaveDetailDialog;
    private OrdersFragment ordersFragment;
    private FilterListDialog subFilterDialog;
    private OrderDialog orderDialog;
    private FingerprintDialog fingerprintDialog;
    /**
     * One-shot receiver for granted permissions in the second group and in the request-code-2
     * block of onRequestPermissionsResult. It is cleared after one call, and handleStartPunch sets
     * it to this activity before asking for camera permission.
     */
    public PositionCallback positionCallback;
    private OrderTypeDialog orderTypeDialog;
    private ReportFilterDialog2 reportFilterDialog;
    private ProductPickerDialog productPickerDialog;
    private MultipleValuesDialog multiSelectDialog;
    /**
     * Application object holding employee, config and session state; set first in onCreate because
     * nearly every method reads it.
     */
    public TrackApplication trackApp;
    private SelectionDialog selectionDialog;
    /**
     * Opened in onCreate as "TlpLocalPref" with mode 0, which is Context.MODE_PRIVATE.
     */
    public SharedPreferences prefs = null;
    /**
     * Read by the chat user list dismiss listener, which refreshes the chat list only when this is
     * true.
     */
    public boolean isResumed = false;
    /**
     * Registered in onStart for broadcasts whose action is the package name and unregistered in
     * onStop, so it receives only while the activity is started.
     */
    private final PushReceiver networkReceiver = new PushReceiver();
    /**
     * Both handlers are created with the activity on the main thread, so their tasks run on the
     * main looper.
     */
    private final Handler manpowerHandler = new Handler();
    private final Handler offlineHandler = new Handler();
    /**
     * One toggle shared by the manpower and broadcast search icons; see the iv_search case in
     * onClick.
     */
    private boolean isSearchToggled = false;
    /**
     * Raised and lowered by the sync callbacks; the loop tasks check them so that no new run
     * starts while one is still in progress.
     */
    private final AtomicBoolean isOfflineSyncRunning = new AtomicBoolean(false);
    private final AtomicBoolean isManpowerSyncRunning = new AtomicBoolean(false);
    /**
     * Registered in onCreate and passed to every AddEmpCustomerDialog, so the dialog can launch a
     * contact picker whose result returns to the lambda in onCreate.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = null;
    /**
     * Self-rescheduling manpower sync. Each tick starts one ManpowerSyncTask when the network is
     * up and no run is active, then reposts itself 5 seconds later while the employee is a
     * manpower user. The loop stops through cancelPendingTasks or when the employee loses that
     * flag.
     */
    private final Runnable manpowerSyncTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (AppUtils.isNetworkAvailable(BaseActivity.this.self) && !BaseActivity.this.isManpowerSyncRunning.get()) {
                    AppUtils.runTask(new ManpowerSyncTask(new SyncCallback() {
                        @Override
                        public void onSyncStarted() {
                            // The task raises the flag when it starts and lowers it when it
                            // finishes, whatever the outcome; a tick in between sees it raised and
                            // starts nothing.
                            BaseActivity.this.isManpowerSyncRunning.set(true);
                        }

                        @Override
                        public void onDataUpdated(String error) {
                            // Errors reach the manpower page only while a manpower channel is
                            // current; otherwise they are dropped. currentChannel must already be
                            // set when the callback arrives.
                            if (error != null && BaseActivity.this.currentChannel.getChannelType() == ChannelType.employee_manpower
                                    && BaseActivity.this.manpowerFragment != null) {
                                BaseActivity.this.manpowerFragment.showError(error);
                            }
                        }

                        @Override
                        public void onSyncFinished(boolean success) {
                            BaseActivity.this.isManpowerSyncRunning.set(false);
                        }
                    }, BaseActivity.this.self, BaseActivity.this.trackApp.getEmployee(), BaseActivity.this.imageUploader,
                            BaseActivity.this.trackApp, BaseActivity.this.sessionManager), new String[0]);
                }
            } finally {
                // Removing queued copies first keeps at most one post waiting, even when
                // schedulePeriodicTasks posted this task while another copy was already queued.
                BaseActivity.this.manpowerHandler.removeCallbacks(BaseActivity.this.manpowerSyncTask);
                TrackApplication app = BaseActivity.this.trackApp;
                // The chain ends when there is no employee or the employee is not a manpower user;
                // the next onResume posts it again through schedulePeriodicTasks.
                if (app != null && app.getEmployee() != null && BaseActivity.this.trackApp.getEmployee().isManpower()) {
                    BaseActivity.this.manpowerHandler.postDelayed(BaseActivity.this.manpowerSyncTask, 5000L);
                }
            }
        }
    };
    /**
     * Same loop shape as the manpower task, every 20 seconds while the employee is marked offline;
     * each tick hands the work to runOfflineSync.
     */
    private final Runnable offlineSyncTask = new Runnable() {
        @Override
        public void run() {
            try {
                BaseActivity.this.runOfflineSync();
            } finally {
                BaseActivity.this.offlineHandler.removeCallbacks(BaseActivity.this.offlineSyncTask);
                TrackApplication app = BaseActivity.this.trackApp;
                // Ticks continue only while the employee's offline flag is set; triggerOfflineSync
                // can still post a single run at any time.
                if (app != null && app.getEmployee() != null && BaseActivity.this.trackApp.getEmployee().isOffline()) {
                    BaseActivity.this.offlineHandler.postDelayed(BaseActivity.this.offlineSyncTask, 20000L);
                }
            }
        }
    };
    private final Handler locationTimeoutHandler = new Handler();
    /**
     * Handle of the latest fetchLocation request, kept so the timeout task can stop it.
     */
    private ManagerFactory.ProviderHandle locationRequest;
    /**
     * Runs 20 seconds after fetchLocation starts unless a fix arrives first. It stops the request,
     * hides the progress and shows the no-location and try-again texts as one toast.
     */
    Runnable locationTimeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (BaseActivity.this.locationRequest != null) {
                    BaseActivity.this.locationRequest.stop();
                    BaseActivity.this.locationRequest = null;
                }
                AppUtils.dismissProgress(BaseActivity.this.self);
                ToastHelper.getInstance(BaseActivity.this.self)
                        .showWithDuration(AppUtils.translate(BaseActivity.this.self,
                        BaseActivity.this.getResources().getString(R.string.no_location_found))
                        + " " + AppUtils.translate(BaseActivity.this.self,
                        BaseActivity.this.getResources().getString(R.string.try_again)), Toast.LENGTH_SHORT);
            } finally {
                BaseActivity.this.locationTimeoutHandler.removeCallbacks(BaseActivity.this.locationTimeoutTask);
            }
        }
    };

    /**
     * Asks for READ_CALL_LOG with request code 119 when not yet granted; the answer is handled in
     * the second group of onRequestPermissionsResult.
     */
    private void requestCallLogPermission() {
        if (!isCallLogPermissionGranted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_CALL_LOG"}, 119);
        }
    }

    /**
     * Runs on every onResume. If the app is not exempt from battery optimization, it opens the
     * system exemption prompt with request code 1438, and onActivityResult toasts whether
     * optimization is now off. Any exception, such as no activity handling the intent, is dropped
     * so that resuming continues.
     */
    private void requestIgnoreBatteryOptimization() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String packageName = getPackageName();
                if (!((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(packageName)) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivityForResult(intent, 1438);
                }
            }
        } catch (Exception e) {
        }
    }

    // Returns true when a fingerprint step was started and the punch flow has to wait for it
    private boolean checkFingerprint() {
        // The check applies only when the employee has fingerprint enabled and the device runs
        // Android M or later. Otherwise, or without a sensor, the method returns false and the
        // punch goes on.
        if (trackApp.getEmployee().isFpEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                // Inside this block isFpEnable is true, so the left side is false and this branch
                // is taken exactly when no fingerprint is enrolled.
                if (!trackApp.getEmployee().isFpEnable() && !trackApp.getEmployee().isFpForce()
                        || !fingerprintManager.hasEnrolledFingerprints()) {
                    // With forcing on and nothing enrolled, the punch stops and a confirm dialog
                    // offers the security settings. Without forcing, the method falls through to
                    // false and the punch proceeds without a fingerprint.
                    if (trackApp.getEmployee().isFpForce() && !fingerprintManager.hasEnrolledFingerprints()) {
                        ResultListener resultListener = new ResultListener() {
                            @Override
                            public void onStop() {
                                BaseActivity.this.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                            }

                            @Override
                            public void onStart() {
                            }
                        };
                        String title = AppUtils.translate(self, getResources().getString(R.string.auth));
                        String message = AppUtils.translate(self, getResources().getString(R.string.ps_set_fp_setting));
                        confirmDialog = ConfirmDialog.createConfirmWithLabel(resultListener, title, message,
                                AppUtils.translate(self, self.getResources().getString(R.string.proceed)));
                        confirmDialog.show(self.getSupportFragmentManager(),
                                AppUtils.translate(self, getResources().getString(R.string.confirm)));
                        return true;
                    }
                } else if (ContextCompat.checkSelfPermission(this, "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED) {
                    showFingerprintDialog(new LocationRetryHandler());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On Android 13 and later without notification permission, requests it with code 120 and
     * returns true so startPunch stops. A grant then calls positionCallback if one is set;
     * otherwise a toast asks the user to try again.
     */
    private boolean requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(self, new String[]{"android.permission.POST_NOTIFICATIONS"}, 120);
            return true;
        }
        return false;
    }

    // Action format: "log_out" or "<prefix>:<channelId>:<data>[:<subTab>]"
    private void handleNotificationAction(String action) {
        // Example: "x:7:55:2" splits into four parts and opens channel "7" with data "55" and
        // sub-tab "2"; "x:7:55" passes a null sub-tab. Fewer than three parts do nothing unless
        // the first part is "log_out".
        String[] parts = action.split(":");
        if (parts[0].equals("log_out")) {
            onLogout();
        } else if (parts.length > 3) {
            openChannelById(parts[1], parts[2], parts[3]);
        } else if (parts.length > 2) {
            openChannelById(parts[1], parts[2], null);
        }
    }

    private void popBackStackToRoot() {
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so popping to the first entry
        // inclusive empties the whole back stack, and each page switch starts from a clean stack.
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), 1);
        }
    }

    /**
     * Called from onPause so that no location, retry or camera dialog is left when the user
     * returns; the location dialog gets finishDialog before it is dismissed.
     */
    private void dismissLocationDialogs() {
        if (retryLocationDialog != null && retryLocationDialog.isShowing()) {
            retryLocationDialog.dismiss();
            retryLocationDialog = null;
        }
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.finishDialog();
            locationDialog.dismiss();
            locationDialog = null;
        }
        if (cameraDialog != null && cameraDialog.isShowing()) {
            cameraDialog.dismiss();
            cameraDialog = null;
        }
    }

    /**
     * Requires the employee to have at least one channel; handleIntent and openChannelById use it
     * as the fallback page.
     */
    private AppChannel getFirstChannel() {
        return trackApp.getEmployee().getChannels().get(0);
    }

    /**
     * Must run after onCreate has set self and trackApp and after setContentView, since it looks
     * up the header views. All pages are created once here and kept, because the rest of the class
     * picks actions by comparing the container's fragment with these exact instances.
     */
    private void initViews() {
        sessionManager = new AppPreferences(self);
        headerLayout = findViewById(R.id.header_layout);
        titleText = (TextView) findViewById(com.facebook.stetho.R.id.title);
        calendarIcon = (ImageView) findViewById(R.id.iv_calendar);
        expenseGroupIcon = (ImageView) findViewById(R.id.iv_expense_group);
        refreshIcon = (ImageView) findViewById(R.id.iv_refresh);
        routeIcon = (ImageView) findViewById(R.id.iv_route);
        doneIcon = (ImageView) findViewById(R.id.iv_done);
        listIcon = (ImageView) findViewById(R.id.iv_list);
        filterIcon = (ImageView) findViewById(R.id.iv_filter);
        menuIcon = (ImageView) findViewById(R.id.iv_menu);
        searchIcon = (ImageView) findViewById(R.id.iv_search);
        createIcon = (ImageView) findViewById(R.id.iv_create);
        rightSideText = (FontTextView) findViewById(R.id.tv_right_side);
        searchIcon.setOnClickListener(this);
        calendarIcon.setOnClickListener(this);
        expenseGroupIcon.setOnClickListener(this);
        refreshIcon.setOnClickListener(this);
        filterIcon.setOnClickListener(this);
        menuIcon.setOnClickListener(this);
        listIcon.setOnClickListener(this);
        routeIcon.setOnClickListener(this);
        doneIcon.setOnClickListener(this);
        createIcon.setOnClickListener(this);
        rightSideText.setOnClickListener(this);
        findViewById(R.id.header_location).setOnClickListener(this);
        // The drawer menu fragment is declared in the layout, so it is found by id rather than
        // created.
        menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuFragment.setupDrawer(R.id.navigation_drawer, drawerLayout, findViewById(R.id.header_home_logo));
        leaveTabsFragment = new LeaveTabsFragment();
        settingsFragment = new SettingsFragment();
        taskFragment = new TaskFragment();
        attendanceReportFragment = new AttendanceReportFragment();
        expenseTabsFragment = new TaskFilterFragment();
        holidayFragment = new HolidayFragment();
        ordersFragment = new OrdersFragment();
        chatListFragment = new ChatListFragment();
        manpowerFragment = new ManpowerFragment();
        teamFragment = new TeamFragment();
        ticketFragment = new TicketFragment();
        broadcastListFragment = new BroadcastListFragment();
        webViewFragment = new WebViewFragment();
        reportsFragment = new ReportsFragment();
        customerFragment = new CustomerFragment();
        workflowEntityListFragment = new WorkflowEntityListFragment();
        workflowTabFragment = new WorkflowTabFragment();
        leadsFragment = new LeadsFragment();
        teamTaskFragment = new TeamTaskFragment();
        teamExpenseFragment = new ExpenseFilterFragment();
        teamLeaveFragment = new LeaveListFragment();
        tracksFragment = new TracksFragment();
        screenshotFragment = new ScreenshotFragment();
        employeeInsightFragment = new EmployeeInsightFragment();
        dashboardFragment = new DashboardFragment();
        callLogTabsFragment = new CallLogTabsFragment();
        // The first channel decides the start page; if it has sub-channels, its first sub-channel
        // opens instead. openChannel runs only after every page fragment above exists.
        AppChannel channel = trackApp.getEmployee().getChannels().get(0);
        if (channel.getSubChannel() != null && !channel.getSubChannel().isEmpty()) {
            openChannel(channel.getSubChannel().get(0));
        } else {
            openChannel(channel);
        }
        calendar = Calendar.getInstance();
        // The ui bg flag swaps the two header colors. When it is true the header takes bg and the
        // icons and texts take slider; otherwise the roles are reversed. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        if (trackApp.getConfig().getUi().isBg()) {
            AppUtils.setBackgroundColor(trackApp.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            ((ImageView) findViewById(R.id.btnHome))
                    .setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            calendarIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            expenseGroupIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            refreshIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            searchIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            filterIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            menuIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            routeIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            doneIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider(), titleText);
            listIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider(), rightSideText);
        } else {
            AppUtils.setBackgroundColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            ((ImageView) findViewById(R.id.btnHome))
                    .setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            calendarIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            expenseGroupIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            refreshIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            filterIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            menuIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            routeIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            doneIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(trackApp.getConfig().getUi().getColors().getHeader().getBg(), titleText);
            listIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            searchIcon.setColorFilter(Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(trackApp.getConfig().getUi().getColors().getHeader().getBg(), rightSideText);
        }
        // Tracking starts as soon as the main screen is built, using the employee's tracker id,
        // session id and account title.
        trackManager = TrackManager.initWithActivity(self, trackApp.getEmployee().getnMsg(), trackApp.getEmployee().getTrackerId(),
                trackApp.getEmployee().getAppSessionId(), trackApp.getEmployee().getAccountTitle());
        trackManager.startTracking();
        // A launch intent carrying a notification action is handled after the first page is open;
        // without one nothing more happens, because isNewIntent is false.
        handleIntent(getIntent(), false);
        // Call-log permission is requested only when both the employee setting and the app's
        // callLogEnabled flag are on.
        if (trackApp.getEmployee().isCallLog() && trackApp.callLogEnabled) {
            requestCallLogPermission();
        }
    }

    /**
     * ConfirmDialog reports confirmation through onStop, so confirming here closes the activity.
     */
    private void showExitConfirmation() {
        ConfirmDialog.createConfirmWithLabel(new ResultListener() {
            @Override
            public void onStop() {
                BaseActivity.this.self.finish();
                BaseActivity.this.finish();
            }

            @Override
            public void onStart() {
            }
        }, AppUtils.translate(self, getResources().getString(R.string.are_sure)),
                AppUtils.translate(self, getResources().getString(R.string.Please_close_app)), null)
                .show(getSupportFragmentManager(), AppUtils.translate(self, getResources().getString(R.string.confirm)));
    }

    /**
     * Starts one PendingPunchUploader when online and no upload is running. In every case the
     * dashboard count is refreshed right away with syncFinished false, and it is refreshed again
     * with true when the upload finishes.
     */
    private void runOfflineSync() {
        if (AppUtils.isNetworkAvailable(self) && !isOfflineSyncRunning.get()) {
            AppUtils.runTask(new PendingPunchUploader(new SyncCallback() {
                @Override
                public void onSyncStarted() {
                    BaseActivity.this.isOfflineSyncRunning.set(true);
                }

                @Override
                public void onSyncFinished(boolean success) {
                    BaseActivity.this.isOfflineSyncRunning.set(false);
                    BaseActivity.this.refreshOfflineData(true);
                }

                @Override
                public void onDataUpdated(String error) {
                }
            }, self, trackApp.getEmployee()), new String[0]);
        } else {
            Log.e("Offline data", "Not connected or Thread already in progress");
        }
        refreshOfflineData(false);
    }

    /**
     * Only onLogout calls this. It stops both loops before closing the three database helpers, so
     * no queued tick can reach a closed helper.
     */
    private void releaseResources() {
        cancelPendingTasks();
        if (punchDbHelper != null) {
            punchDbHelper.close();
        }
        if (melromexDbHelper != null) {
            melromexDbHelper.close();
        }
        if (manpowerDbHelper != null) {
            manpowerDbHelper.close();
        }
    }

    private void cancelPendingTasks() {
        if (manpowerHandler != null) {
            manpowerHandler.removeCallbacks(manpowerSyncTask);
        }
        if (offlineHandler != null) {
            offlineHandler.removeCallbacks(offlineSyncTask);
        }
    }

    /**
     * Resumes chat refreshing while the chat list page is shown: the open chat dialog if it is
     * showing, otherwise the list, but only when the chat user list dialog is not open.
     */
    private void refreshOnResume() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (chatListFragment != null && fragment instanceof ChatListFragment) {
            if (chatDialog != null && chatDialog.isShowing()) {
                chatDialog.startRefresh();
            } else if (chatUserListDialog == null) {
                chatListFragment.restartRefresh();
            }
        }
    }

    /**
     * Posts both tasks immediately from onResume. Each reposts itself only while its employee flag
     * holds, and onPause removes them.
     */
    private void schedulePeriodicTasks() {
        manpowerHandler.post(manpowerSyncTask);
        offlineHandler.post(offlineSyncTask);
    }

    /**
     * Mirror of refreshOnResume for onPause; here an existing chat dialog is stopped even when it
     * is not showing.
     */
    private void refreshOnPause() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (chatListFragment != null && fragment instanceof ChatListFragment) {
            if (chatDialog != null) {
                chatDialog.stopRefresh();
            } else if (chatUserListDialog == null) {
                chatListFragment.cancelRefresh();
            }
        }
    }

    /**
     * Local logout: the stored login id and key are written back so they are kept, the API client
     * is reset and the user cleared. LoginActivity then opens as the root of a new task, which
     * clears this task, and the activity finishes.
     */
    public void logoutAndClearSession() {
        sessionManager.saveLoginId(sessionManager.getLoginId());
        sessionManager.saveLoginKey(sessionManager.getLoginKey());
        ApiCaller.getInstance().reset(this);
        trackApp.setUser(null);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void refreshMenu() {
        if (menuFragment != null) {
            menuFragment.refreshProfile();
        }
    }

    /**
     * Posts one immediate run; because the task removes queued copies before reposting, this does
     * not start a second loop.
     */
    public void triggerOfflineSync() {
        offlineHandler.post(offlineSyncTask);
    }

    /**
     * Removes the queued tick; a run already executing still reposts itself at its end if the
     * offline flag holds.
     */
    public void stopOfflineTimer() {
        offlineHandler.removeCallbacks(offlineSyncTask);
    }

    /**
     * Repeats the location step after a saved image, using the path and tag that onImageSaved
     * stored; nothing happens until both are stored. The arguments match onImageSaved's own call,
     * with the path as the message and isMpLoc choosing the submit callback.
     */
    public void retryLocationUpdate() {
        if (sessionManager != null && sessionManager.getImageUrl() != null && sessionManager.getDistanceReport() != null) {
            ensureLocationAndCapture(null, null, null, true, sessionManager.getImageUrl(), trackApp.getEmployee().isMpLoc(),
                    sessionManager.getDistanceReport(), false);
        }
    }

    public void reloadTeamLeave() {
        if (teamLeaveFragment != null) {
            teamLeaveFragment.reloadLeaves();
        }
    }

    public void reloadMenuFragment() {
        if (menuFragment != null) {
            menuFragment.reloadMenu();
        }
    }

    /**
     * Shows the calendar date in the long format at the right of the header, or hides that text
     * when there is no calendar.
     */
    public void updateDateHeader() {
        if (calendar != null) {
            rightSideText.setText(DateFormats.longDateFormat.format(calendar.getTimeInMillis()));
            rightSideText.setVisibility(View.VISIBLE);
        } else {
            rightSideText.setVisibility(View.GONE);
        }
    }

    public void startTrackManager() {
        if (trackManager != null) {
            trackManager.startTracking();
        }
    }

    /**
     * Pattern shared by the page switchers: clear the back stack, then replace the container's
     * fragment with this page, or refresh the page if it is already shown. commitNow applies the
     * change before returning, so openChannel and later findFragmentById calls see the new page.
     */
    public void showAttendanceFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != attendanceReportFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, attendanceReportFragment);
            transaction.commitNow();
        } else {
            ((AttendanceReportFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for employee_broadcast channels; its search toggle is the iv_search case in onClick.
     */
    public void showBroadcastFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != broadcastListFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, broadcastListFragment);
            transaction.commitNow();
        } else {
            ((BroadcastListFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for call_log channels.
     */
    public void showCallLogFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != callLogTabsFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, callLogTabsFragment);
            transaction.commitNow();
        } else {
            ((CallLogTabsFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Always replaces any previous chat user list dialog. The dismiss listener nulls the field,
     * which refreshOnResume and refreshOnPause read as the list dialog being closed, and it
     * refreshes the chat list when the activity is resumed and the chat page is shown.
     */
    public void showChatUserListDialog() {
        if (chatUserListDialog != null) {
            chatUserListDialog.dismiss();
            chatUserListDialog = null;
        }
        chatUserListDialog = new ChatListDialog(this);
        chatUserListDialog.show();
        chatUserListDialog.setOnDismissListener(dialogInterface -> {
            chatUserListDialog = null;
            if (isResumed && getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatListFragment) {
                chatListFragment.refreshList();
            }
        });
    }

    /**
     * Page for employee_customer channels; its filter opens from the iv_filter case.
     */
    public void showCustomerFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != customerFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, customerFragment);
            transaction.commitNow();
        } else {
            ((CustomerFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for employee_tracks channels. The filter icon and date text are hidden before the
     * switch; the date text appears through updateDateHeader once a date is set.
     */
    public void showTracksFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        filterIcon.setVisibility(View.GONE);
        rightSideText.setVisibility(View.GONE);
        if (fragment != tracksFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, tracksFragment);
            transaction.commitNow();
        } else {
            ((TracksFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for employee_manpower channels; manpowerSyncTask reports errors to this instance.
     */
    public void showManpowerFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != manpowerFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, manpowerFragment);
            transaction.commitNow();
        } else {
            ((ManpowerFragment) fragment).refreshIfConnected();
        }
    }

    // A null id opens the form empty, to create a manpower record; an id opens that record.
    public void openManpowerForm(String id) {
        // Any open form is dismissed first, so only one manpower form is open at a time.
        if (manpowerDialog != null) {
            manpowerDialog.dismiss();
            manpowerDialog = null;
        }
        manpowerDialog = new ManpowerDialog(this, id);
        manpowerDialog.show();
    }

    public void showFilterIcon() {
        filterIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Page for employee_team_leave channels; reloadTeamLeave reaches the same instance.
     */
    public void showTeamLeaveFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != teamLeaveFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, teamLeaveFragment);
            transaction.commitNow();
        } else {
            ((LeaveListFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for employee_holiday channels, where the calendar and list icons switch its view mode.
     */
    public void showHolidayFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != holidayFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, holidayFragment);
            transaction.commitNow();
        } else {
            ((HolidayFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for home channels; onBackPressed returns here through selectChannel before offering
     * exit.
     */
    public void showHomeFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != dashboardFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, dashboardFragment);
            transaction.commitNow();
        } else {
            ((DashboardFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for emp_leads channels.
     */
    public void showLeadsFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != leadsFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, leadsFragment);
            transaction.commitNow();
        } else {
            ((LeadsFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for employee_team_expense channels; closing a team expense detail refreshes it.
     */
    public void showTeamExpenseFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != teamExpenseFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, teamExpenseFragment);
            transaction.commitNow();
        } else {
            ((ExpenseFilterFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for employee_team channels.
     */
    public void showTeamFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != teamFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, teamFragment);
            transaction.commitNow();
        } else {
            ((TeamFragment) fragment).refreshIfConnected();
        }
    }

    public void showMenuIcon() {
        menuIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Page for employee_message channels; the chat refresh in onResume and onPause applies only
     * while this page is shown.
     */
    public void showMessageFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != chatListFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, chatListFragment);
            transaction.commitNow();
        } else {
            ((ChatListFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * On a module pick, the module is stored, the menu reloaded, and the first channel (or its
     * first sub-channel) selected through the menu. The dialog opens with the module currently
     * saved in the session.
     */
    public void showModuleSelectDialog() {
        if (moduleSelectDialog != null && moduleSelectDialog.isShowing()) {
            moduleSelectDialog.dismiss();
            moduleSelectDialog = null;
        }
        moduleSelectDialog = new ModuleSelectDialog(this, module -> {
            trackApp.setModule(module);
            reloadMenuFragment();
            AppChannel channel = trackApp.getEmployee().getChannels().get(0);
            if (channel.getSubChannel() != null && !channel.getSubChannel().isEmpty()) {
                selectChannel(channel.getSubChannel().get(0));
            } else {
                selectChannel(channel);
            }
        }, sessionManager.getModuleSelected());
        moduleSelectDialog.show();
    }

    /**
     * Page for employee_orders channels; order dialogs refresh it when dismissed while it is
     * shown.
     */
    public void showOrdersFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != ordersFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, ordersFragment);
            transaction.commitNow();
        } else {
            ((OrdersFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Replaces any existing profile dialog.
     */
    public void showProfileDialog() {
        if (profileDialog != null) {
            profileDialog.dismiss();
            profileDialog = null;
        }
        profileDialog = new ProfileDialog(this);
        profileDialog.show();
    }

    /**
     * Page for report channels. The create icon is hidden first, and the report dialog's dismiss
     * listener shows it again.
     */
    public void showReportFragment() {
        popBackStackToRoot();
        createIcon.setVisibility(View.GONE);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != reportsFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, reportsFragment);
            transaction.commitNow();
        } else {
            ((ReportsFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for team_screenshot channels.
     */
    public void showScreenshotFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != screenshotFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, screenshotFragment);
            transaction.commitNow();
        } else {
            ((ScreenshotFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Re-reads the current channel from the employee's top-level list by id, so a renamed channel
     * shows its new name; sub-channels are not searched. Detaching and reattaching the page
     * rebuilds its view, and commitAllowingStateLoss lets this run even after the state has been
     * saved.
     */
    public void refreshChannelTitle() {
        if (trackApp.getEmployee() != null && trackApp.getEmployee().getChannels() != null) {
            for (AppChannel channel : trackApp.getEmployee().getChannels()) {
                if (channel.getId().equals(currentChannel.getId())) {
                    currentChannel = channel;
                }
            }
        }
        titleText.setText(currentChannel.getName());
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.detach(fragment);
        transaction.attach(fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Page for settings channels.
     */
    public void showSettingsFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != settingsFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, settingsFragment);
            transaction.commitNow();
        } else {
            ((SettingsFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for workflow_entity_app channels that carry a tab key; without a tab key openChannel
     * uses showWorkflowFragment.
     */
    public void showEntityAppFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != workflowTabFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, workflowTabFragment);
            transaction.commitNow();
        } else {
            ((WorkflowTabFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for employee_team_task channels; the create icon opens a new team task here.
     */
    public void showTeamTaskFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != teamTaskFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, teamTaskFragment);
            transaction.commitNow();
        } else {
            ((TeamTaskFragment) fragment).refreshIfConnected();
        }
    }

    @Override
    public Context getContext() {
        // Returns the activity itself as the Context for the interfaces that ask for one.
        return self;
    }

    /**
     * Page for employee_service_request channels; closing a ticket update dialog refreshes it.
     */
    public void showServiceRequestFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != ticketFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, ticketFragment);
            transaction.commitNow();
        } else {
            ((TicketFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Page for workflow_entity_app channels without a tab key.
     */
    public void showWorkflowFragment() {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != workflowEntityListFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, workflowEntityListFragment);
            transaction.commitNow();
        } else {
            ((WorkflowEntityListFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Stops the tracking started in initViews; startTrackManager restarts it.
     */
    public void stopTrackManager() {
        if (trackManager != null) {
            trackManager.stopTracking();
        }
    }

    /**
     * The order of checks decides who gets a result: request codes 1438 and 1 first, then a
     * showing chat dialog, then a showing photo dialog, then activityResultCallback. The two
     * dialogs receive every other request code while they are showing, so activityResultCallback
     * is not called in that window.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1438) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
                    ToastHelper.getInstance(this).showWithDuration("Battery Optimization is off!!!", Toast.LENGTH_SHORT);
                } else {
                    ToastHelper.getInstance(this).showWithDuration("Battery Optimization is still on!!", Toast.LENGTH_SHORT);
                }
            }
        } else if (requestCode == 1) {
            // Request 1 is the TeamDetailActivity from handleChannelAction. On RESULT_OK it
            // returns a new action string, which is handled like a notification.
            AppUtils.dismissProgress(this);
            if (resultCode == Activity.RESULT_OK) {
                handleNotificationAction(data.getStringExtra(EXTRA_NOTIFICATION_ACTION));
            }
        } else if (chatDialog != null && chatDialog.isShowing()) {
            chatDialog.onActivityResult(requestCode, resultCode, data);
        } else if (addPhotoDialog != null && addPhotoDialog.isShowing()) {
            addPhotoDialog.handleActivityResult(requestCode, resultCode, data);
        } else if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then walks back through the web page's history. With an
        // empty back stack it then applies the home redirect below or an exit prompt; with entries
        // on the back stack the default pop runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (fragment == webViewFragment) {
            if (webViewFragment.getWebView() != null && webViewFragment.getWebView().canGoBack()) {
                webViewFragment.getWebView().goBack();
            } else if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                // On the web page with no history left, exit is offered only when the back stack
                // is empty; otherwise the press does nothing.
                showExitConfirmation();
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
            boolean handled = false;
            // Outside the home screen, back goes to the home channel first
            if (fragment != dashboardFragment) {
                for (AppChannel channel : trackApp.getEmployee().getChannels()) {
                    if (channel.getChannelType() == ChannelType.home) {
                        selectChannel(channel);
                        handled = true;
                        break;
                    }
                }
            }
            // When there is no home channel, or the home page is already shown, exit is offered.
            if (!handled) {
                showExitConfirmation();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each header icon is shared by many pages, and the action depends on which fragment instance
     * fills the container. An icon clicked on a page without a matching case does nothing.
     */
    @Override
    public void onClick(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        switch (view.getId()) {
            case R.id.iv_calendar:
                if (fragment == attendanceReportFragment) {
                    attendanceReportFragment.openDatePicker();
                } else if (fragment == taskFragment) {
                    // The task page's dialog receives its tab filter; the other pages pass their
                    // own current filter value.
                    new DateFilterDialog(self, taskFragment, false, taskFragment.tabFilter, true);
                } else if (fragment == expenseTabsFragment) {
                    new DateFilterDialog(self, expenseTabsFragment, expenseTabsFragment.filterDate);
                } else if (fragment == holidayFragment) {
                    // The calendar and list icons swap each other: calendar selects holiday view
                    // mode 0, and list selects mode 1.
                    listIcon.setVisibility(View.VISIBLE);
                    calendarIcon.setVisibility(View.GONE);
                    holidayFragment.setViewMode(0);
                } else if (fragment == ordersFragment) {
                    new DateFilterDialog(self, ordersFragment, ordersFragment.groupFilter);
                } else if (fragment == teamTaskFragment) {
                    new DateFilterDialog(self, teamTaskFragment, teamTaskFragment.statusFilter);
                } else if (fragment == teamExpenseFragment) {
                    new DateFilterDialog(self, teamExpenseFragment, teamExpenseFragment.selectedType);
                } else if (fragment == employeeInsightFragment) {
                    new DateFilterDialog(self, employeeInsightFragment, employeeInsightFragment.periodKey);
                }
                break;
            case R.id.iv_create:
                if (fragment == teamTaskFragment) {
                    openTaskDialog((Task) null, (String) null);
                } else if (fragment == reportsFragment) {
                    showReportDialog((String) null, (Boolean) null);
                }
                break;
            case R.id.iv_done:
                if (fragment == taskFragment) {
                    // The map opens only when at least one status is selected, and the "gmap" tag
                    // check blocks a second copy while one is shown.
                    runOnUiThread(() -> {
                        if (taskFragment.getSelectedStatuses() != null && taskFragment.getSelectedStatuses().size() > 0) {
                            TaskRouteMapDialog dialog = TaskRouteMapDialog.newInstance(taskFragment.getSelectedStatuses(), null, null);
                            if (getSupportFragmentManager().findFragmentByTag("gmap") == null) {
                                dialog.show(getSupportFragmentManager(), "gmap");
                            }
                        }
                    });
                }
                break;
            case R.id.iv_expense_group:
                if (fragment == expenseTabsFragment) {
                    // Opens the group dialog with no callback or id, marked as new and as a group.
                    openExpenseGroupDialog(null, null, true, true);
                }
                break;
            case R.id.iv_filter:
                if (fragment == leaveTabsFragment) {
                    leaveTabsFragment.refreshHistory();
                } else if (fragment == ordersFragment) {
                    ordersFragment.showFilterDialog();
                } else if (fragment == workflowEntityListFragment) {
                    workflowEntityListFragment.openFilters();
                } else if (fragment == workflowTabFragment) {
                    workflowTabFragment.requestFilteredData();
                } else if (fragment == ticketFragment) {
                    ticketFragment.showFilterDialog();
                } else if (fragment == teamFragment) {
                    teamFragment.showFilter();
                } else if (fragment == teamTaskFragment) {
                    teamTaskFragment.showFilterDialog();
                } else if (fragment == teamExpenseFragment) {
                    teamExpenseFragment.showFilterDialog();
                } else if (fragment == customerFragment) {
                    customerFragment.showFilterDialog();
                } else if (fragment == leadsFragment) {
                    leadsFragment.openFilterDialog();
                } else if (fragment == tracksFragment) {
                    tracksFragment.showDatePicker((DateSetCallback) null, (Calendar) null);
                } else if (fragment == expenseTabsFragment) {
                    expenseTabsFragment.showFilter(expenseTabsFragment);
                } else if (fragment == teamLeaveFragment) {
                    teamLeaveFragment.showFilterDialog();
                } else if (fragment == employeeInsightFragment) {
                    employeeInsightFragment.showInsightDialog();
                } else if (fragment == taskFragment) {
                    taskFragment.applyFilters();
                }
                break;
            case R.id.iv_list:
                // The icon swap happens on any page, but only the holiday page changes its mode.
                listIcon.setVisibility(View.GONE);
                calendarIcon.setVisibility(View.VISIBLE);
                if (fragment == holidayFragment) {
                    holidayFragment.setViewMode(1);
                }
                break;
            case R.id.iv_menu:
                if (fragment == workflowTabFragment) {
                    workflowTabFragment.showWorkflowPicker();
                }
                break;
            case R.id.iv_refresh:
                if (fragment == dashboardFragment) {
                    dashboardFragment.resetRefresh();
                } else if (fragment == holidayFragment) {
                    BaseFragment holiday = holidayFragment;
                    holiday.refreshIfConnected();
                } else if (fragment == webViewFragment) {
                    BaseFragment webView = webViewFragment;
                    webView.refreshIfConnected();
                }
                break;
            case R.id.iv_route:
                // The route icon is replaced by the done icon, and done then opens the route map
                // for the selected statuses.
                doneIcon.setVisibility(View.VISIBLE);
                routeIcon.setVisibility(View.GONE);
                if (fragment == taskFragment) {
                    taskFragment.markDraftsLoaded();
                }
                break;
            case R.id.iv_search:
                // The manpower page gets the flag before it flips, the broadcast page after.
                // Starting from false, the first manpower tap passes false and leaves true, while
                // the first broadcast tap passes true.
                if (fragment == manpowerFragment) {
                    manpowerFragment.setSearchVisible(isSearchToggled);
                    isSearchToggled ^= true;
                } else if (fragment == broadcastListFragment) {
                    isSearchToggled ^= true;
                    broadcastListFragment.setSearchVisible(isSearchToggled);
                }
                break;
            case R.id.tv_right_side:
                if (fragment == tracksFragment) {
                    // The tracks date picker gets this activity as its DateSetCallback, so the
                    // chosen date lands in onDateSet.
                    tracksFragment.showDatePicker(self, calendar);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up shared objects before any view, because initViews and the sync tasks need self,
     * trackApp and the database helpers. Without a logged-in employee it goes to StartActivity and
     * finishes, so no layout is set and the header and drawer fields stay null.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        self = this;
        trackApp = (TrackApplication) getApplication();
        punchDbHelper = PunchDbHelper.getInstance(this);
        manpowerDbHelper = ManpowerDbHelper.getInstance(this);
        melromexDbHelper = MelromexDbHelper.getInstance(this);
        imageUploader = new ImageUploader(this);
        prefs = getSharedPreferences("TlpLocalPref", 0);
        density = getResources().getDisplayMetrics().density;
        AppUtils.setSoftInputMode(self);
        // Keeps the keyboard hidden on entry and resizes the window when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        float f = density;
        // Example: density 3.0 gives 15 pixels for the small padding and 30 for the large one.
        iconPaddingSmall = (int) (5.0F * f);
        iconPaddingLarge = (int) (f * 10.0F);
        iconPaddingLarge = (int) (f * 10.0F);
        // The launcher registration below still runs on this path. registerForActivityResult must
        // be called before the activity is started, and onCreate meets that rule.
        if (!isLoggedIn()) {
            retry();
        } else {
            if (trackApp.getEmployee().isExcludeRecent()) {
                AppUtils.excludeFromRecents(this);
            }
            setContentView(R.layout.activity_base);
            initViews();
        }
        // Receives the picked contact and passes its phone number to the check-in dialog
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Acts only when the customer dialog is showing and the picker returned data;
            // otherwise the pick is dropped.
            if (checkInDialog != null && checkInDialog.isShowing() && result.getData() != null) {
                Uri contactUri = result.getData().getData();
                // Column "data1" is the contacts provider's generic data column. The first row's
                // value is read as the phone number and formatted before it fills the dialog's
                // mobile field.
                String[] projection = {"data1"};
                Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String number = cursor.getString(cursor.getColumnIndex("data1"));
                    checkInDialog.setMobile(CommonUtils.formatPhoneNumber(number, getBaseContext()));
                }
                // The cursor is closed whether or not a row was found.
                if (cursor != null) {
                    cursor.close();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent without a notification action resets the screen to the first channel.
        handleIntent(intent, true);
    }

    /**
     * Closes the drawer, pauses chat refresh, dismisses the location and camera dialogs and stops
     * both sync loops; onResume restarts the loops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        refreshOnPause();
        dismissLocationDialogs();
        cancelPendingTasks();
    }

    /**
     * Handles results in three groups by request code. The first is location: 1 and 117 from
     * ensureLocationAndCapture, and 10 from fetchLocationWithCheck. The second includes the camera
     * codes 5 and 116 from handleStartPunch, 119 for call log and 120 for notifications; code 2
     * has its own block. Any denial shows the settings dialog and stops.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 || requestCode == 10 || requestCode == 117) {
            boolean granted = true;
            // A cancelled request delivers empty arrays, so the loop sees no denial and the flow
            // continues as if granted.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // Code 117 also asked for background location, so its denial text points to
                    // that setting.
                    if (requestCode == 117) {
                        showSettingsRedirectDialog(AppUtils.translate(self,
                                getResources().getString(R.string.background_location_open_settings)));
                    } else {
                        showSettingsRedirectDialog(AppUtils.translate(self, getResources().getString(R.string.open_settings)));
                    }
                    granted = false;
                    break;
                }
            }
            if (granted) {
                // A granted location request resumes whatever was waiting, chosen by the page
                // shown. On the dashboard, the last location is submitted when no check-in dialog
                // is showing.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment == dashboardFragment) {
                    if ((checkInDialog2 == null || !checkInDialog2.isShowing())
                            && (checkInDialog3 == null || !checkInDialog3.isShowing())
                            && (checkInDialog == null || !checkInDialog.isShowing())) {
                        dashboardFragment.submitLastLocation();
                    } else if (checkInDialog != null) {
                        // Forwarding goes to the first non-null check-in dialog, checked in the
                        // order AddEmpCustomerDialog, CheckInDialog, CheckInDialog3, whether or
                        // not that one is the dialog showing.
                        checkInDialog.onPositionChanged(requestCode);
                    } else if (checkInDialog2 != null) {
                        checkInDialog2.handleRequestCode(requestCode);
                    } else {
                        checkInDialog3.onPositionChanged(requestCode);
                    }
                } else if (fragment == taskFragment) {
                    // On the task page the punch is resubmitted unless the task detail dialog is
                    // showing.
                    if (taskDialog2 == null || !taskDialog2.isShowing()) {
                        taskFragment.resubmitPunch();
                    }
                } else if (fragment == manpowerFragment) {
                    // On the manpower page the location step for the saved image is repeated.
                    retryLocationUpdate();
                } else if (requestCode == 10) {
                    // On any other page only code 10 retries, by calling fetchLocationWithCheck
                    // again with request code 1.
                    fetchLocationWithCheck(1, null);
                }
            }
        }
        if (requestCode == 3 || requestCode == 4 || requestCode == 7 || requestCode == 5
                || requestCode == 116 || requestCode == 114 || requestCode == 115 || requestCode == 118
                || requestCode == 6 || requestCode == 119 || requestCode == 120) {
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (requestCode == 120) {
                        showSettingsRedirectDialog("Notifications -> "
                                + AppUtils.translate(self, getResources().getString(R.string.open_settings)));
                    } else {
                        showSettingsRedirectDialog(AppUtils.translate(self, getResources().getString(R.string.open_settings)));
                    }
                    granted = false;
                    break;
                }
            }
            if (granted) {
                // The waiting step receives the request code and is then forgotten, so a later
                // grant with no new waiter only shows the toast.
                if (positionCallback != null) {
                    positionCallback.onPositionChanged(requestCode);
                    positionCallback = null;
                } else {
                    ToastHelper.getInstance(getContext()).showWithDuration("Permission received!! Please try now", Toast.LENGTH_SHORT);
                }
            }
        }
        // Request 2 is handled only here. When granted, it resumes through positionCallback if
        // one is pending, otherwise the toast is shown.
        if (requestCode == 2) {
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    showSettingsRedirectDialog(AppUtils.translate(self, getResources().getString(R.string.open_settings)));
                    granted = false;
                    break;
                }
            }
            if (granted) {
                if (positionCallback != null) {
                    positionCallback.onPositionChanged(requestCode);
                    positionCallback = null;
                    return;
                }
                ToastHelper.getInstance(getContext()).showWithDuration("Permission received!! Please try now", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Runs on every resume: chat refresh, both sync loops, and the battery prompt while the app is
     * still not exempt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshOnResume();
        schedulePeriodicTasks();
        requestIgnoreBatteryOptimization();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(networkReceiver, new IntentFilter(getPackageName()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(networkReceiver);
    }

    /**
     * Returns true when a call-log request was sent, so the caller should wait for code 119. It
     * returns false when the permission is not wanted, is already granted, or the device is below
     * Android M.
     */
    public boolean requestCallLogPermissionIfNeeded() {
        boolean requested;
        if (trackApp.getEmployee().isCallLog() && trackApp.callLogEnabled && !isCallLogPermissionGranted()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requested = true;
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_CALL_LOG"}, 119);
        } else {
            requested = false;
        }
        return requested;
    }

    /**
     * True below Android M; otherwise true when PermissionUtils reports no denied permission for
     * the single listed entry.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isCallLogPermissionGranted() {
        return !PermissionUtils.isMarshmallowOrLater() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && PermissionUtils.getDeniedPermissions(new ArrayList<>(Arrays.asList(13)), this).length <= 0;
    }

    public void dismissUploadDialog() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
    }

    /**
     * A showing dialog is left alone; otherwise the same instance is reused, made non-cancelable
     * and sized to its content after show.
     */
    public void showUploadDialog() {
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
        uploadDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public AppChannel getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Logout is refused while getOfflineCount reports local offline records. On confirm, progress
     * is shown and onRetry(0) calls the logout API; its response with request code 0 reaches
     * onResponse, which can end in onLogout.
     */
    public void confirmLogout() {
        if (melromexDbHelper.getOfflineCount() > 0) {
            ToastHelper.getInstance(self).show("You are not allowed to perform this action untill offline data is sync");
        } else {
            ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                @Override
                public void onStop() {
                    AppUtils.showProgress(AppUtils.translate(BaseActivity.this.self,
                            BaseActivity.this.getResources().getString(R.string.loading)), false, BaseActivity.this.self);
                    BaseActivity.this.onRetry(0);
                }

                @Override
                public void onStart() {
                }
            }, AppUtils.translate(self, getResources().getString(R.string.are_sure)),
                    AppUtils.translate(self, getResources().getString(R.string.logout_emp)), null)
                    .show(getSupportFragmentManager(), AppUtils.translate(self, getResources().getString(R.string.confirm)));
        }
    }

    /**
     * Non-cancelable dialog. Yes opens this app's details page in system settings so the
     * permission can be granted there; no just closes the dialog.
     */
    private void showSettingsRedirectDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(AppUtils.translate(this, getResources().getString(R.string.yes)),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", BaseActivity.this.getPackageName(), null));
                BaseActivity.this.startActivity(intent);
            }
        }).setNegativeButton(AppUtils.translate(this, getResources().getString(R.string.no)),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Sets the current channel and title, shows the page for its type, then sets every header icon
     * for that type. The icon rules run after the page is committed, so they override changes the
     * switch made; a type with no case only gets its title and icons.
     */
    public void openChannel(AppChannel channel) {
        currentChannel = channel;
        titleText.setText(channel.getName());
        if (channel.getChannelType() != null) {
            switch (channel.getChannelType()) {
                case home:
                    showHomeFragment();
                    break;
                case attendance:
                    showAttendanceFragment();
                    break;
                case report:
                    showReportFragment();
                    break;
                case settings:
                    showSettingsFragment();
                    break;
                case leave:
                    // Leave, task and expense pages receive the channel's tab key as a fragment
                    // argument.
                    showLeaveFragment(false, channel.getTabKey());
                    break;
                case employee_task:
                    showTaskFragment(channel.getTabKey());
                    break;
                case employee_expense:
                    showExpenseFragment(channel.getTabKey());
                    break;
                case employee_holiday:
                    showHolidayFragment();
                    break;
                case employee_message:
                    showMessageFragment();
                    break;
                case employee_orders:
                    showOrdersFragment();
                    break;
                case employee_manpower:
                    showManpowerFragment();
                    break;
                case employee_service_request:
                    showServiceRequestFragment();
                    break;
                case employee_broadcast:
                    showBroadcastFragment();
                    break;
                case html_intenal:
                    showChannelPage(channel);
                    break;
                case employee_team:
                    showTeamFragment();
                    break;
                case employee_team_task:
                    showTeamTaskFragment();
                    break;
                case employee_team_expense:
                    showTeamExpenseFragment();
                    break;
                case employee_team_leave:
                    showTeamLeaveFragment();
                    break;
                case employee_customer:
                    showCustomerFragment();
                    break;
                case workflow_entity_app:
                    // A workflow channel with a tab key opens the tab page; one without a tab key
                    // opens the list page.
                    if (channel.getTabKey() != null) {
                        showEntityAppFragment();
                        break;
                    }
                    showWorkflowFragment();
                    break;
                case emp_leads:
                    showLeadsFragment();
                    break;
                case employee_tracks:
                    showTracksFragment();
                    break;
                case employee_team_insight:
                    // Team insight uses the generic switcher with the insight fragment; its
                    // calendar and filter icons are turned back on further down.
                    showFragmentPage(employeeInsightFragment);
                    break;
                case team_screenshot:
                    showScreenshotFragment();
                    break;
                case call_log:
                    showCallLogFragment();
                    break;
                default:
                    break;
            }
        }
        rightSideText.setVisibility(View.GONE);
        // Example: an employee_task channel with route enabled in config ends with the calendar,
        // route and filter icons visible and the others hidden.
        if (channel.getChannelType() == ChannelType.employee_task
                || channel.getChannelType() == ChannelType.employee_expense
                || channel.getChannelType() == ChannelType.employee_orders
                || channel.getChannelType() == ChannelType.employee_team_task
                || channel.getChannelType() == ChannelType.employee_team_expense
                || channel.getChannelType() == ChannelType.attendance) {
            calendarIcon.setVisibility(View.VISIBLE);
        } else {
            calendarIcon.setVisibility(View.GONE);
        }
        if (channel.getChannelType() == ChannelType.home
                || channel.getChannelType() == ChannelType.employee_holiday
                || channel.getChannelType() == ChannelType.html_intenal) {
            refreshIcon.setVisibility(View.VISIBLE);
        } else {
            refreshIcon.setVisibility(View.GONE);
        }
        if (channel.getChannelType() == ChannelType.employee_holiday) {
            listIcon.setVisibility(View.VISIBLE);
        } else {
            listIcon.setVisibility(View.GONE);
        }
        if (channel.getChannelType() == ChannelType.employee_task && trackApp.getConfig().getEmployeeResponse().isRoute()) {
            routeIcon.setVisibility(View.VISIBLE);
        } else {
            routeIcon.setVisibility(View.GONE);
        }
        if (channel.getChannelType() == ChannelType.employee_orders
                || channel.getChannelType() == ChannelType.employee_service_request
                || channel.getChannelType() == ChannelType.employee_team
                || channel.getChannelType() == ChannelType.employee_team_task
                || channel.getChannelType() == ChannelType.employee_team_expense
                || channel.getChannelType() == ChannelType.employee_team_leave
                || channel.getChannelType() == ChannelType.employee_customer
                || channel.getChannelType() == ChannelType.workflow_entity_app
                || channel.getChannelType() == ChannelType.emp_leads
                || channel.getChannelType() == ChannelType.employee_task
                || channel.getChannelType() == ChannelType.employee_expense) {
            filterIcon.setVisibility(View.VISIBLE);
        } else {
            filterIcon.setVisibility(View.GONE);
        }
        menuIcon.setVisibility(View.GONE);
        if (channel.getChannelType() == ChannelType.employee_manpower
                || channel.getChannelType() == ChannelType.employee_broadcast) {
            searchIcon.setVisibility(View.VISIBLE);
        } else {
            searchIcon.setVisibility(View.GONE);
        }
        // The create icon needs an employee_team_task channel and a permission check that returns
        // 0.
        if (channel.getChannelType() == ChannelType.employee_team_task
                && AppUtils.checkPermission(self, getResources().getString(R.string.team_task_create)) == 0) {
            createIcon.setVisibility(View.VISIBLE);
        } else {
            createIcon.setVisibility(View.GONE);
        }
        // Team insight is in none of the lists above, so this turns its calendar and filter icons
        // back on after they were hidden.
        if (channel.getChannelType() == ChannelType.employee_team_insight) {
            calendarIcon.setVisibility(View.VISIBLE);
            filterIcon.setVisibility(View.VISIBLE);
        }
        if (channel.getChannelType() == ChannelType.employee_expense && trackApp.getEmployee().isExpenseGroup()) {
            expenseGroupIcon.setVisibility(View.VISIBLE);
        } else {
            expenseGroupIcon.setVisibility(View.GONE);
        }
        doneIcon.setVisibility(View.GONE);
    }

    /**
     * The same rule applies to every dialog opener here: any previous instance is dismissed and
     * replaced, so each field refers to at most one dialog.
     */
    public void showBroadcastDialog(String id) {
        if (broadcastDialog != null) {
            broadcastDialog.dismiss();
            broadcastDialog = null;
        }
        broadcastDialog = new BroadcastDialog(this, id);
        broadcastDialog.show();
    }

    public void showEntityDetailDialog(String id) {
        if (entityDetailDialog != null) {
            entityDetailDialog.dismiss();
            entityDetailDialog = null;
        }
        entityDetailDialog = new EntityDetailDialog(this, id);
        entityDetailDialog.show();
    }

    /**
     * The filter icon shows only on leave channels with type 1; every other case hides it.
     */
    public void updateLeaveFilterIcon(int type) {
        if (currentChannel.getChannelType() == ChannelType.leave) {
            if (type == 1) {
                filterIcon.setVisibility(View.VISIBLE);
            } else {
                filterIcon.setVisibility(View.GONE);
            }
        } else {
            filterIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Closing the expense detail reloads the expense page, but only while an employee_expense
     * channel is current.
     */
    public void showExpenseDetailDialog(String id) {
        if (expenseDetailDialog != null) {
            expenseDetailDialog.dismiss();
            expenseDetailDialog = null;
        }
        expenseDetailDialog = new ExpenseDetailDialog2(this, id);
        expenseDetailDialog.show();
        expenseDetailDialog.setOnDismissListener(dialogInterface -> {
            if (currentChannel.getChannelType() == ChannelType.employee_expense && expenseTabsFragment != null) {
                expenseTabsFragment.reload();
            }
        });
    }

    /**
     * The listener is set before show here; the order page refreshes only if it is still in the
     * container when the dialog closes.
     */
    public void showOrderDetailDialog(String id) {
        if (orderDetailDialog != null) {
            orderDetailDialog.dismiss();
            orderDetailDialog = null;
        }
        orderDetailDialog = new OrderDetailDialog(this, id);
        orderDetailDialog.setOnDismissListener(dialogInterface -> {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof OrdersFragment) {
                ((OrdersFragment) fragment).refreshIfConnected();
            }
        });
        orderDetailDialog.show();
    }

    /**
     * The tab key reaches the task page only when the page is switched in; if it is already shown,
     * it just refreshes and keeps its current arguments.
     */
    public void showTaskFragment(String tabKey) {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != taskFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            Bundle bundle = new Bundle();
            bundle.putString("tabKey", tabKey);
            taskFragment.setArguments(bundle);
            transaction.replace(R.id.container, taskFragment);
            transaction.commitNow();
        } else {
            ((TaskFragment) fragment).refreshIfConnected();
        }
    }

    public void showCustomerDetailDialog(String id) {
        if (customerDetailDialog != null) {
            customerDetailDialog.dismiss();
            customerDetailDialog = null;
        }
        customerDetailDialog = new CustomerDetailDialog(this, id);
        customerDetailDialog.show();
    }

    /**
     * Same argument handling as showTaskFragment, applied to the expense page.
     */
    public void showExpenseFragment(String tabKey) {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != expenseTabsFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            Bundle bundle = new Bundle();
            bundle.putString("tabKey", tabKey);
            expenseTabsFragment.setArguments(bundle);
            transaction.replace(R.id.container, expenseTabsFragment);
            transaction.commitNow();
        } else {
            ((TaskFilterFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Dismissal refreshes the team expense list whenever the page object exists, shown or not.
     */
    public void showTeamExpenseDetailDialog(String id) {
        if (teamExpenseDetailDialog != null) {
            teamExpenseDetailDialog.dismiss();
            teamExpenseDetailDialog = null;
        }
        teamExpenseDetailDialog = new ExpenseDetailDialog(self, id);
        teamExpenseDetailDialog.show();
        teamExpenseDetailDialog.setOnDismissListener(dialogInterface -> {
            if (teamExpenseFragment != null) {
                teamExpenseFragment.refreshList();
            }
        });
    }

    /**
     * SharedFlags.enabled works as a one-shot signal: the list refreshes only when the flag is
     * true at dismissal, and it is reset here so the next dismissal does not refresh again.
     */
    public void showTicketUpdateDialog(String id) {
        if (ticketUpdateDialog != null) {
            ticketUpdateDialog.dismiss();
            ticketUpdateDialog = null;
        }
        ticketUpdateDialog = new TicketUpdateDialog(this, id);
        ticketUpdateDialog.show();
        ticketUpdateDialog.setOnDismissListener(dialogInterface -> {
            if (SharedFlags.enabled) {
                SharedFlags.enabled = false;
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof TicketFragment) {
                    ticketFragment.refreshIfConnected();
                }
            }
        });
    }

    /**
     * Non-cancelable dialog; yes opens the system location settings.
     */
    private void showLocationSettingsDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(AppUtils.translate(this, getResources().getString(R.string.yes)),
                (dialog, which) -> startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS")))
                .setNegativeButton(AppUtils.translate(this, getResources().getString(R.string.no)),
                (dialog, which) -> dialog.cancel());
        builder.create().show();
    }

    /**
     * The channel is handed to the web page before the switch, so when the same WebViewFragment is
     * already shown it loads the new channel's page through refreshIfConnected.
     */
    public void showChannelPage(AppChannel channel) {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        webViewFragment.setChannel(channel);
        if (fragment != webViewFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, webViewFragment);
            transaction.commitNow();
        } else {
            ((WebViewFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * A value of 1 shows the filter and hides the date text, 0 does the reverse, and any other
     * value changes nothing.
     */
    public void setSearchStatus(int isSearch) {
        if (isSearch == 1) {
            filterIcon.setVisibility(View.VISIBLE);
            rightSideText.setVisibility(View.GONE);
        } else if (isSearch == 0) {
            filterIcon.setVisibility(View.GONE);
            rightSideText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only while an employee is present. Sync loops stop and the databases close before the
     * session is cleared and LoginActivity starts; then the dashboard clock stops, the user and
     * employee config are cleared, and the activity finishes.
     */
    @Override
    public void onLogout() {
        if (trackApp.getEmployee() != null) {
            releaseResources();
            logoutAndClearSession();
            if (dashboardFragment != null) {
                dashboardFragment.stopClock();
            }
            trackApp.setUser(null);
            trackApp.getConfig().setEmployeeResponse(null);
            ToastHelper.getInstance(self).showWithDuration(AppUtils.translate(self,
                    self.getResources().getString(R.string.logged_out)), Toast.LENGTH_SHORT);
            self.finish();
        }
    }

    public void showPromptDialog(PromptListener listener) {
        if (promptDialog != null && promptDialog.isShowing()) {
            promptDialog.dismiss();
            promptDialog = null;
        }
        promptDialog = new PromptDialog(this, listener);
        promptDialog.show();
    }

    /**
     * Sends the user to StartActivity and closes this screen; onCreate calls it when no one is
     * logged in.
     */
    @Override
    public void retry() {
        startActivity(new Intent(self, StartActivity.class));
        finish();
    }

    /**
     * Requires both an employee and an active session.
     */
    @Override
    public boolean isLoggedIn() {
        return trackApp.getEmployee() != null && trackApp.isSessionActive();
    }

    public void openWebDialog(String key, String id, CloseCallback callback) {
        new WebViewDialog(this, key, id, callback).show(getSupportFragmentManager(), "MyFragment");
    }

    public void setCreateVisible(boolean visible) {
        createIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Resumes the punch after a camera grant, using the location, task flag and distance report
     * that handleStartPunch stored. Code 116 continues as a no-location selfie and 5 as a normal
     * one; other codes are ignored.
     */
    @Override
    public void onPositionChanged(int requestCode) {
        if (requestCode == 5) {
            handleStartPunch(sessionManager.getLocation(), sessionManager.isTaskPunch(), sessionManager.getDistanceReport(), false);
        } else if (requestCode == 116) {
            handleStartPunch(sessionManager.getLocation(), sessionManager.isTaskPunch(), sessionManager.getDistanceReport(), true);
        }
    }

    /**
     * Dismissal shows the create icon again and, when SharedFlags.enabled was raised, refreshes
     * the report pages and resets the flag.
     */
    public void showReportDialog(String id, Boolean isEdit) {
        if (reportDialog != null) {
            reportDialog.dismiss();
            reportDialog = null;
        }
        reportDialog = new ReportDialog(this, id, isEdit);
        reportDialog.show();
        reportDialog.setOnDismissListener(dialogInterface -> {
            setCreateVisible(true);
            if (SharedFlags.enabled) {
                SharedFlags.enabled = false;
                reportsFragment.refreshPages();
            }
        });
    }

    /**
     * Only the dashboard shows the pending count; on any other page nothing is updated.
     */
    private void refreshOfflineData(boolean syncFinished) {
        int offlineCount = melromexDbHelper.getOfflineCount();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == dashboardFragment) {
            dashboardFragment.updateOfflineSync(offlineCount, syncFinished);
        }
    }

    /**
     * Moves the drawer menu's selection to the channel with this id, carrying the requested tab
     * key; the page itself is not opened here. Example: with channels [A, B with subs B1, B2],
     * selecting B2 gives position 1 and sub-position 1. Nothing happens before initViews has set
     * the menu and a current channel, or when no id matches.
     */
    public void selectChannel(AppChannel channel) {
        if (menuFragment != null && currentChannel != null) {
            boolean handled = false;
            int position = 0;
            for (AppChannel item : trackApp.getEmployee().getChannels()) {
                if (item.getId().equals(channel.getId())) {
                    currentChannel = item;
                    // A top-level match also becomes the current channel; the last argument tells
                    // the menu whether that channel has sub-channels.
                    menuFragment.selectChannel(buildChannelWithTabKey(currentChannel, channel.getTabKey()), position,
                            currentChannel.getSubChannel() != null && currentChannel.getSubChannel().size() > 0);
                    return;
                }
                if (item.getSubChannel() != null && !item.getSubChannel().isEmpty()) {
                    int subPosition = 0;
                    for (AppChannel subChannel : item.getSubChannel()) {
                        // A sub-channel match goes to applySelection with both positions and does
                        // not change currentChannel here.
                        if (subChannel.getId().equals(channel.getId())) {
                            menuFragment.applySelection(buildChannelWithTabKey(subChannel, channel.getTabKey()), position,
                                    subPosition, true, false);
                            handled = true;
                            break;
                        }
                        subPosition++;
                    }
                    if (handled) {
                        return;
                    }
                }
                position++;
            }
        }
    }

    /**
     * Builds a new AppChannel from the original's fields with the given tab key, so the channel
     * stored in the employee's list keeps its own tab key.
     */
    private AppChannel buildChannelWithTabKey(AppChannel origChannel, String tabKey) {
        AppChannel channel = new AppChannel();
        channel.setTabKey(tabKey);
        channel.setAction(origChannel.getAction());
        channel.setChannelType(origChannel.getChannelType());
        channel.setCookie(origChannel.isCookie());
        channel.setDomain(origChannel.getDomain());
        channel.setModules(origChannel.getModules());
        channel.setId(origChannel.getId());
        channel.setName(origChannel.getName());
        channel.setOrder(origChannel.getOrder());
        channel.setSubChannel(origChannel.getSubChannel());
        channel.setThumb(origChannel.getThumb());
        channel.setFilters(origChannel.getFilters());
        return channel;
    }

    /**
     * Opens the scanner for a form's bar_code field; the scanned text goes to listener. An open
     * scanner is dismissed first.
     */
    public void startBarcodeScanner(TextListener listener) {
        if (qrScannerDialog != null && qrScannerDialog.isShowing()) {
            qrScannerDialog.dismiss();
        }
        qrScannerDialog = new QrScannerDialog(this, listener);
        qrScannerDialog.show();
    }

    /**
     * This variant carries a named-location callback and title for dialogs; the isPunch variant
     * below serves the punch flow.
     */
    public void showRetryLocationDialog(LocationNamedCallback callback, String title) {
        if (retryLocationDialog != null) {
            retryLocationDialog.dismiss();
            retryLocationDialog = null;
        }
        retryLocationDialog = new RetryLocationDialog(this, callback, title);
        retryLocationDialog.show();
    }

    /**
     * The overloads differ only in the multiple flag and the image data handed to AddPhotoDialog.
     * Each replaces the previous dialog, which receives activity results while it is showing.
     */
    public void showAddPhotoDialog(boolean allowCamera, boolean allowGallery, ImagePickCallback callback, boolean multiple) {
        showAddPhotoDialog(allowCamera, allowGallery, callback, multiple, null);
    }

    public void showAddPhotoDialog(boolean allowCamera, boolean allowGallery, ImagePickCallback callback, boolean multiple,
            MulImageData data) {
        if (addPhotoDialog != null) {
            addPhotoDialog.dismiss();
            addPhotoDialog = null;
        }
        addPhotoDialog = new AddPhotoDialog(this, allowCamera, allowGallery, callback, multiple, data);
        addPhotoDialog.show();
    }

    public void showAddPhotoDialog(boolean allowCamera, boolean allowGallery, ImagePickCallback callback) {
        if (addPhotoDialog != null) {
            addPhotoDialog.dismiss();
            addPhotoDialog = null;
        }
        addPhotoDialog = new AddPhotoDialog(this, allowCamera, allowGallery, callback);
        addPhotoDialog.show();
    }

    /**
     * All showCheckInDialog overloads share one field and pass the contact launcher.
     */
    public void showCheckInDialog(RefreshCallback callback, String id, boolean isCheckIn, boolean isEdit) {
        if (checkInDialog != null) {
            checkInDialog.dismiss();
            checkInDialog = null;
        }
        checkInDialog = new AddEmpCustomerDialog(this, callback, id, isCheckIn, isEdit, activityResultLauncher);
        checkInDialog.show();
    }

    public void showFollowUpDialog(RefreshCallback callback, String id, String title, String type) {
        if (followUpDialog != null) {
            followUpDialog.dismiss();
            followUpDialog = null;
        }
        followUpDialog = new WorkflowEntityDialog(this, callback, id, title, type);
        followUpDialog.show();
    }

    /**
     * This activity is passed both as the Context and as the dialog's listener; the strict GPS
     * setting comes from the employee.
     */
    public void showLocationDialog(LocationNamedCallback callback, String title, Integer accuracy, boolean flag,
            String message, boolean checkDateTime) {
        if (locationDialog != null) {
            locationDialog.dismiss();
            locationDialog = null;
        }
        locationDialog = new LocationDialog(this, this, callback, title, accuracy, flag, message, checkDateTime,
                trackApp.getEmployee().isStrictGPS());
        locationDialog.show();
    }

    public void showCheckInDialog(RefreshCallback callback, String id, String title) {
        if (checkInDialog != null) {
            checkInDialog.dismiss();
            checkInDialog = null;
        }
        checkInDialog = new AddEmpCustomerDialog(this, callback, 1, id, title, activityResultLauncher);
        checkInDialog.show();
    }

    public void showRetryLocationDialog(boolean isPunch) {
        if (retryLocationDialog != null) {
            retryLocationDialog.dismiss();
            retryLocationDialog = null;
        }
        retryLocationDialog = new RetryLocationDialog(this, isPunch);
        retryLocationDialog.show();
    }

    /**
     * The camera dialog gets this activity as its Context and image listener, so captures return
     * to onImageCaptured or onImageSaved.
     */
    private void showCameraDialog(Location location, boolean isTaskPunch, String distanceReport, boolean isNoLocSelfie) {
        if (cameraDialog != null) {
            cameraDialog.dismiss();
            cameraDialog = null;
        }
        cameraDialog = new CameraDialog(self, self, location, isTaskPunch, distanceReport, isNoLocSelfie);
        cameraDialog.show();
    }

    public void showCheckInDialog(UserCallback callback, CheckButton button, String id) {
        if (checkInDialog != null) {
            checkInDialog.dismiss();
            checkInDialog = null;
        }
        checkInDialog = new AddEmpCustomerDialog(this, callback, button, id, activityResultLauncher);
        checkInDialog.show();
    }

    public void showCheckInDialog3(CheckButton button, UserCallback callback, String id, boolean flag) {
        if (checkInDialog3 != null) {
            checkInDialog3.dismiss();
            checkInDialog3 = null;
        }
        checkInDialog3 = new CheckInDialog3(this, button, callback, id, flag);
        checkInDialog3.show();
    }

    /**
     * Checks the location mode first. A mode of -1 requests fine location with code 10, 0 shows
     * the location-disabled dialog, and 2 shows the battery-mode dialog for tracked employees; any
     * other value, and 2 for untracked employees, fetches a fix.
     */
    public void fetchLocationWithCheck(int requestCode, RefreshCallback callback) {
        int locationMode = AppUtils.getLocationMode(this);
        if (locationMode != -1) {
            if (locationMode != 0) {
                if (locationMode != 2) {
                    fetchLocation(requestCode, callback);
                } else if (trackApp.getEmployee().isTrack()) {
                    showLocationSettingsDialog(AppUtils.translate(this, getResources().getString(R.string.GPS_battery_mode)));
                } else {
                    fetchLocation(requestCode, callback);
                }
            } else {
                showLocationSettingsDialog(AppUtils.translate(this, getResources().getString(R.string.location_disabled)));
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 10);
        }
    }

    /**
     * Dismissal clears the field and, when the broadcast page is shown and SharedFlags.enabled was
     * raised, refreshes the list and resets the flag.
     */
    public void showBroadcastDetailsDialog(BroadcastList broadcastList, String id) {
        if (broadcastDetailsDialog != null) {
            broadcastDetailsDialog.dismiss();
            broadcastDetailsDialog = null;
        }
        broadcastDetailsDialog = new BroadcastDetailsDialog(this, broadcastList, id);
        broadcastDetailsDialog.show();
        broadcastDetailsDialog.setOnDismissListener(dialogInterface -> {
            broadcastDetailsDialog = null;
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof BroadcastListFragment
                    && SharedFlags.enabled) {
                SharedFlags.enabled = false;
                broadcastListFragment.refreshIfConnected();
            }
        });
    }

    public void showTaskTypeDialog(SelectionCallback callback, String id, String title) {
        if (taskTypeDialog != null) {
            taskTypeDialog.dismiss();
            taskTypeDialog = null;
        }
        taskTypeDialog = new TaskTypeDialog3(this, callback, id, title);
        taskTypeDialog.show();
    }

    public void showCheckInDialog2(CheckButton button, UserCallback callback) {
        if (checkInDialog2 != null) {
            checkInDialog2.dismiss();
            checkInDialog2 = null;
        }
        checkInDialog2 = new CheckInDialog(this, button, callback);
        checkInDialog2.show();
    }

    /**
     * Generic switcher for pages without their own method. The refresh branch casts to
     * BaseFragment, so the page must extend it.
     */
    public void showFragmentPage(Fragment page) {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        filterIcon.setVisibility(View.GONE);
        rightSideText.setVisibility(View.GONE);
        if (fragment != page) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.replace(R.id.container, page);
            transaction.commitNow();
        } else {
            ((BaseFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Dismissal refreshes the order list only if the order page is shown.
     */
    public void openOrderDialog(String type, OrderGetResponse orderGetResponse) {
        if (orderDialog != null) {
            orderDialog.dismiss();
            orderDialog = null;
        }
        orderDialog = new OrderDialog(this, type, orderGetResponse, false);
        orderDialog.show();
        orderDialog.setOnDismissListener(dialogInterface -> {
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrdersFragment) {
                ordersFragment.refreshIfConnected();
            }
        });
    }

    public void showProductPickerDialog(ProductListener listener, String id, List<Product> products) {
        if (productPickerDialog != null) {
            productPickerDialog.dismiss();
            productPickerDialog = null;
        }
        productPickerDialog = new ProductPickerDialog(this, listener, id, products);
        productPickerDialog.show();
    }

    /**
     * An expired session is handled as a full logout.
     */
    @Override
    public void onSessionExpired(int requestCode) {
        onLogout();
    }

    public void showOrderTypeDialog(SelectionCallback callback, TypeOrder order) {
        if (orderTypeDialog != null) {
            orderTypeDialog.dismiss();
            orderTypeDialog = null;
        }
        orderTypeDialog = new OrderTypeDialog(this, callback, order);
        orderTypeDialog.show();
    }

    public void showSelectionDialog(SelectionCallback callback, Customer customer, String id, Object data, boolean flag) {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
        selectionDialog = new SelectionDialog(this, callback, customer, id, data, flag);
        selectionDialog.show();
    }

    public void showSelectionDialog(SelectionCallback callback, Customer customer, String id, Object data) {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
        selectionDialog = new SelectionDialog(this, callback, customer, id, data);
        selectionDialog.show();
    }

    /**
     * Replaces any previous instance held in multipleValuesDialog.
     */
    public void showMultipleValuesDialog(KeyValue value, String id, String title, String type, KeyValueCallback callback) {
        if (multipleValuesDialog != null) {
            multipleValuesDialog.dismiss();
            multipleValuesDialog = null;
        }
        multipleValuesDialog = new TaskTypeDialog(self, value, id, title, type, callback);
        multipleValuesDialog.show();
    }

    public void showSelectionDialog(EntitySelectListener listener, Customer customer, String id, String title) {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
        selectionDialog = new SelectionDialog(this, listener, customer, id, title);
        selectionDialog.show();
    }

    public void showSelectionDialog(SelectionCallback callback, KeyValue value, String id, String title, Object data) {
        showSelectionDialog(callback, value, id, title, data, false);
    }

    public void showSelectionDialog(SelectionCallback callback, KeyValue value, String id, String title, Object data,
            boolean flag) {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
        selectionDialog = new SelectionDialog(this, callback, value, id, title, data, flag);
        selectionDialog.show();
    }

    public void showSelectionDialog(EntitySelectListener listener, KeyValue value, String id, String title) {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
        selectionDialog = new SelectionDialog(this, listener, value, id, title);
        selectionDialog.show();
    }

    public void showPlaceSelectDialog(SelectionCallback callback, Place place) {
        if (placeSelectDialog != null) {
            placeSelectDialog.dismiss();
            placeSelectDialog = null;
        }
        placeSelectDialog = new PlaceSelectDialog(self, callback, place);
        placeSelectDialog.show();
    }

    public void showPlaceSelectDialog(EntitySelectListener listener, Place place) {
        if (placeSelectDialog != null) {
            placeSelectDialog.dismiss();
            placeSelectDialog = null;
        }
        placeSelectDialog = new PlaceSelectDialog(self, listener, place);
        placeSelectDialog.show();
    }

    public void showFilterListDialog(List<String> keys, LinkedHashMap<String, Object> values, StringListCallback callback,
            String title) {
        if (filterListDialog != null) {
            filterListDialog.dismiss();
            filterListDialog = null;
        }
        filterListDialog = new FormMultiSelectDialog(this, keys, values, callback, title);
        filterListDialog.show();
    }

    // Fetches a single location fix; gives up with a toast after 20 seconds
    public void fetchLocation(int requestCode, RefreshCallback callback) {
        // Progress shows first. Removing the old timeout before posting keeps a single 20-second
        // timer, which belongs to the latest request.
        AppUtils.showProgress(AppUtils.translate(self, getResources().getString(R.string.fetching_location)), false, this);
        locationTimeoutHandler.removeCallbacks(locationTimeoutTask);
        locationTimeoutHandler.postDelayed(locationTimeoutTask, 20000L);
        ManagerFactory tracker = ManagerFactory.create(this);
        ManagerFactory.ProviderHandle request = tracker.createHandle(new GpsLocationProvider(this));
        // Stored so that locationTimeoutTask can stop it if no fix arrives.
        locationRequest = request;
        request.setPriority(LocationPriority.HIGH_ACCURACY);
        request.start(location -> {
            AppUtils.dismissProgress(self);
            locationTimeoutHandler.removeCallbacks(locationTimeoutTask);
            // A fix from a mock provider is ignored. Progress and timeout are already cleared by
            // then, so the caller gets neither a result nor a toast.
            if (!LocationUtils.isFromMockProvider(location)) {
                // The place lookup runs on the UI thread with the original request code and
                // callback.
                runOnUiThread(new PlaceMapTask(this, location, requestCode, callback));
            }
            // The request stops after the first fix, so each call delivers at most one location.
            request.stop();
        });
    }

    /**
     * With dismissExisting false, the old dialog stays open while the field points to the new one.
     * The listener clears the field only when the closing dialog is the one referenced, so an
     * older dialog closing later does not drop the newer reference.
     */
    public void showTaskDetailDialog(String taskId, boolean dismissExisting) {
        if (taskDialog2 != null && dismissExisting) {
            taskDialog2.dismiss();
            taskDialog2 = null;
        }
        taskDialog2 = new TaskDialog2(this, taskId, taskFragment, false);
        taskDialog2.show();
        taskDialog2.setOnDismissListener(dialogInterface -> {
            if (taskDialog2 == dialogInterface) {
                taskDialog2 = null;
            }
            if (currentChannel.getChannelType() == ChannelType.employee_task && taskFragment != null) {
                taskFragment.reloadTasks();
            }
        });
    }

    /**
     * Same as the method above, except that the task dialog opens on the given tab.
     */
    public void showTaskDetailDialog(String taskId, boolean dismissExisting, String tabKey) {
        if (taskDialog2 != null && dismissExisting) {
            taskDialog2.dismiss();
            taskDialog2 = null;
        }
        taskDialog2 = new TaskDialog2(this, taskId, taskFragment, false, tabKey);
        taskDialog2.show();
        taskDialog2.setOnDismissListener(dialogInterface -> {
            if (taskDialog2 == dialogInterface) {
                taskDialog2 = null;
            }
            if (currentChannel.getChannelType() == ChannelType.employee_task && taskFragment != null) {
                taskFragment.reloadTasks();
            }
        });
    }

    /**
     * The expense page is passed in, and it is reloaded on dismissal while an employee_expense
     * channel is current.
     */
    public void showExpenseDialog(Expense expense) {
        if (expenseDialog != null) {
            expenseDialog.dismiss();
            expenseDialog = null;
        }
        expenseDialog = new CreateExpenseDialog(this, expense, expenseTabsFragment);
        expenseDialog.show();
        expenseDialog.setOnDismissListener(dialogInterface -> {
            if (currentChannel.getChannelType() == ChannelType.employee_expense && expenseTabsFragment != null) {
                expenseTabsFragment.reload();
            }
        });
    }

    /**
     * The field is read through its BaseDialog type to dismiss the previous dialog.
     */
    public void showFormMultiSelectDialog(List<FormDetails> formDetails, String id, int position) {
        BaseDialog current = formMultiSelectDialog;
        if (current != null) {
            current.dismiss();
            formMultiSelectDialog = null;
        }
        formMultiSelectDialog = new CheckInDialog2(this, formDetails, id, position);
        formMultiSelectDialog.show();
    }

    public void showTaskTypeDialog(SelectionCallback callback, TaskType type, String id) {
        if (taskTypeDialog != null) {
            taskTypeDialog.dismiss();
            taskTypeDialog = null;
        }
        taskTypeDialog = new TaskTypeDialog3(this, callback, type, id);
        taskTypeDialog.show();
    }

    /**
     * Dismissal shows the calendar icon again and shows the create icon only for managers; the
     * team task page is passed to the dialog.
     */
    public void openTaskDialog(Task task, String id) {
        if (taskDialog != null) {
            taskDialog.dismiss();
            taskDialog = null;
        }
        taskDialog = new TaskDialog(self, task, id, teamTaskFragment);
        taskDialog.show();
        taskDialog.setOnDismissListener(dialogInterface -> {
            calendarIcon.setVisibility(View.VISIBLE);
            if (trackApp.getEmployee().isManager()) {
                createIcon.setVisibility(View.VISIBLE);
            } else {
                createIcon.setVisibility(View.GONE);
            }
        });
    }

    public void showTaskTypeDialog(EntitySelectListener listener, TaskType type, String id) {
        if (taskTypeDialog != null) {
            taskTypeDialog.dismiss();
            taskTypeDialog = null;
        }
        taskTypeDialog = new TaskTypeDialog3(this, listener, type, id);
        taskTypeDialog.show();
    }

    public void openExpenseGroupDialog(SelectionCallback callback, String id, boolean isNew, Boolean isGroup) {
        if (groupListDialog != null) {
            groupListDialog.dismiss();
            groupListDialog = null;
        }
        groupListDialog = new GroupListDialog(this, callback, id, isNew, isGroup);
        groupListDialog.show();
    }

    /**
     * The stage picker of the expense filter: the stages of the given expense type, with the current
     * stage marked. The chosen stage comes back through onKeyValueChosen.
     */
    public void openStageSelection(SelectionCallback callback, String stageKey, String typeId) {
        new TaskTypeDialog2(this, callback, typeId, stageKey).show();
    }

    /**
     * The constructor takes the title before the id.
     */
    public void showTextInputDialog(RefreshCallback callback, String id, String title) {
        if (textInputDialog != null) {
            textInputDialog.dismiss();
            textInputDialog = null;
        }
        textInputDialog = new TextInputDialog(this, callback, title, id);
        textInputDialog.show();
    }

    /**
     * The dismiss listener clears the field, which refreshOnPause reads to choose between stopping
     * the chat and cancelling the list refresh.
     */
    public void openChatDialog(ChatList chatList, String id) {
        if (chatDialog != null) {
            chatDialog.dismiss();
            chatDialog = null;
        }
        chatDialog = new ChatDialog(this, chatList, id);
        chatDialog.show();
        chatDialog.setOnDismissListener(dialogInterface -> {
            chatDialog = null;
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatListFragment) {
                chatListFragment.refreshList();
            }
        });
    }

    /**
     * The notification flag tells the leave page it was opened from a notification.
     */
    public void showLeaveFragment(boolean isNotification, String tabKey) {
        popBackStackToRoot();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != leaveTabsFragment) {
            FragmentTransaction transaction = self.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("notification", isNotification);
            bundle.putString("tabKey", tabKey);
            leaveTabsFragment.setArguments(bundle);
            transaction.replace(R.id.container, leaveTabsFragment);
            transaction.commitNow();
        } else {
            ((LeaveTabsFragment) fragment).refreshIfConnected();
        }
    }

    /**
     * Can be called off the main thread, because the dialog is shown through runOnUiThread; the
     * "genMap" tag check blocks a duplicate.
     */
    public void showMapDialog(MapModel mapModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MapDialogFragment dialog = MapDialogFragment.newInstance(mapModel);
                if (BaseActivity.this.getSupportFragmentManager().findFragmentByTag("genMap") == null) {
                    dialog.show(BaseActivity.this.getSupportFragmentManager(), "genMap");
                }
            }
        });
    }

    /**
     * Request code 0 is the logout call: progress closes, and a true result from handleResponse
     * leads to onSessionExpired and logout. Code 2 is a punch: when the response is valid and
     * carries an offline id, that local record is deleted and the dashboard count updated. Other
     * codes are ignored.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo request, int requestCode) {
        if (requestCode != 0) {
            if (requestCode == 2 && AppUtils.validateResponse(this, request, response, this, false, false, true, requestCode)) {
                PunchResponse punchResponse = (PunchResponse) response;
                if (punchResponse.getOfflineId() != null) {
                    melromexDbHelper.deleteById(punchResponse.getOfflineId());
                    refreshOfflineData(false);
                }
            }
        } else {
            AppUtils.dismissProgress(self);
            if (AppUtils.handleResponse(this, request, response, this, true, requestCode)) {
                onSessionExpired(requestCode);
            }
        }
    }

    /**
     * Retries mirror onResponse: 0 calls logout again, and 2 resends the stored punch request.
     */
    @Override
    public void onRetry(int requestCode) {
        if (requestCode != 0) {
            if (requestCode == 2) {
                ApiCaller.getInstance().punchInOut(this, punchRequest, trackApp.getEmployee(), requestCode);
            }
        } else {
            ApiCaller.getInstance().logout(self, trackApp.getEmployee(), requestCode);
        }
    }

    /**
     * A notification action takes priority. Without one, only a new intent resets to the first
     * channel, opening its page and syncing the menu selection.
     */
    private void handleIntent(Intent intent, boolean isNewIntent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getString(EXTRA_NOTIFICATION_ACTION) != null) {
            handleNotificationAction(extras.getString(EXTRA_NOTIFICATION_ACTION, null));
        } else if (isNewIntent) {
            AppChannel channel = getFirstChannel();
            openChannel(channel);
            selectChannel(channel);
        }
    }

    /**
     * Finds the channel with this id, including sub-channels, makes it current, syncs the menu,
     * and runs the action for its type with the data. The full list from getAllChannels is
     * searched when it is non-empty, otherwise the visible channels; no match opens the first
     * channel.
     */
    private void openChannelById(String channelId, String data, String subTab) {
        if (trackApp.getEmployee().getChannels() != null) {
            List<AppChannel> allChannels = trackApp.getEmployee().getAllChannels();
            boolean handled = false;
            int index = 0;
            // Example: channels [A, B with subs B1, B2] and the id of B2 give index 1 and
            // sub-index 1, then handleChannelAction(data, B2, subTab). The index grows only after
            // a top-level channel that did not match.
            for (AppChannel channel : allChannels.isEmpty() ? trackApp.getEmployee().getChannels() : allChannels) {
                if (!channel.getId().equals(channelId)) {
                    if (channel.getSubChannel() != null && !channel.getSubChannel().isEmpty()) {
                        int subIndex = 0;
                        for (AppChannel subChannel : channel.getSubChannel()) {
                            if (!subChannel.getId().equals(channelId)) {
                                subIndex++;
                                continue;
                            }
                            currentChannel = subChannel;
                            // The toast shows the text of the module saved in the session.
                            ToastHelper.getInstance(self).showWithDuration(sessionManager.getModuleSelected(), Toast.LENGTH_SHORT);
                            // If the sub-channel is not in the selected module, the module
                            // switches to the parent channel's first module and the menu reloads.
                            if (sessionManager.getModuleSelected() != null
                                    && !currentChannel.getModules().contains(sessionManager.getModuleSelected())) {
                                trackApp.setModule(channel.getModules().get(0));
                                reloadMenuFragment();
                            }
                            menuFragment.applySelection(subChannel, index, subIndex, true, true);
                            handleChannelAction(data, currentChannel, subTab);
                            handled = true;
                            break;
                        }
                        if (handled) {
                            break;
                        }
                    }
                    index++;
                    continue;
                }
                currentChannel = channel;
                // The same module check for a top-level match switches to that channel's own first
                // module.
                if (sessionManager.getModuleSelected() != null && !currentChannel.getModules().contains(sessionManager.getModuleSelected())) {
                    trackApp.setModule(currentChannel.getModules().get(0));
                    reloadMenuFragment();
                }
                menuFragment.selectChannel(currentChannel, index,
                        currentChannel.getSubChannel() != null && currentChannel.getSubChannel().size() > 0, true);
                handleChannelAction(data, currentChannel, subTab);
                handled = true;
                break;
            }
            if (!handled) {
                openChannel(getFirstChannel());
            }
        }
    }

    /**
     * For most types the data is a record id. Chat, task, expense, order, team task and team
     * expense open that record's dialog, and team opens TeamDetailActivity with request code 1,
     * whose result returns to onActivityResult as a new action. The remaining types only open the
     * channel's page.
     */
    private void handleChannelAction(String data, AppChannel channel, String subTab) {
        if (channel.getChannelType() == ChannelType.employee_message) {
            openChatDialog((ChatList) null, data);
        } else if (channel.getChannelType() == ChannelType.employee_task) {
            showTaskDetailDialog(data, true);
        } else if (channel.getChannelType() == ChannelType.employee_expense) {
            showExpenseDetailDialog(data);
        } else if (channel.getChannelType() == ChannelType.employee_orders) {
            showOrderDetailDialog(data);
        } else if (channel.getChannelType() == ChannelType.employee_team_task) {
            openTaskDialog((Task) null, data);
        } else if (channel.getChannelType() == ChannelType.employee_team_expense) {
            showTeamExpenseDetailDialog(data);
        } else if (channel.getChannelType() == ChannelType.employee_team) {
            Intent intent = new Intent(this, TeamDetailActivity.class);
            intent.putExtra("data", data);
            intent.putExtra("subTab", subTab);
            startActivityForResult(intent, 1);
        } else if (channel.getChannelType() == ChannelType.leave && leaveTabsFragment != null) {
            // Leave opens its page flagged as coming from a notification, with the channel's tab
            // key.
            showLeaveFragment(true, channel.getTabKey());
        } else {
            openChannel(channel);
        }
    }

    /**
     * Order matters: the stored location is cleared, then the fingerprint and notification checks
     * may pause the punch, and only then is the capture path chosen from the employee settings.
     * Example: with no-location selfie set, onLocationReady runs at once with no data and reports
     * straight to the callback; with only a selfie setting the camera opens; otherwise the
     * location dialog opens.
     */
    public void startPunch(LocationSubmitCallback callback, boolean isPunch) {
        if (sessionManager != null) {
            sessionManager.setLocation(null);
        }
        locationSubmitCallback = callback;
        if (checkFingerprint()) {
            return;
        }
        if (requestNotificationPermission()) {
            return;
        }
        if (trackApp.getEmployee().isNoLocationSelfie()) {
            onLocationReady((Location) null, (String) null, (MulImageData) null, false);
        } else if (trackApp.getEmployee().getLocation() == null && trackApp.getEmployee().getSelfie() != null) {
            handleStartPunch(null, false, isPunch);
        } else {
            ensureLocationAndCapture(null, null, null, false, null, isPunch);
        }
    }

    /**
     * Unlike the other openers, a showing leave detail dialog is kept and the new request ignored.
     */
    public void showLeaveDetailDialog(LeaveList leaveList) {
        if (leaveDetailDialog != null && leaveDetailDialog.isShowing()) {
            return;
        }
        leaveDetailDialog = new LeaveDetailDialog(this, leaveList);
        leaveDetailDialog.show();
    }

    public void showSubFilterDialog(GenericSubFilter filter, GenericSubFilter selectedFilter, SubFilterListener listener) {
        if (subFilterDialog != null) {
            subFilterDialog.dismiss();
            subFilterDialog = null;
        }
        subFilterDialog = new FilterListDialog(this, filter, selectedFilter, listener);
        subFilterDialog.show();
    }

    public void showScreenshotDetailDialog(ScreenshotItem item) {
        if (screenshotDetailDialog != null && screenshotDetailDialog.isShowing()) {
            screenshotDetailDialog.dismiss();
            screenshotDetailDialog = null;
        }
        screenshotDetailDialog = new ScreenshotDetailDialog(self, item);
        screenshotDetailDialog.show();
    }

    /**
     * Clears the saved image path and distance report, then opens the camera directly as a task
     * punch with the given report, skipping the fingerprint, notification and location steps.
     */
    public void startSelfiePunch(LocationSubmitCallback callback, String distanceReport) {
        if (sessionManager != null) {
            sessionManager.setImageUrl(null);
            sessionManager.setDistanceReport(null);
        }
        locationSubmitCallback = callback;
        handleStartPunch(null, true, distanceReport, false);
    }

    /**
     * A showing fingerprint dialog is replaced; the callback receives onAuthenticated on success.
     */
    public void showFingerprintDialog(AuthCallback callback) {
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
            fingerprintDialog = null;
        }
        fingerprintDialog = new FingerprintDialog(self, callback);
        fingerprintDialog.show();
    }

    /**
     * Short form without a distance report.
     */
    public void handleStartPunch(Location location, boolean isTaskPunch, boolean isNoLocSelfie) {
        handleStartPunch(location, isTaskPunch, null, isNoLocSelfie);
    }

    // Opens the selfie camera, or asks for camera permission and resumes in onPositionChanged
    private void handleStartPunch(Location location, boolean isTaskPunch, String distanceReport, boolean isNoLocSelfie) {
        if (CommonUtils.hasCameraPermission(self)) {
            // The location dialog is closed first so that the camera dialog is shown alone.
            if (locationDialog != null && locationDialog.isShowing()) {
                locationDialog.dismiss();
                locationDialog = null;
            }
            showCameraDialog(location, isTaskPunch, distanceReport, isNoLocSelfie);
        } else {
            // The pending values go to the session and this activity becomes positionCallback, so
            // onPositionChanged can rebuild the call after the grant. Code 116 or 5 records which
            // kind of selfie was requested.
            positionCallback = self;
            sessionManager.setLocation(location);
            sessionManager.setDistanceReport(distanceReport);
            sessionManager.setTaskPunch(isTaskPunch);
            if (isNoLocSelfie) {
                ActivityCompat.requestPermissions(self, CommonUtils.getCameraPermissions(), 116);
            } else {
                ActivityCompat.requestPermissions(self, CommonUtils.getCameraPermissions(), 5);
            }
        }
    }

    /**
     * Short form: the fix goes to the given callback, with no submit callback or tag.
     */
    public void ensureLocationAndCapture(LocationNamedCallback callback, String title, Integer accuracy, boolean flag,
            String message, boolean checkDateTime) {
        ensureLocationAndCapture(callback, title, accuracy, flag, message, false, null, checkDateTime);
    }

    /**
     * Checks the device time when asked, then the background location mode. A mode of -1 requests
     * permission and 0 shows the location-disabled dialog. Mode 2 shows the battery-mode dialog
     * for tracked employees; any other value, and 2 for untracked employees, opens the location
     * dialog.
     */
    public void ensureLocationAndCapture(LocationNamedCallback callback, String title, Integer accuracy, boolean flag,
            String message, boolean useSubmitCallback, String tag, boolean checkDateTime) {
        if (!checkDateTime || AppUtils.isDateTimeCorrect(getContext())) {
            int locationMode = AppUtils.getBackgroundLocationMode(self);
            if (locationMode != -1) {
                if (locationMode != 0) {
                    if (locationMode != 2) {
                        if (!useSubmitCallback) {
                            showLocationDialog(callback, title, accuracy, flag, message, checkDateTime);
                        } else {
                            // With useSubmitCallback, the fix is sent to onLocationNoteSubmitted with the
                            // message and tag, and the given callback is ignored.
                            showLocationDialog((location, address, locationAccuracy) -> locationSubmitCallback.onLocationNoteSubmitted(location, message, false, tag),
                                    title, accuracy, flag, message, checkDateTime);
                        }
                    } else if (trackApp.getEmployee().isTrack()) {
                        showLocationSettingsDialog(AppUtils.translate(self, getResources().getString(R.string.GPS_battery_mode)));
                    } else if (!useSubmitCallback) {
                        showLocationDialog(callback, title, accuracy, flag, message, checkDateTime);
                    } else {
                        showLocationDialog((location, address, locationAccuracy) -> locationSubmitCallback.onLocationNoteSubmitted(location, message, false, tag),
                                title, accuracy, flag, message, checkDateTime);
                    }
                } else {
                    showLocationSettingsDialog(AppUtils.translate(self, getResources().getString(R.string.location_disabled)));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android Q and later an explanation dialog comes first; confirming requests
                // fine and background location together with code 117.
                LocationConfirmDialog.newInstance(new ResultListener() {
                    @Override
                    public void onConfirm() {
                        ActivityCompat.requestPermissions(BaseActivity.this.self,
                                new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.ACCESS_BACKGROUND_LOCATION"}, 117);
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show(getSupportFragmentManager(), AppUtils.translate(self, getResources().getString(R.string.confirm)));
            } else {
                // Older versions request fine location only, with code 1; both codes resume in the
                // first group of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(self, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
            }
        } else {
            // A wrong device time blocks capture. Confirming opens the date settings with request
            // code 0, and the capture has to be started again afterwards.
            ResultListener resultListener = new ResultListener() {
                @Override
                public void onStop() {
                    BaseActivity.this.startActivityForResult(new Intent("android.settings.DATE_SETTINGS"), 0);
                }

                @Override
                public void onStart() {
                }
            };
            ConfirmDialog.createConfirmWithLabel(resultListener, "Fix the Date Settings",
                    "Your phone datetime setting are not correct. Automatic Date Time need to be set.",
                    AppUtils.translate(self, self.getResources().getString(R.string.proceed)))
                    .show(self.getSupportFragmentManager(), AppUtils.translate(self, getResources().getString(R.string.confirm)));
        }
    }

    /**
     * Picks a location for the camera step: the given one, otherwise the one stored in the
     * session, otherwise a new capture. When the employee has only a selfie setting, the camera
     * opens with whatever location was given, even null.
     */
    public void onLocationReady(Location location, boolean isPunch) {
        if (trackApp.getEmployee().getLocation() == null && trackApp.getEmployee().getSelfie() != null) {
            handleStartPunch(location, false, isPunch);
        } else if (location != null) {
            handleStartPunch(location, false, isPunch);
        } else if (sessionManager != null && sessionManager.getLocation() != null) {
            handleStartPunch(sessionManager.getLocation(), false, isPunch);
        } else {
            ensureLocationAndCapture(null, null, null, false, null, isPunch);
        }
    }

    // Decides, from the location/selfie settings, whether to submit now or capture what is still missing
    public void onLocationReady(Location location, String imageUrl, MulImageData imageData, boolean isPunch) {
        // The location is stored in the session even when no callback is waiting.
        if (sessionManager != null) {
            sessionManager.setLocation(location);
        }
        // Without a callback nothing is submitted. The fourth argument to onLocationDataSubmitted
        // is true exactly on the paths where a location or selfie setting is off or absent, and
        // false where the required data was gathered.
        if (locationSubmitCallback != null) {
            if (trackApp.getEmployee().isNoLocationSelfie()) {
                locationSubmitCallback.onLocationDataSubmitted(null, imageUrl, imageData, true, isPunch);
            } else if (trackApp.getEmployee().getLocation() != null && trackApp.getEmployee().getSelfie() != null) {
                // Both settings present, with a fix: a required selfie opens the camera until
                // there is an image URL or, for a punch, image data. Example: location true,
                // selfie true, fix found, no image and isPunch false open the camera, and the
                // later upload's URL comes back here and is submitted.
                if (location != null) {
                    if (trackApp.getEmployee().getSelfie()) {
                        if (imageUrl == null && (imageData == null || !isPunch)) {
                            handleStartPunch(location, false, isPunch);
                        } else {
                            locationSubmitCallback.onLocationDataSubmitted(location, imageUrl, imageData, false, isPunch);
                        }
                    } else {
                        locationSubmitCallback.onLocationDataSubmitted(location, null, imageData, false, isPunch);
                    }
                } else if (trackApp.getEmployee().getLocation()) {
                    // Both settings present but no fix: a required location is captured again;
                    // otherwise the selfie rules apply with a null location.
                    ensureLocationAndCapture(null, null, null, false, null, isPunch);
                } else if (imageUrl == null && (imageData == null || !isPunch)) {
                    handleStartPunch(null, false, isPunch);
                } else {
                    locationSubmitCallback.onLocationDataSubmitted(null, imageUrl, imageData, false, isPunch);
                }
            } else if (trackApp.getEmployee().getLocation() != null && trackApp.getEmployee().getSelfie() == null) {
                // Only the location setting present: required and found submits, required and
                // missing captures again, and not required submits what was passed.
                if (trackApp.getEmployee().getLocation()) {
                    if (location != null) {
                        locationSubmitCallback.onLocationDataSubmitted(location, imageUrl, imageData, false, isPunch);
                    } else {
                        ensureLocationAndCapture(null, null, null, false, null, isPunch);
                    }
                } else {
                    locationSubmitCallback.onLocationDataSubmitted(location, imageUrl, imageData, true, isPunch);
                }
            } else if (trackApp.getEmployee().getLocation() == null && trackApp.getEmployee().getSelfie() != null) {
                // Only the selfie setting present: the same image rule as above, with no location.
                if (trackApp.getEmployee().getSelfie()) {
                    if (imageUrl == null && (imageData == null || !isPunch)) {
                        handleStartPunch(null, false, isPunch);
                    } else {
                        locationSubmitCallback.onLocationDataSubmitted(null, imageUrl, imageData, false, isPunch);
                    }
                } else {
                    locationSubmitCallback.onLocationDataSubmitted(null, imageUrl, imageData, true, isPunch);
                }
            } else {
                // Neither setting present: submits whatever was passed.
                locationSubmitCallback.onLocationDataSubmitted(location, imageUrl, imageData, true, isPunch);
            }
        }
    }

    /**
     * Camera capture path. The image is scaled to the employee's width and height, saved, and
     * tagged with the current time as a request id that is also stored in the session. A null
     * image is ignored; a failed save is reported to Crashlytics and shown as a try-again toast.
     */
    @Override
    public void onImageCaptured(Bitmap image, Location location, boolean isTaskPunch) {
        if (image != null) {
            String uploadId = String.valueOf(System.currentTimeMillis());
            sessionManager.setRequestId(uploadId);
            Bitmap scaledImage = Bitmap.createScaledBitmap(image, trackApp.getEmployee().getImgWidth(),
                    trackApp.getEmployee().getImgHeight(), true);
            Uri uri = ImageUtils.saveBitmapToGallery(self, scaledImage);
            if (uri != null) {
                MulImageData imageData = new MulImageData(uri, ImageUtils.getLastPhotoPath(), null, false, "IMAGE", uploadId);
                // A task punch passes the image data straight to onLocationReady with isPunch
                // true, so the callback receives it without an upload; otherwise the image is
                // uploaded first and its URL submitted.
                if (isTaskPunch) {
                    onLocationReady(location, null, imageData, isTaskPunch);
                } else {
                    AppUtils.showProgress(AppUtils.translate(self, getResources().getString(R.string.uploading_images)), true,
                            self);
                    uploadPunchImage(imageData, location);
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Uri is null while uploading image"));
                ToastHelper.getInstance(self).showWithDuration(getResources().getString(R.string.try_again), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Needs a path or a URI. A missing path is resolved from the URI and stored on the data so
     * that a retry reuses it; without either, nothing happens.
     */
    private void uploadPunchImage(MulImageData imageData, Location location) {
        if (imageData != null && (imageData.getPath() != null || imageData.getUri() != null)) {
            String path = imageData.getPath();
            if (path == null && imageData.getUri() != null) {
                path = AppUtils.getRealPath(self, imageData.getUri());
                imageData.setPath(path);
            }
            imageUploader.upload(path, imageData, "punch", "IMAGE", new ImageUploader.UploadCallback() {
                @Override
                public void onSuccess(String status, MulImageData data) {
                    // Only a status equal to "Success", ignoring case, continues.
                    if (status.equalsIgnoreCase("Success")) {
                        // Ignore results of older uploads
                        boolean isCurrentRequest = !(data != null && data.getRequestId() != null
                                && !data.getRequestId().equalsIgnoreCase(BaseActivity.this.sessionManager.getRequestId()));
                        AppUtils.dismissProgress(BaseActivity.this.self);
                        // Example: a capture at 1000 and another at 2000 leave "2000" in the
                        // session, so a late success for "1000" closes the progress but submits
                        // nothing. Data without a request id counts as current.
                        if (isCurrentRequest && data != null && data.getUrl() != null) {
                            // The URL re-enters onLocationReady with isPunch false. Clearing the
                            // request id afterwards makes any further result for that id count as
                            // stale.
                            BaseActivity.this.onLocationReady(location, data.getUrl(), null, false);
                            if (BaseActivity.this.sessionManager != null) {
                                BaseActivity.this.sessionManager.clearRequestId();
                            }
                        }
                    }
                }

                @Override
                public void onError(String status, MulImageData data) {
                    // A failure replaces any open confirm dialog with a retry prompt, and retrying
                    // repeats the upload with the same data and location.
                    AppUtils.dismissProgress(BaseActivity.this.self);
                    if (BaseActivity.this.confirmDialog != null) {
                        BaseActivity.this.confirmDialog.dismiss();
                        BaseActivity.this.confirmDialog = null;
                    }
                    BaseActivity.this.confirmDialog = ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                        @Override
                        public void onStop() {
                            AppUtils.showProgress(AppUtils.translate(BaseActivity.this.self,
                                    BaseActivity.this.getResources().getString(R.string.uploading_images)), true,
                                    BaseActivity.this.self);
                            // A retry goes through the same upload path, so its success
                            // reaches onLocationReady.
                            BaseActivity.this.uploadPunchImage(data, location);
                        }

                        @Override
                        public void onStart() {
                        }
                    }, AppUtils.translate(BaseActivity.this.self,
                            BaseActivity.this.getResources().getString(R.string.uploading_failed)),
                            AppUtils.translate(BaseActivity.this.self,
                            BaseActivity.this.getResources().getString(R.string.uploading_again)),
                            AppUtils.translate(BaseActivity.this.self,
                            BaseActivity.this.getResources().getString(R.string.retry)));
                    BaseActivity.this.confirmDialog.show(BaseActivity.this.self.getSupportFragmentManager(),
                            AppUtils.translate(BaseActivity.this.self,
                            BaseActivity.this.getResources().getString(R.string.confirm)));
                }
            });
        }
    }

    /**
     * Second capture path. The scaled image is saved, and its file path and the tag are stored in
     * the session for retryLocationUpdate. A location is then captured for employees with isMpLoc;
     * for others the path goes straight to onLocationNoteSubmitted with no location.
     */
    @Override
    public void onImageSaved(Bitmap image, String tag) {
        if (image != null) {
            Uri uri = CommonUtils.saveBitmapToGallery(this,
                    Bitmap.createScaledBitmap(image, trackApp.getEmployee().getImgWidth(), trackApp.getEmployee().getImgHeight(), true));
            if (uri != null) {
                String picturePath = AppUtils.getRealPath(self, uri);
                if (sessionManager != null) {
                    sessionManager.setImageUrl(picturePath);
                    sessionManager.setImageUrl(picturePath);
                    sessionManager.setDistanceReport(tag);
                }
                if (trackApp.getEmployee() != null && trackApp.getEmployee().isMpLoc()) {
                    // The path travels as the message and isMpLoc switches on the submit callback,
                    // so the fix is sent with the path and tag to onLocationNoteSubmitted.
                    ensureLocationAndCapture(null, null, null, true, picturePath, trackApp.getEmployee().isMpLoc(), tag, false);
                } else if (locationSubmitCallback != null) {
                    locationSubmitCallback.onLocationNoteSubmitted(null, picturePath, false, tag);
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Uri is null while uploading image"));
                ToastHelper.getInstance(self).showWithDuration(getResources().getString(R.string.try_again), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Receives a location result for the callback, title and accuracy it came with. Since && binds
     * tighter than ||, the first branch runs whenever callback is null, or when all the fragment
     * checks hold at once.
     */
    @Override
    public void onLocationReady(Location location, LocationNamedCallback callback, String title, Integer accuracy,
            String message, boolean isPunch) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != taskFragment && fragment != expenseTabsFragment && fragment != ordersFragment
                && fragment != ticketFragment && fragment != chatListFragment && teamTaskFragment == null
                && dashboardFragment == null || callback == null) {
            // Punch path: a fix continues in onLocationReady; with no fix, location turned off and
            // no selfie setting, an empty result is submitted; anything else shows a retry dialog
            // for the punch.
            if (location != null) {
                onLocationReady(location, null, null, isPunch);
            } else if (trackApp.getEmployee().getLocation() != null && !trackApp.getEmployee().getLocation()
                    && trackApp.getEmployee().getSelfie() == null) {
                onLocationReady((Location) null, (String) null, (MulImageData) null, isPunch);
            } else {
                showRetryLocationDialog(isPunch);
            }
        } else if (checkInDialog != null && checkInDialog.isShowing() && location == null) {
            // With a callback and no fix, a showing check-in or selection dialog gets a retry
            // dialog that keeps the callback and title. The same happens while dashboardFragment
            // exists and none of the form, task, expense, order and ticket dialog fields is set.
            showRetryLocationDialog(callback, title);
        } else if (selectionDialog != null && selectionDialog.isShowing() && location == null) {
            showRetryLocationDialog(callback, title);
        } else if (checkInDialog2 != null && checkInDialog2.isShowing() && location == null) {
            showRetryLocationDialog(callback, title);
        } else if (checkInDialog3 != null && checkInDialog3.isShowing() && location == null) {
            showRetryLocationDialog(callback, title);
        } else if (dashboardFragment != null && formMultiSelectDialog == null && location == null && taskDialog2 == null
                && expenseDialog == null && orderDialog == null && ticketUpdateDialog == null) {
            showRetryLocationDialog(callback, title);
        } else if (checkInDialog != null && checkInDialog.isShowing()) {
            // A fix goes first to a showing check-in dialog, otherwise to the callback.
            checkInDialog.onLocationNamed(location, title, accuracy);
        } else if (checkInDialog2 != null && checkInDialog2.isShowing()) {
            checkInDialog2.onLocationNamed(location, title, accuracy);
        } else {
            callback.onLocationNamed(location, title, accuracy);
        }
    }

    /**
     * Place requests are used only by the task detail dialog: the place picker closes and the
     * request is handed over; without a task dialog nothing happens.
     */
    @Override
    public void onPlaceRequested(PlaceRequest request) {
        if (taskDialog2 != null) {
            if (placeSelectDialog != null) {
                placeSelectDialog.dismiss();
                placeSelectDialog = null;
            }
            taskDialog2.setPlaceRequest(request);
        }
    }

    @Override
    public void onDateSet(Calendar calendar, String label) {
        // Replaces the shared calendar, so the header text and the next tracks date picker both
        // use the chosen date.
        this.calendar = calendar;
        updateDateHeader();
        if (tracksFragment != null) {
            tracksFragment.reload();
        }
    }

    public void showReportFilterDialog(String id, List<ReportSelectFilter> filters, ReportFilterListener listener) {
        if (reportFilterDialog != null) {
            reportFilterDialog.dismiss();
            reportFilterDialog = null;
        }
        reportFilterDialog = new ReportFilterDialog2(this, filters, listener, id);
        reportFilterDialog.show();
    }

    public void showMultiSelectDialog(List<KeyValue> values, List<String> selected, ListSelectListener listener,
            KeyValue value) {
        if (multiSelectDialog != null) {
            multiSelectDialog.dismiss();
            multiSelectDialog = null;
        }
        multiSelectDialog = new MultipleValuesDialog(self, values, selected, listener, value);
        multiSelectDialog.show();
    }

    /**
     * Empty hooks required by the implemented interfaces; isReady always reports true.
     */
    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    // Continues the punch flow after a successful fingerprint check
    public class LocationRetryHandler implements AuthCallback {
        /**
         * Both branches pass isPunch false and skip the notification check and the
         * no-location-selfie branch of startPunch. A selfie-only employee goes to the camera,
         * everyone else to location capture.
         */
        @Override
        public void onAuthenticated() {
            if (BaseActivity.this.trackApp.getEmployee().getLocation() == null
                    && BaseActivity.this.trackApp.getEmployee().getSelfie() != null) {
                BaseActivity.this.handleStartPunch(null, false, false);
            } else {
                BaseActivity.this.ensureLocationAndCapture(null, null, null, false, null, false);
            }
        }
    }
}
