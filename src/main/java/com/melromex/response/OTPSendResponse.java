/*
 * Adds a transactionId string and an otpHint string to the status fields; both are null by
 * default.
 */
package com.melromex.response;

public class OTPSendResponse extends GenericResponse {
    private String transactionId,otpHint;

    public String getOtpHint() {
        return otpHint;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
