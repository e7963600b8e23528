package com.melromex.request;

/**
 * Login by password (with device id), by OTP (with the transaction id of the sent OTP) or by a
 * code from a web login; a captcha id and text go along when the server asked for one.
 */
public class LoginRequest {

    private String username;
    private String password;
    private String deviceId;
    private boolean withOtp;
    private String otp;
    private String transactionId;
    private String captchaId;
    private String captchaText;
    private boolean withCode;
    private String code;
    private int codeOption;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setWithOtp(boolean withOtp) {
        this.withOtp = withOtp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setCaptchaId(String captchaId) {
        this.captchaId = captchaId;
    }

    public void setCaptchaText(String captchaText) {
        this.captchaText = captchaText;
    }

    public void setWithCode(boolean withCode) {
        this.withCode = withCode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCodeOption(int codeOption) {
        this.codeOption = codeOption;
    }
}
