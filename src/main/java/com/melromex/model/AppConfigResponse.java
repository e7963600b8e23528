/*
 * Application configuration returned alongside the GenericResponse data: channels, named ApiURL
 * entries, locales, login options, UI settings and assorted counters. Several fields carry initial
 * defaults (accuracy 50, locale "en", live 5000) that stay in place when nothing overwrites them.
 * Setting the employee response also unpacks its two TrackStatus lists into string maps keyed by
 * status key, so those maps depend on setEmployeeResponse having been called.
 */
package com.melromex.model;

import com.melromex.response.AppChannel;
import com.melromex.response.AppLocale;
import com.melromex.response.GenericResponse;
import com.melromex.response.MobileAppUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfigResponse extends GenericResponse {
    private List<AppChannel> channels = new ArrayList<>();
    private Map<String, ApiURL> urls = new HashMap<>();
    private List<AppLocale> appLocales = new ArrayList<>();
    private boolean loggedIn;
    /**
     * Starts at 50, and getAccuracy also maps a stored 0 back to 50.
     */
    private int accuracy = 50;
    private int alerts;
    private String defaultLocale = "en";
    private int msgs;
    private int resendTime;
    private boolean otpBasedLogin;
    /**
     * Within this class it is filled only by setEmployeeResponse; getTaskStatusMap returns this
     * live map.
     */
    private Map<String, String> taskStatusMap = new HashMap<>();
    private User employeeResponse;
    private List<LoginWithOptions> loginWith = new ArrayList<>();
    private Map<String, String> taskStatusManager = new HashMap<>();
    private String block;
    private List<String> bloodgrp = new ArrayList<>();
    private HashMap<String, String> gender = new HashMap<>();
    private MobileAppUI ui;
    private String bucket;
    /**
     * Initial value 5000, used as is when nothing overwrites it; getLive applies no fallback for
     * 0, unlike getAccuracy.
     */
    private int live = 5000;

    public int getAccuracy() {
        // A zero here means unset, so getAccuracy never returns 0: a stored 0 yields 50, while a
        // stored 30 yields 30.
        if (accuracy == 0) {
            return 50;
        } else return accuracy;
    }

    public int getAlerts() {
        return alerts;
    }

    public List<AppLocale> getAppLocales() {
        return appLocales;
    }

    public String getBlock() {
        return block;
    }

    public List<String> getBloodgrp() {
        return bloodgrp;
    }

    public String getBucket() {
        return bucket;
    }

    public List<AppChannel> getChannels() {
        return channels;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public User getEmployeeResponse() {
        return employeeResponse;
    }

    public HashMap<String, String> getGender() {
        return gender;
    }

    public int getLive() {
        return live;
    }

    public List<LoginWithOptions> getLoginWith() {
        return loginWith;
    }

    public int getMsgs() {
        return msgs;
    }

    public int getResendTime() {
        return resendTime;
    }

    public Map<String, String> getTaskStatusManager() {
        return taskStatusManager;
    }

    public Map<String, String> getTaskStatusMap() {
        return taskStatusMap;
    }

    public MobileAppUI getUi() {
        return ui;
    }

    public Map<String, ApiURL> getUrls() {
        return urls;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isOtpBasedLogin() {
        return otpBasedLogin;
    }

    public void setChannels(List<AppChannel> channels) {
        this.channels = channels;
    }

    public void setEmployeeResponse(User employeeResponse) {
        this.employeeResponse = employeeResponse;
        // Each branch runs only when the user and its list are non-null and non-empty. Setting
        // null stores null but leaves both maps as they were.
        if (employeeResponse != null && employeeResponse.getTaskStatus() != null && !employeeResponse.getTaskStatus().isEmpty()) {
            for (TrackStatus trackStatus : employeeResponse.getTaskStatus()) {
                // Entries are added without clearing the map first, so keys from an earlier call
                // remain, and a repeated key keeps the last value seen, as with "a"→"x" followed
                // by "a"→"y" leaving "a"→"y".
                taskStatusMap.put(trackStatus.getKey(), trackStatus.getValue());
            }
        }
        if (employeeResponse != null && employeeResponse.getTaskStatusManager() != null && !employeeResponse.getTaskStatusManager().isEmpty()) {
            for (TrackStatus trackStatus : employeeResponse.getTaskStatusManager()) {
                taskStatusManager.put(trackStatus.getKey(), trackStatus.getValue());
            }
        }
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
