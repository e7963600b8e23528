/*
 * Record of one call: number, type, type code, start time, duration and a derived end time.
 * Instances sort by start time in descending order through compareTo. The five-argument
 * constructor computes the end time; the no-argument one plus setters leaves it to be set by hand.
 */
package com.melromex.model;

public class CallRecords implements Comparable<CallRecords> {
    private Long id;
    private String number;
    private String type;
    private Long duration;
    private Long time;
    private Long endTime;
    private Long typeCode;

    /**
     * Leaves every field null; endTime is not derived here, so it stays null unless setEndTime is
     * called.
     */
    public CallRecords() {
    }

    public Long getDuration() {
        return duration;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public Long getTypeCode() {
        return typeCode;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeCode(Long typeCode) {
        this.typeCode = typeCode;
    }

    @Override
    public String toString() {
        // Omits endTime and typeCode, so two records differing only there print the same.
        return "CallRecords{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", type='" + type + '\'' +
                ", duration=" + duration +
                ", time=" + time +
                '}';
    }

    public CallRecords(String number, String type, Long duration, Long time, Long typeCode) {
        this.number = number;
        this.type = type;
        this.duration = duration;
        this.time = time;
        // Adds duration times 1000 to the start time; for example, time 1000000 with duration 30
        // gives 1030000. A null time or duration throws NullPointerException on unboxing.
        this.endTime = time + (duration * 1000);
        this.typeCode = typeCode;
    }

    @Override
    public int compareTo(CallRecords o) {
        // Compares the other record against this one, reversing natural order so a sort puts later
        // times first: times 5 and 9 sort as 9, 5. A null time on either side throws
        // NullPointerException.
        return o.getTime().compareTo(getTime());
    }
}
