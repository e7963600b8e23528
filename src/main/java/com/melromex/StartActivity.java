/*
 * Launch screen. It reads optional login credentials, initializes TrackManager and ApiCaller, and
 * stores the Firebase messaging token, then routes the user on the app config response. onCreate
 * captures username and password from the intent extras or a data URI and asks Firebase for the
 * token. onStart calls onProgress, which initializes ApiCaller with this activity as listener. A
 * valid config response handled in onResponse is stored on the application, followed by the
 * permission map. navigateNext then opens the block screen, the login screen after wiping local
 * session data, or the main screen.
 */
package com.melromex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.AppPreferences;
import com.melromex.helper.ManpowerDbHelper;
import com.melromex.helper.PunchDbHelper;
import com.melromex.model.AppConfigResponse;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.service.TrackingDbHelper;
import com.melromex.trackwick.R;
import com.melromex.views.ProgressHost;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class StartActivity extends AppCompatActivity implements ProgressHost,
		UploadView {

    private TrackApplication app;
    private StartActivity activity;
    /**
     * Extra removed from the launching intent once a notification action has been forwarded to
     * BaseActivity.
     */
    public static String extraKeyName = "mx-ext";
    private static final String TAG = StartActivity.class.getSimpleName();
    /**
     * Credentials from the launching intent; forwarded to LoginActivity only when both are
     * non-blank.
     */
    private String username = null;
    private String password = null;

    /**
     * Maps each permission name to its position in the list, in insertion order, and stores the
     * map on the application. The index depends only on position, so inserting a name moves every
     * later name's index by one.
     */
    private void buildPermissionList() {

        List<String> permissionList = new ArrayList<String>();

        permissionList.add("attendance_view");

        permissionList.add("track_view");

        permissionList.add("task_view");
        permissionList.add("task_create");
        permissionList.add("task_update");
        permissionList.add("task_stage_update");

        permissionList.add("task_comment_view");
        permissionList.add("task_comment_add");

        //Customer
        permissionList.add("customer_view");
        permissionList.add("customer_create");
        permissionList.add("customer_update");

        permissionList.add("customer_contact_view");
        permissionList.add("customer_contact_add");
        permissionList.add("customer_contact_update");
        permissionList.add("customer_contact_delete");
        permissionList.add("customer_notes_view");
        permissionList.add("customer_notes_add");
        permissionList.add("customer_notes_delete");

        //Lead
        permissionList.add("lead_view");
        permissionList.add("lead_create");
        permissionList.add("lead_update");
        permissionList.add("lead_stage_update");
        permissionList.add("lead_contact_view");
        permissionList.add("lead_contact_add");
        permissionList.add("lead_contact_update");
        permissionList.add("lead_contact_delete");
        permissionList.add("lead_notes_view");
        permissionList.add("lead_notes_add");
        permissionList.add("lead_notes_delete");

        //Ticket
        permissionList.add("ticket_view");
        permissionList.add("ticket_create");
        permissionList.add("ticket_update");
        permissionList.add("ticket_stage_update");
        permissionList.add("ticket_notes_view");
        permissionList.add("ticket_notes_add");

        permissionList.add("broadcast_view");

        permissionList.add("expense_view");
        permissionList.add("expense_create");
        permissionList.add("expense_update");
        permissionList.add("expense_download");
        permissionList.add("expense_comment_view");
        permissionList.add("expense_comment_add");
        permissionList.add("expense_group_create");

        permissionList.add("leave_view");
        permissionList.add("leave_create");
        permissionList.add("leave_update");

        permissionList.add("calender_view");

        permissionList.add("chat_view");
        permissionList.add("chat_msg_send");
        permissionList.add("chat_msg_view");

        permissionList.add("profile_update");
        permissionList.add("password_update");

        permissionList.add("team_view");

        permissionList.add("team_customer_upload");
        permissionList.add("team_customer_download");

        permissionList.add("team_dashboard_view");
        permissionList.add("team_report_view");
        permissionList.add("team_report_create");
        permissionList.add("team_report_update");
        permissionList.add("team_report_delete");
        permissionList.add("team_report_export");
        permissionList.add("team_report_template");
        permissionList.add("team_report_owned");
        permissionList.add("team_report_shared");

        permissionList.add("team_employee_view");
        permissionList.add("team_employee_upload");
        permissionList.add("team_employee_punch_out");
        permissionList.add("team_employee_unlock_imei");
        permissionList.add("team_employee_unlock_punch_in");
        permissionList.add("team_employee_live");
        permissionList.add("team_employee_playback");
        permissionList.add("team_employee_attendance");
        permissionList.add("team_employee_leave");
        permissionList.add("team_employee_leave_summary");
        permissionList.add("team_employee_leave_balance");
        permissionList.add("team_employee_feeds");
        permissionList.add("team_employee_leave_balance_create");
        permissionList.add("team_employee_leave_balance_update");

        permissionList.add("team_employee_leave_delete");

        permissionList.add("team_task_view");
        permissionList.add("team_task_create");
        permissionList.add("team_task_update");
        permissionList.add("team_task_upload");
        permissionList.add("team_task_delete");
        permissionList.add("team_task_download");
        permissionList.add("team_task_comment_view");
        permissionList.add("team_task_comment_add");
        permissionList.add("team_expense_view");
        permissionList.add("team_expense_update");
        permissionList.add("team_expense_download");
        permissionList.add("team_expense_comment_view");
        permissionList.add("team_expense_comment_add");

        permissionList.add("team_leave_view");
        permissionList.add("team_leave_update");

        permissionList.add("admin_settings");

        permissionList.add("team_ticket_view");
        permissionList.add("team_ticket_create");
        permissionList.add("team_ticket_update");
        permissionList.add("team_ticket_stage_update");
        permissionList.add("team_ticket_notes_view");
        permissionList.add("team_ticket_notes_add");
        permissionList.add("team_ticket_reassign");

        permissionList.add("knowledgebase_tab_view");
        permissionList.add("knowledgebase_view");
        permissionList.add("knowledgebase_add");
        permissionList.add("knowledgebase_update");
        permissionList.add("knowledgebase_status_update");

        permissionList.add("category_view");
        permissionList.add("category_add");
        permissionList.add("category_update");
        permissionList.add("category_status_update");

        permissionList.add("article_view");
        permissionList.add("article_add");
        permissionList.add("article_update");
        permissionList.add("article_status_update");

        permissionList.add("knowledgebase_setting_view");
        permissionList.add("knowledgebase_setting_update");

        permissionList.add("employee_call_log_view");
        permissionList.add("employee_activity_view");


        permissionList.add("employee_activity_view");

        LinkedHashMap<String, Integer> permissionMap = new LinkedHashMap<String, Integer>();

        // A name added more than once keeps the index of its last occurrence, and the map holds
        // one entry per distinct name, so it can be smaller than the list.
        for (int i = 0; i < permissionList.size(); i++) {

            permissionMap.put(permissionList.get(i), i);

        }

        app.setPermissionMap(permissionMap);

    }

    /**
     * Wipes local session state: preferences back to their defaults, ApiCaller cleared, punch,
     * tracking and manpower tables emptied, and the user unset. Run before sending a logged-out
     * user to the login screen.
     */
    private void resetSession() {

        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.setPrimaryValue(appPreferences.getDefaultPrimaryValue());
        appPreferences.setSecondaryValue(appPreferences.getDefaultSecondaryValue());

        ApiCaller.getInstance().clear(StartActivity.this);
        PunchDbHelper punchDbHelper = PunchDbHelper.getInstance(this);
        punchDbHelper.clearPunches();
        TrackingDbHelper trackDbHelper = TrackingDbHelper.getInstance(this);
        trackDbHelper.clearAll();

        ManpowerDbHelper trackDbHelper2 = ManpowerDbHelper.getInstance(this);
        trackDbHelper2.clearManpower();

        app.setUser(null);

    }

    @Override
    public void onResponse(GenericResponse genericResponse,
                           RequestInfo requestInfo, int requestId) {

        // Only a response accepted by AppUtils.isValidResponse reaches the cast to
        // AppConfigResponse; a rejected one leaves the user on this screen.
        if (AppUtils.isValidResponse(this,
                requestInfo, genericResponse, this, true, requestId)) {
            AppConfigResponse response = (AppConfigResponse) genericResponse;
            app.setAppConfig(response);
            // The config and permission map are stored on the application before navigating, so
            // the next screen finds both already set.
            buildPermissionList();
            navigateNext(response);


        }
    }


    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public boolean isLoggedIn() {
        // Always true, so requests made from this screen are never treated as logged out here.
        return true;
    }

    /**
     * Acts only when an employee is set. The heartbeat is sent first because TrackManager is
     * initialized from employee fields that the following lines clear. redirectToLogin already
     * clears the user and finishes, so the later setUser(null) and finish repeat those steps.
     */
    @Override
    public void onLogout() {

        if (app.getEmployee() != null) {
            TrackManager.initWithActivity(activity, app.getEmployee().getnMsg(), app.getEmployee().getTrackerId(), app.getEmployee().getAppSessionId(), app.getEmployee().getAccountTitle()).sendHeartbeat();
            redirectToLogin();
            app.setUser(null);
            app.getAppConfig().setEmployeeResponse(null);
            (ToastHelper.getInstance(activity)).showWithDuration(AppUtils.translate(
                    activity,
                    activity.getResources().getString(R.string.logged_out)), 0);
            activity.finish();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;

        // Extras are read first and a data URI second, so a URI wins. Uri.getQueryParameter
        // returns null for a missing parameter, so a URI without "username" clears a username
        // taken from the extras.
        if (getIntent() != null) {

            if (getIntent().getExtras() != null) {

                username = getIntent().getExtras().getString("username", null);
                password = getIntent().getExtras().getString("password", null);

            }

            Uri testUri = getIntent().getData();

            if (testUri != null) {

                username = testUri.getQueryParameter("username");
                password = testUri.getQueryParameter("password");


            }

        }
        app = (TrackApplication) getApplication();
        // The fullscreen flags are set before setContentView so the layout starts fullscreen.
        enableFullscreen();
        // TrackManager is initialized with this activity before any request is made.
        TrackManager.initWithContext(activity);
        setContentView(R.layout.activity_start);

        // The token arrives asynchronously and may come after navigation has started. A failed
        // task is ignored and nothing is stored.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            task.getException();
                            return;

                        }

                        // Store the messaging token
                        String token = task.getResult();
                        if (token != null) {

                            SharedPreferences preferences = getApplicationContext().getSharedPreferences("TlpLocalPref", Context.MODE_PRIVATE);
                            // commit writes synchronously, so the token is on disk when this
                            // callback returns.
                            preferences.edit().putString("push", token).commit();
                        }


                    }
                });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen initializes ApiCaller again.
        onProgress(0);
    }

    // ----------------------------------------------------------------------------
    // Screen setup
    // ----------------------------------------------------------------------------

    /**
     * Makes the activity fullscreen.
     */
    public void enableFullscreen() {

        // Hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }


    /**
     * Clears ApiCaller and the user, then starts LoginActivity with NEW_TASK and CLEAR_TASK, which
     * removes every earlier activity from the task so back cannot return to them.
     */
    public void redirectToLogin() {

        // Clear API caller
        ApiCaller.getInstance().clear(StartActivity.this);
        app.setUser(null);
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        finish();

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onRetry(int requestId) {

    }


    @Override
    public void onProgress(int requestId) {


        // requestId is ignored; every call initializes ApiCaller with this activity as the
        // listener.
        ApiCaller.getInstance().init(this);

    }

    /**
     * Checks in order: a block in the config sends the user to AppBlockActivity, a config saying
     * not logged in resets the session and sends them to LoginActivity, and anything else,
     * including a null config, goes to BaseActivity. The screen finishes either way, so back never
     * returns to it.
     */
    private void navigateNext(AppConfigResponse configResponse) {

        Intent intent = null;
        if (configResponse != null && configResponse.getBlock() != null) {

            intent = new Intent(this, AppBlockActivity.class);

        } else if (configResponse != null && !configResponse.isLoggedIn()) {

            resetSession();
            intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);


            // Both values must be non-blank after trimming; e.g. username " " with any password
            // forwards neither.
            if (username != null && !username.trim().isEmpty() && password != null && !password.trim().isEmpty()) {

                intent.putExtra("username", username);
                intent.putExtra("password", password);

            }

        } else {

            intent = new Intent(this, BaseActivity.class);
            // A notification action on the launching intent is copied to BaseActivity. Only
            // extraKeyName is removed from this intent; the action extra itself stays.
            if (getIntent().getStringExtra(BaseActivity.EXTRA_NOTIFICATION_ACTION) != null) {
                Bundle bundle = new Bundle();
                bundle.putString(BaseActivity.EXTRA_NOTIFICATION_ACTION, getIntent().getStringExtra(BaseActivity.EXTRA_NOTIFICATION_ACTION));
                intent.putExtras(bundle);
                getIntent().removeExtra(extraKeyName);
            }

        }

        startActivity(intent);
        // The fade animations replace the default transition; finish follows so this screen leaves
        // the back stack.
        overridePendingTransition(R.anim.start_animation_fade_in,
                R.anim.start_animation_fade_out);
        finish();
    }


    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void retry() {

    }

}
