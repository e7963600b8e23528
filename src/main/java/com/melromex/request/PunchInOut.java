/*
 * Describes one punch in or out: its state and time, a PunchData payload, optional images, form
 * values and a note, and offline bookkeeping. Fields are independent except that recording an
 * offline id also marks the punch as offline.
 */
package com.melromex.request;

import com.melromex.model.MulImageData;

import java.util.Map;

public class PunchInOut {
    private String id;
    private String iden;
    private MulImageData mulImageData;
    /**
     * Only setOfflineId changes this; no setter clears it, so once true it stays true.
     */
    private boolean offline;
    private Integer offlineId;
    /**
     * offset and punchTime are primitives that read 0 until set, while time is boxed and can be
     * null.
     */
    private long offset;
    private PunchData punchData;
    /**
     * No initial value, so getPunchFormData returns null until set.
     */
    private Map<String, String> punchFormData;
    private String punchNote;
    private String punchState;
    private long punchTime;
    private Long time;

    public String getId() {
        return this.id;
    }

    public String getIden() {
        return this.iden;
    }

    public MulImageData getMulImageData() {
        return this.mulImageData;
    }

    public Integer getOfflineId() {
        return this.offlineId;
    }

    public long getOffset() {
        return this.offset;
    }

    public PunchData getPunchData() {
        return this.punchData;
    }

    public Map<String, String> getPunchFormData() {
        return this.punchFormData;
    }

    public String getPunchNote() {
        return this.punchNote;
    }

    public String getPunchState() {
        return this.punchState;
    }

    public long getPunchTime() {
        return this.punchTime;
    }

    public Long getTime() {
        return this.time;
    }

    public boolean isOffline() {
        return this.offline;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIden(String iden) {
        this.iden = iden;
    }

    public void setMulImageData(MulImageData mulImageData) {
        this.mulImageData = mulImageData;
    }

    /**
     * Sets offline to true on every call, even when the id is null; for example setOfflineId(null)
     * leaves offlineId null but isOffline true.
     */
    public void setOfflineId(Integer offlineId) {
        this.offlineId = offlineId;
        this.offline = true;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setPunchData(PunchData punchData) {
        this.punchData = punchData;
    }

    public void setPunchFormData(Map<String, String> data) {
        this.punchFormData = data;
    }

    public void setPunchNote(String punchNote) {
        this.punchNote = punchNote;
    }

    public void setPunchState(String punchState) {
        this.punchState = punchState;
    }

    public void setPunchTime(long punchTime) {
        this.punchTime = punchTime;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
