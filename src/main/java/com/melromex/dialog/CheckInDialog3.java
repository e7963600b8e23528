/*
 * Runs a full-screen check-in form. It loads the task types for the customer or lead on the
 * CheckButton, fetches the form for the picked type, and on submit posts a CheckOutRequest with
 * the form values and a location. Each outgoing call goes through onProgress with an action id,
 * and each reply returns to onResponse with that id, which picks the next step: 0 type list, 1
 * form, 2 submit, 10 OTP config, 11 send OTP, 12 verify OTP. When the form needs an OTP, the
 * submit is parked in pendingAction until the OTP is verified or skipped, and then it resumes. The
 * picked type and the loaded form are saved as a draft under draftKey, so a dialog built with
 * autoSubmit can rebuild the form from the saved response.
 */
package com.melromex.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.melromex.BaseActivity;
import com.melromex.adapter.ContactListAdapter2;
import com.melromex.adapter.FilterableDropDownAdapter;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.callbacks.OtpContactCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.callbacks.StringInputCallback;
import com.melromex.callbacks.UserCallback;
import com.melromex.commons.AppFont;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.CheckButton;
import com.melromex.model.Draft;
import com.melromex.model.DraftTask;
import com.melromex.model.FollowUp;
import com.melromex.model.KeyValue;
import com.melromex.model.TaskType;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.FilterLabels;
import com.melromex.network.listener.UploadView;
import com.melromex.request.CheckOutRequest;
import com.melromex.request.RequestOTP;
import com.melromex.response.FormDetailResponse;
import com.melromex.response.GenericResponse;
import com.melromex.response.OTPContact;
import com.melromex.response.OTPSendResponse;
import com.melromex.response.OtpConfigResponse;
import com.melromex.response.TaskTypeResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontButton;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckInDialog3 extends FullScreenDialog implements UploadView, FollowUpLocationCallback, StringInputCallback, PositionCallback, LocationNamedCallback, FilterLabels {
    /**
     * Holds the info rows and the rendered form. It is cleared and refilled each time a form is
     * shown.
     */
    private LinearLayout ll_detail = null;
    private AutoCompleteTextView et_customer = null;
    private ProgressBar pb_loader = null;
    private ScrollView sv_form_data = null;
    private FontButton fb_submit = null;
    /**
     * Task type picked from the drop-down. Submit refuses to run while it or its id is null, and
     * onStringEntered clears it.
     */
    private TaskType selected_item;
    /**
     * Renders, validates and serializes the form fields. It is built in the constructor with
     * draftKey and the failedRequests map read for that key.
     */
    private FormFieldRenderer formHelper;
    private CheckButton checkButton;
    private TrackApplication app;
    private UserCallback checkInListener;
    /**
     * Alias of this, passed as the listener to every call. It is set to null once the check-in
     * succeeds, after which the submit button and action 2 do nothing.
     */
    private CheckInDialog3 self = this;
    /**
     * Key for the saved DraftTask. When it is null, drafts are neither saved nor restored, and it
     * is set to null after a successful check-in.
     */
    private String draftKey;
    /**
     * When true, onCreate rebuilds the form from the saved draft.
     */
    private boolean autoSubmit;
    /**
     * elapsedRealtime of the last accepted submit tap, used to drop taps that come within 1000 ms
     * of it.
     */
    private Long lastCheckInTime;
    /**
     * Built by onFollowUpLocated. It carries the form data, follow-up and coordinates, and later
     * the OTP transaction id or the skip reason.
     */
    private CheckOutRequest checkOutRequest;
    private FormDetailResponse formDetail;
    /**
     * OTP contacts from the last action 10 reply. The list is cleared and refilled on each reply
     * and handed to the contact list adapter.
     */
    private List<OTPContact> contacts = new ArrayList<>();
    /**
     * In-memory draft of the picked type and the loaded form. restoreDraft replaces it with the
     * stored one.
     */
    private DraftTask draftTask = new DraftTask();
    /**
     * Last OTP config. Its getRetryIn() seeds the resend countdown, and its flags decide whether
     * skip and add-new are offered.
     */
    private OtpConfigResponse otpConfig;
    /**
     * Payloads keyed by action id: 11 holds the RequestOTP to send, and 12 holds the typed OTP
     * text to verify.
     */
    private Map<Integer, Object> requestExtras = new HashMap<>();
    /**
     * Id from the send-OTP reply. It is reset to null each time the OTP dialog opens and must be
     * set before the typed OTP can be verified.
     */
    private String transactionId;
    /**
     * Action held back while the OTP step runs, and resumed after verification or a skip.
     */
    private Integer pendingAction;
    /**
     * Seconds left before a resend is offered. A fresh counter from getRetryIn() replaces it when
     * a contact is picked or a resend is tapped.
     */
    private AtomicInteger resendCounter = new AtomicInteger();
    /**
     * Reused while not null, and set to null after verification or a skip, so the next opening
     * builds a new dialog.
     */
    private Dialog otpDialog;
    private FontTextView resendOtpView;
    private BaseActivity activity;
    /**
     * Created with the looper of the thread that builds the dialog, and drives the resend
     * countdown.
     */
    private Handler resendHandler = new Handler();
    // Counts down the OTP resend timer once per second while the OTP dialog is shown
    private Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (otpDialog != null && otpDialog.isShowing()) {
                    resendOtpView.setVisibility(View.VISIBLE);
                    if (resendOtpView != null) {
                        resendOtpView.setText("Resend otp in " + resendCounter.decrementAndGet() + " seconds");
                    }
                    // At 0 the label becomes a tap target. A tap sends the OTP again through
                    // action 11, reusing the RequestOTP still stored under key 11, restarts the
                    // counter from getRetryIn(), and removes its own listener, so further taps do
                    // nothing until the next 0.
                    if (resendCounter.get() == 0) {
                        resendOtpView.setText("Resend OTP?");
                        resendOtpView.setOnClickListener((v) -> {
                            CheckInDialog3.this.onProgress(11);
                            CheckInDialog3.this.resendCounter = new AtomicInteger(otpConfig.getRetryIn());
                            resendHandler.removeCallbacks(resendRunnable);
                            resendHandler.postDelayed(resendRunnable, 1000);
                            resendOtpView.setOnClickListener(null);
                        });
                    }
                }
            } finally {
                // Any queued tick is removed before a new one is posted, so at most one tick is
                // ever pending. Ticks keep coming only while the OTP dialog shows and the counter
                // is non-zero: with getRetryIn() at 30, the label counts 29 down to 0 and then stops.
                resendHandler.removeCallbacks(resendRunnable);
                if (otpDialog != null && otpDialog.isShowing() && CheckInDialog3.this.resendCounter.get() != 0) {
                    resendHandler.postDelayed(resendRunnable, 1000);
                }
            }
        }
    };

    /**
     * Draft map read for draftKey in the constructor and passed to formHelper.
     */
    private Map<String, Draft> failedRequests;
    /**
     * Reused between openings, and set to null once a contact is picked, so the next opening
     * builds a new one.
     */
    private Dialog contactDialog;
    private Dialog newContactDialog;
    /**
     * Writes draftTask under draftKey. It does nothing when draftKey is null, which is the case
     * after a successful check-in.
     */
    private void saveDraft() {
        if (draftKey != null) {
            app.preferences.saveDraftTask(draftKey, draftTask);
        }
    }

    /**
     * The Context must be a BaseActivity, because it is cast to one and its Application is cast to
     * TrackApplication; any other Context throws ClassCastException. The draft map is read before
     * formHelper is built because the renderer takes it as an argument.
     */
    public CheckInDialog3(Context c, CheckButton checkButton, UserCallback listener, String draftKey, boolean autoSubmit) {
        super(c);
        // Window features must be requested before content is set, so this runs before onCreate's
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.activity = (BaseActivity) c;
        this.app = (TrackApplication) activity.getApplication();
        this.checkButton = checkButton;
        this.checkInListener = listener;
        this.draftKey = draftKey;
        this.autoSubmit = autoSubmit;
        failedRequests = app.preferences.getDraftMap(this.draftKey);
        this.formHelper = new FormFieldRenderer(activity, this.draftKey, failedRequests, CheckInDialog3.this, CheckInDialog3.this.self);
    }

    /**
     * Wires the views, colors the header from the app config, hooks up the drop-down and the
     * submit button, then starts action 0 to load the task types.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_check_in_customer);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll_detail = (LinearLayout) findViewById(R.id.ll_details);
        FontTextView tv_customer_heading= (FontTextView) findViewById(R.id.tv_customer_heading);
        LinearLayout checkIn = (LinearLayout) findViewById(R.id.ll_check_in);
        // The check-in row and its button stay hidden here. The submit button shows only once a
        // form is loaded.
        checkIn.setVisibility(View.GONE);
        RelativeLayout rl_header=(RelativeLayout) findViewById(R.id.rl_header);
        ImageView iv_dismiss = (ImageView) findViewById(R.id.iv_dismiss);
        TextView tv_header =(FontTextView) findViewById(R.id.tv_header);
        View view_divider=findViewById(R.id.view_divider);
        sv_form_data = (ScrollView) findViewById(R.id.scroll_view);
        RelativeLayout rl_customer=(RelativeLayout) findViewById(R.id.rl_customer);
        et_customer = (AutoCompleteTextView) findViewById(R.id.et_customer);
        AppFont.BOOK.applyTo(activity,et_customer);
        pb_loader = (ProgressBar) findViewById(R.id.pb_loader);
        ImageView iv_fb_customer=(ImageView) findViewById(R.id.iv_customer_arrow);
        TextView tv_create_customer=(FontTextView) findViewById(R.id.tv_create_customer);
        FontButton checkInButton=(FontButton) findViewById(R.id.btn_check_in);
        checkInButton.setVisibility(View.GONE);
        fb_submit = (FontButton) findViewById(R.id.btn_check_out);
        fb_submit.setVisibility(View.GONE);
        String bg_color;
        String text_color;
        // isBg swaps the two header colors. When it is true the background uses getBg and the text
        // uses getSlider; otherwise the reverse. Color.parseColor throws IllegalArgumentException
        // on a string it cannot parse.
        if (app.getConfig().getUi().isBg()) {
            bg_color=app.getConfig().getUi().getColors().getHeader().getBg();
            text_color=app.getConfig().getUi().getColors().getHeader().getSlider();
        } else {
            bg_color=app.getConfig().getUi().getColors().getHeader().getSlider();
            text_color=app.getConfig().getUi().getColors().getHeader().getBg();
        }
        LinearLayout ll_customer_name=(LinearLayout)findViewById(R.id.ll_customer);
        TextView tv_customer=(FontTextView)findViewById(R.id.tv_customer);
        TextView tv_customer_head=(FontTextView)findViewById(R.id.tv_customer_head);
        rl_header.setBackgroundColor(Color.parseColor(bg_color));
        iv_dismiss.setColorFilter(Color.parseColor(text_color));
        tv_header.setTextColor(Color.parseColor(text_color));
        view_divider.setBackgroundColor(Color.parseColor(text_color));
        rl_customer.setBackground(AppUtils.createRoundedBorder(Color.parseColor(bg_color),10,3,Color.parseColor(text_color)));
        iv_fb_customer.setColorFilter(Color.parseColor(bg_color));
        tv_create_customer.setBackground(AppUtils.createRoundedBorder(Color.parseColor(bg_color),15,4,Color.parseColor(text_color)));
        tv_create_customer.setTextColor(Color.parseColor(bg_color));

        // All CheckButton-based labels and styling are skipped when checkButton is null.
        if (checkButton != null) {
            if (checkButton.getValue() != null) {
                tv_header.setText(checkButton.getValue());
                fb_submit.setText(checkButton.getValue());
            }
            // With a background color, the text color comes from the button; if the button has
            // none, text is white on dark backgrounds and black on light ones. Without a
            // background color, the black_light resource is used and the text color is set only if
            // given.
            if(checkButton.getBgColor()!=null){
                fb_submit.setBackground(AppUtils.createRoundedBorder(Color.parseColor(checkButton.getBgColor()),10,0,Color.parseColor(checkButton.getBgColor())));
                if(checkButton.getTextColor()!=null){
                    fb_submit.setTextColor(Color.parseColor(checkButton.getTextColor()));
                }else{
                    if(AppUtils.isDarkColor(Color.parseColor(checkButton.getBgColor()))){
                        fb_submit.setTextColor(Color.parseColor("#ffffff"));
                    }else{
                        fb_submit.setTextColor(Color.parseColor("#000000"));
                    }
                }
            }else {
                fb_submit.setBackground(AppUtils.createRoundedBorder(activity.getResources().getColor(R.color.black_light),10,0,activity.getResources().getColor(R.color.black_light)));
                if(checkButton.getTextColor()!=null){
                    fb_submit.setTextColor(Color.parseColor(checkButton.getTextColor()));
                }
            }
            // The customer takes priority over the lead for the name row, and the row is hidden
            // when neither has a value.
            if(checkButton.getCustomer()!=null&&checkButton.getCustomer().getValue()!=null){
                ll_customer_name.setVisibility(View.VISIBLE);
                tv_customer_head.setText(checkButton.getCustomer().getKey());
                tv_customer.setText(checkButton.getCustomer().getValue());
            }else if(checkButton.getLead()!=null&&checkButton.getLead().getValue()!=null){
                ll_customer_name.setVisibility(View.VISIBLE);
                tv_customer_head.setText(checkButton.getLead().getKey());
                tv_customer.setText(checkButton.getLead().getValue());
            }else{
                ll_customer_name.setVisibility(View.GONE);
            }
            tv_customer_heading.setText(checkButton.getLabel());
            et_customer.setHint(checkButton.getHint());
        }
        // Picking a type saves it to the draft at once, then requests its form with action 1.
        et_customer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                selected_item = (TaskType) adapterView.getAdapter().getItem(pos);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_customer.getWindowToken(), 0);

                draftTask.setTaskType(selected_item);
                saveDraft();
                onProgress(1);
            }
        });
        et_customer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text reopens the full list after a short delay.
                if (s.length() == 0) {
                    showDropDownDelayed();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDownDelayed();

            }
        });
        iv_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckInDialog3.this.dismiss();
            }
        });
        rl_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_customer.showDropDown();
            }
        });
        // Starts the task-type load. The reply, onResponse case 0, fills the drop-down.
        onProgress(0);
        // The checks run in order: a type must be chosen, taps within 1000 ms of the last accepted
        // one are dropped, then the form must validate. lastCheckInTime is set before validation,
        // so a tap that fails validation still starts the 1000 ms window.
        fb_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckInDialog3.this.self != null) {
                    if (selected_item == null || selected_item.getId() == null) {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.pl_sl_customer)), Toast.LENGTH_SHORT);
                        return;
                    }
                    // Example: after an accepted tap at 5000 ms elapsed time, a tap at 5600 ms
                    // returns here because 600 < 1000, while one at 6200 ms passes because 1200 is
                    // not below 1000.
                    if (lastCheckInTime != null && SystemClock.elapsedRealtime() - lastCheckInTime < 1000) {
                        return;
                    }

                    lastCheckInTime = SystemClock.elapsedRealtime();

                    if (formHelper != null && formHelper.validate()) {

                        // The request itself is assembled in onFollowUpLocated, which receives the
                        // follow-up and the location.
                        activity.dismissUploadDialog();
                        formHelper.submit();
                    }
                }


            }
        });

        // restoreDraft runs after action 0 has been started, so the draft form is laid out
        // alongside the task-type load.
        if (autoSubmit) {
            restoreDraft();
        }

    }

    /**
     * Returns without change when there is no key, no stored draft, no stored form or no task type
     * id. Otherwise it shows the type name with the cursor at its end and the list closed, shows
     * submit, and rebuilds the info rows and the form from the stored FormDetailResponse, as
     * onResponse case 1 does.
     */
    private void restoreDraft() {
        if (draftKey == null) {
            return;
        }

        DraftTask draft = app.preferences.getDraftTask(draftKey);
        if (draft == null || draft.getFormDetailResponse() == null) {
            return;
        }
        // draftTask is replaced before the task type is checked, so a draft that has a form but no
        // type is still adopted, even though nothing is shown.
        draftTask = draft;

        TaskType taskType = draft.getTaskType();
        if (taskType == null || taskType.getId() == null) {
            return;
        }
        this.selected_item = taskType;
        et_customer.setText(draft.getTaskType().getTitle());
        et_customer.setSelection(et_customer.getText().length());
        et_customer.dismissDropDown();
        fb_submit.setVisibility(View.VISIBLE);
        ll_detail.removeAllViews();
        if (draft.getFormDetailResponse().getInfo() != null && !draft.getFormDetailResponse().getInfo().isEmpty()) {
            addInfoRows(ll_detail, draft.getFormDetailResponse().getInfo());
        }
        ll_detail.addView(formHelper.buildViewWithoutKey(draft.getFormDetailResponse().getData(), true, new FollowUp(null, null, draft.getFormDetailResponse().isFollowUp()), "check/in", self));


    }

    /**
     * Returns true only when AppUtils.getLocationStatus reports a value other than -1, 0 or 2. For
     * -1 it registers this as the activity's positionCallback and requests fine location with code
     * 3, the value onPositionChanged checks for. For 0 or 2 it shows the location_disabled or the
     * GPS_battery_mode alert.
     */
    private boolean checkLocationPermission() {
        int locationStatus = AppUtils.getLocationStatus(activity);
        if (locationStatus == -1) {
            activity.positionCallback = this;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);

        } else if (locationStatus == 0) {

            AppUtils.showAlert(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.location_disabled)), activity);

        } else if (locationStatus == 2) {
            AppUtils.showAlert(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.GPS_battery_mode)), activity);

        } else {
            return true;
        }
        return false;
    }

    /**
     * Returns the customer id when the customer has a value, else the lead id when the lead has a
     * value, else null. This is the same priority as the name row in onCreate, and the result is
     * the entity for the OTP contact search and the OTP request.
     */
    private String getCustomerOrLeadId() {
        String customer = null;
        if (checkButton.getCustomer() != null && checkButton.getCustomer().getValue() != null) {
            customer = checkButton.getCustomer().getId();
        } else if (checkButton.getLead() != null && checkButton.getLead().getValue() != null) {
            customer = checkButton.getLead().getId();
        }
        return customer;
    }


    /**
     * Opens the drop-down 200 ms later through a fresh Handler. Each call queues its own open.
     */
    private void showDropDownDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                et_customer.showDropDown();
            }
        }, 200);
    }

    // Loads the OTP config when the form needs an OTP that was neither verified nor skipped
    private boolean isOtpSatisfied() {
        FormDetailResponse detail = draftTask.getFormDetailResponse();

        boolean otpRequired = (detail != null && draftTask.getFormDetailResponse().isOtp());

        // Satisfied means no OTP is required, the request already carries a transaction id, or the
        // request is marked as skipped. A missing checkOutRequest counts as unsatisfied when an
        // OTP is required. Example: with isOtp true, transactionId null and otpSkip false, the
        // result is false and action 10 starts.
        if (otpRequired && (checkOutRequest == null || (checkOutRequest.getTransactionId() == null && !checkOutRequest.isOtpSkip()))) {
            onProgress(10);
            return false;
        }

        return true;
    }

    /**
     * Handles position 3, the request code used by checkLocationPermission. If location is now
     * usable, it captures a location with this dialog as the callback.
     */
    @Override
    public void onPositionChanged(int position) {
        if (position == 3) {
            boolean isOkay = checkLocationPermission();
            if (isOkay) {
                activity.ensureLocationAndCapture(this, null, null, false, null, false);
            }
        }
    }

    /**
     * Labels for the FilterLabels interface: the lead key here and the customer id in getSubtitle,
     * each null when that entity is absent.
     */
    @Override
    public String getTitle2() {
        return this.checkButton.getLead() != null ? this.checkButton.getLead().getKey() : null;
    }

    @Override
    public String getSubtitle() {
        return this.checkButton.getCustomer() != null ? this.checkButton.getCustomer().getId() : null;
    }

    /**
     * Every reply hides the loader and both progress dialogs before validation, so a rejected
     * reply still clears the spinners. Nothing in the switch runs unless AppUtils.isResponseValid
     * accepts the reply, and cases 10, 11 and 12 repeat that check.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo request, int actionId) {
        pb_loader.setVisibility(View.GONE);

        activity.dismissUploadDialog();
        AppUtils.dismissProgress(activity);

        if (AppUtils.isResponseValid(self, this, request, response, null, true, actionId)) {
            switch (actionId) {
                // Form for the picked type. It shows submit, replaces the detail area with the
                // info rows and the rendered form, then stores the response in the draft so
                // restoreDraft can rebuild it.
                case 1:
                    formDetail = (FormDetailResponse) response;
                    fb_submit.setVisibility(View.VISIBLE);
                    ll_detail.removeAllViews();
                    // getInfo() is checked for null here, as restoreDraft does.
                    if (formDetail.getInfo() != null && !formDetail.getInfo().isEmpty()) {
                        addInfoRows(ll_detail, formDetail.getInfo());
                    }
                    ll_detail.addView(formHelper.buildViewWithoutKey(formDetail.getData(), true, new FollowUp(null, null, formDetail.isFollowUp()), "check/in", self));

                    draftTask.setFormDetailResponse(formDetail);
                    saveDraft();
                    break;

                // Task-type list. A threshold of 1 starts filtering after one typed character, the
                // adapter gets a new list built from the reply data, and the form scroll area is
                // shown only now.
                case 0:
                    TaskTypeResponse taskType = (TaskTypeResponse) response;

                    et_customer.requestFocus();
                    et_customer.setThreshold(1);

                    FilterableDropDownAdapter dropDownAdapter = new FilterableDropDownAdapter(activity, R.layout.dialog_check_in_customer, R.id.tv_title, new ArrayList<>(taskType.getData()), "DROP_DOWN_TASK_TYPE", self);

                    et_customer.setAdapter(dropDownAdapter);
                    dropDownAdapter.notifyDataSetChanged();

                    sv_form_data.setVisibility(View.VISIBLE);

                    break;
                // Successful check-in. draftKey is set to null first, so any later saveDraft does
                // nothing. The stored draft and config for getDraftCheckOutId are cleared, the
                // listener gets the User, and the dialog closes with self set to null.
                case 2:
                    draftKey = null;
                    app.preferences.clearDraftAndConfig(app.preferences.getDraftCheckOutId());
                    User user = (User) response;
                    if (checkInListener != null) {
                        checkInListener.onUserLoaded(user);
                    }
                    if (self != null && self.isShowing()) {
                        self.dismiss();
                        self = null;
                    }
                    break;
                // OTP config. contacts is cleared and refilled, then the OTP dialog opens;
                // showOtpDialog returns early if the dialog is already showing.
                case 10:
                    if (AppUtils.isResponseValid(self, this, request, response, null, true, actionId)) {
                        otpConfig = (OtpConfigResponse) response;
                        contacts.clear();
                        contacts.addAll(otpConfig.getContact());
                        showOtpDialog(otpConfig);
                    }
                    break;
                // Message priority is otpHint, then msg, then ed, and a null or empty result shows
                // no toast. The transaction id is stored either way, and the submit path needs it
                // before it will verify.
                case 11:
                    if (AppUtils.isResponseValid(self, this, request, response, null, true, actionId)) {
                        OTPSendResponse otpSendResponse = (OTPSendResponse) response;
                        String msg = null;
                        if (otpSendResponse.getOtpHint() != null) {
                            msg = otpSendResponse.getOtpHint();
                        } else if (response.getMsg() != null) {
                            msg = response.getMsg();
                        } else {
                            msg = response.getEd();
                        }
                        if (msg != null && !msg.isEmpty()) {
                            ToastHelper.getInstance(activity).showWithDuration(msg, Toast.LENGTH_LONG);
                        }
                        transactionId = otpSendResponse.getTransactionId();
                    }
                    break;
                // OTP verified. The dialog closes, the request gets the transaction id, and the
                // held action resumes. If checkOutRequest is null while an OTP is required,
                // isOtpSatisfied starts action 10 again instead.
                case 12:
                    if (AppUtils.isResponseValid(self, this, request, response, null, true, actionId)) {
                        if (otpDialog != null && otpDialog.isShowing()) {
                            otpDialog.dismiss();
                            otpDialog = null;
                        }

                        if (checkOutRequest != null) {
                            checkOutRequest.setTransactionId(this.transactionId);
                        }

                        if (isOtpSatisfied()) {
                            onProgress(pendingAction);
                        }

                    }
                    break;
            }
        }

    }


    /**
     * Inflates one key/value row per entry and appends the rows in list order. An empty list adds
     * nothing.
     */
    private void addInfoRows(LinearLayout mainLayout, List<KeyValue> nv) {
        for (KeyValue pair : nv) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View nvView = inflater.inflate(R.layout.ll_item_key_value, null);
            TextView tv_key = (FontTextView) nvView.findViewById(R.id.tv_key);
            TextView tv_value = (FontTextView) nvView.findViewById(R.id.tv_value);

            tv_key.setText(pair.getKey());
            tv_value.setText(pair.getValue());

            mainLayout.addView(nvView);
        }
    }

    /**
     * Single entry point for outgoing calls, keyed by action id. Ids other than 0, 1, 2, 10, 11
     * and 12 do nothing, and each call passes its id on so onResponse can route the reply.
     */
    @Override
    public void onProgress(int actionId) {

        if (actionId == 0) {
            pb_loader.setVisibility(View.VISIBLE);
            // The entity type is EMP_LEADS whenever a lead object is present, even one with no
            // value, and CUSTOMER otherwise. The customer and lead ids are passed separately, each
            // null when that object is absent.
            ApiCaller.getInstance().loadFormList(self, app.getConfig(), "TASK", checkButton.getLead() != null ? "EMP_LEADS" : "CUSTOMER", checkButton.getCustomer() != null ? checkButton.getCustomer().getId() : null, checkButton.getLead() != null ? checkButton.getLead().getId() : null, actionId, "CHECK-IN");
        } else if (actionId == 1) {
            pb_loader.setVisibility(View.VISIBLE);
            // Called only from onItemClick, after selected_item has been set.
            ApiCaller.getInstance().loadFormWithSource(self, app.getConfig(), selected_item.getId(), actionId, "CHECK-IN");
        } else if (actionId == 2) {
            // The action is recorded in pendingAction before the OTP check so the OTP flow can
            // resume it. When self is null the check-in has already completed, and only the upload
            // dialog is closed.
            if (self != null) {
                pendingAction = actionId;
                if (isOtpSatisfied()) {
                    AppUtils.showProgress(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.loading)),false,activity);
                    ApiCaller.getInstance().checkOutCustomer(self, this.checkOutRequest, app.getConfig(), actionId);
                }

            } else {
                activity.dismissUploadDialog();
            }
        } else if (actionId == 10) {
            // Loads the OTP config and contacts for the customer or lead. The reply arrives as
            // case 10.
            String customerId = getCustomerOrLeadId();
            AppUtils.showProgress(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.loading)),false,activity);
            ApiCaller.getInstance().getContactSearchList(self, customerId, null, app.getConfig(), actionId);
        } else if (actionId == 11) {
            AppUtils.showProgress(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.loading)),false,activity);
            // Sends the RequestOTP stored under key 11 by the contact picker. A resend reuses that
            // same object.
            ApiCaller.getInstance().sendTaskOtp(self, requestExtras.get(actionId), app.getConfig(), actionId);
        } else if (actionId == 12) {
            AppUtils.showProgress(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.loading)),false,activity);
            // Verifies the OTP text stored under key 12 against the transaction id from the send
            // reply.
            ApiCaller.getInstance().verifyTaskOtp(self, transactionId, requestExtras.get(12), app.getConfig(), actionId);
        }
    }

    /**
     * A string entered through StringInputCallback clears the selection and hides submit, and the
     * draft is saved with no task type.
     */
    @Override
    public void onStringEntered(String value) {
        fb_submit.setVisibility(View.GONE);
        selected_item = null;

        draftTask.setTaskType(selected_item);
        saveDraft();
    }

    @Override
    public boolean isReady() {
        return true;
    }


    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Builds a fresh CheckOutRequest on each call, which drops any transaction id or skip flag
     * from an earlier attempt. Form data is set only when the serialized values are non-empty, the
     * follow-up time whenever a follow-up is given, and the comment only when it has text. With a
     * location, the submit starts at once; without one, location is captured again and
     * onLocationNamed fills in the coordinates.
     */
    @Override
    public void onFollowUpLocated(FollowUp followUp, Location location) {
        checkOutRequest = new CheckOutRequest();
        // selected_item is non-null here, because the submit button proceeds only when it is.
        checkOutRequest.setFormId(selected_item.getId());

        if (formHelper.getSerializedValues() != null && !formHelper.getSerializedValues().isEmpty()) {
            checkOutRequest.setData(formHelper.getSerializedValues());
        }

        if (followUp != null) {
            checkOutRequest.setFollowUpTime(followUp.getDate());
            if (AppUtils.hasText(followUp.getComment())) {
                checkOutRequest.setFollowUpComment(followUp.getComment());
            }
        }

        if (location != null) {
            checkOutRequest.setLat(location.getLatitude());
            checkOutRequest.setLng(location.getLongitude());
            onProgress(2);
        } else {
            activity.dismissUploadDialog();
            boolean isOkay = checkLocationPermission();
            if (isOkay) {
                activity.ensureLocationAndCapture(this, null, null, false, null, false);
            }
        }
    }

    @Override
    public void onLocationNamed(Location location, String address, Integer requestCode) {
        // A null location leaves the request unsent. It fills coordinates into the request that
        // onFollowUpLocated built, so nothing is sent until that has run.
        if (location != null && checkOutRequest != null) {
            checkOutRequest.setLat(location.getLatitude());
            checkOutRequest.setLng(location.getLongitude());
            onProgress(2);
        }
    }

    @Override
    public String getHint() {
        return null;
    }

    @Override
    public void onRetry(int requestCode) {

    }

    /**
     * Returns if the dialog is already showing; otherwise it reuses or creates it. transactionId
     * is cleared, so the user must pick a contact and get a new send reply before submitting an
     * OTP. The window is then stretched to full width and wrapped height.
     */
    private void showOtpDialog(OtpConfigResponse otpConfig) {
        if (otpDialog != null && otpDialog.isShowing()) {
            return;
        }

        if (otpDialog == null) {
            otpDialog = new Dialog(activity);
            otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        transactionId = null;
        otpDialog.setContentView(R.layout.dialog_otp_task);
        otpDialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = otpDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        LinearLayout ll_cancel = (LinearLayout) otpDialog.findViewById(R.id.ll_cancel);
        LinearLayout ll_submit = (LinearLayout) otpDialog.findViewById(R.id.ll_submit);
        TextView tv_cancel = (FontTextView) otpDialog.findViewById(R.id.tv_cancel);
        FontTextView tv_contact_number = (FontTextView) otpDialog.findViewById(R.id.tv_contact_number);
        TextView tv_submit = (FontTextView) otpDialog.findViewById(R.id.tv_submit);
        resendOtpView = (FontTextView) otpDialog.findViewById(R.id.tv_resend_otp);
        FontTextView tv_contact_name = (FontTextView) otpDialog.findViewById(R.id.tv_contact_name);
        ImageView iv_user_default = (ImageView) otpDialog.findViewById(R.id.iv_user_default);
        ImageView iv_arrow = (ImageView) otpDialog.findViewById(R.id.iv_arrow_down);

        RelativeLayout rl_select = (RelativeLayout) otpDialog.findViewById(R.id.rl_select_employee);


        TextView tv_comments = (FontTextView) otpDialog.findViewById(R.id.tv_comments);
        FontTextView tv_skip = (FontTextView) otpDialog.findViewById(R.id.tv_skip);
        tv_comments.setText(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.otp_required)));

        FontEditTextView et_comment = (FontEditTextView) otpDialog.findViewById(R.id.et_comment);
        FontEditTextView et_comment_skip = (FontEditTextView) otpDialog.findViewById(R.id.et_comment_skip);

        et_comment.setHint(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.enter_otp)));
        tv_skip.setText(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.skip))+">>");
        // Skip is offered only when the config allows it.
        if (otpConfig.isSkip()) {
            tv_skip.setVisibility(View.VISIBLE);
        } else {
            tv_skip.setVisibility(View.GONE);
        }
        // Toggles between OTP entry and a skip-reason field. Going back to OTP entry resumes the
        // countdown if seconds remain, and going to skip stops the countdown and hides the contact
        // picker and the OTP field.
        tv_skip.setOnClickListener((view) -> {
            if (et_comment_skip.getVisibility() == View.VISIBLE) {
                if (resendCounter.get() > 0) {
                    resendHandler.removeCallbacks(resendRunnable);
                    resendHandler.postDelayed(resendRunnable, 1000);
                } else {
                    resendOtpView.setVisibility(View.GONE);
                }
                tv_skip.setText(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.skip))+">>");
                et_comment_skip.setVisibility(View.GONE);
                rl_select.setVisibility(View.VISIBLE);
                et_comment.setVisibility(View.VISIBLE);
                resendOtpView.setVisibility(View.VISIBLE);

            } else {
                tv_skip.setText("<<"+ AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.back)));
                resendHandler.removeCallbacks(resendRunnable);

                et_comment_skip.setVisibility(View.VISIBLE);
                rl_select.setVisibility(View.GONE);
                et_comment.setVisibility(View.GONE);
                resendOtpView.setVisibility(View.GONE);

            }
        });
        String color_code;
        // Same isBg choice as the header. color_code is either the header bg or the slider color,
        // and it also decides the button text color below.
        if (app.getConfig().getUi().isBg()) {
            color_code=app.getConfig().getUi().getColors().getHeader().getBg();
            et_comment.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getBg()));
            et_comment_skip.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getBg()));
            rl_select.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getBg()));
            ll_submit.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            ll_cancel.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            iv_user_default.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            iv_arrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            color_code=app.getConfig().getUi().getColors().getHeader().getSlider();
            ll_submit.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            ll_cancel.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            iv_user_default.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            iv_arrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            et_comment.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getSlider()));
            rl_select.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getSlider()));
            et_comment_skip.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getSlider()));

        }
        ll_submit.setOnClickListener(view -> {
            otpDialog.dismiss();
        });
        ll_cancel.setOnClickListener(view -> {
            otpDialog.dismiss();
        });
        rl_select.setOnClickListener(view -> {
            // On a pick, the contact dialog closes and is dropped, and a RequestOTP is built: a
            // contact without an id is sent by country code, name and number, and one with an id
            // by its id only. The request is stored under key 11 and sent, the OTP field is
            // enabled, and the countdown restarts from getRetryIn() with no resend tap until it
            // reaches 0.
            showContactDialog(otpConfig.isAddNew(), (contact) -> {
                tv_contact_name.setText(contact.getName());
                if (contactDialog != null && contactDialog.isShowing()) {
                    contactDialog.dismiss();
                    contactDialog = null;
                }

                RequestOTP otp = new RequestOTP();

                if (contact.getId() == null) {
                    otp.setCountryCode(contact.getCountryCode());
                    otp.setName(contact.getName());
                    otp.setNumber(contact.getNumber());
                } else {
                    otp.setContactId(contact.getId());
                }

                otp.setEntityId(getCustomerOrLeadId());
                otp.setFormId(selected_item.getId());
                requestExtras.put(11, otp);
                onProgress(11);
                et_comment.setEnabled(true);

                this.resendCounter = new AtomicInteger(otpConfig.getRetryIn());
                resendHandler.removeCallbacks(resendRunnable);
                resendHandler.postDelayed(resendRunnable, 1000);
                resendOtpView.setOnClickListener(null);
                tv_contact_number.setVisibility(View.VISIBLE);
                tv_contact_number.setText(contact.getNumber());

            }, otpConfig.getCountryCode());
        });
        // Two modes. In skip mode, a non-empty reason marks the request as skipped, resumes the
        // held action and closes the dialog. In OTP mode, a transactionId from a send is needed
        // first, then non-empty OTP text, which is stored under key 12 and checked by action 12.
        ll_submit.setOnClickListener(view -> {
            if (et_comment_skip.getVisibility() == View.VISIBLE) {
                if (!et_comment_skip.getText().toString().isEmpty()) {
                    checkOutRequest.setOtpSkip(true);
                    checkOutRequest.setOtpSkipReason(et_comment_skip.getText().toString());
                    if (isOtpSatisfied()) {
                        onProgress(pendingAction);
                    }
                    if (otpDialog != null && otpDialog.isShowing()) {
                        otpDialog.dismiss();
                        otpDialog = null;
                    }
                } else {
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.enter_comment)), Toast.LENGTH_SHORT);

                }
            } else {
                if (transactionId != null) {
                    if (!et_comment.getText().toString().isEmpty()) {
                        requestExtras.put(12, et_comment.getText().toString());
                        onProgress(12);
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.pl_en_valid_otp)), Toast.LENGTH_SHORT);

                    }
                } else {
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.plz_slt_contact_end_otp)), Toast.LENGTH_SHORT);
                }
            }

        });
        // Button text is white on a dark color_code and black otherwise.
        if (AppUtils.isDarkColor(Color.parseColor(color_code))) {
            tv_cancel.setTextColor(Color.parseColor("#FFFFFF"));
            tv_submit.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            tv_cancel.setTextColor(Color.parseColor("#000000"));
            tv_submit.setTextColor(Color.parseColor("#000000"));
        }
    }

    /**
     * Returns if the dialog is already showing; otherwise it lists the contacts with a search box
     * that filters the adapter on every text change. The add button shows only when isAddNew, and
     * it opens the new-contact form with the same callback, so a typed contact follows the same
     * path as a listed one.
     */
    private void showContactDialog(boolean isAddNew, OtpContactCallback callback, String defaultCountryCode) {
        if (contactDialog != null && contactDialog.isShowing()) {
            return;
        }

        if (contactDialog == null) {
            contactDialog = new Dialog(activity);
            contactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            contactDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contactDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }

        contactDialog.setContentView(R.layout.dialog_select_contact);
        contactDialog.show();
        ImageView iv_add_new = (ImageView) contactDialog.findViewById(R.id.iv_add_new);

        ImageView iv_close = (ImageView) contactDialog.findViewById(R.id.iv_close);

        EditText et_search = (FontEditTextView) contactDialog.findViewById(R.id.et_search);
        ListView listView = (ListView) contactDialog.findViewById(R.id.listView);

        ContactListAdapter2 adapter = new ContactListAdapter2(activity, contacts, callback);
        listView.setAdapter(adapter);
        iv_add_new.setColorFilter(Color.parseColor("#000000"));
        if (isAddNew) {
            iv_add_new.setVisibility(View.VISIBLE);
        } else {
            iv_add_new.setVisibility(View.GONE);
        }

        iv_add_new.setOnClickListener(view -> {


            showNewContactDialog(callback, defaultCountryCode);
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        iv_close.setOnClickListener((view) -> {
            contactDialog.dismiss();
        });

    }

    /**
     * The country code is prefilled and hinted with the default from the OTP config. Submit checks
     * the trimmed name, country code and number in that order and stops at the first empty one
     * with its own toast.
     */
    private void showNewContactDialog(OtpContactCallback callback, String defaultCountryCode) {
        if (newContactDialog != null && newContactDialog.isShowing()) {
            return;
        }

        if (newContactDialog == null) {
            newContactDialog = new Dialog(activity);
            newContactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        newContactDialog.setContentView(R.layout.dialog_new_contact_otp);
        newContactDialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = newContactDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        LinearLayout ll_cancel = (LinearLayout) newContactDialog.findViewById(R.id.ll_cancel);
        LinearLayout ll_submit = (LinearLayout) newContactDialog.findViewById(R.id.ll_submit);

        FontEditTextView ev_name = (FontEditTextView) newContactDialog.findViewById(R.id.ev_name);
        FontEditTextView ev_cc = (FontEditTextView) newContactDialog.findViewById(R.id.ev_cc);
        FontEditTextView ev_phone = (FontEditTextView) newContactDialog.findViewById(R.id.ev_phone);

        ev_cc.setHint(defaultCountryCode);

        ev_cc.setText(defaultCountryCode);

        if (app.getConfig().getUi().isBg()) {
            ll_submit.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            ll_cancel.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            ev_name.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getBg()));
            ev_cc.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getBg()));
            ev_phone.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            ll_submit.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            ll_cancel.setBackground(AppUtils.createButtonBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            ev_name.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getSlider()));
            ev_cc.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getSlider()));
            ev_phone.setBackground(AppUtils.createInputSelector(app.getConfig().getUi().getColors().getHeader().getSlider()));

        }

        ll_submit.setOnClickListener((view) -> {
            if (ev_name.getText().toString().trim().isEmpty()) {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.plz_enter_valid_name)), Toast.LENGTH_SHORT);
            } else if (ev_cc.getText().toString().trim().isEmpty()) {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.plz_enter_valid_country_code)), Toast.LENGTH_SHORT);
            } else if (ev_phone.getText().toString().trim().isEmpty()) {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLocalizedString(activity,activity.getResources().getString(R.string.plz_enter_valid_number)), Toast.LENGTH_SHORT);
            } else {
                // The new contact has no id, so the picker callback sends it by country code, name
                // and number. The values are passed untrimmed, even though the checks above
                // trimmed them.
                OTPContact contact = new OTPContact();
                contact.setCountryCode(ev_cc.getText().toString());
                contact.setName(ev_name.getText().toString());
                contact.setNumber(ev_phone.getText().toString());
                callback.onOtpContact(contact);
                // Only this dialog closes here. The callback closes the contact list.
                newContactDialog.dismiss();
            }
        });

        ll_cancel.setOnClickListener((view) -> {
            newContactDialog.dismiss();
        });


    }
}
