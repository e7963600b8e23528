/*
 * Carries email verification results: a Captcha, the login id, an OTP length as an int and a
 * transaction id, all without setters here.
 */
package com.melromex.response;

import com.melromex.model.Captcha;

public class VerifyEmailResponse extends GenericResponse {
	private Captcha captcha;
	private String loginId;
	private int otpLength;
	private String transactionId;

	public Captcha getCaptcha() {
		return captcha;
	}

	public String getLoginId() {
		return loginId;
	}

	public int getOtpLength() {
		return otpLength;
	}

	public String getTransactionId() {
		return transactionId;
	}

}
