/*
 * Holds one tracking sample: a location fix plus device and session values. A Position is filled
 * either by the full constructor from a Location or field by field through setters. PositionJson
 * reads it through its getters and maps each value to a short JSON key for batch upload. Speeds
 * built by the constructor are in km/h; values passed to setters are stored exactly as given.
 */
package com.melromex;

import android.location.Location;

public class Position {

    private long id;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * km/h when set by the constructor. For example, a Location speed of 10 m/s is stored as 36.0.
     */
    private double speed;
    private double battery;
    private String version;
    /**
     * Fix time taken from Location.getTime, in milliseconds since the epoch. It stays 0 when the
     * constructor gets no location.
     */
    private long timestamp;
    private String sec;
    private String trackerId;
    private double bearing;
    private String gpsSource;
    private double signal;
    private int charging;
    private String platform;
    private String sid;
    private int lm;
    private int gps;
    private int isN;
    /**
     * Also km/h when set by the constructor, but taken from the caller's argument rather than from
     * the Location.
     */
    private float spd;
    private String evt;
    private float accuracy;
    private boolean tracking;
    private long ds;
    /**
     * Device wall-clock time at construction. It can differ from timestamp, which is the time of
     * the fix.
     */
    private long clock;
    private int activity;
    private int prvlmode;

    public void setId(long id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLm(int lm) {
        this.lm = lm;
    }

    public void setPrvlmode(int prvlmode) {
        this.prvlmode = prvlmode;
    }

    /**
     * Stores the value unchanged; no m/s to km/h conversion is applied here.
     */
    public void setSpeed(double speed) {
        this.speed = speed;
    }



    public long getDs() {
        return ds;
    }

    public String getEvt() {
        return evt;
    }

    public int getGps() {
        return gps;
    }

    public String getGpsSource() {
        return gpsSource;
    }

    public long getId() {
        return id;
    }

    public int getIsN() {
        return isN;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLm() {
        return lm;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPlatform() {
        return platform;
    }

    public int getPrvlmode() {
        return prvlmode;
    }

    public String getSec() {
        return sec;
    }

    public String getSid() {
        return sid;
    }


    @Override
    public String toString() {
        return "Position{" +
                "id=" + id +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", speed=" + speed +
                ", battery=" + battery +
                ", version='" + version + '\'' +
                ", sec='" + sec + '\'' +
                ", trackerId='" + trackerId + '\'' +
                ", timestamp=" + timestamp +
                ", evt='" + evt + '\'' +
                ", bearing=" + bearing +
                ", gpssource='" + gpsSource + '\'' +
                ", signal=" + signal +
                ", platform='" + platform + '\'' +
                ", charging=" + charging +
                ", gps=" + gps +
                ", is_n=" + isN +
                ", sid='" + sid + '\'' +
                ", spd=" + spd +
                ", acc=" + accuracy +
                ", tracking=" + tracking +
                ", lm=" + lm +
                ", ds=" + ds +
                ", clock=" + clock +
                '}';
    }

    public double getSignal() {
        return signal;
    }

    public float getSpd() {
        return spd;
    }

    public double getSpeed() {
        return speed;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Leaves every numeric field at 0 and every string at null, including version.
     */
    public Position() {
    }

    public Position(Location location, double battery, double signal, String trackerId, String sec, int charging, int gps, int isN, String evt, float spd, String sid, int lm, long ds, int activity, int prvmode) {
        // With a null location, latitude, longitude, altitude, speed, bearing, accuracy and
        // timestamp stay 0 and gpsSource stays null. All other fields are still set.
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.altitude = location.getAltitude();
            // m/s to km/h
            this.speed = location.getSpeed() * 3.6;
            this.bearing = location.getBearing();
            this.gpsSource = location.getProvider();
            this.accuracy = location.getAccuracy();
            this.timestamp = location.getTime();
        }
        this.battery = battery;
        // Version is fixed at construction and can only be changed afterwards through setVersion.
        this.version = "2.0";
        this.trackerId = trackerId;
        this.sec = sec;
        this.sid = sid;
        this.lm = lm;
        this.signal = signal;
        this.charging = charging;
        this.gps = gps;
        this.isN = isN;
        // Same factor as speed. For example, an spd argument of 5 m/s becomes 18.0.
        this.spd = spd * 3.6f;
        this.evt = evt;
        this.ds = ds;
        this.activity = activity;
        this.clock = System.currentTimeMillis();
        // The constructor parameter is named prvmode but is stored in prvlmode.
        this.prvlmode = prvmode;
    }

    public boolean isTracking() {
        return tracking;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public void setBattery(double battery) {
        this.battery = battery;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getBattery() {
        return battery;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getClock() {
        return clock;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setGpsSource(String gpsSource) {
        this.gpsSource = gpsSource;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    public void setSignal(double signal) {
        this.signal = signal;
    }

    public void setEvt(String evt) {
        this.evt = evt;
    }

    public void setCharging(int charging) {
        this.charging = charging;
    }

    public void setGps(int gps) {
        this.gps = gps;
    }

    public void setIsN(int isN) {
        this.isN = isN;
    }

    public double getBearing() {
        return bearing;
    }

    public int getCharging() {
        return charging;
    }

    public float getAccuracy() {
        return accuracy;
    }

    /**
     * Stores the value unchanged, with no unit conversion.
     */
    public void setSpd(float spd) {
        this.spd = spd;
    }

    public void setSec(String sec) {
        this.sec = sec;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setDs(long ds) {
        this.ds = ds;
    }

    public void setClock(long clock) {
        this.clock = clock;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public int getActivity() {
        return activity;
    }
}
