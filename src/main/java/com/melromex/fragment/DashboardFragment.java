/*
 * Runs the home dashboard screen. It shows a header with the employee's punch status and a live
 * elapsed-time clock, a configurable check-in/check-out button, an offline-sync badge, and a list
 * of server-defined widgets: tile grids, tables, line charts and bar charts. Every network call
 * starts in onProgress with one of the request-code constants and returns to onResponse with the
 * same code, which either renders the result or updates the cached employee. A punch runs onClick,
 * checkImeiPermission, an optional form or comment dialog, continuePunch, activity.startPunch,
 * onLocationDataSubmitted with its geofence check, submitPunch and finally onProgress(SYN_CHECK_IN
 * or APP_LIST). The fields lastLocation, pendingGeoData, imageData, punchFormData and punchNote
 * carry data between these steps, and punchState, set by refreshUserUi, decides the direction of
 * the next punch.
 */
package com.melromex.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.callbacks.LocationSubmitCallback;
import com.melromex.callbacks.UserCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.dialog.CheckInDialog4;
import com.melromex.dialog.ConfirmCommentDialog;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.helper.DateFormats;
import com.melromex.helper.DropDownHelperV2;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.CheckButton;
import com.melromex.model.CheckIn;
import com.melromex.model.DashboardResponse;
import com.melromex.model.DashboardWidgetResponse;
import com.melromex.model.DeviceInfo;
import com.melromex.model.Geo;
import com.melromex.model.GeoData;
import com.melromex.model.GeoTarget;
import com.melromex.model.MulImageData;
import com.melromex.model.OfflineData;
import com.melromex.model.User;
import com.melromex.model.WidgetData;
import com.melromex.model.WidgetTabData;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ErrorListener;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.CheckInRequest;
import com.melromex.request.PunchData;
import com.melromex.request.PunchInOut;
import com.melromex.response.ChartData;
import com.melromex.response.ChartDataTab;
import com.melromex.response.EmpInsightHeader;
import com.melromex.response.EmpInsightsTable;
import com.melromex.response.EmpUtilization;
import com.melromex.response.GenericResponse;
import com.melromex.response.PunchResponse;
import com.melromex.service.MelromexDbHelper;
import com.melromex.trackwick.R;
import com.melromex.views.ChartMarkerView;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DashboardFragment extends BaseFragment implements LocationSubmitCallback, UploadView, LocationNamedCallback, UserCallback {


    /**
     * Request codes passed to onProgress and echoed back to onResponse. SYN_CHECK_IN sends a punch
     * through the offline sync call, EMP_INSIGHT reloads the employee record, and CHECK_IN_DATA
     * submits the check-in request.
     */
    private static final int SYN_CHECK_IN = 0;
    private static final int EMP_INSIGHT = 1;
    private static final int CHECK_IN_DATA = 2;

    /**
     * DASH_BOARD loads every widget, DASH_BOARD_WIDGET reloads one widget after a date-filter
     * change, and APP_LIST sends a punch through the online call. The value of DASH_BOARD_WIDGET
     * also serves as a key in widgetParams.
     */
    private static final int DASH_BOARD = 3;
    private static final int DASH_BOARD_WIDGET = 4;
    private static final int APP_LIST = 5;

    /**
     * Holds the direction of the next punch, not the current one. refreshUserUi stores "OUT" while
     * the employee is punched in and "IN" otherwise, and both the geofence check and the submitted
     * PunchInOut read it.
     */
    private String punchState;
    private ImageView empIcon;
    private FontBoldTextView userNameText;
    private FontTextView statusText;
    private LinearLayout durationLayout;

    private LinearLayout punchInTimeLayout;
    private FontTextView punchInTimeText;
    /**
     * Location handed over in onLocationDataSubmitted. submitPunch clears it, together with
     * pendingGeoData and imageData, as soon as a punch is built, so a later punch cannot reuse an
     * old fix.
     */
    private Location lastLocation;
    private LinearLayout punchOutLayout;
    private RelativeLayout checkInLayout;
    private LinearLayout punchInLayout;
    /**
     * Last punch built by submitPunch. onProgress sends this object for both SYN_CHECK_IN and
     * APP_LIST, so it must be assigned before either code is requested.
     */
    private PunchInOut punchInOut;
    private String pendingGeoData;
    /**
     * Only the punch-in form dialog is kept here, so a second tap on punch-in can dismiss the one
     * already showing.
     */
    private CheckInDialog4 punchDialog;
    /**
     * Serialized answers from the punch form, or null when the plain confirm dialog is used.
     * submitPunch copies it into each PunchInOut it builds.
     */
    private Map<String, String> punchFormData;
    /**
     * Comment typed into the confirm dialog. submitPunch trims it and attaches it only when it is
     * non-empty.
     */
    private String punchNote = null;


    /**
     * Title and message for the plain confirm dialog. refreshUserUi chooses them to match
     * punchState.
     */
    private String confirmTitle, confirmMessage;
    /**
     * Server clock. applyUser seeds it from the current time in the punch response, and each tick
     * advances it by one second, so the online elapsed time does not depend on the device clock.
     */
    private Calendar currentTime;
    /**
     * Created in createView. clockTicker posts itself through this handler.
     */
    private Handler handler;
    private RelativeLayout offlineSyncLayout;


    private MelromexDbHelper dataService;
    /**
     * Confirm-comment dialog shown for a punch that has no form fields. onClick dismisses an open
     * one before creating the next.
     */
    private ConfirmCommentDialog dialogFragment = null;

    /**
     * Self reference used inside anonymous classes and lambdas, where this would refer to the
     * inner object.
     */
    private DashboardFragment fragment;
    private LinearLayout mainLayout;
    private RelativeLayout mainRelativeLayout;

    /**
     * Inner content layout of each rendered widget card, keyed by widget id, so a
     * DASH_BOARD_WIDGET response can redraw one card in place. Entries are overwritten by id and
     * never removed.
     */
    private Map<String, LinearLayout> widgetLayouts = new HashMap<>();
    private MulImageData imageData;
    private FontTextView syncText;
    private LinearLayout headerLayout;
    private ProgressBar topLoader;
    private ProgressBar loader;

    /**
     * Arguments for the DASH_BOARD_WIDGET call, both written by the last drop-down selection. Key
     * DASH_BOARD_WIDGET holds the query string and key 0 holds the filter URL.
     */
    private Map<Integer, String> widgetParams = new HashMap<>();
    /**
     * Set by updateOfflineSync when it requests an employee reload, so that the next EMP_INSIGHT
     * call skips the top loader once.
     */
    private boolean pendingSync = false;

    /**
     * Updates the elapsed time and reschedules itself one second later. Removing pending callbacks
     * first keeps a single ticker chain even when run() is also called directly from tickNow.
     * Rescheduling sits in finally so the chain continues even if the update throws.
     */
    private Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            try {
                updateElapsedTime();
            } finally {
                handler.removeCallbacks(clockTicker);
                handler.postDelayed(clockTicker, 1000);
            }
        }
    };
    /**
     * Filled by showDuration with bold HTML numbers.
     */
    private FontTextView durationText;
    private FontTextView checkInOutButton;
    /**
     * Built when the check-in form has a single geo field. onLocationNamed fills in its data and
     * CHECK_IN_DATA sends it.
     */
    private CheckInRequest checkInRequest;
    private FontTextView checkInOutLabel;

    /**
     * Chooses which check-button config to show and wires the tap handler. An offline employee
     * with a stored offline record gets the offline button variants only when that record's punch
     * state is "in". Any other state leaves both buttons null and hides the check block, and
     * having no record at all falls back to the online buttons. Nothing changes until the employee
     * config has loaded.
     */
    private void setupCheckButtons() {
        if (app.getConfig().getEmployeeResponse() != null) {
            CheckButton checkIn = null;
            CheckButton checkOut = null;
            if (app.getConfig().getEmployeeResponse().isOffline()) {
                // The latest stored offline punch decides the buttons in offline mode, instead of
                // the server's state.
                OfflineData offlineData = dataService.getLatestOfflineData();
                if (offlineData != null) {
                    PunchInOut punchInOut = new Gson().fromJson(offlineData.getData(), PunchInOut.class);
                    if (punchInOut.getPunchState().equalsIgnoreCase("in")) {
                        checkIn = app.getConfig().getEmployeeResponse().getCheckInButtonOffline();
                        checkOut = app.getConfig().getEmployeeResponse().getCheckOutButtonOffline();
                    }
                } else {
                    checkIn = app.getConfig().getEmployeeResponse().getCheckInButton();
                    checkOut = app.getConfig().getEmployeeResponse().getCheckOutButton();
                }

            } else {
                checkIn = app.getConfig().getEmployeeResponse().getCheckInButton();
                checkOut = app.getConfig().getEmployeeResponse().getCheckOutButton();
            }
            // The check-in button wins when present; with only a check-out button, that button is
            // bound in both roles.
            if (checkIn != null) {
                bindCheckButtons(checkIn, checkOut);
            } else if (checkOut != null) {
                bindCheckButtons(checkOut, checkOut);
            } else {
                checkInLayout.setVisibility(View.GONE);
            }
            // Effectively-final copies so the click lambda can capture them.
            CheckButton finalCheckIn = checkIn;
            CheckButton finalCheckOut = checkOut;

            checkInOutButton.setOnClickListener(v -> {


                // With isCheckIn set, a tap opens the check-in dialog. With only a check-out
                // button, it either offers to resume a stored draft or opens a new check-out keyed
                // by the current millisecond timestamp.
                if (app.getConfig().getEmployeeResponse().isCheckIn()) {
                    if (finalCheckIn != null) {
                        activity.showCheckInDialog2(finalCheckIn, fragment);
                    } else if (finalCheckOut != null) {
                        String timestamp = String.valueOf(System.currentTimeMillis());
                        if (app.preferences.getDraftCheckOutId() != null) {
                            showResumeDraftDialog(finalCheckOut);
                        } else {
                            activity.showCheckInDialog3(finalCheckOut, fragment, timestamp, false);
                        }
                    }

                } else {
                    // Otherwise the check-in form decides the flow. A form whose only field has
                    // type "geo" skips the form and just captures a location, passing that field's
                    // id so onLocationNamed can key the position by it. Any other form opens the
                    // multi-select dialog captioned with the button text.
                    CheckIn checkInForm = app.getConfig().getEmployeeResponse().getCheckInForm();
                    if (checkInForm != null && checkInForm.getId() != null && checkInForm.getData() != null) {
                        if (checkInForm.getData().size() == 1 && checkInForm.getData().get(0).getType().equals("geo")) {
                            checkInRequest = new CheckInRequest();
                            checkInRequest.setFormId(checkInForm.getId());
                            activity.ensureLocationAndCapture(fragment, checkInForm.getData().get(0).getId(), null, false, null, false);
                        } else {
                            if (finalCheckIn != null) {
                                activity.showFormMultiSelectDialog(checkInForm.getData(), finalCheckIn.getValue(), 0);
                            } else if (finalCheckOut != null) {
                                activity.showFormMultiSelectDialog(checkInForm.getData(), finalCheckOut.getValue(), 0);
                            }
                        }
                    }

                }

            });
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateElapsedTime() {
        if (currentTime != null) {
            currentTime.add(Calendar.SECOND, 1);
        }

        if (app.getEmployee() != null && app.getEmployee().getPunchInOutResponse() != null && app.getEmployee().getPunchInOutResponse().getPunchTime() != null) {
            Calendar cal = parseTime(app.getEmployee().getPunchInOutResponse().getPunchTime());
            if (cal != null && currentTime != null) {
                showDuration(cal.getTime(), currentTime.getTime(), app.getEmployee().isOffline());
            }
        }
    }

    /**
     * Explains why the phone-state permission is needed. When the user proceeds, it requests the
     * permission with code 118, first setting positionCallback so the activity restarts the punch
     * when the permission result arrives.
     */
    private void requestPhonePermission() {
        ConfirmDialog confirmDialog = ConfirmDialog.createConfirmWithLabel(new ResultListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
                activity.positionCallback = requestCode -> activity.startPunch(fragment, app.getEmployee().isOffline());
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 118);

            }
        }, AppUtils.localize(activity, getResources().getString(R.string.per_req)), AppUtils.localize(activity, getResources().getString(R.string.phone_perm_action)), AppUtils.localize(activity, getResources().getString(R.string.proceed)));
        confirmDialog.show(activity.getSupportFragmentManager(), AppUtils.localize(activity, getResources().getString(R.string.confirm)));
    }

    /**
     * Returns true when the punch must stop for a permission step. If the employee requires an
     * IMEI and none can be read, it asks for READ_PHONE_STATE, or shows an error toast when the
     * permission is already granted but the value is still null; both cases return true. Only when
     * that check passes does it defer to the activity's call-log check, whose result becomes the
     * return value.
     */
    private boolean checkImeiPermission() {
        String imei = null;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            imei = CommonUtils.getImei(activity);
        }
        boolean returning = false;
        if (app.getEmployee().isImeiPermission() && imei == null) {
            returning = true;
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPhonePermission();
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.went_wrong_fetching_phone)), Toast.LENGTH_SHORT);
            }
        }
        if (!returning) {
            returning = activity.requestCallLogPermissionIfNeeded();
        }
        return returning;
    }

    /**
     * Redraws the header from the cached employee and sets punchState and the confirm texts for
     * the opposite action. It does nothing until a punch state is known. With eval true it also
     * calls applyUser, which calls back here with false, so the pair recurses only one level.
     */
    private void refreshUserUi(boolean eval) {
        if (app.getEmployee() != null && app.getEmployee().getPunchInOutResponse() != null && app.getEmployee().getPunchInOutResponse().getPunchState() != null) {
            if (app.getEmployee().getThumb() != null) {
                // Picasso loads the thumbnail fitted, center-cropped and rounded, showing the
                // default avatar until the image arrives.
                RequestCreator r = Picasso.with(activity)
                        .load(app.getEmployee().getThumb());
                r.fit();
                r.centerCrop();
                r.transform(new RoundedBitmapTransformation(300, 1));
                r.placeholder(getResources().getDrawable(R.drawable.default_user));
                r.into(empIcon);
            }
            userNameText.setText("Hi, " + app.getEmployee().getName());
            // Only the exact string "IN" counts as punched in. Any other state, including a
            // lowercase "in", takes the punched-out branch.
            if (app.getEmployee().getPunchInOutResponse().getPunchState().equals("IN")) {

                if (app.getEmployee().getPunchInOutResponse().getPunchTime() != null) {
                    durationLayout.setVisibility(View.VISIBLE);
                    punchInTimeLayout.setVisibility(View.VISIBLE);
                    punchInTimeText.setVisibility(View.VISIBLE);
                    // parseTime returns the current device time for an unparseable string, so the
                    // label then shows the time of redraw.
                    Calendar punchInCal = parseTime(app.getEmployee().getPunchInOutResponse().getPunchTime());
                    punchInTimeText.setText(DateFormats.timeFormat.format(punchInCal.getTime()).trim());
                } else {
                    durationLayout.setVisibility(View.GONE);
                    punchInTimeLayout.setVisibility(View.GONE);
                    punchInTimeText.setVisibility(View.GONE);
                }


                statusText.setText(AppUtils.localize(activity, getResources().getString(R.string.you_punch_in)) + " !");
                punchState = "OUT";
                confirmTitle = AppUtils.localize(activity, getResources().getString(R.string.confirm_punch_out));
                confirmMessage = AppUtils.localize(activity, getResources().getString(R.string.want_to_punch_out));
                punchOutLayout.setVisibility(View.VISIBLE);
                punchInLayout.setVisibility(View.GONE);
                if (eval) {
                    applyUser(app.getEmployee());
                }
            } else {
                punchOutLayout.setVisibility(View.GONE);
                punchInLayout.setVisibility(View.VISIBLE);
                statusText.setText(AppUtils.localize(activity, getResources().getString(R.string.you_punch_out)) + " !");
                punchInTimeLayout.setVisibility(View.GONE);
                durationLayout.setVisibility(View.GONE);
                punchState = "IN";
                confirmTitle = AppUtils.localize(activity, getResources().getString(R.string.confirm_punch_in));
                confirmMessage = AppUtils.localize(activity, getResources().getString(R.string.want_to_punch_in));
            }
        }
    }

    /**
     * Builds the PunchInOut from the data gathered so far and sends it, only while the fragment is
     * active and punchState is set. The three submitting branches differ in what PunchData
     * carries: device info plus a GeoData fix, device info plus only the geo string, or device
     * info with no geo data when withoutLocation is set. Each of them clears the stored location
     * data first, then requests SYN_CHECK_IN when offline and APP_LIST otherwise.
     */
    private void submitPunch(boolean withoutLocation) {
        if (isActive()) {
            punchInOut = new PunchInOut();
            punchInOut.setPunchFormData(punchFormData);
            if (punchNote != null && punchNote.length() > 0) {
                punchInOut.setPunchNote(punchNote.trim());
            }
            if (imageData != null) {
                punchInOut.setMulImageData(imageData);
            }
            if (punchState != null) {
                punchInOut.setPunchState(punchState);
                if (lastLocation != null) {

                    // Both the raw fix (coordinates, accuracy, provider, fix time) and the geo
                    // string from the location step are sent.
                    punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceModel(), "ANDROID", AppUtils.getBatteryLevel(activity)), new GeoData(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), lastLocation.getProvider(), lastLocation.getTime()), pendingGeoData));
                    if (app.getEmployee().isOffline()) {
                        // Offline punches carry an explicit time: the fix time when it is
                        // positive, otherwise the current device time.
                        punchInOut.setTime(lastLocation.getTime() > 0 ? lastLocation.getTime() : new Date().getTime());
                    }
                    lastLocation = null;
                    pendingGeoData = null;
                    imageData = null;
                    onProgress(app.getEmployee().isOffline() ? SYN_CHECK_IN : APP_LIST);
                } else {
                    // A geo string or captured images are enough to submit even without a fix.
                    if (pendingGeoData != null || imageData != null) {
                        punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceModel(), "ANDROID", AppUtils.getBatteryLevel(activity)), pendingGeoData));
                        lastLocation = null;
                        pendingGeoData = null;
                        imageData = null;
                        onProgress(app.getEmployee().isOffline() ? SYN_CHECK_IN : APP_LIST);
                    } else if (withoutLocation) {
                        punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceModel(), "ANDROID", AppUtils.getBatteryLevel(activity)), null));
                        lastLocation = null;
                        pendingGeoData = null;
                        imageData = null;
                        onProgress(app.getEmployee().isOffline() ? SYN_CHECK_IN : APP_LIST);

                    } else {
                        // With no location, no geo or image data and no permission to go without,
                        // control goes back to the activity's punch start.
                        activity.startPunch(fragment, app.getEmployee().isOffline());
                    }
                }
            }
        }
    }

    @Override
    public void showConnectError() {
        mainLayout.removeAllViews();
        mainRelativeLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View d = inflater.inflate(R.layout.connect_error_layout, null);
        RelativeLayout.LayoutParams params
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ImageView wifiError = d.findViewById(R.id.iv_wifi_error);
        if (app.getConfig().getUi().isBg()) {
            wifiError.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            wifiError.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        d.setLayoutParams(params);
        mainRelativeLayout.addView(d);
    }

    @Override
    public void initViews() {
        dataService = MelromexDbHelper.getInstance(activity);
        rootView.setBackgroundColor(Color.parseColor("#F4F6FA"));
        mainLayout = (LinearLayout) findView(R.id.ll_main);
        mainRelativeLayout = (RelativeLayout) findView(R.id.rl_main);
        empIcon = (ImageView) findView(R.id.iv_emp_icon);
        userNameText = (FontBoldTextView) findView(R.id.tv_user_name);
        statusText = (FontTextView) findView(R.id.tv_status);
        durationLayout = (LinearLayout) findView(R.id.rl_duration);
        punchInTimeText = (FontTextView) findView(R.id.tv_punch_in_time);
        punchInTimeLayout = (LinearLayout) findView(R.id.rl_punch_in_time);
        headerLayout = (LinearLayout) findView(R.id.ll_header_tmp);
        punchOutLayout = (LinearLayout) findView(R.id.ll_reff_punch_out_btn);
        punchInLayout = (LinearLayout) findView(R.id.ll_punchIn);
        // Both punch buttons route their taps to this fragment's onClick.
        punchOutLayout.setOnClickListener(this);
        punchInLayout.setOnClickListener(this);
        durationText = (FontTextView) findView(R.id.tv_duration);
        checkInOutButton = (FontTextView) findView(R.id.btn_checkin_out);
        checkInLayout = (RelativeLayout) findView(R.id.btn_check_in);

        checkInOutLabel = (FontTextView) findView(R.id.tv_checkin_out_label);
        loader = (ProgressBar) findView(R.id.pb_loader);
        topLoader = (ProgressBar) findView(R.id.pb_loader_top);

        syncText = (FontTextView) findView(R.id.tv_sync);

        ImageView offlineIcon = (ImageView) findView(R.id.iv_offline);
        offlineSyncLayout = (RelativeLayout) findView(R.id.rl_offline_sync);

        if (app.getConfig().getUi().isBg()) {
            offlineIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            offlineSyncLayout.setBackground(AppUtils.createColorBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            syncText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            GradientDrawable drawable = (GradientDrawable) headerLayout.getBackground();
            drawable.setColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            offlineIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            offlineSyncLayout.setBackground(AppUtils.createColorBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            syncText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            GradientDrawable draw = (GradientDrawable) headerLayout.getBackground();
            draw.setColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
    }

    @Override
    protected void loadData() {
        refreshUserUi(true);
        onProgress(DASH_BOARD);
        onProgress(EMP_INSIGHT);
    }

    /**
     * Hands the stored location and the offline flag to the activity.
     */
    public void submitLastLocation() {
        activity.onLocationReady(lastLocation, app.getEmployee().isOffline());
    }

    /**
     * Refetches the employee and the dashboard in the reverse order of loadData. Each result
     * arrives through onResponse on its own.
     */
    public void resetRefresh() {
        onProgress(EMP_INSIGHT);
        onProgress(DASH_BOARD);
    }


    /**
     * Cancels pending ticks. tickNow restarts the chain.
     */
    public void stopClock() {
        if (handler != null) {
            handler.removeCallbacks(clockTicker);
        }
    }

    /**
     * Runs one tick immediately, which also schedules the next, starting or restarting the
     * one-second clock.
     */
    void tickNow() {
        clockTicker.run();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the clock whenever the screen comes back.
        tickNow();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_punchIn || id == R.id.ll_reff_punch_out_btn) {
            if (checkImeiPermission()) {
                return;
            }
            if (v.getId() == R.id.ll_punchIn && app.getEmployee().getPunchFormFields() != null && app.getEmployee().getPunchFormFields().getPunchInFormFields() != null) {
                // Earlier form answers and notes are dropped so they cannot carry into this punch.
                punchFormData = null;
                punchNote = null;
                FormFieldRenderer formFieldRenderer = new FormFieldRenderer(activity);
                if (punchDialog != null && punchDialog.isShowing()) {
                    punchDialog.dismiss();
                    punchDialog = null;
                }
                // The dialog callback ignores its arguments and reads the answers from the shared
                // renderer.
                punchDialog = new CheckInDialog4(activity, formFieldRenderer, app.getEmployee().getPunchFormFields().getPunchInFormFields(), "Punch In", "Punch IN", (data, location) -> {
                    app.preferences.clearFormDraft();
                    continuePunch(formFieldRenderer.getSerializedValues());
                });
                punchDialog.show();
            } else if (v.getId() == R.id.ll_reff_punch_out_btn && app.getEmployee().getPunchFormFields() != null && app.getEmployee().getPunchFormFields().getPunchOutFormFields() != null) {
                punchFormData = null;
                punchNote = null;
                FormFieldRenderer formFieldRenderer = new FormFieldRenderer(activity);
                if (punchDialog != null && punchDialog.isShowing()) {
                    punchDialog.dismiss();
                    punchDialog = null;
                }
                CheckInDialog4 checkInDialog = new CheckInDialog4(activity, formFieldRenderer, app.getEmployee().getPunchFormFields().getPunchOutFormFields(), "Punch Out", "Punch Out", (data, location) -> {
                    app.preferences.clearFormDraft();
                    continuePunch(formFieldRenderer.getSerializedValues());
                });
                checkInDialog.show();
            } else {
                // An already visible confirm dialog is dismissed and forgotten before the new one
                // is made.
                if (dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
                    dialogFragment.dismiss();
                    dialogFragment = null;
                }
                if (dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing() && !dialogFragment.isRemoving()) {
                    return;
                }
                // The onError callback carries the typed comment, which is stored as punchNote.
                // Offline punches go straight to startPunch and skip continuePunch's
                // pending-records check, while online punches go through continuePunch with no
                // form data.
                dialogFragment = ConfirmCommentDialog.newInstance(new ErrorListener() {
                    @Override
                    public void onError(String message) {
                        lastLocation = null;
                        punchFormData = null;
                        punchNote = message;
                        if (app.getEmployee().isOffline()) {
                            activity.startPunch(fragment, app.getEmployee().isOffline());
                        } else {
                            continuePunch(null);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }, confirmMessage, confirmTitle, null, true);
                // Any fragment already registered under the same localized tag is dismissed and
                // removed in the same transaction, so only one confirm dialog is present.
                String tag = AppUtils.localize(activity, getResources().getString(R.string.confirm));
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);

                if (prev != null) {
                    ((ConfirmCommentDialog) prev).dismiss();
                    ft.remove(prev);
                }
                dialogFragment.show(ft, tag);

            }
        }
    }

    /**
     * Makes the given user the current employee in both the app and the config, and reseeds
     * currentTime from the server time in the punch response. It then redraws the clock once,
     * rebuilds the check buttons and the menu, and refreshes the header with eval false. A null
     * user changes nothing.
     */
    private void applyUser(User user) {
        if (user != null) {
            app.setUser(user);
            app.getConfig().setEmployeeResponse(user);
            if (app.getEmployee().getPunchInOutResponse() != null && app.getEmployee().getPunchInOutResponse().getCurrentTime() != null) {
                currentTime = parseTime(app.getEmployee().getPunchInOutResponse().getCurrentTime());
            }
            updateElapsedTime();
            setupCheckButtons();
            activity.refreshMenu();
            refreshUserUi(false);
        }

    }

    /**
     * Records the form answers and starts the location step. When offline records are still
     * waiting to sync, it only shows a toast and the punch stops there.
     */
    private void continuePunch(Map<String, String> data) {
        activity.dismissUploadDialog();
        punchFormData = data;
        if (dataService.getPendingCount() > 0) {
            ToastHelper.getInstance(activity)
                    .showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.records_are_pending_to_sync)),
                            Toast.LENGTH_SHORT);
        } else {
            activity.startPunch(fragment, app.getEmployee().isOffline());
        }
    }

    /**
     * Parses an ISO timestamp as GMT into a Calendar. Null input gives null. It sets the timezone
     * on the shared DateFormats.isoDateTimeFormat, so that formatter stays in GMT for every later
     * user.
     */
    private Calendar parseTime(String cTime) {
        Calendar calendar = null;
        if (cTime != null) {
            TimeZone utc = TimeZone.getTimeZone("GMT");
            DateFormats.isoDateTimeFormat.setTimeZone(utc);
            calendar = Calendar.getInstance();
            try {
                calendar.setTime(DateFormats.isoDateTimeFormat.parse(cTime));
            } catch (ParseException e) {
                // keeps the current time when the value can't be parsed
            }
        }

        return calendar;
    }

    /**
     * Sets the caption beside the check button. Without a check-out button and without a check-in
     * form, the label gets a prefix from the employee's lead/customer flags: label X becomes "Lead
     * X" when only leads is set, or "Customer/Lead X" when both are set. With a check-out button,
     * the caption names its lead first, then its customer, for example "Lead - North Store", and
     * otherwise falls back to the plain label.
     */
    private void setCheckButtonLabel(String label, CheckButton checkOutButton) {
        if (checkOutButton == null) {
            if (app.getConfig().getEmployeeResponse().getCheckInForm() == null) {
                if (app.getEmployee().isLeads() && app.getEmployee().isCustomer()) {
                    checkInOutLabel.setText("Customer/Lead " + label);
                } else if (app.getEmployee().isLeads()) {
                    checkInOutLabel.setText("Lead " + label);
                } else if (app.getEmployee().isCustomer()) {
                    checkInOutLabel.setText("Customer " + label);
                } else {
                    checkInOutLabel.setText(label);
                }
            } else {
                checkInOutLabel.setText(label);
            }
        } else {
            String lead = checkOutButton.getLead() != null ? checkOutButton.getLead().getValue() : null;
            String customer = checkOutButton.getCustomer() != null ? checkOutButton.getCustomer().getValue() : null;

            checkInOutLabel.setText(lead != null ? "Lead - " + lead : customer != null ? "Customer - " + customer : label);
        }


    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creates the Handler that the clock needs before anything can start it, and stores the
        // self reference used by callbacks.
        handler = new Handler();
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        fragment = this;
    }

    /**
     * Shows the check block with the first button's text and colors; the second button only
     * affects the caption through setCheckButtonLabel. The text color is applied only when a
     * background color is also set.
     */
    private void bindCheckButtons(CheckButton checkIn, CheckButton checkOut) {
        checkInLayout.setVisibility(View.VISIBLE);
        checkInOutButton.setText(checkIn.getValue());
        setCheckButtonLabel(checkIn.getValue(), checkOut);
        if (checkIn.getBgColor() != null) {
            checkInOutButton.setBackground(AppUtils.createButtonBackground(Color.parseColor(checkIn.getBgColor()),
                    50,
                    0, Color.parseColor(checkIn.getBgColor())));
            if (checkIn.getTextColor() != null) {
                checkInOutButton.setTextColor(Color.parseColor(checkIn.getTextColor()));
            }
        }
    }

    /**
     * Offers to resume the saved check-out draft or to start over. The onStart path clears the
     * stored draft and opens a fresh check-out keyed by a new timestamp. The onStop path reopens
     * the dialog with the stored draft id and true, so the draft is resumed.
     */
    private void showResumeDraftDialog(final CheckButton button) {
        final String timestamp = String.valueOf(System.currentTimeMillis());

        ConfirmDialog dialog = ConfirmDialog.createConfirm(new ResultListener() {
            @Override
            public void onStart() {
                app.preferences.clearDraftAndConfig(app.preferences.getDraftCheckOutId());
                activity.showCheckInDialog3(button, fragment, timestamp, false);
            }

            @Override
            public void onStop() {
                activity.showCheckInDialog3(button, fragment, app.preferences.getDraftCheckOutId(), true);
            }
        },
                getString(R.string.resume_draft_title),
                getString(R.string.resume_draft_message),
                getString(R.string.resume_draft_resume),
                getString(R.string.resume_draft_new));
        dialog.show(activity.getSupportFragmentManager(), "Resume");
    }

    /**
     * Writes the elapsed time between punchIn and compare as days, hours, minutes and seconds,
     * dropping zero units. Offline, the device clock replaces compare as the end time, and the
     * difference is taken as an absolute value. For a punch at 09:00:00 and an end of 10:05:30,
     * the difference is 3,930,000 ms, giving 0 d, 1 h, 5 m and 30 s and the text "1 h 5 m 30 s"
     * with bold black numbers. Equal times give an empty string.
     */
    public void showDuration(Date punchIn, Date compare, boolean offline) {
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        long endTime = compare.getTime();
        if (offline) {
            endTime = System.currentTimeMillis();

        }
        long startTime = punchIn.getTime();
        long different = endTime - startTime;
        if (different < 0) {
            different = startTime - endTime;
        }

        // Each step takes the whole units and keeps the remainder for the next smaller unit.
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        String duration = "";
        if (elapsedDays > 0) {
            duration += formatTimeUnit(elapsedDays) + " d ";
        }

        if (elapsedHours > 0) {
            duration += formatTimeUnit(elapsedHours) + " h ";
        }

        if (elapsedMinutes > 0) {
            duration += formatTimeUnit(elapsedMinutes) + " m ";
        }

        if (elapsedSeconds > 0) {
            duration += formatTimeUnit(elapsedSeconds) + " s ";
        }


        // Html.fromHtml turns the markup from formatTimeUnit into styled text.
        durationText.setText(Html.fromHtml(duration));
    }

    /**
     * Wraps a number in bold black font markup for Html.fromHtml.
     */
    private String formatTimeUnit(long elapsedDays) {
        return "<b><font color=#000000>" + elapsedDays + "</font></b>";
    }

    /**
     * Shows the pending-sync badge with its count, so 3 pending records give the localized text
     * followed by " : 3". A count of zero or less hides it. With checkSync it also reloads the
     * employee and sets pendingSync, so that reload does not show the top loader.
     */
    public void updateOfflineSync(int pendingData, boolean checkSync) {
        if (pendingData > 0) {
            offlineSyncLayout.setVisibility(View.VISIBLE);
            syncText.setText(AppUtils.localize(activity, getResources().getString(R.string.offline_sync_pending)) + " : " + pendingData);
            if (checkSync) {
                pendingSync = true;
                onProgress(EMP_INSIGHT);
            }
        } else {
            offlineSyncLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the whole widget list from a dashboard response. Each widget becomes a card with
     * its heading, an optional date filter, and content drawn by the renderer for its type. A type
     * that matches none of the known names leaves the card body empty.
     */
    private void renderWidgets(List<WidgetData> widget, LinearLayout mainLayout) {
        mainLayout.removeAllViews();
        mainRelativeLayout.removeAllViews();
        for (WidgetData data : widget) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View d = inflater.inflate(R.layout.item_dashboard_widget, null);
            LinearLayout layout = d.findViewById(R.id.ll_item_data);
            FontTextView heading = d.findViewById(R.id.tv_heading_title);
            LinearLayout filterLayout = d.findViewById(R.id.tv_date_filter);

            heading.setText(data.getHeading());
            // Registered before rendering so a later single-widget reply can find this card.
            widgetLayouts.put(data.getId(), layout);

            if (data.getDateFilter() != null) {
                filterLayout.setVisibility(View.VISIBLE);
                // filter label -> filter key
                final Map<String, String> key = new HashMap<>();
                for (Map.Entry<String, String> entry : data.getDateFilter().getKeyValue().entrySet()) {
                    key.put(entry.getValue(), entry.getKey());
                }

                // The drop-down lists and reports labels, so the inverted map recovers the key.
                // For widget 7 and a label whose key is week, the query becomes "id=7&key=week".
                // The filter URL is stored next to it and DASH_BOARD_WIDGET is requested. The
                // drop-down starts on the filter's current value.
                DropDownHelperV2 helper = new DropDownHelperV2(activity);
                View dropDown = helper.createView(new ArrayList<>(data.getDateFilter().getKeyValue().values()), "DROP_DOWN_FORM_LIST", true, null, data.getId(), data.getDateFilter().getValue(), (id, value, mulId, position) -> {
                    String param = "id=" + data.getId() + "&key=" + key.get(value);
                    widgetParams.put(DASH_BOARD_WIDGET, param);
                    widgetParams.put(0, data.getDateFilter().getUrl());
                    onProgress(DASH_BOARD_WIDGET);
                }, false, false, false);
                filterLayout.addView(dropDown);
            } else {
                filterLayout.setVisibility(View.GONE);
            }

            // Each type maps to a tile kind and a column count. ONE draws progress tiles two per
            // row, TWO draws title tiles three per row, and THREE draws tiles without progress
            // three per row. onResponse uses the same mapping for single-widget replies.
            if (data.getType().equalsIgnoreCase("WIDGET_ONE")) {
                renderWidgetTabs(layout, data.getData(), 1, 2);
            } else if (data.getType().equalsIgnoreCase("WIDGET_TWO")) {
                renderWidgetTabs(layout, data.getData(), 2, 3);
            } else if (data.getType().equalsIgnoreCase("WIDGET_THREE")) {
                renderWidgetTabs(layout, data.getData(), 3, 3);
            } else if (data.getType().equalsIgnoreCase("WIDGET_TABLE")) {
                renderTable(layout, data.getTable());
            } else if (data.getType().equalsIgnoreCase("WIDGET_CHART")) {
                renderSummaryCharts(layout, data.getChartData(), data.getChart());
            } else if (data.getType().equalsIgnoreCase("WIDGET_BAR_CHART")) {
                renderUtilizationCharts(layout, data.getActivities());
            }
            mainLayout.addView(d);
        }
    }

    /**
     * Draws one titled bar chart per activity. Each data point's position is its x value, its
     * label goes on the axis and its cc gives the bar color. An activity with no data keeps its
     * inflated view with the chart hidden, and a null or empty list leaves the layout empty.
     */
    private void renderUtilizationCharts(LinearLayout mainLayout, List<EmpUtilization> activities) {
        mainLayout.removeAllViews();

        if (activities != null && activities.size() > 0) {
            for (EmpUtilization item : activities) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View d = inflater.inflate(R.layout.emp_bar_chart_item, null);
                FontBoldTextView title = d.findViewById(R.id.tv_bc_title);
                BarChart barChart = d.findViewById(R.id.bar_chart);
                mainLayout.addView(d);
                if (item != null && item.getData() != null && item.getData().size() > 0) {
                    title.setText(item.getTitle());
                    barChart.setVisibility(View.VISIBLE);
                    barChart.getDescription().setEnabled(false);
                    barChart.setPinchZoom(false);
                    barChart.setDoubleTapToZoomEnabled(false);
                    barChart.setDrawBarShadow(false);
                    barChart.animateX(800);
                    barChart.setDrawValueAboveBar(true);
                    barChart.setMaxVisibleValueCount(60);
                    barChart.getLegend().setEnabled(false);
                    barChart.getAxisRight().setEnabled(false);

                    barChart.setTouchEnabled(true);
                    barChart.setDragEnabled(true);
                    barChart.setScaleEnabled(true);

                    ArrayList<BarEntry> x_vals = new ArrayList<>();
                    final ArrayList<String> labels = new ArrayList<>();
                    ArrayList<Integer> colors = new ArrayList<>();
                    // For example, points (Mon, 3) and (Tue, 5) become bars at x 0 and 1 labelled
                    // Mon and Tue.
                    for (int i = 0; i < item.getData().size(); i++) {
                        labels.add(item.getData().get(i).getLabel());
                        x_vals.add(new BarEntry(i, item.getData().get(i).getValue().floatValue()));
                        colors.add(Color.parseColor(item.getData().get(i).getCc()));
                    }

                    final XAxis xAxis = barChart.getXAxis();
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setDrawGridLines(false);
                    xAxis.setDrawAxisLine(true);
                    xAxis.setGranularityEnabled(true);
                    xAxis.setAxisMinimum(0f);
                    xAxis.setLabelRotationAngle(-45f);
                    // Labels are looked up by x index, matching the positions 0..n-1 assigned
                    // above.
                    xAxis.setValueFormatter((value, axis) -> {
                        return labels.get((int) value);
                    });

                    YAxis leftAxis = barChart.getAxisLeft();
                    leftAxis.removeAllLimitLines();
                    leftAxis.setDrawZeroLine(true);
                    leftAxis.setSpaceTop(0.15f);
                    leftAxis.setAxisMinimum(0f);
                    leftAxis.setTextColor(-1);
                    MarkerView mv = new ChartMarkerView(getActivity(), R.layout.custom_marker_view, labels, "", null);
                    mv.setChartView(barChart); // For bounds control
                    barChart.setMarker(mv);

                    configureBarData(colors, x_vals, barChart);
                } else {
                    barChart.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Attaches the bars with their per-bar colors and pads the x range by half a unit on each
     * side. Four bars at x 0..3 give an axis from -0.5 to 3.5, so the outer bars are not cut off.
     * This overrides the minimum of 0 set by the caller.
     */
    private void configureBarData(ArrayList<Integer> colors, ArrayList<BarEntry> x_vals, BarChart barChart) {
        BarDataSet barDataSet = new BarDataSet(x_vals, "");
        barDataSet.setColors(colors);
        barDataSet.setDrawIcons(false);
        barDataSet.setBarBorderWidth(0.7f);
        barDataSet.setBarBorderColor(Color.BLACK);
        BarData barData = new BarData(barDataSet);
        barData.setBarWidth(0.7f);
        barChart.setData(barData);
        barChart.getXAxis().setAxisMaximum(barData.getXMax() + 0.5f);
        barChart.getXAxis().setAxisMinimum(barData.getXMin() - 0.5f);
        barChart.setFitBars(true);
        barChart.invalidate();
    }

    /**
     * Draws a grid of summary tiles, two per row, above a single line chart. Callers pass the tile
     * map first and the series map second. The first tile's series is drawn at once, and tapping
     * any tile redraws the chart for its key through ChartEntryClickListener and showChartEntry.
     * Three tiles give rows of two and one; with no tiles, only the empty chart view is added.
     */
    private void renderSummaryCharts(LinearLayout layout, Map<String, ChartDataTab> chart, Map<String, ChartData> data) {
        layout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View d = inflater.inflate(R.layout.item_dashboad_widget_summary_chart, null);
        FontBoldTextView cTitle = d.findViewById(R.id.tv_key);
        FontBoldTextView xAxisTitle = d.findViewById(R.id.tv_lc_title);
        LineChart lineChart = d.findViewById(R.id.lc_custom);
        LinearLayout mainLayout = d.findViewById(R.id.ll_reff_insight_container);
        mainLayout.removeAllViews();
        boolean firstTime = true;
        LinearLayout child = null;
        View row = null;
        int index = 0;
        for (Map.Entry<String, ChartDataTab> entry : chart.entrySet()) {
            // A new row starts on the first tile and after every completed pair.
            if (firstTime || row == null) {
                row = LayoutInflater.from(activity).inflate(R.layout.item_row_insight, null);
                child = row.findViewById(R.id.ll_reff_row);
                firstTime = false;
            }
            View parent = LayoutInflater.from(activity).inflate(R.layout.item_insight, null);
            TextView title = parent.findViewById(R.id.tv_title);
            TextView value = parent.findViewById(R.id.tv_value);
            TextView diff = parent.findViewById(R.id.tv_value_diff);
            TextView key = parent.findViewById(R.id.tv_key);

            title.setText("(" + entry.getValue().getLabel() + ")");
            value.setText(entry.getValue().getValue());
            key.setText(entry.getKey());
            if (index == 0) {
                index += 1;
                cTitle.setText(entry.getKey());
                // A non-empty series map must hold an entry for this key, because its values are
                // read without a check.
                if (data != null && data.size() > 0) {
                    renderLineChart(entry.getValue().getCc(), data.get(entry.getKey()).getValues(),
                            data.get(entry.getKey()).getxAxis(),
                            data.get(entry.getKey()).getUnit(),
                            xAxisTitle,
                            lineChart);
                }
            }

            parent.setOnClickListener(new ChartEntryClickListener(this, cTitle, entry, data, xAxisTitle, lineChart));
            value.setTextColor(Color.parseColor(entry.getValue().getCc()));
            diff.setTextColor(Color.parseColor(entry.getValue().getDiffColor()));
            diff.setText(entry.getValue().getDiff());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            layoutParams.weight = 1;
            child.addView(parent, layoutParams);
            if (child.getChildCount() == 2) {
                mainLayout.addView(row);
                firstTime = true;
            }
        }
        // A half-filled last row is still added.
        if (!firstTime) {
            mainLayout.addView(row);
        }
        layout.addView(d);
    }


    /**
     * Target of a tile tap. It sets the chart title to the tile's key and redraws the line chart
     * from that key's series in the tile's color. The raw map types require the casts to
     * ChartDataTab and ChartData.
     */
    public void showChartEntry(FontBoldTextView cTitle, Map.Entry entry, Map data, FontBoldTextView xAxisTitle, LineChart lineChart, View v) {
        cTitle.setText((CharSequence) entry.getKey());
        if (data != null && data.size() > 0) {

            renderLineChart(((ChartDataTab) entry.getValue()).getCc(), ((ChartData) data.get(entry.getKey())).getValues(),
                    ((ChartData) data.get(entry.getKey())).getxAxis(),
                    ((ChartData) data.get(entry.getKey())).getUnit(),
                    xAxisTitle,
                    lineChart);
        }

    }

    /**
     * Configures the axes, marker and gestures on the shared LineChart, then loads one series into
     * it. The unit becomes the axis title and is passed to the marker.
     */
    private void renderLineChart(String cc, List<Float> yVals, List<String> xAxis, String xUnit, FontBoldTextView xAxisTitle, LineChart lineChart) {
        xAxisTitle.setText(xUnit);
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setDrawZeroLine(false);
        leftAxis.setTextSize(10f);
        leftAxis.setTextColor(Color.WHITE);
        MarkerView mv = new ChartMarkerView(getActivity(), R.layout.custom_marker_view, xAxis, xUnit, null);
        mv.setChartView(lineChart); // For bounds control
        lineChart.setMarker(mv);

        lineChart.getAxisRight().setEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float vX, float vY) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture highest) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture highest) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartScale(MotionEvent me, float dX, float dY) {

            }
        });
        lineChart.getAxisLeft().setAxisMinimum(0f);

        final XAxis xAxis1 = lineChart.getXAxis();
        xAxis1.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis1.setDrawGridLines(false);
        xAxis1.setAxisMinimum(0f);
        xAxis1.setEnabled(true);
        xAxis1.setGranularityEnabled(true);
        xAxis1.setLabelRotationAngle(-45f);
        // Labels come from xAxis by index. Values outside the list, which can appear while
        // dragging or zooming, get an empty label.
        xAxis1.setValueFormatter((value, axis) -> {
            if (value >= 0 && value < xAxis.size()) {
                return xAxis.get((int) value);
            } else {
                return "";
            }
        });
        setLineData(cc, yVals, lineChart);
        lineChart.animateX(800);
        lineChart.getDescription().setEnabled(false);
        lineChart.getLegend().setEnabled(false);
    }

    /**
     * Builds one filled series whose x values are the point indexes. Circles are drawn only for 15
     * points or fewer, so denser series show just the line. The line, the fill and the circles all
     * use the tile color cc.
     */
    private void setLineData(String cc, List<Float> yVals, LineChart mChart) {
        ArrayList<Entry> values = new ArrayList<>();

        for (int i = 0; i < yVals.size(); i++) {

            float val = (float) yVals.get(i);
            values.add(new Entry(i, val));

        }
        LineDataSet set1;
        // create a dataset and give it a type
        set1 = new LineDataSet(values, "");
        set1.setDrawIcons(false);
        set1.setDrawFilled(true);
        if (yVals.size() <= 15) {
            set1.setDrawCircles(true);
            set1.setCircleColor(Color.parseColor(cc));
        } else {
            set1.setDrawCircles(false);
        }
        set1.setFillAlpha(150);
        set1.setHighLightColor(Color.parseColor("#000000"));
        set1.setLineWidth(1f);
        set1.setDrawCircleHole(false);
        set1.setFillColor(Color.parseColor(cc));
        set1.setColor(Color.parseColor(cc));
        set1.setFillColor(Color.parseColor(cc));
        // A newly created data set is not in cubic mode, so this selects CUBIC_BEZIER and draws a
        // smoothed curve.
        set1.setMode(set1.getMode() == LineDataSet.Mode.CUBIC_BEZIER
                ? LineDataSet.Mode.LINEAR
                : LineDataSet.Mode.CUBIC_BEZIER);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the datasets

        // create a data object with the data sets
        LineData data = new LineData(dataSets);

        // set data
        mChart.setData(data);

    }

    /**
     * Replaces the widget content with a table view whose header and body are both filled from the
     * same table data.
     */
    private void renderTable(LinearLayout layout, EmpInsightsTable table) {
        layout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View d = inflater.inflate(R.layout.item_dashboad_widget_table, null);
        LinearLayout header = d.findViewById(R.id.tb_header);
        LinearLayout body = d.findViewById(R.id.tb_body);

        renderTableHeader(layout, table, header);
        renderTableBody(table, body);

        layout.addView(d);
    }

    /**
     * Adds one header cell per column title, white text on the header color with a white 1 px
     * border. Cells are fixed at 300 px wide, like the body cells, so the columns line up. Each
     * cell is tagged with its column index, and tapping any header cell rebuilds the whole table
     * from the same data.
     */
    private void renderTableHeader(LinearLayout l_table, EmpInsightsTable table, LinearLayout tableHeader) {
        tableHeader.removeAllViews();
        tableHeader.setVisibility(View.VISIBLE);
        String primaryColor = null;
        if (app.getConfig().getUi().isBg()) {
            primaryColor = app.getConfig().getUi().getColors().getHeader().getBg();
        } else {
            primaryColor = app.getConfig().getUi().getColors().getHeader().getSlider();
        }
        // Both gradient stops use the same color, which gives a flat fill.
        GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor(primaryColor), Color.parseColor(primaryColor)});
        border.setCornerRadius(0);
        border.setStroke(1, Color.WHITE);
        if (table.getHeaders().size() > 0) {
            LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int i = 0;
            for (EmpInsightHeader h : table.getHeaders()) {
                TextView textView = (TextView) inflater.inflate(R.layout.report_item, null);
                textView.setTextColor(Color.WHITE);

                textView.setBackground(border);

                textView.setText(h.getTitle());
                textView.setTag(new Integer(i++));

                textView.setPadding(12, 20, 12, 20);
                textView.setMinWidth(300);
                textView.setMaxWidth(300);
                textView.setGravity(Gravity.CENTER);
                textView.setOnClickListener(v -> {
                    renderTable(l_table, table);
                });
                tableHeader.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Adds one horizontal row per list in dataReport and one disabled, black-bordered 300 px cell
     * per string. A null or empty report leaves the body cleared with its visibility unchanged.
     */
    private void renderTableBody(EmpInsightsTable table, LinearLayout l_table) {
        l_table.removeAllViews();
        if (table.getDataReport() != null && table.getDataReport().size() > 0) {
            l_table.setVisibility(View.VISIBLE);

            LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            GradientDrawable border = new GradientDrawable();
            border.setColor(Color.WHITE);
            border.setCornerRadius(0);
            border.setStroke(1, Color.BLACK);

            for (List<String> row : table.getDataReport()) {
                LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                for (String col : row) {

                    TextView textView = (TextView) inflater.inflate(R.layout.report_item, null);
                    textView.setTextColor(Color.BLACK);
                    textView.setText(col);
                    textView.setBackgroundDrawable(border);
                    textView.setPadding(12, 20, 12, 20);
                    textView.setMinWidth(300);
                    textView.setMaxWidth(300);
                    textView.setEnabled(false);
                    textView.setLinkTextColor(Color.BLACK);
                    textView.setGravity(Gravity.CENTER);
                    linearLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                }
                l_table.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Lays tiles out in rows of span equal-weight cells; nothing is drawn when the dev resource
     * flag is true. type picks the tile kind. Type 1 shows a progress bar with a percentage, type
     * 2 only a title and subheading, and type 3 reuses the progress layout with the percentage,
     * right label and bar hidden. Tapping a tile selects its app channel when it has one.
     */
    private void renderWidgetTabs(LinearLayout layout, List<WidgetTabData> dash, int type, int span) {
        layout.removeAllViews();
        if (!activity.getResources().getBoolean(R.bool.dev)) {
            boolean firstTime = true;
            LinearLayout child = null;
            for (WidgetTabData data : dash) {
                // A fresh row is taken from item_row_insight on the first tile and after every
                // full row.
                if (firstTime) {
                    child = LayoutInflater.from(activity).inflate(R.layout.item_row_insight, null).findViewById(R.id.ll_reff_row);
                    firstTime = false;

                }
                View parent = null;


                if (type == 1) {
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    View d = inflater.inflate(R.layout.item_dashboad_widget_one, null);
                    TextView pct = d.findViewById(R.id.tv_pct);
                    TextView subheading = d.findViewById(R.id.tv_subheading);
                    TextView subheading1 = d.findViewById(R.id.tv_subheading1);
                    TextView title = d.findViewById(R.id.tv_title);
                    ProgressBar progressBar = d.findViewById(R.id.progressBar);
                    pct.setText(data.getChartValue() + "%");
                    subheading.setText(data.getSubheading());
                    title.setText(data.getTitle());
                    subheading1.setText(data.getSubheading1());
                    progressBar.setProgress(data.getChartValue());
                    subheading.setTextColor(Color.parseColor(data.getSubheadingColor()));
                    subheading1.setTextColor(Color.parseColor(data.getSubheading1Color()));
                    // Progress tint lists need API 21 or later; older devices keep the default
                    // color.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(data.getChartColor())));
                    }
                    parent = d;

                    parent.setOnClickListener(v -> {
                        if (data.getAppChannel() != null) {
                            activity.selectChannel(data.getAppChannel());
                        }
                    });

                } else if (type == 2) {
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    View d = inflater.inflate(R.layout.item_dashboad_widget_two, null);
                    FontTextView subheading = d.findViewById(R.id.tv_subheading);
                    FontTextView title = d.findViewById(R.id.tv_title);
                    title.setText(data.getTitle());
                    subheading.setText(data.getSubheading());
                    subheading.setTextColor(Color.parseColor(data.getSubheadingColor()));
                    parent = d;

                    parent.setOnClickListener(v -> {
                        if (data.getAppChannel() != null) {
                            activity.selectChannel(data.getAppChannel());
                        }
                    });

                } else if (type == 3) {
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    View d = inflater.inflate(R.layout.item_dashboad_widget_one, null);
                    TextView pct = d.findViewById(R.id.tv_pct);
                    TextView subheading = d.findViewById(R.id.tv_subheading);
                    TextView subheading1 = d.findViewById(R.id.tv_subheading1);
                    LinearLayout itemLabel = d.findViewById(R.id.ll_reff_item_right);
                    TextView title = d.findViewById(R.id.tv_title);
                    ProgressBar progressBar = d.findViewById(R.id.progressBar);
                    itemLabel.setVisibility(View.GONE);
                    pct.setVisibility(View.GONE);
                    subheading.setText(data.getSubheading());
                    title.setText(data.getTitle());
                    subheading1.setText(data.getSubheading1());
                    progressBar.setVisibility(View.GONE);
                    subheading.setTextColor(Color.parseColor(data.getSubheadingColor()));
                    if (data.getSubheading1Color() != null) {
                        subheading1.setTextColor(Color.parseColor(data.getSubheading1Color()));
                    }

                    parent = d;

                    parent.setOnClickListener(v -> {
                        if (data.getAppChannel() != null) {
                            activity.selectChannel(data.getAppChannel());
                        }
                    });

                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                layoutParams.weight = 1;
                child.addView(parent, layoutParams);
                // A full row is attached, and the next tile starts a new one.
                if (child.getChildCount() == span) {
                    layout.addView(child);
                    firstTime = true;
                }
            }
            if (!firstTime && child.getChildCount() > 0) {
                // pads the last row with empty cells so items keep their width
                if (child.getChildCount() < span) {
                    // With 5 tiles and a span of 3, the second row gets 2 tiles plus one empty
                    // View.
                    while (child.getChildCount() != span) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                        layoutParams.weight = 1;
                        child.addView(new View(activity), layoutParams);
                    }
                }
                layout.addView(child);
            }

        }
    }

    @Override
    public void onLocationDataSubmitted(Location location, String geoData, MulImageData imageData, boolean withoutLocation, boolean shouldValidate) {
        lastLocation = location;
        pendingGeoData = geoData;
        this.imageData = imageData;
        if (location != null && shouldValidate) {
            boolean withingeo = false;
            if (punchState.equals("IN") && app.getEmployee().getInGeo() != null && !app.getEmployee().getInGeo().isEmpty()) {
                for (GeoTarget geo : app.getEmployee().getInGeo()) {
                    if (AppUtils.isWithinGeo(location.getLatitude(), location.getLongitude(), geo)) {
                        withingeo = true;
                        break;
                    }
                }

            } else if (punchState.equals("OUT") && app.getEmployee().getOutGeo() != null && !app.getEmployee().getOutGeo().isEmpty()) {
                for (GeoTarget geo : app.getEmployee().getOutGeo()) {
                    if (AppUtils.isWithinGeo(location.getLatitude(), location.getLongitude(), geo)) {
                        withingeo = true;
                        break;
                    }
                }
            } else {
                // A missing or empty fence list for the punch direction means no restriction.
                withingeo = true;
            }

            if (withingeo) {
                submitPunch(withoutLocation);
            } else {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.you_are_outside_the_permitted_area)), Toast.LENGTH_SHORT);
            }
        } else {
            submitPunch(withoutLocation);
        }
    }

    @Override
    public void onResponse(GenericResponse data, RequestInfo requestInfo, int request) {
        AppUtils.dismissProgress(activity);
        topLoader.setVisibility(View.GONE);
        switch (request) {
            case SYN_CHECK_IN:
            case APP_LIST:
                // A successful punch reply replaces the punch state and app settings in both the
                // config's and the app's employee copies, then refreshes the header and applies
                // the latest user. An offline-sync punch then triggers the activity's offline sync
                // and rebuilds the check buttons, while an online punch reloads the employee.
                // Location tracking stops when the new state is "OUT" and starts otherwise.
                if (AppUtils.handlePunchResponse(fragment, this, requestInfo, data, activity, true, request)) {
                    PunchResponse response = (PunchResponse) data;
                    if (response != null) {
                        ToastHelper.getInstance(activity).showWithDuration(response.getMsg(), Toast.LENGTH_LONG);
                        app.getConfig().getEmployeeResponse().setPunchInOutResponse(response);
                        app.getEmployee().setPunchInOutResponse(response);
                        app.getConfig().getEmployeeResponse().setAppSettings(response.getAppSettings());
                        app.getEmployee().setAppSettings(response.getAppSettings());
                        refreshUserUi(true);
                        if (request == SYN_CHECK_IN) {
                            activity.triggerOfflineSync();
                            setupCheckButtons();
                        } else {
                            onProgress(EMP_INSIGHT);
                        }
                        activity.refreshMenu();
                        if (app.getEmployee().getPunchInOutResponse().getPunchState().equals("OUT")) {
                            activity.stopTrackManager();
                        } else {
                            activity.startTrackManager();
                        }
                    }

                }
                // The sync badge is refreshed even when the punch failed. checkSync false avoids
                // another employee reload.
                updateOfflineSync(dataService.getPendingCount(), false);
                break;
            case EMP_INSIGHT:
                // A fresh employee record goes through applyUser, which resets the duration from
                // the server time.
                if (AppUtils.handleResponse(fragment, this, requestInfo, data, activity, request)) {
                    applyUser((User) data);
                }
                break;
            case CHECK_IN_DATA:
                // Check-in replies only get the shared response handling.
                AppUtils.handleResponse(fragment, this, requestInfo, data, activity, request);
                break;
            case DASH_BOARD:
                loader.setVisibility(View.GONE);
                if (AppUtils.handleResponse(fragment, this, requestInfo, data, activity, request)) {
                    DashboardResponse dashboardResponse = (DashboardResponse) data;
                    renderWidgets(dashboardResponse.getWidget(), mainLayout);
                }
                break;
            case DASH_BOARD_WIDGET:
                loader.setVisibility(View.GONE);
                if (AppUtils.handleResponse(fragment, this, requestInfo, data, activity, request)) {
                    DashboardWidgetResponse dashboardResponse = (DashboardWidgetResponse) data;
                    // A single-widget reply redraws the card registered under its id, using the
                    // same type mapping as renderWidgets. A reply whose id has no card is ignored.
                    LinearLayout l = widgetLayouts.get(dashboardResponse.getId());
                    if (l != null) {
                        if (dashboardResponse.getType().equalsIgnoreCase("WIDGET_ONE")) {
                            renderWidgetTabs(l, dashboardResponse.getData(), 1, 2);
                        } else if (dashboardResponse.getType().equalsIgnoreCase("WIDGET_TWO")) {
                            renderWidgetTabs(l, dashboardResponse.getData(), 2, 3);
                        } else if (dashboardResponse.getType().equalsIgnoreCase("WIDGET_THREE")) {
                            renderWidgetTabs(l, dashboardResponse.getData(), 3, 3);
                        } else if (dashboardResponse.getType().equalsIgnoreCase("WIDGET_TABLE")) {
                            renderTable(l, dashboardResponse.getTable());
                        } else if (dashboardResponse.getType().equalsIgnoreCase("WIDGET_CHART")) {
                            renderSummaryCharts(l, dashboardResponse.getChartData(), dashboardResponse.getChart());
                        } else if (dashboardResponse.getType().equalsIgnoreCase("WIDGET_BAR_CHART")) {
                            renderUtilizationCharts(l, dashboardResponse.getActivities());
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onProgress(int requestNo) {
        switch (requestNo) {
            case SYN_CHECK_IN:
                ApiCaller.getInstance().syncPunchInOut(this, punchInOut, app.getEmployee(), requestNo);
                break;
            case EMP_INSIGHT:
                // pendingSync suppresses the top loader for one reload only and is reset here.
                if (pendingSync) {
                    pendingSync = false;
                } else {

                    topLoader.setVisibility(View.VISIBLE);
                }
                ApiCaller.getInstance().getEmployee(this, app.getEmployee(), requestNo);
                break;
            case CHECK_IN_DATA:
                String checkInMessage = AppUtils.localize(activity, getResources().getString(R.string.please_wait));
                // Check-in and online punch calls show a blocking please-wait progress, which
                // onResponse dismisses first thing.
                AppUtils.showProgress(checkInMessage, false, activity);
                ApiCaller.getInstance().checkIn(this, checkInRequest, app.getEmployee(), requestNo);
                break;
            case DASH_BOARD:
                loader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().getDashboard(this, app.getEmployee(), requestNo);
                break;
            case DASH_BOARD_WIDGET:
                loader.setVisibility(View.VISIBLE);
                // Sends the query string and URL from the last filter selection.
                ApiCaller.getInstance().getDashboardWidget(this, app.getEmployee(), requestNo, widgetParams.get(DASH_BOARD_WIDGET), widgetParams.get(0));
                break;
            case APP_LIST:
                String punchMessage = AppUtils.localize(activity, getResources().getString(R.string.please_wait));
                AppUtils.showProgress(punchMessage, false, activity);
                ApiCaller.getInstance().punchInOut(this, punchInOut, app.getEmployee(), requestNo);
                break;
        }
    }

    @Override
    public void onLocationNamed(Location location, String value, Integer formId) {
        if (location != null && value != null) {
            Map<String, String> data = new HashMap<>();
            Geo geo = new Geo(location.getLatitude(), location.getLongitude());
            data.put(value, new Gson().toJson(geo));
            checkInRequest.setData(data);
            onProgress(CHECK_IN_DATA);
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }


    @Override
    public void onUserLoaded(User response) {
        applyUser(response);
    }

    @Override
    public void onLocationNoteSubmitted(Location location, String geoData, boolean withoutLocation, String punchNote) {

    }
}
