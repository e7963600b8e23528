package com.melromex.model;

/**
 * A key and its label, as used by menus, actions and drop-downs; otp marks an action that needs an OTP.
 */
public class KeyValueModel {

    private String key;
    private String value;
    private boolean otp;

    public KeyValueModel(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isOtp() {
        return otp;
    }
}
