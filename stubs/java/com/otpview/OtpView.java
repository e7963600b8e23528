/*
 * Stand-in for OtpView (mukesh's OTP entry view; the code has it under com.otpview), which no
 * registry here serves. OtpView grew out of ChaosLeung's PinView, which is served and has the
 * members the code calls (item count, line, cursor and text colours), so this is PinView under
 * OtpView's name.
 */
package com.otpview;

import android.content.Context;
import android.util.AttributeSet;

import com.chaos.view.PinView;

public class OtpView extends PinView {

    public OtpView(Context context) {
        super(context);
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
