/*
 * Defines a listener that is handed one VerifyEmailResponse object as its argument.
 */
package com.melromex.callbacks;

import com.melromex.response.VerifyEmailResponse;

public interface EmailVerifyCallback {
    void onEmailVerified(VerifyEmailResponse verifyEmailResponse);
}
