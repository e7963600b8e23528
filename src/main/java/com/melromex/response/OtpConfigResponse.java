/*
 * Returns OTPContact entries with two int retry settings, two flags and a country code string, on
 * top of the status fields.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class OtpConfigResponse extends GenericResponse {
    private List<OTPContact> contact=new ArrayList<>();
    /**
     * Both are plain ints that default to 0, and no code in this class fixes a unit or range for
     * them.
     */
    private int maxRetry,retryIn;
    private boolean addNew;
    private boolean skip;
    private String countryCode;

    public List<OTPContact> getContact() {
        return contact;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public int getRetryIn() {
        return retryIn;
    }

    public boolean isAddNew() {
        return addNew;
    }

    public boolean isSkip() {
        return skip;
    }
}
