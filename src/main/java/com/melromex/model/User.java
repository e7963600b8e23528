/*
 * Carries a signed-in user's profile, session identifiers, feature switches and per-account
 * configuration lists as one response object that extends GenericResponse. Values arrive through
 * setters or through the copy constructor, which takes every field declared here from another User
 * by calling its getters. Values are read back through getters. Most accessors pass fields
 * straight through, so a returned collection is the stored one and changes to it are seen by every
 * User sharing it. Two getters apply fallbacks: the all-channels list turns null into an empty
 * list, and the stoppage limit replaces non-positive values with 30.
 */
package com.melromex.model;

import com.melromex.request.AlternateLogin;
import com.melromex.response.AppChannel;
import com.melromex.response.GenericResponse;
import com.melromex.response.PunchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class User extends GenericResponse {

    private String name, label, id, email;
    private boolean expenseGroup;
    private String appSessionId;
    private boolean alternate;
    private AlternateLogin alternateLogin;
    private int soundFrequency;
    private PunchResponse punchInOutResponse;
    private AppSettings appSettings;
    /**
     * Collection fields start as empty containers, so reads yield empty rather than null results
     * until a setter or the copy constructor swaps in another reference, which may be null; among
     * the getters only getAllChannels guards against a null list.
     */
    private List<AppChannel> channels = new ArrayList<>();
    private List<AppChannel> allChannels = new ArrayList<>();
    private List<LeaveType> leaveTypes = new ArrayList<>();
    private List<KeyValue> dateRange = new ArrayList<>();
    private List<String> empModules = new ArrayList<>();
    private List<TrackStatus> taskStatus = new ArrayList<>(), taskStatusManager = new ArrayList<>();
    private Map<String, String> tags = new HashMap<>();
    private List<TrackStatus> expenseStatus = new ArrayList<>();
    private Map<String, String> leaveApplyType = new HashMap<>();
    private List<TrackStatus> leaveStatus = new ArrayList<>();
    private Map<String, String> feedTypes = new HashMap<>();
    /**
     * The default of 5 holds only until the copy constructor overwrites it with the source's
     * value; nothing here checks its range.
     */
    private int dropDownLimit = 5;
    private List<Interval> interval = new ArrayList<>();
    /**
     * Declared as LinkedHashMap so iteration follows insertion order, which a plain HashMap would
     * not keep; the getter exposes this concrete type to callers.
     */
    private LinkedHashMap<String, String> taskFilters = new LinkedHashMap<>();
    private List<LayoutDetails> noteTypes = new ArrayList<>();
    private List<String> empCustImgSrc = new ArrayList<>(), addEmpCustField = new ArrayList<>(), addEmpLeadField = new ArrayList<>();
    private Map<String, String> localeData = new HashMap<>();
    private List<KeyValue> trackSubTabs = new ArrayList<>();

    private Map<String, String> configUrls = new HashMap<>();
    /**
     * Boxed Integer with a default of 1; unlike the int fields it can become null through
     * setCallDays, and getCallDays then returns that null, so a caller unboxing it to int would
     * throw NullPointerException.
     */
    private Integer callDays = 1;

    public Map<String, String> getConfigUrls() {
        return configUrls;
    }

    public void setConfigUrls(Map<String, String> configUrls) {
        this.configUrls = configUrls;
    }

    private String customerId, trackerId;
    private String doj, addr, bgrp, gender;
    private boolean track;
    private String thumb, dob;
    private HashMap<String, String> genderList;
    private int imgHeight, imgWidth;
    private String nMsg, accountTitle;
    private boolean punchInRequired, halfLeaveEnable;
    private LeaveRange leaveRange;
    private boolean route;
    /**
     * Boxed Booleans, so besides true and false they can hold null when never set; the copy
     * constructor carries that null over unchanged.
     */
    private Boolean location, selfie;
    private String punchInLabel, punchOutLabel, accountId;
    private boolean cluster;
    private CheckIn checkInForm;
    private CheckButton checkInButton, checkOutButton;
    private boolean checkIn, manager, manpower;
    private Captcha captcha;
    /**
     * Values of 0 or below count as unset; getStoppageLimit turns them into 30 and writes that
     * back.
     */
    private int stoppageLimit;
    private boolean imeiPermission;
    private boolean fpEnable, fpForce, cp, ce, expenseDate,
            createCustomer;
    private boolean createLead, leads, customer;
    private boolean strictGPS;
    private List<QuickFilter> custQuickFilter, leadQuickFilter;
    private boolean callLog;
    private String permissions;
    private boolean twoFactorAuthentication;
    private int otpLength;
    private String transactionId, loginId, twoFaMsg;
    private boolean offline;
    private List<GeoTarget> inGeo, outGeo;
    private ConfigResponse sdkResponse;
    private KeyValue privacyUrl;
    private CheckButton checkInButtonOffline, checkOutButtonOffline;
    private boolean s3Image;
    private boolean excludeRecent;
    private boolean mpLoc, mpComment, mpConfirm;
    private boolean custContactPhone, leadContactPhone;
    private PunchFormFields punchFormFields;
    private boolean noLocationSelfie;

    /**
     * Copies each field declared in this class from the given User by reading its getters; state
     * inherited from GenericResponse is left to the implicit no-argument super constructor.
     * References are shared, not cloned, so lists, maps and nested objects are the same instances
     * in both Users. Passing null throws NullPointerException at the first getter call.
     */
    public User(User user) {
        this.name = user.getName();
        this.id = user.getId();
        this.email = user.getEmail();
        this.expenseGroup = user.isExpenseGroup();
        this.appSessionId = user.getAppSessionId();
        this.punchInOutResponse = user.getPunchInOutResponse();
        this.channels = user.getChannels();
        // getLeaveType and getLeaveTypes both return the same leaveTypes field, so either getter
        // would copy the same list.
        this.leaveTypes = user.getLeaveType();
        this.appSettings = user.getAppSettings();
        this.dob = user.getDob();
        this.empModules = user.getEmpModules();
        this.customerId = user.getCustomerId();
        this.trackerId = user.getTrackerId();
        this.label = user.getLabel();
        this.doj = user.getDoj();
        this.addr = user.getAddr();
        this.bgrp = user.getBgrp();
        this.gender = user.getGender();
        this.track = user.isTrack();
        this.thumb = user.getThumb();
        this.genderList = user.getGenderList();
        this.imgHeight = user.getImgHeight();
        this.imgWidth = user.getImgWidth();
        this.nMsg = user.getnMsg();
        this.accountTitle = user.getAccountTitle();
        this.taskStatus = user.getTaskStatus();
        this.tags = user.getTags();
        this.expenseStatus = user.getExpenseStatus();
        this.leaveApplyType = user.getLeaveApplyType();
        this.halfLeaveEnable = user.isHalfLeaveEnable();
        this.leaveStatus = user.getLeaveStatus();
        this.leaveRange = user.getLeaveRange();
        this.route = user.isRoute();
        this.location = user.getLocation();
        this.selfie = user.getSelfie();
        this.accountId = user.getAccountId();
        this.cluster = user.isCluster();
        // Replaces the field default of 5 with whatever the source holds, including 0 or a
        // negative number.
        this.dropDownLimit = user.getDropDownLimit();
        this.checkInForm = user.getCheckInForm();
        this.checkInButton = user.getCheckInButton();
        this.checkOutButton = user.getCheckOutButton();
        this.checkIn = user.isCheckIn();
        this.noteTypes = user.getNoteTypes();
        this.manager = user.isManager();
        this.manpower = user.isManpower();
        this.empCustImgSrc = user.getEmpCustImgSrc();
        this.addEmpCustField = user.getAddEmpCustField();
        this.localeData = user.getLocaleData();
        this.captcha = user.getCaptcha();
        this.trackSubTabs = user.getTrackSubTabs();
        // Reading through getStoppageLimit means a source holding 0 or a negative number gives
        // this copy 30, and as a side effect also rewrites the source's own field to 30.
        this.stoppageLimit = user.getStoppageLimit();
        this.imeiPermission = user.isImeiPermission();
        this.fpEnable = user.isFpEnable();
        this.fpForce = user.isFpForce();
        this.cp = user.isCp();
        this.ce = user.isCe();
        this.expenseDate = user.isExpenseDate();
        this.createCustomer = user.isCreateCustomer();
        this.addEmpLeadField = user.getAddEmpLeadField();
        this.createLead = user.isCreateLead();
        this.leads = user.isLeads();
        this.customer = user.isCustomer();
        this.dateRange = user.getDateRange();
        this.custQuickFilter = user.getCustQuickFilter();
        this.leadQuickFilter = user.getLeadQuickFilter();
        this.callLog = user.isCallLog();
        this.permissions = user.getPermissions();
        this.twoFactorAuthentication = user.isTwoFactorAuthentication();
        this.otpLength = user.getOtpLength();
        this.transactionId = user.getTransactionId();
        this.loginId = user.getLoginId();
        this.twoFaMsg = user.getTwoFaMsg();
        this.offline = user.isOffline();
        this.inGeo = user.getInGeo();
        this.outGeo = user.getOutGeo();
        this.sdkResponse = user.getSdkResponse();
        this.privacyUrl = user.getPrivacyUrl();
        this.checkInButtonOffline = user.getCheckInButtonOffline();
        this.checkOutButtonOffline = user.getCheckOutButtonOffline();
        this.s3Image = user.isS3Image();
        this.configUrls = user.getConfigUrls();
        // Can copy a null callDays, which overrides the default of 1.
        this.callDays = user.getCallDays();
        this.excludeRecent = user.isExcludeRecent();
        this.mpLoc = user.isMpLoc();
        this.mpComment = user.isMpComment();
        this.mpConfirm = user.isMpConfirm();
        this.custContactPhone = user.isCustContactPhone();
        this.leadContactPhone = user.isLeadContactPhone();
        this.punchFormFields = user.getPunchFormFields();
        this.noLocationSelfie = user.isNoLocationSelfie();
        this.alternate = user.isAlternate();
        this.alternateLogin = user.getAlternateLogin();
        this.soundFrequency = user.getSoundFrequency();
        // Goes through the null-guarding getter, so a source whose allChannels is null gives this
        // copy a fresh empty list instead of null; from then on the two Users hold different
        // lists.
        this.allChannels = user.getAllChannels();
        this.taskStatusManager = user.getTaskStatusManager();
        this.feedTypes = user.getFeedTypes();
        this.interval = user.getInterval();
        this.taskFilters = user.getTaskFilters();
        this.punchInRequired = user.isPunchInRequired();
        this.punchInLabel = user.getPunchInLabel();
        this.punchOutLabel = user.getPunchOutLabel();
        this.strictGPS = user.isStrictGPS();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountTitle() {
        return accountTitle;
    }

    public List<String> getAddEmpCustField() {
        return addEmpCustField;
    }

    public List<String> getAddEmpLeadField() {
        return addEmpLeadField;
    }

    public String getAddr() {
        return addr;
    }

    /**
     * Returns the stored list, or a new empty list when the field is null. That new list is not
     * stored, so items added to it are lost and the next call returns another empty list.
     */
    public List<AppChannel> getAllChannels() {
        return allChannels == null ? new ArrayList<>() : allChannels;
    }

    /**
     * Accepts null; getAllChannels then masks it with an empty list on every read.
     */
    public void setAllChannels(List<AppChannel> allChannels) {
        this.allChannels = allChannels;
    }

    public AlternateLogin getAlternateLogin() {
        return alternateLogin;
    }

    public void setAlternateLogin(AlternateLogin alternateLogin) {
        this.alternateLogin = alternateLogin;
    }

    public String getAppSessionId() {
        return appSessionId;
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }

    public void setAppSettings(AppSettings appSettings) {
        this.appSettings = appSettings;
    }

    public String getBgrp() {
        return bgrp;
    }

    /**
     * Returns the boxed value unchanged, null included.
     */
    public Integer getCallDays() {
        return callDays;
    }

    public void setCallDays(Integer callDays) {
        this.callDays = callDays;
    }

    public Captcha getCaptcha() {
        return captcha;
    }

    public List<AppChannel> getChannels() {
        return channels;
    }

    public void setChannels(List<AppChannel> channels) {
        this.channels = channels;
    }

    public CheckButton getCheckInButton() {
        return checkInButton;
    }

    public CheckButton getCheckInButtonOffline() {
        return checkInButtonOffline;
    }

    public void setCheckInButtonOffline(CheckButton checkInButtonOffline) {
        this.checkInButtonOffline = checkInButtonOffline;
    }

    public CheckIn getCheckInForm() {
        return checkInForm;
    }

    public CheckButton getCheckOutButton() {
        return checkOutButton;
    }

    public CheckButton getCheckOutButtonOffline() {
        return checkOutButtonOffline;
    }

    public void setCheckOutButtonOffline(CheckButton checkOutButtonOffline) {
        this.checkOutButtonOffline = checkOutButtonOffline;
    }

    public List<QuickFilter> getCustQuickFilter() {
        return custQuickFilter;
    }

    public String getCustomerId() {
        return customerId;
    }

    public List<KeyValue> getDateRange() {
        return dateRange;
    }

    public void setDateRange(List<KeyValue> dateRange) {
        this.dateRange = dateRange;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getDoj() {
        return doj;
    }

    /**
     * Returns 5 unless the copy constructor brought over another value.
     */
    public int getDropDownLimit() {
        return dropDownLimit;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<String> getEmpCustImgSrc() {
        return empCustImgSrc;
    }

    public List<String> getEmpModules() {
        return empModules;
    }

    public List<TrackStatus> getExpenseStatus() {
        return expenseStatus;
    }

    public Map<String, String> getFeedTypes() {
        return feedTypes;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public HashMap<String, String> getGenderList() {
        return genderList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public List<GeoTarget> getInGeo() {
        return inGeo;
    }

    public List<Interval> getInterval() {
        return interval;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<QuickFilter> getLeadQuickFilter() {
        return leadQuickFilter;
    }

    public Map<String, String> getLeaveApplyType() {
        return leaveApplyType;
    }

    public LeaveRange getLeaveRange() {
        return leaveRange;
    }

    public List<TrackStatus> getLeaveStatus() {
        return leaveStatus;
    }

    /**
     * Reads the same field as getLeaveTypes; this singular name is the one the copy constructor
     * calls.
     */
    public List<LeaveType> getLeaveType() {
        return leaveTypes;
    }

    public List<LeaveType> getLeaveTypes() {
        return leaveTypes;
    }

    public Map<String, String> getLocaleData() {
        return localeData;
    }

    public void setLocaleData(Map<String, String> localeData) {
        this.localeData = localeData;
    }

    /**
     * Null means the value was never set, which differs from false; testing the result directly in
     * a condition would unbox it and throw NullPointerException when it is null.
     */
    public Boolean getLocation() {
        return location;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<LayoutDetails> getNoteTypes() {
        return noteTypes;
    }

    public int getOtpLength() {
        return otpLength;
    }

    public List<GeoTarget> getOutGeo() {
        return outGeo;
    }

    public String getPermissions() {
        return permissions;
    }

    public KeyValue getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(KeyValue privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public PunchFormFields getPunchFormFields() {
        return punchFormFields;
    }

    public String getPunchInLabel() {
        return punchInLabel;
    }

    public PunchResponse getPunchInOutResponse() {
        return punchInOutResponse;
    }

    public void setPunchInOutResponse(PunchResponse punchInOutResponse) {
        this.punchInOutResponse = punchInOutResponse;
    }

    public String getPunchOutLabel() {
        return punchOutLabel;
    }

    public ConfigResponse getSdkResponse() {
        return sdkResponse;
    }

    public void setSdkResponse(ConfigResponse sdkResponse) {
        this.sdkResponse = sdkResponse;
    }

    /**
     * Same three-state rule as getLocation: null, true or false.
     */
    public Boolean getSelfie() {
        return selfie;
    }

    public int getSoundFrequency() {
        return soundFrequency;
    }

    /**
     * Lazily normalizes the limit: any stored value of 0 or below is replaced with 30 and saved,
     * so this getter changes state on first read. Example: a stored -5 returns 30 and leaves 30 in
     * the field; a stored 45 returns 45 unchanged.
     */
    public int getStoppageLimit() {
        if (stoppageLimit <= 0) {
            stoppageLimit = 30;
        }
        return stoppageLimit;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Hands out the stored LinkedHashMap itself, so callers iterate in insertion order and any
     * entry they add or remove changes this User's filters.
     */
    public LinkedHashMap<String, String> getTaskFilters() {
        return taskFilters;
    }

    public List<TrackStatus> getTaskStatus() {
        return taskStatus;
    }

    public List<TrackStatus> getTaskStatusManager() {
        return taskStatusManager;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public List<KeyValue> getTrackSubTabs() {
        return trackSubTabs;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTwoFaMsg() {
        return twoFaMsg;
    }

    public String getnMsg() {
        return nMsg;
    }

    public boolean isAlternate() {
        return alternate;
    }

    public boolean isCallLog() {
        return callLog;
    }

    public boolean isCe() {
        return ce;
    }

    public boolean isCheckIn() {
        return checkIn;
    }

    public boolean isCluster() {
        return cluster;
    }

    public boolean isCp() {
        return cp;
    }

    public boolean isCreateCustomer() {
        return createCustomer;
    }

    public boolean isCreateLead() {
        return createLead;
    }

    public boolean isCustContactPhone() {
        return custContactPhone;
    }

    public boolean isCustomer() {
        return customer;
    }

    public boolean isExcludeRecent() {
        return excludeRecent;
    }

    public boolean isExpenseDate() {
        return expenseDate;
    }

    public boolean isExpenseGroup() {
        return expenseGroup;
    }

    public boolean isFpEnable() {
        return fpEnable;
    }

    public boolean isFpForce() {
        return fpForce;
    }

    public boolean isHalfLeaveEnable() {
        return halfLeaveEnable;
    }

    public boolean isImeiPermission() {
        return imeiPermission;
    }

    public boolean isLeadContactPhone() {
        return leadContactPhone;
    }

    public boolean isLeads() {
        return leads;
    }

    public boolean isManager() {
        return manager;
    }

    public boolean isManpower() {
        return manpower;
    }

    public boolean isMpComment() {
        return mpComment;
    }

    public boolean isMpConfirm() {
        return mpConfirm;
    }

    public boolean isMpLoc() {
        return mpLoc;
    }

    public boolean isNoLocationSelfie() {
        return noLocationSelfie;
    }

    public void setNoLocationSelfie(boolean noLocationSelfie) {
        this.noLocationSelfie = noLocationSelfie;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isPunchInRequired() {
        return punchInRequired;
    }

    public boolean isRoute() {
        return route;
    }

    public boolean isS3Image() {
        return s3Image;
    }

    public void setS3Image(boolean s3Image) {
        this.s3Image = s3Image;
    }

    public boolean isStrictGPS() {
        return strictGPS;
    }

    public boolean isTrack() {
        return track;
    }

    public boolean isTwoFactorAuthentication() {
        return twoFactorAuthentication;
    }
}
