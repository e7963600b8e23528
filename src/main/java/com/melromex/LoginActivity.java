/*
 * Runs the sign-in screen: password login, OTP login by email or phone, a server-requested
 * two-step code, captcha challenges and extra configured login options. Button presses and
 * keyboard GO actions pass through onLoginButtonPressed or startLogin. On Android 13 and later
 * that path first asks for the notification permission, then submitCurrentForm sends either the
 * OTP or the password through ApiCaller. Replies come back into onResponse, keyed by a type
 * number, which updates the captcha, switches to the OTP layout, or stores the session and opens
 * BaseActivity or StartActivity. The flags otpLoginMode, otpSent and twoFactorMode, with the held
 * user, verifyResponse and captcha objects, decide which layout shows and which request the next
 * press sends.
 */
package com.melromex;

import static com.melromex.commons.AppUtils.isNotEmpty;
import static com.melromex.commons.AppUtils.localize;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.otpview.OtpView;
import com.melromex.callbacks.EmailVerifyCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.dialog.VerifyEmailDialog;
import com.melromex.dialog.WebLoginDialog;
import com.melromex.model.Captcha;
import com.melromex.model.LoginWithOptions;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.LoginRequest;
import com.melromex.response.GenericResponse;
import com.melromex.response.VerifyEmailResponse;
import com.melromex.trackwick.R;
import com.melromex.validation.EmailValidator;
import com.melromex.validation.NoSpaceValidator;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ProgressHost;
import com.melromex.views.ToastHelper;

import okhttp3.HttpUrl;

/**
 * The activity is its own click listener, network result sink, progress host and
 * email-verification callback, so ApiCaller, VerifyEmailDialog and WebLoginDialog all report back
 * into this one instance and its shared fields.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,
        UploadView,
        ProgressHost,
        EmailVerifyCallback {

    /**
     * Self reference set in onCreate and handed to ApiCaller, dialogs, listeners and toasts; it is
     * null until onCreate runs, so getContext returns null before then.
     */
    private LoginActivity activity            = null;
    /**
     * True while the form is in OTP mode (request a code, then enter it) rather than password
     * mode; the "login with other" text toggles it, and a two-step reply forces it on.
     */
    private boolean       otpLoginMode        = false;
    /**
     * True once a code has been sent and the OTP entry layout is in use; with otpLoginMode it
     * tells onLoginButtonPressed whether to request a code or submit one.
     */
    private boolean       otpSent             = false;
    /**
     * Set when a successful login reply asks for two-step verification; it makes submitOtp use the
     * User's transaction id with ApiCaller.login, and makes the resend link reopen the dialog with
     * the User.
     */
    private boolean       twoFactorMode       = false;
    /**
     * Last User taken from a successful type 0 reply; its transaction id, OTP length and message
     * feed the two-step flow and the resend dialog.
     */
    private User          user;
    /**
     * Last OTP-send reply; it supplies the transaction id and OTP length for the plain OTP login
     * path.
     */
    private VerifyEmailResponse verifyResponse;
    /**
     * Application object read in onCreate; it holds the app config (colours, resend time, login
     * options, OTP switch) and receives the session user and settings after a completed login.
     */
    private TrackApplication app;

    private RelativeLayout          captchaLayout;
    private ImageView               captchaImage;
    /**
     * Captcha challenge currently held; its src ("EMP_OTP_SEND", "EMP_LOGIN" or "TWO_FACTOR_AUTH")
     * ties it to one action, and validateCaptcha only demands input when that src matches the
     * action being sent.
     */
    private Captcha                 captcha;

    /**
     * At most one resend countdown is kept: every place that starts one calls cancelResendTimer
     * first, which also nulls this field.
     */
    private CountDownTimer          resendTimer;

    private AutoValidationEditText  emailField;
    private AutoValidationEditText  passwordField;

    private FontTextView            loginButton;
    private FontTextView            loginWithOtherText;
    private FontTextView            dialogMessageText;
    private FontTextView            errorText;

    private LinearLayout            loginLayout;
    private LinearLayout            otpLayout;
    private LinearLayout            passwordLayout;
    private LinearLayout            dynamicLoginLayout;
    private LinearLayout            resendOtpLayout;

    /**
     * Read-only copy of the login id shown on the OTP layout; the editable emailField stays the
     * source of the username in every request.
     */
    private AutoValidationEditText  disabledEmailField;

    private OtpView                 otpView;
    private FontTextView            resendCounterText;

    /**
     * Only one verify dialog is held here; both show methods dismiss the previous one before
     * replacing it.
     */
    private VerifyEmailDialog       otpDialog;
    private AutoValidationEditText  captchaField;
    private FontBoldTextView        subDialogHeading;

    /**
     * Colour strings fed to Color.parseColor; the login button and the outlined buttons use them
     * in opposite roles, so swapping them swaps the whole button styling.
     */
    private String primaryColor;
    private String secondaryColor;

    /**
     * Optional credentials from the launching intent's "username" and "password" extras; when both
     * are present initViews fills the form and logs in at once.
     */
    private String initialUsername;
    private String initialPassword;

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 214:
                // For request code 214 both OK and CANCELED continue to startLogin, so a refusal
                // is only logged and login still runs; any other result code leaves the screen
                // unchanged.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        startLogin();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e("GPS", "User denied to access location");
                        startLogin();
                        break;
                    default:
                        break;
                }
                break;
            // 516 is the code openLocationSettings uses; on return the GPS provider is checked
            // again, and while it is still off the settings screen is reopened, so startLogin runs
            // here only once GPS is enabled.
            case 516:
                LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                if ( !manager.isProviderEnabled (LocationManager.GPS_PROVIDER )) {
                    openLocationSettings();
                } else {
                    startLogin();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id; each case sets the mode flags before calling
        // resetLoginForm, because that method reads otpSent and otpLoginMode to choose the layout.
        switch (v.getId()) {
            case R.id.btn_login:
                onLoginButtonPressed();
                break;
            case R.id.iv_mail_edit:
                // Editing the email returns to the entry step: the sent state, countdown and
                // captcha are dropped before the email layout comes back with the request-OTP
                // label.
                otpSent = false;
                cancelResendTimer();
                showCaptcha(null, null);
                loginLayout.setVisibility(View.VISIBLE);
                otpLayout.setVisibility(View.GONE);
                loginButton.setText(localize(activity, getResources().getString(R.string.request_otp)));
                errorText.setVisibility(View.GONE);
                loginWithOtherText.setVisibility(View.VISIBLE);
                dynamicLoginLayout.setVisibility(View.VISIBLE);
                // When two-step mode is set, editing instead returns to password mode with the
                // password field visible; twoFactorMode itself is not cleared in this branch.
                if(twoFactorMode) {
                    otpLoginMode  = false;
                    otpSent  = false;
                    resetLoginForm();
                    passwordLayout.setVisibility(View.VISIBLE);
                    loginWithOtherText.setText(localize(activity,getResources().getString(R.string.login_with_otp)));
                    loginButton.setText(localize(activity, getResources().getString(R.string.login)));
                }
                break;
            case R.id.tv_login_w_other:
                // Toggles between OTP and password login; either direction clears two-step mode
                // and resets the form, while otpSent is cleared only when switching back to
                // password.
                twoFactorMode = false;
                if (otpLoginMode) {
                    otpLoginMode  = false;
                    otpSent  = false;
                    resetLoginForm();
                    passwordLayout.setVisibility(View.VISIBLE);
                    loginWithOtherText.setText(localize(activity,getResources().getString(R.string.login_with_otp)));
                    loginButton.setText(localize(activity, getResources().getString(R.string.login)));
                }else {
                    otpLoginMode  = true;
                    resetLoginForm();
                    passwordLayout.setVisibility(View.GONE);
                    loginButton.setText(localize(activity, getResources().getString(R.string.request_otp)));
                    loginWithOtherText.setText(localize(activity, getResources().getString(R.string.login_with_pass)));
                }
                break;
            case R.id.iv_captcha_refresh:
                // A refresh is requested only when a captcha with an id is held, since
                // onProgress(3) sends that id to refreshCaptcha.
                if(captcha!=null && captcha.getId() != null) {
                    onProgress(3);
                }
                break;
            case R.id.ll_resend_otp:
                // Resend reopens the verify dialog with whichever object started the current code,
                // the User for two-step and the OTP-send reply otherwise; nothing happens when
                // that object is missing.
                if(twoFactorMode) {
                    if(user != null) {
                        showLoginOtpDialog(user);
                    }
                }else {
                    if(verifyResponse != null) {
                        showVerifyOtpDialog(verifyResponse);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initViews, which hands this reference to listeners, dialogs and
        // ApiCaller.
        activity = this;
        app = (TrackApplication) getApplication();
        setContentView(R.layout.activity_login);

        // Both extras are read only when the intent carries a bundle; a missing key gives null,
        // which blocks the automatic login in initViews.
        if(getIntent()!=null && getIntent().getExtras()!=null) {
            initialUsername = getIntent().getExtras().getString("username", null);
            initialPassword = getIntent().getExtras().getString("password", null);
        }

        // ADJUST_NOTHING keeps the window from resizing or panning when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // The login form is built only when app.isLoggedIn() is true; otherwise the activity opens
        // StartActivity and closes itself.
        if (app.isLoggedIn()) {
            AppUtils.setFullScreen(this);
            initViews();
        }else {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For each permission code below, a single denied entry ends the loop and shows the
        // settings dialog; when no entry is denied, which also holds for an empty grantResults
        // array, the flow resumes.
        if (requestCode == 1) {
            boolean permissionGranted=true;
            for(int grantResult : grantResults)
            {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    showPermissionDialog("Location -> "+localize(activity,getResources().getString(R.string.open_settings)));
                    permissionGranted=false;
                    break;
                }
            }
            if(permissionGranted) {
                startLogin();                       // all requested permissions are granted, login begins
            }
        } else if (requestCode == 2) {
            boolean permissionGranted=true;
            for(int grantResult : grantResults)
            {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    showPermissionDialog("Phone State -> "+localize(activity,getResources().getString(R.string.open_settings)));
                    permissionGranted=false;
                    break;
                }
            }
            if(permissionGranted) {
                if(isNotEmpty(CommonUtils.getImei(activity))) {
                    onLoginButtonPressed();             // all requested permissions are granted, login begins
                } else {
                    ToastHelper.getInstance(activity).showWithDuration(localize(activity,getResources().getString(R.string.went_wrong_fetching_phone)), Toast.LENGTH_SHORT);
                }
            }
        } else if(requestCode == 120) {
            boolean permissionGranted=true;
            for(int grantResult : grantResults)
            {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    showPermissionDialog("Notifications -> "+localize(activity,getResources().getString(R.string.open_settings)));
                    permissionGranted=false;
                    break;
                }
            }
            if(permissionGranted) {
                startLogin();                       // all requested permissions are granted, login begins
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!app.isLoggedIn()) {    // In case user is logged out, redirect it to start screen
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int type) {
        // The wait dialog and any old inline error are cleared first for every reply, successful
        // or not.
        AppUtils.dismissDialog(this);
        errorText.setVisibility(View.GONE);
        // handleResponse decides success. The casts show what each type carries: 0 a User, 1 a
        // VerifyEmailResponse, matching the OTP send issued with progress 1, and 3 the captcha
        // refresh issued with progress 3.
        if (AppUtils.handleResponse(this, requestInfo, response, activity, true, type)) {
            switch (type) {
                case 0:
                    user = (User) response;
                    // showCaptcha stores the reply's captcha, or clears it when the reply has
                    // none, so the held captcha follows the latest login reply.
                    showCaptcha(user.getCaptcha(), null);
                    // Branch order matters: non-empty getEd text is shown and takes precedence
                    // over two-step and completion; a reply that carries a captcha and neither of
                    // those leaves the user on the form with the new challenge.
                    if(isNotEmpty(response.getEd())) {
                        showError(response.getEd());
                    }else if(user.isTwoFactorAuthentication()) {
                        // All three flags are set so the next button press goes to submitOtp
                        // through the two-factor branch; the other login options are hidden for
                        // this step.
                        twoFactorMode = true;
                        otpLoginMode = true;
                        passwordLayout.setVisibility(View.GONE);
                        captchaLayout.setVisibility(View.GONE);
                        errorText.setVisibility(View.GONE);
                        showTwoFactorStep(user.getLoginId(),user.getOtpLength(),user.getTwoFaMsg());
                        otpSent = true;
                        loginWithOtherText.setVisibility(View.GONE);
                        dynamicLoginLayout.setVisibility(View.GONE);
                    }else if(user.getCaptcha() == null) {
                        cancelResendTimer();
                        captchaLayout.setVisibility(View.GONE);
                        errorText.setVisibility(View.GONE);
                        app.getAppConfig().setEmployeeResponse(user);
                        app.setSessionUser(new User(user));
                        // When the locale in the server's settings equals the running one, the app
                        // goes straight to BaseActivity; otherwise the new settings are stored and
                        // StartActivity is opened instead.
                        if(user.getAppSettings().getLocale().equals(TrackApplication.getLocale())) {
                            app.setSessionUser(app.getSessionUser());
                            app.setAppSettings(user.getAppSettings());
                            startActivity(new Intent(this, BaseActivity.class));
                            finish();
                        }else {
                            app.setAppSettings(user.getAppSettings());
                            startActivity(new Intent(this, StartActivity.class));
                            finish();
                        }
                    }
                    break;
                case 1:
                    // An OTP-send reply always leaves two-step mode, so submitOtp will use
                    // verifyResponse and login2.
                    twoFactorMode = false;
                    verifyResponse = (VerifyEmailResponse) response;
                    showCaptcha(verifyResponse.getCaptcha(),null);
                    if(isNotEmpty(verifyResponse.getEd())) {
                        showError(response.getEd());
                    } else if(verifyResponse.getCaptcha() == null) {
                        captchaLayout.setVisibility(View.GONE);
                        errorText.setVisibility(View.GONE);
                        // Without a captcha the code was sent: the OTP layout opens, and otpSent
                        // makes the next press submit the code.
                        showOtpScreen(verifyResponse);
                        otpSent = true;
                    }
                    break;
                case 3:
                    // A refresh passes only the new image string; because it is non-empty,
                    // showCaptcha keeps the held captcha object and its id and swaps only the
                    // picture.
                    showCaptcha(null, response.getD());
                    break;
                default:
                    break;
            }
        }else {
            switch (type) {
                case 0:
                    // Failure path: the held captcha is reset and replaced only by one that came
                    // with the failed reply.
                    captcha = null;
                    // This local variable shadows the field, so a failed login reply does not
                    // replace the stored User.
                    User user = (User) response;
                    if(user != null) {
                        if(user.getCaptcha() != null) {
                            captcha = user.getCaptcha();
                            showCaptcha(user.getCaptcha(), null);
                        }else if(user.isImeiPermission()){
                            showPermissionDialogForPhone();
                        }else {
                            showCaptcha(user.getCaptcha(), null);
                        }
                    }
                    break;
                case 1:
                    captcha = null;
                    // Unlike case 0, the field is overwritten here, even with null, so a failed
                    // send also drops the previous transaction.
                    verifyResponse = (VerifyEmailResponse) response;
                    if(verifyResponse != null) {
                        captcha = verifyResponse.getCaptcha();
                        showCaptcha(verifyResponse.getCaptcha(),null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void initViews() {

        // Looks up and wires every view; it runs only from onCreate on the logged-in branch, and
        // the methods that touch these fields rely on it having run.
        dialogMessageText       = findViewById(R.id.tv_dialog_msg);
        loginWithOtherText      = findViewById(R.id.tv_login_w_other);   loginWithOtherText.setOnClickListener(this);
        loginLayout             = findViewById(R.id.ll_login_view);
        emailField              = findViewById(R.id.email);             subDialogHeading = findViewById(R.id.tv_sub_dialog_heading);
                                  emailField.setCustomValidator(new EmailValidator());
        passwordField           = findViewById(R.id.password);

                                emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                passwordField.setCustomValidator(new NoSpaceValidator());

        emailField.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        passwordField.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        ImageView       showPass                = findViewById(R.id.iv_pass_show);
        loginButton                   = findViewById(R.id.btn_login);
                                   loginButton.setOnClickListener(this);
        Typeface    face                = passwordField.getTypeface();

        // This tint is replaced below once primaryColor is known.
        showPass.setColorFilter(Color.parseColor("#086da8"));
        ImageView   reffMail            = findViewById(R.id.iv_reff_mail);
        ImageView   reffLock            = findViewById(R.id.iv_reff_lock);

        passwordLayout         = findViewById(R.id.ll_password);
        dynamicLoginLayout      = findViewById(R.id.ll_login_dynamic);
        otpLayout               = findViewById(R.id.ll_login_otp);

        ImageView             disableReffMail     = findViewById(R.id.iv_disable_mail);
        ImageView             emailEdit           = findViewById(R.id.iv_mail_edit);   emailEdit.setOnClickListener(this);
                        disabledEmailField  = findViewById(R.id.email_disable);

        View                    view_divider_otp    = findViewById(R.id.view_divider_otp);
        otpView                 = findViewById(R.id.otp_view);
        resendOtpLayout         = findViewById(R.id.ll_resend_otp);
        TextView          tvResendCode    = findViewById(R.id.tv_resend_code);
        resendCounterText       = findViewById(R.id.tv_resend_counter);
        errorText               = findViewById(R.id.tv_error_msg);

        resendOtpLayout.setOnClickListener(this);

        captchaLayout       = findViewById(R.id.rl_captcha);
        captchaImage        = findViewById(R.id.iv_captcha);
        captchaField        = findViewById(R.id.et_captcha);
        ImageView captchaRefresh            = findViewById(R.id.iv_captcha_refresh);
                                captchaRefresh.setOnClickListener(this);

        // Defaults are black and white; when the config has UI settings, isBg decides which header
        // colour becomes primary and which secondary. The config values must be strings that
        // Color.parseColor accepts, or the parse calls below throw.
        primaryColor = "#000000";
        secondaryColor = "#FFFFFF";
        if(app != null && app.getAppConfig() != null && app.getAppConfig().getUi() != null) {
            if(app.getAppConfig().getUi().isBg()) {
                primaryColor = app.getAppConfig().getUi().getColors().getHeader().getBg();
                secondaryColor = app.getAppConfig().getUi().getColors().getHeader().getSlider();
            }else {
                primaryColor = app.getAppConfig().getUi().getColors().getHeader().getSlider();
                secondaryColor = app.getAppConfig().getUi().getColors().getHeader().getBg();
            }
        }

        reffMail .setColorFilter(Color.parseColor(primaryColor));
        reffLock .setColorFilter(Color.parseColor(primaryColor));
        showPass .setColorFilter(Color.parseColor(primaryColor));
        disableReffMail.setColorFilter(Color.parseColor(primaryColor));
        emailEdit.setColorFilter(Color.parseColor(primaryColor));
        otpView.setTextColor(Color.parseColor(primaryColor));
        otpView.setLineColor(Color.parseColor(primaryColor));
        otpView.setCursorColor(Color.parseColor(primaryColor));
        tvResendCode.setTextColor(Color.parseColor(primaryColor));
        view_divider_otp.setBackgroundColor(Color.parseColor(primaryColor));
        // The login button passes primaryColor for both colour arguments of roundedBackground and
        // shows secondaryColor text, while the outlined buttons pass primary then secondary and
        // use primary text.
        loginButton.setBackground(AppUtils.roundedBackground(Color.parseColor(primaryColor),10,2,Color.parseColor(primaryColor)));
        loginButton.setTextColor(Color.parseColor(secondaryColor));
        captchaRefresh.setColorFilter(Color.parseColor(primaryColor));
        loginWithOtherText.setBackground(AppUtils.roundedBackground(Color.parseColor(primaryColor),10,2,Color.parseColor(secondaryColor)));
        loginWithOtherText.setTextColor(Color.parseColor(primaryColor));

        // Puts the form into the state the current flags describe; at creation all are false,
        // which gives the email layout with the NEXT keyboard action.
        resetLoginForm();

        if(app.getAppConfig()!= null) {
            // The OTP toggle shows only when the config enables OTP login; with no config at all
            // it stays hidden.
            if(app.getAppConfig().isOtpBasedLogin()) {
                loginWithOtherText.setVisibility(View.VISIBLE);
            }else {
                loginWithOtherText.setVisibility(View.GONE);
            }

            dynamicLoginLayout.setVisibility(View.VISIBLE);
            // Adds one outlined button per configured login option; each opens a WebLoginDialog
            // for its own option, with this activity passed in.
            for(LoginWithOptions option : app.getAppConfig().getLoginWith()) {
                FontTextView textView = new FontTextView(this);
                textView.setText(option.getT());
                textView.setTextSize(15);
                // Ten dp of vertical padding, with a matching bottom margin below, keeps the added
                // buttons spaced evenly.
                textView.setPadding(0,(int)getResources().getDimension(R.dimen.login_button_10dp),0,(int)getResources().getDimension(R.dimen.login_button_10dp));
                textView.setBackground(AppUtils.roundedBackground(Color.parseColor(primaryColor),10,2,Color.parseColor(secondaryColor)));
                textView.setTextColor(Color.parseColor(primaryColor));
                textView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0,0,0,(int)getResources().getDimension(R.dimen.login_button_10dp));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new WebLoginDialog(activity.getContext(),option,activity).show();
                    }
                });
                dynamicLoginLayout.addView(textView,params);
            }
        }else {
            loginWithOtherText.setVisibility(View.GONE);
        }

        // Holding the eye icon reveals the password; handlePasswordVisibilityTouch switches the
        // input type back and forth.
        showPass.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handlePasswordVisibilityTouch(event, passwordField, face);
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Hides the inline error as soon as the email starts changing.
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spaces are removed as they are typed. setText re-enters this watcher, but the
                // second pass finds nothing to remove, so the equals check ends the recursion.
                // Example: typing "a b" leaves "ab" with the cursor at 2.
                String updatedStr = s.toString().replaceAll(" ","");
                if (!s.toString().equals(updatedStr)) {
                    emailField.setText(updatedStr);
                    emailField.setSelection(updatedStr.length());
                }
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Keyboard GO actions mirror the button: password and OTP go to startLogin, email goes to
        // requestOtp; returning false leaves the event to the default editor handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_GO) {
                    startLogin();
                }
                return false;
            }
        });

        // resetLoginForm gives the email field GO only in OTP mode before a code is sent, so GO
        // here requests a code.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_GO) {
                    requestOtp();
                }
                return false;
            }
        });

        otpView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_GO) {
                    startLogin();
                }
                return false;
            }
        });

        // GO on the captcha field repeats the action the captcha was issued for, based on its src;
        // a TWO_FACTOR_AUTH or other src does nothing here.
        captchaField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_GO) {
                    if(captcha!=null) {
                        if(captcha.getSrc().equals("EMP_OTP_SEND")) {
                            requestOtp();
                        } else if(captcha.getSrc().equals("EMP_LOGIN")) {
                            startLogin();
                        }
                    }
                }
                return false;
            }
        });

        otpView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // With both extras present the login runs immediately through loginWithPassword, skipping
        // the notification-permission step that startLogin adds.
        if(initialUsername != null && initialPassword != null) {
            emailField.setText(initialUsername);
            passwordField.setText(initialPassword);
            loginWithPassword();
        }

    }

    /**
     * Returns three states: null when no captcha applies to src (none held, no id, or issued for
     * another action), true when one applies and its field is filled, and false when it applies
     * but the field is empty, after focusing it and showing a toast. Callers send on null or true
     * and attach the captcha only on true. Example: held src EMP_LOGIN and a call with
     * EMP_OTP_SEND gives null, so the OTP request goes out without captcha fields.
     */
    private Boolean validateCaptcha(String src){
        Boolean valid = null;
        if(src!=null && captcha!=null && captcha.getSrc()!=null && isNotEmpty(captcha.getId()) && captcha.getSrc().equals(src)) {
            if(!captchaField.getText().toString().isEmpty()){
                valid = true;
            }else{
                valid = false;
                captchaField.requestFocus();
                ToastHelper.getInstance(activity).showWithDuration(localize(this, getResources().getString(R.string.plz_enter_valid_captcha)), Toast.LENGTH_SHORT);
            }
        }
        return valid;
    }

    private void submitOtp() {
        // Two-step codes are sent with the User's transaction id through ApiCaller.login; plain
        // OTP logins use verifyResponse's transaction id through login2. When the needed object or
        // transaction id is missing, nothing is sent and no message appears.
        if(twoFactorMode) {
            if (user != null && isNotEmpty(user.getTransactionId())) {
                // The trimmed entry must have exactly the OTP length from the reply; for example,
                // with length 6 a five-digit entry gives the invalid-OTP toast.
                if (user.getOtpLength() == otpView.getText().toString().trim().length()) {
                    LoginRequest loginRequest = new LoginRequest();
                    loginRequest.setUsername(emailField.getText().toString());
                    loginRequest.setOtp(otpView.getText().toString());
                    loginRequest.setWithOtp(true);
                    loginRequest.setTransactionId(user.getTransactionId());
                    // A held captcha counts here only if it was issued for TWO_FACTOR_AUTH.
                    Boolean captchaValid = validateCaptcha("TWO_FACTOR_AUTH");
                    if(captchaValid == null || captchaValid) {
                        if(captchaValid != null) {
                            loginRequest.setCaptchaId(captcha.getId());
                            loginRequest.setCaptchaText(captchaField.getText().toString().trim());
                        }
                        // The wait dialog stays up until onResponse dismisses it.
                        AppUtils.showDialog(localize(activity, getResources().getString(R.string.please_wait)), false, activity);
                        ApiCaller.getInstance().login(this, loginRequest, null);
                    }
                } else {
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.pl_en_valid_otp)), Toast.LENGTH_SHORT);
                }
            }
        }else {
            if (verifyResponse != null && isNotEmpty(verifyResponse.getTransactionId())) {
                if (verifyResponse.getOtpLength() == otpView.getText().toString().trim().length()) {
                    LoginRequest loginRequest = new LoginRequest();
                    loginRequest.setUsername(emailField.getText().toString());
                    loginRequest.setOtp(otpView.getText().toString());
                    loginRequest.setWithOtp(true);
                    loginRequest.setTransactionId(verifyResponse.getTransactionId());
                    // This is the same src that loginWithPassword checks, so an EMP_LOGIN captcha
                    // gates both the password and the plain OTP submission.
                    Boolean captchaValid = validateCaptcha("EMP_LOGIN");
                    if(captchaValid == null || captchaValid) {
                        if(captchaValid != null) {
                            loginRequest.setCaptchaId(captcha.getId());
                            loginRequest.setCaptchaText(captchaField.getText().toString().trim());
                        }
                        AppUtils.showDialog(localize(activity, getResources().getString(R.string.please_wait)), false, activity);
                        ApiCaller.getInstance().login2(this, loginRequest, null);
                    }
                } else {
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.pl_en_valid_otp)), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    private void submitCurrentForm() {
        // Final dispatch after the permission step: OTP mode submits the code; otherwise the
        // keyboard is hidden and the password login runs.
        if(otpLoginMode) {
            submitOtp();
        }else {
            hideKeyboard(passwordField);
            loginWithPassword();
        }
    }

    /**
     * Returns the form to a clean state for the current flags: it clears the error, captcha,
     * countdown and password, picks the email or OTP layout from otpSent, and sets the email
     * keyboard action, so callers change the flags first. Example: otpLoginMode true and otpSent
     * false gives the email layout with GO, whose action is requestOtp.
     */
    private void resetLoginForm() {
        errorText.setVisibility(View.GONE);
        showCaptcha(null,null);
        cancelResendTimer();
        passwordField.setText("");
        if(otpSent) {
            loginLayout.setVisibility(View.GONE);
            otpLayout.setVisibility(View.VISIBLE);
        }else {
            loginLayout.setVisibility(View.VISIBLE);
            otpLayout.setVisibility(View.GONE);
        }
        // Every combination except OTP mode before sending falls back to NEXT.
        if(otpSent && !otpLoginMode) {
            emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }else if(!otpSent && otpLoginMode) {
            emailField.setImeOptions(EditorInfo.IME_ACTION_GO);
        }else {
            emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    /**
     * Shows the code-entry layout for an OTP described by a VerifyEmailResponse: it sizes the OTP
     * boxes to its length, shows its login id read-only, sets the verify-and-login label and
     * starts the resend countdown.
     */
    @SuppressLint("SetTextI18n")
    private void showOtpScreen(VerifyEmailResponse response) {
        dialogMessageText.setText(localize(activity,getResources().getString(R.string.verification_code_in_email_mobile)));
        subDialogHeading.setText(localize(activity,getResources().getString(R.string.verification_code)));
        loginLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.VISIBLE);
        otpView.setText("");
        // With a positive resend time, the resend link stays hidden until a countdown of that many
        // seconds ends. For example, 30 gives 30000 ms ticking every 1000 ms, and the label shows
        // the remaining milliseconds divided by 1000, counting down from about 30. Zero or less
        // shows the link at once.
        if(app.getAppConfig().getResendTime() > 0) {
            resendOtpLayout.setVisibility(View.GONE);
            resendCounterText.setVisibility(View.VISIBLE);
            cancelResendTimer();
            resendTimer = new CountDownTimer((app.getAppConfig().getResendTime()*1000), 1000) {
                @Override
                public void onFinish() {
                    resendCounterText.setVisibility(View.GONE);
                    resendOtpLayout.setVisibility(View.VISIBLE);
                    resendTimer.cancel();
                }
                @SuppressLint("SetTextI18n")
                public void onTick(long millisUntilFinished) {
                    resendCounterText.setText(localize(activity,getResources().getString(R.string.resend_otp_sec)) +" : "+ millisUntilFinished / 1000);
                }
            }.start();
        }else {
            resendOtpLayout.setVisibility(View.VISIBLE);
            resendCounterText.setVisibility(View.GONE);
        }
        disabledEmailField.setText(response.getLoginId());
        // The box count set here is the length submitOtp compares the entry against.
        otpView.setItemCount(response.getOtpLength());
        loginButton.setText(AppUtils.localize(activity,getResources().getString(R.string.verify_otp)) + " & "+AppUtils.localize(activity,getResources().getString(R.string.login)));
        disabledEmailField.setSingleLine(false);
        disabledEmailField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        disabledEmailField.setEnabled(false);
        disabledEmailField.setTextSize(13);
    }

    /**
     * Checks that the email or phone entry is non-empty and valid and that any EMP_OTP_SEND
     * captcha is filled, then shows the wait dialog and sends the code through onProgress(1).
     */
    private void requestOtp() {
        if(emailField.getText().toString().isEmpty()) {
            ToastHelper.getInstance(activity).showWithDuration(localize(this, getResources().getString(R.string.emp_email_phone_empty)), Toast.LENGTH_SHORT);
            emailField.requestFocus();
        } else if(!emailField.isValid()){
            ToastHelper.getInstance(activity).showWithDuration(localize(this, getResources().getString(R.string.valid_email_or_mobile)), Toast.LENGTH_SHORT);
            emailField.requestFocus();
        }else{
            Boolean captchaValid = validateCaptcha("EMP_OTP_SEND");
            if(captchaValid == null || captchaValid) {
                AppUtils.showDialog(localize(activity,getResources().getString(R.string.please_wait)),false,activity);
                onProgress(1);
            }
        }
    }

    /**
     * Receives a fresh VerifyEmailResponse, stores it and reopens the matching code-entry layout.
     * In two-step mode the new login id is shown, but the OTP length and message still come from
     * the held User, and submitOtp keeps using the User's transaction id.
     */
    @Override
    public void onEmailVerified(VerifyEmailResponse response) {
        verifyResponse = response;
        if(twoFactorMode) {
            showTwoFactorStep(verifyResponse.getLoginId(), user.getOtpLength(), user.getTwoFaMsg());
        }else {
            showOtpScreen(verifyResponse);
        }
    }

    /**
     * Does nothing when no countdown is held; nulling the field lets the next code screen start a
     * new one.
     */
    private void cancelResendTimer() {
        if(resendTimer!=null) {
            resendTimer.cancel();
            resendTimer=null;
        }
    }

    /**
     * The message stays until a field edit, a form reset or the next reply hides it.
     */
    private void showError(String error) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(error);
    }

    /**
     * Maps progress codes to requests. 1 sends an OTP for the trimmed email with the held captcha
     * id (null if none) and the captcha text, 3 refreshes the held captcha, and 0 restarts login;
     * the code is passed as the last argument of each ApiCaller call.
     */
    @Override
    public void onProgress(int progress) {
        switch (progress) {
            case 1:
                ApiCaller.getInstance().sendEmailOtp(activity,app.getEmployee(),emailField.getText().toString().trim(),(captcha != null ? captcha.getId() : null),captchaField.getText().toString().trim(),progress);
                break;
            case 3:
                ApiCaller.getInstance().refreshCaptcha(activity,app.getEmployee(),(captcha != null ? captcha.getId() : null),progress);
                break;
            case 0:
                startLogin();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int progress) {

    }

    @Override
    public boolean isLoggedIn() {
        return app.isLoggedIn();
    }

    /**
     * Shows the password only while the eye icon is held: DOWN switches to a visible-password
     * type, and UP or CANCEL switch back to masked. setInputType can change the typeface and
     * cursor, so the typeface captured in initViews is restored and the cursor moved to the end
     * each time. Returning true consumes the gesture; other actions return false.
     */
    private boolean handlePasswordVisibilityTouch(MotionEvent event, EditText etPass, Typeface face) {
        // getActionMasked already strips the pointer bits, so the extra mask leaves the value
        // unchanged.
        switch (event.getActionMasked() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                etPass.setTypeface(face);
                etPass.setSelection(etPass.getText().length());
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                etPass.setTypeface(face);
                etPass.setSelection(etPass.getText().length());
                return true;
        }

        return false;
    }

    /**
     * The button, keyboard and permission callbacks reach submitCurrentForm through here, after
     * the notification check.
     */
    private void startLogin() {
        checkNotificationPermission();
    }

    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions submit at once. When it is missing, the request uses code 120 and the form is
        // submitted from onRequestPermissionsResult after a grant; a denial shows the settings
        // dialog and nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        120);
            } else {
                submitCurrentForm();
            }
        } else {
            submitCurrentForm();
        }
    }

    /**
     * In OTP mode the first press requests a code and later presses submit it; in password mode
     * every press logs in.
     */
    private void onLoginButtonPressed() {
        if(otpLoginMode) {
            if (otpSent) {
                startLogin();
            }else {
                requestOtp();
            }
        }else {
            startLogin();
        }
    }

    /**
     * Opened with code 516 so onActivityResult can re-check GPS when the user comes back.
     */
    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 516);
    }

    /**
     * Checks, in order, that the email is non-empty, the email is valid and the password is valid,
     * stopping at the first failure with a toast and focus. Only then does it build the request
     * with the device id and, if one applies, the EMP_LOGIN captcha.
     */
    private void loginWithPassword() {
        if(emailField.getText().toString().isEmpty()) {
            ToastHelper.getInstance(activity).showWithDuration(localize(this, getResources().getString(R.string.emp_email_phone_empty)), Toast.LENGTH_SHORT);
            emailField.requestFocus();
        } else {
            if (!emailField.isValid()){
                ToastHelper.getInstance(activity).showWithDuration(localize(this, getResources().getString(R.string.valid_email_or_mobile)), Toast.LENGTH_SHORT);
                emailField.requestFocus();
            }else{
                if (!passwordField.isValid()) {
                    ToastHelper.getInstance(activity).showWithDuration(localize(this, getResources().getString(R.string.pass_can)), Toast.LENGTH_SHORT);
                    passwordField.requestFocus();
                }else{
                    LoginRequest loginRequest = new LoginRequest();
                    loginRequest.setUsername(emailField.getText().toString());
                    loginRequest.setPassword(passwordField.getText().toString());
                    loginRequest.setDeviceId(CommonUtils.getImeiOrAndroidId(activity,false));
                    Boolean captchaValid = validateCaptcha("EMP_LOGIN");
                    if(captchaValid == null || captchaValid) {
                        if(captchaValid != null) {
                            loginRequest.setCaptchaId(captcha.getId());
                            loginRequest.setCaptchaText(captchaField.getText().toString().trim());
                        }
                        AppUtils.showDialog(localize(this, getResources().getString(R.string.logging_in)), false, this);
                        ApiCaller.getInstance().login2(this, loginRequest, null);
                    }
                }
            }
        }
    }

    /**
     * Cannot be dismissed without a choice: Yes opens this app's details page in system settings,
     * and No only closes the dialog. Neither button resumes the login.
     */
    private void showPermissionDialog(String pem) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(pem)
                .setCancelable(false)
                .setPositiveButton(localize(this,getResources().getString(R.string.yes)), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(localize(this,getResources().getString(R.string.no)), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Works in two modes. A non-empty captchaImage is a refresh: the held captcha is kept and only
     * the picture changes. Otherwise the held captcha becomes the argument; it is shown when it
     * has an image, and it is cleared with the layout hidden when it is null or has none. Each
     * time the layout shows, the captcha field is emptied and focused.
     */
    private void showCaptcha(Captcha captcha, String captchaImage) {
        if(!AppUtils.isNotEmpty(captchaImage)){
            this.captcha = captcha;
        }
        if((captcha != null && captcha.getImg() != null) || AppUtils.isNotEmpty(captchaImage)) {
            captchaLayout.setVisibility(View.VISIBLE);
            if(AppUtils.isNotEmpty(captchaImage)) {
                this.captchaImage.setImageBitmap(AppUtils.decodeBase64(captchaImage));
            } else if(captcha != null && captcha.getId() != null && captcha.getSrc() != null) {
                this.captchaImage.setImageBitmap(AppUtils.decodeBase64(captcha.getImg()));
            }
            captchaField.setText("");
            captchaField.requestFocus();
        }else{
            this.captcha = null;
            captchaLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks first through a confirm dialog, and the permission step runs in the listener's onStop.
     * If READ_PHONE_STATE is missing it is requested with code 2; otherwise a non-empty getImei
     * value re-runs onLoginButtonPressed, and an empty one shows a toast.
     */
    private void showPermissionDialogForPhone() {
        ConfirmDialog.createConfirmWithLabel(new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                if (ContextCompat.checkSelfPermission(activity,
                        android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.READ_PHONE_STATE},
                            2);
                } else {
                    if(isNotEmpty(CommonUtils.getImei(activity))) {
                        onLoginButtonPressed();             // all requested permissions are granted, login begins
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(localize(activity,getResources().getString(R.string.went_wrong_fetching_phone)), Toast.LENGTH_SHORT);
                    }
                }
            }
        }, localize(activity,getResources().getString(R.string.per_req)), localize(activity,getResources().getString(R.string.phone_per_login)), localize(activity,getResources().getString(R.string.proceed))).show(activity.getSupportFragmentManager(), localize(activity,getResources().getString(R.string.confirm)));
    }

    /**
     * Uses the same layout, countdown and read-only login id as showOtpScreen, but takes the
     * message from the two-step reply, uses a fixed heading, and sizes the boxes from the OTP
     * length passed in.
     */
    @SuppressLint("SetTextI18n")
    private void showTwoFactorStep(String loginId, int otpLength, String twoFaMsg) {
        dialogMessageText.setText(twoFaMsg);
        subDialogHeading.setText("2-Step Verification");
        loginLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.VISIBLE);
        otpView.setText("");
        if(app.getAppConfig().getResendTime() > 0) {
            resendOtpLayout.setVisibility(View.GONE);
            resendCounterText.setVisibility(View.VISIBLE);
            cancelResendTimer();
            resendTimer = new CountDownTimer((app.getAppConfig().getResendTime()*1000), 1000) {
                @Override
                public void onFinish() {
                    resendCounterText.setVisibility(View.GONE);
                    resendOtpLayout.setVisibility(View.VISIBLE);
                    resendTimer.cancel();
                }
                @SuppressLint("SetTextI18n")
                public void onTick(long millisUntilFinished) {
                    resendCounterText.setText(AppUtils.localize(activity,getResources().getString(R.string.resend_otp_sec)) +" : "+ millisUntilFinished / 1000);
                }
            }.start();
        }else {
            resendOtpLayout.setVisibility(View.VISIBLE);
            resendCounterText.setVisibility(View.GONE);
        }
        disabledEmailField.setText(loginId);
        otpView.setItemCount(otpLength);
        loginButton.setText(AppUtils.localize(activity,getResources().getString(R.string.verify_otp)) + " & "+AppUtils.localize(activity,getResources().getString(R.string.login)));
        disabledEmailField.setSingleLine(false);
        disabledEmailField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        disabledEmailField.setEnabled(false);
        disabledEmailField.setTextSize(13);
    }

    /**
     * The earlier dialog is dismissed first, so at most one verify dialog is open through
     * otpDialog; this variant passes the OTP-send reply.
     */
    public void showVerifyOtpDialog(VerifyEmailResponse verifyEmailResponse) {
        if(otpDialog != null) {
            otpDialog.dismiss();
            otpDialog = null;
        }
        otpDialog = new VerifyEmailDialog(this,verifyEmailResponse,activity);
        otpDialog.show();
    }

    /**
     * The two-step variant passes the User, so the dialog works from the login reply instead of an
     * OTP-send reply.
     */
    public void showLoginOtpDialog(User user) {
        if(otpDialog != null) {
            otpDialog.dismiss();
            otpDialog = null;
        }
        otpDialog = new VerifyEmailDialog(this,user,activity);
        otpDialog.show();
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was shown forcibly; a null field does nothing.
     */
    protected void hideKeyboard(final EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns null when HttpUrl.parse gives no object for text; loginWithCode treats null as a failure and
     * shows a toast.
     */
    public static String decryptCode(String text, String txt) {
        String result = null;
        HttpUrl encrypter = HttpUrl.parse(text);
        if (encrypter != null) {
            // queryParameter gives the first value for the name txt, or null when the URL has no
            // such parameter, so that case also yields null.
            result = encrypter.queryParameter(txt);
        }
        return result;
    }

    /**
     * Logs in with the code taken from the query parameter named key in the encode URL. The
     * request carries only the code and codeOption, with no username or password, and goes through
     * login2 while the wait dialog shows.
     */
    public void loginWithCode(String encode,String key,int codeOption) {
        String code = decryptCode(encode,key);
        if(code != null) {
            LoginRequest request = new LoginRequest();
            request.setWithCode(true);
            request.setCode(code);
            request.setCodeOption(codeOption);
            AppUtils.showDialog(localize(activity,getResources().getString(R.string.please_wait)),false,activity);
            ApiCaller.getInstance().login2(activity,request,null);
        }else {
            ToastHelper.getInstance(activity).showWithDuration("Some error occured, Please try again", Toast.LENGTH_SHORT);
        }
    }
}
