/*
 * Immutable record of a data string, punch status, timestamp and type name. Only the int id can
 * change afterwards, through setId.
 */
package com.melromex.model;

public class OfflineData {

    /**
     * Not set by the constructor, so it reads 0 until setId assigns a value.
     */
    private int id;
    private final String data;
    private final String punchStatus;
    private final long timestamp;
    private final String type;

    public OfflineData(String data, String punchStatus, OfflineType type, long timestamp){
        this.data = data;
        this.punchStatus = punchStatus;
        // Stores the enum constant's name through toString, so ATTENDANCE is stored as
        // "ATTENDANCE". A null type throws NullPointerException here.
        this.type = type.toString();
        this.timestamp = timestamp;
    }

    public String getData() {
        return data;
    }

    public int getId() {
        return id;
    }

    public String getPunchStatus() {
        return punchStatus;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public enum OfflineType {
        ATTENDANCE,
        CHECKINOUT
    }
}
