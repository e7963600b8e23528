/*
 * Defines a listener that is handed one OTPContact response object as its argument.
 */
package com.melromex.callbacks;

import com.melromex.response.OTPContact;

public interface OtpContactCallback {
    void onOtpContact(OTPContact otpContact);
}
