/*
 * Shows a borderless, transparent dialog that runs one fingerprint check through FingerPrintHelper
 * and displays the outcome. onCreate builds the helper with an inner FingerprintListener and
 * starts authenticate right away. The helper reports back through that listener's callbacks, which
 * switch the icon and message. On success the dialog waits one second, notifies the AuthCallback
 * and dismisses itself, and onStop cancels the helper however the dialog closes.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melromex.BaseActivity;
import com.melromex.callback.AuthCallback;
import com.melromex.commons.AppUtils;
import com.melromex.helper.FingerPrintHelper;
import com.melromex.trackwick.R;

/**
 * Transparent dialog that starts a fingerprint check when created and calls listener.onAuthenticated once it
 * succeeds.
 */
public class FingerprintDialog extends Dialog {
    /**
     * May be null; the success path checks it before calling onAuthenticated.
     */
    private AuthCallback listener;
    private ImageView fingerprintIcon;
    private TextView alertText;
    private Context context;
    private FingerPrintHelper fingerPrintHelper;

    public FingerprintDialog(Context context, AuthCallback listener) {
        super(context, R.style.full_screen_without_status_bar);
        this.listener = listener;
        this.context = context;
        // The window is configured here rather than in onCreate because requestFeature must run
        // before any content is set, and onCreate calls setContentView.
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_finger_auth);
        fingerprintIcon = (ImageView) findViewById(R.id.iv_finger);
        alertText = (TextView) findViewById(R.id.tv_alert);
        // The helper exists only from onCreate on, so onStop depends on onCreate having run first.
        fingerPrintHelper = new FingerPrintHelper(getContext(), new FingerprintListener());
        fingerPrintHelper.authenticate();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing the dialog, by back or an outside touch too, stops the sensor listening.
        fingerPrintHelper.cancel();
    }

    /**
     * Every non-success callback shows the same error icon and makes the message visible. Only the
     * text differs: it is the platform's error or help string, or a translated fixed message when
     * a finger is rejected.
     */
    public class FingerprintListener implements AuthListener {

        @Override
        public void onError(int errorCode, CharSequence errString) {
            fingerprintIcon.setImageResource(R.drawable.fingerprint_error);
            alertText.setVisibility(View.VISIBLE);
            alertText.setText(errString.toString());
        }

        @Override
        public void onHelp(int id, CharSequence helpString) {
            fingerprintIcon.setImageResource(R.drawable.fingerprint_error);
            alertText.setVisibility(View.VISIBLE);
            alertText.setText(helpString.toString());
        }

        @Override
        public void onFailed() {
            fingerprintIcon.setImageResource(R.drawable.fingerprint_error);
            alertText.setVisibility(View.VISIBLE);
            alertText.setText(AppUtils.translate(context, context.getResources().getString(R.string.auth_failed)));
        }

        @Override
        public void onSucceeded(FingerprintManager.AuthenticationResult result) {
            fingerprintIcon.setImageResource(R.drawable.fingerprint_success);
            alertText.setVisibility(View.VISIBLE);
            alertText.setText(AppUtils.translate(context, context.getResources().getString(R.string.auth_success)));

            // The one-second delay keeps the success icon and text on screen before the dialog
            // closes. onAuthenticated runs before dismiss, and only when a listener was given.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAuthenticated();
                    }
                    dismiss();
                }
            }, 1000);
        }
    }

    /**
     * The callback contract passed to FingerPrintHelper; FingerprintListener is its only
     * implementation here.
     */
    public interface AuthListener {
        void onError(int errorCode, CharSequence errString);

        void onHelp(int helpCode, CharSequence helpString);

        void onFailed();

        void onSucceeded(FingerprintManager.AuthenticationResult result);
    }
}
