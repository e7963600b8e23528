/*
 * Mutable record for one person: identity, display strings and colors, flags, tags, location data,
 * punch state and extra detail rows. Most fields have both a getter and a setter. addDetails,
 * markers, group, last and homeLocation have only getters, so nothing in this class changes them.
 * Collections start as empty lists, so their getters return non-null lists until setTags or
 * outside population replaces one.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class Manpower {

    private String id;
    private String iden;
    private String name;
    private String label;
    private String group;
    private String thumb;
    private String number;
    private String last;
    /**
     * Boxed Booleans, so getSelfie and getLocation may return null as well as true or false. A
     * null unboxed in a condition throws NullPointerException.
     */
    private Boolean selfie;
    private Boolean location;
    private String error;
    private String warning;
    private boolean sync;
    private boolean attach;
    /**
     * setTags replaces this reference outright, so passing null makes getTags return null
     * afterwards.
     */
    private List<Tags> tags = new ArrayList<>();
    private String status;
    private String statusColor;
    private String textColor;
    private String bgColor;
    private String statusMsg;
    private String gender;
    private String dob;
    private String doj;
    /**
     * Two separate location fields. homeLocation holds a GeoData and has no setter here, while
     * geoData holds a PlaceGeoResponse that is set through setGeoData.
     */
    private GeoData homeLocation;
    private PlaceGeoResponse geoData;
    private String buttonText;
    private String rightStatus;
    /**
     * Defaults to "OUT" rather than null, so a fresh Manpower reports OUT until setPunchState
     * changes it. The setter accepts any string, including null.
     */
    private String punchState = "OUT";
    /**
     * Starts empty and has no setter, so getAddDetails returns this same list object unless the
     * object was populated from outside. Changing the returned list changes this instance.
     */
    private List<AddInfoResponse> addDetails = new ArrayList<>();
    /**
     * Like addDetails, markers starts empty and can only be changed by mutating the list that
     * getMarkers returns.
     */
    private List<GeoData> markers = new ArrayList<>();

    /**
     * Leaves every field at its initializer: null strings and Booleans, false flags, empty lists,
     * and punchState set to OUT.
     */
    public Manpower() {
    }

    public List<AddInfoResponse> getAddDetails() {
        return addDetails;
    }

    public void setIden(String iden) {
        this.iden = iden;
    }

    public String getPunchState() {
        return punchState;
    }

    public void setPunchState(String punchState) {
        this.punchState = punchState;
    }

    public String getRightStatus() {
        return rightStatus;
    }

    public void setRightStatus(String rightStatus) {
        this.rightStatus = rightStatus;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public PlaceGeoResponse getGeoData() {
        return geoData;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public String getDoj() {
        return doj;
    }

    public String getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    public GeoData getHomeLocation() {
        return homeLocation;
    }

    public String getId() {
        return id;
    }

    public String getIden() {
        return iden;
    }


    public Boolean getLocation() {
        return location;
    }

    public void setLocation(Boolean location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public List<GeoData> getMarkers() {
        return markers;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public void setAttach(boolean attach) {
        this.attach = attach;
    }

    public boolean isAttach() {
        return attach;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public Boolean getSelfie() {
        return selfie;
    }

    public String getThumb() {
        return thumb;
    }

    public String getWarning() {
        return warning;
    }

    public String getLast() {
        return last;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public List<Tags> getTags() {
        return tags;
    }
    public void setTags(List<Tags> tags) {
        this.tags = tags;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isSync() {
        return sync;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setDoj(String doj) {
        this.doj = doj;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGeoData(PlaceGeoResponse geoData) {
        this.geoData = geoData;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setStatusColor(String statusColor) {
        this.statusColor = statusColor;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setSelfie(Boolean selfie) {
        this.selfie = selfie;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

}
