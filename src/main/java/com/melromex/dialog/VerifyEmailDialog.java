/*
 * Runs a non-cancelable full-screen dialog that shows the login id read-only and lets the user ask
 * for a new one-time code, answering a captcha when the server asks for one. A resend tap calls
 * onProgress(0), which uses ApiCaller to send the request with this dialog as the UploadView. The
 * reply comes back in onResponse with what equal to 0. That reply is kept in verifyResponse. It
 * then either shows a captcha, shows an error, or passes the reply to the callback and closes the
 * dialog. The refresh icon calls onProgress(1). Its reply, with what equal to 1, replaces the
 * captcha image. verifyResponse is the shared state that supplies the captcha id to both requests.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melromex.LoginActivity;
import com.melromex.callbacks.EmailVerifyCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.model.Captcha;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.VerifyEmailResponse;
import com.melromex.trackwick.R;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

public class VerifyEmailDialog extends FullScreenDialog implements UploadView {

    /**
     * Holds a reference to this dialog. It is passed to ApiCaller as the listener for replies, and
     * it is set to null once a successful verification has dismissed the dialog.
     */
    private VerifyEmailDialog dialog;
    private LoginActivity activity;
    private EmailVerifyCallback callback;

    private TrackApplication app;
    private String transactionId;
    private String loginId;
    private String verificationType;

    /**
     * Null until the first resend reply arrives. After that it always holds the latest reply for
     * what equal to 0, including replies that were rejected.
     */
    private VerifyEmailResponse verifyResponse;
    private RelativeLayout captchaLayout;
    private ImageView captchaImage;
    private AutoValidationEditText captchaInput;
    private FontTextView errorText;

    public VerifyEmailDialog(Context context, User user, EmailVerifyCallback callback) {
        super(context);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.dialog = this;
        this.activity = (LoginActivity) context;
        this.app = (TrackApplication) activity.getApplication();
        this.callback = callback;
        this.transactionId = user.getTransactionId();
        this.loginId = user.getLoginId();
        // The value 2FA makes onProgress call resendOtp. The other constructor leaves
        // verificationType null, which makes it call resendOtp2.
        this.verificationType = "2FA";
    }

    public VerifyEmailDialog(Context context, VerifyEmailResponse msg, EmailVerifyCallback callback) {
        super(context);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.dialog = this;
        this.activity = (LoginActivity)context;
        this.app = (TrackApplication) activity.getApplication();

        this.callback = callback;
        this.transactionId = msg.getTransactionId();
        this.loginId = msg.getLoginId();
        this.verificationType = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.dialog_resend_otp);
        getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Back presses and taps outside the dialog do not close it. It closes only through the
        // cancel button or after a successful verification.
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);

        AutoCompleteTextView emailEdit = (AutoValidationEditText)findViewById(R.id.email);
        View dividerView = findViewById(R.id.view_divider);
        ImageView refMailImg = (ImageView)findViewById(R.id.iv_reff_mail);
        FontTextView cancelText = (FontTextView)findViewById(R.id.tv_cancel);
        FontTextView resendText = (FontTextView)findViewById(R.id.tv_resend);
        captchaLayout = (RelativeLayout)findViewById(R.id.rl_captcha);
        captchaImage = (ImageView)findViewById(R.id.iv_captcha);
        captchaInput = (AutoValidationEditText)findViewById(R.id.et_captcha);
        ImageView captchaRefresh = (ImageView)findViewById(R.id.iv_captcha_refresh);
        errorText = (FontTextView)findViewById(R.id.tv_error_msg);

        if(app.getConfig().getUi().isBg()){
            dividerView.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            refMailImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            cancelText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            resendText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            captchaRefresh.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }else{
            dividerView.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            refMailImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            cancelText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            resendText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            captchaRefresh.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        // The login id is shown with the cursor at its end, and the field is disabled so it cannot
        // be edited.
        emailEdit.setText(loginId);
        emailEdit.setSelection(emailEdit.getText().length());
        emailEdit.setEnabled(false);

        View cancelLayout = findViewById(R.id.ll_cancel);
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View resendLayout = findViewById(R.id.ll_resend);
        resendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a reply carrying a captcha with an id has arrived, a resend happens only
                // when the user has typed an answer. Otherwise a non-null transactionId is
                // enough.
                if(verifyResponse != null) {
                    Captcha captcha = verifyResponse.getCaptcha();
                    if (captcha != null && captcha.getId() != null) {
                        if(!captchaInput.getText().toString().isEmpty()) {
                            // The progress indicator started here is hidden again at the start of
                            // onResponse.
                            AppUtils.showProgress(AppUtils.getDisplayText(activity, activity.getResources().getString(R.string.please_wait)), false, activity);
                            onProgress(0);
                        }else{
                            captchaInput.requestFocus();
                            // When the captcha answer is empty, no request is sent. The field gets
                            // focus and a toast asks for a valid captcha.
                            ToastHelper.getInstance(activity)
                                            .showWithDuration(AppUtils.getDisplayText(activity, activity.getResources().getString(R.string.plz_enter_valid_captcha)),
                                                    0);
                        }
                    } else if (transactionId != null) {
                        AppUtils.showProgress(AppUtils.getDisplayText(activity, activity.getResources().getString(R.string.please_wait)), false, activity);
                        onProgress(0);
                    }
                }else if (transactionId != null) {
                    AppUtils.showProgress(AppUtils.getDisplayText(activity, activity.getResources().getString(R.string.please_wait)), false, activity);
                    onProgress(0);
                }
            }
        });

        captchaRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh is only requested when the stored reply carries a captcha with an id,
                // because that id is sent with the refresh.
                if(verifyResponse !=null && verifyResponse.getCaptcha()!=null && verifyResponse.getCaptcha().getId() != null){
                    onProgress(1);
                }
            }
        });
    }

    /**
     * Shows the captcha row only when the stored reply carries a captcha and an image source
     * exists. A non-empty imgSrc takes priority over captcha.getImg(). For example, a refresh
     * reply calls this with a null captcha and the new image data, and the image is decoded from
     * that data. The initial reply passes the captcha itself, and its image is decoded only if the
     * id is also set. Each time the row is shown, the old answer is cleared and the input gets
     * focus.
     */
    private void showCaptcha(Captcha captcha, String imgSrc){
        if(verifyResponse != null && verifyResponse.getCaptcha()!=null){
            if((captcha != null && captcha.getImg() != null) || AppUtils.isNotEmpty(imgSrc)){
                captchaLayout.setVisibility(View.VISIBLE);

                if(AppUtils.isNotEmpty(imgSrc)){
                    captchaImage.setImageBitmap(AppUtils.decodeBitmap(imgSrc));
                } else if (captcha != null && captcha.getId() != null && captcha.getImg()!= null) {
                    captchaImage.setImageBitmap(AppUtils.decodeBitmap(captcha.getImg()));
                }

                captchaInput.setText("");
                captchaInput.requestFocus();
            }else{
                captchaLayout.setVisibility(View.GONE);
            }
        }else{
            captchaLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResponse(GenericResponse obj, RequestInfo requestInfo, int what) {
        // Every reply first hides the progress indicator and clears the last error, so only the
        // newest outcome is shown.
        AppUtils.hideProgress(activity);
        errorText.setVisibility(View.GONE);
        if (AppUtils.handleResponse(this.dialog, this, requestInfo, obj, this.activity, true, what)) {
            switch (what) {
                case 0:
                    verifyResponse = (VerifyEmailResponse) obj;
                    showCaptcha(verifyResponse.getCaptcha(), null);
                    // A non-empty ed value is shown as an error and the dialog stays open. With no
                    // error and no captcha, the verification counts as done. With a captcha and no
                    // error, the dialog waits for the user's answer.
                    if(AppUtils.isNotEmpty(verifyResponse.getEd())){
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(verifyResponse.getEd());
                    }else if(verifyResponse.getCaptcha()==null) {
                        // With a null callback, a successful reply leaves the dialog open.
                        if (callback != null) {
                            callback.onEmailVerified(verifyResponse);
                            // dialog is set to null after dismissing, so the check here skips a
                            // second dismissal.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    }
                    break;

                case 1:
                    showCaptcha(null, obj.getD());
                    break;
            }
        }else{
            // When AppUtils.handleResponse returns false for a resend, the reply is still stored
            // and any captcha in it is shown. A captcha that comes with a rejected reply can
            // therefore still be answered. The cast requires obj to be a VerifyEmailResponse or
            // null.
            if(what == 0) {
                verifyResponse = (VerifyEmailResponse) obj;
                if(verifyResponse !=null){
                    showCaptcha(verifyResponse.getCaptcha(), null);
                }
            }
        }
    }

    @Override
    public void onProgress(final int what) {
        switch (what) {
            case 0:
                if(verificationType !=null && verificationType.equalsIgnoreCase("2FA")) {
                    // A captcha id is sent only when the stored reply carries a captcha.
                    ApiCaller.getInstance().resendOtp(dialog, app.getEmployee(), transactionId,
                            verifyResponse != null && verifyResponse.getCaptcha() != null ? verifyResponse.getCaptcha().getId() : null,
                            captchaInput.getText().toString().trim(), what);
                }else {
                    // Used when verificationType is null, which happens when the dialog was built
                    // from a VerifyEmailResponse. It sends the same transaction id, captcha id and
                    // trimmed answer.
                    ApiCaller.getInstance().resendOtp2(dialog, app.getEmployee(), transactionId,
                            verifyResponse != null && verifyResponse.getCaptcha() != null ? verifyResponse.getCaptcha().getId() : null,
                            captchaInput.getText().toString().trim(), what);
                }
                break;

            case 1:
                // Reached from the refresh tap, which has already checked that the stored reply
                // carries a captcha with an id.
                ApiCaller.getInstance().refreshCaptcha(dialog, app.getEmployee(),
                        verifyResponse != null ? verifyResponse.getCaptcha().getId() : null, what);
                break;
        }
    }

    @Override
    public boolean isReady() {
        // Always true, so ApiCaller may deliver replies at any time.
        return true;
    }

    @Override
    public void onRetry(int what) {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }
}
