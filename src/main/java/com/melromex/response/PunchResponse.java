/*
 * Extends the status fields with six strings, a boxed offlineId, a boxed refresh flag and an
 * AppSettings. Each has a getter and a setter and no further logic. Callers fill the object one
 * setter at a time, so any field they skip stays null.
 */
package com.melromex.response;

import com.melromex.model.AppSettings;

public class PunchResponse extends GenericResponse {
    private String id,currentTime,punchTime,punchState,iden,punchNote;
    /**
     * A boxed Integer, so an offlineId that was never set reads as null rather than 0.
     */
    private Integer offlineId;
    /**
     * A boxed Boolean: getRefresh returns null until setRefresh is called, and unboxing that null
     * throws a NullPointerException.
     */
    private Boolean refresh;
    private AppSettings appSettings;

    public AppSettings getAppSettings() {
        return appSettings;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public String getId() {
        return id;
    }

    public String getIden() {
        return iden;
    }

    public Integer getOfflineId() {
        return offlineId;
    }

    public String getPunchNote() {
        return punchNote;
    }

    public String getPunchState() {
        return punchState;
    }

    public String getPunchTime() {
        return punchTime;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setAppSettings(AppSettings appSettings) {
        this.appSettings = appSettings;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIden(String iden) {
        this.iden = iden;
    }

    public void setOfflineId(Integer offlineId) {
        this.offlineId = offlineId;
    }

    public void setPunchNote(String punchNote) {
        this.punchNote = punchNote;
    }

    public void setPunchState(String punchState) {
        this.punchState = punchState;
    }

    public void setPunchTime(String punchTime) {
        this.punchTime = punchTime;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }
}
