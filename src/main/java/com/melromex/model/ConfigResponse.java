/*
 * Holds configuration values parsed from a JSON string by the static newObject factory, which is
 * the only way to build one because the constructor is private. newObject requires a boolean "s"
 * key, then reads each optional key in a fixed order; fields the JSON does not set keep Java
 * defaults (false, 0, null). Some setters are private, so those values can only come from parsing,
 * while the public setters let callers change the rest afterwards.
 */
package com.melromex.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class ConfigResponse {
    private String ed;
    private int batch;
    private boolean s;
    private String accountTitle;
    private boolean n;
    private boolean r;
    private String nMsg;
    private int acc,hrtb, distance;
    private boolean sw;
    private String sid;
    private int src;
    private boolean callRecording;
    private int callSyncTime;
    private int calllogsBatch;

    private int td;

    /**
     * Private so callers must go through newObject, which decides between returning null and
     * returning a partly filled object.
     */
    private ConfigResponse() {
    }

    public int getTd() {
        return td;
    }

    public void setTd(int td) {
        this.td = td;
    }

    public int getDistance() {
        return distance;
    }

    private void setDistance(int distance) {
        this.distance = distance;
    }

    public int getSrc() {
        return src;
    }

    public void setSrc(int src) {
        this.src = src;
    }

    public String getSid() {
        return sid;
    }

    private void setSid(String sid) {
        this.sid = sid;
    }

    public boolean isSw() {
        return sw;
    }

    public void setSw(boolean sw) {
        this.sw = sw;
    }

    public int getHrtb() {
        return hrtb;
    }

    private void setHrtb(int hrtb) {
        this.hrtb = hrtb;
    }

    public int getAcc() {
        return acc;
    }

    private void setAcc(int acc) {
        this.acc = acc;
    }

    public String getAccountTitle() {
        return accountTitle;
    }

    private void setAccountTitle(String accountTitle) {
        this.accountTitle = accountTitle;
    }



    public boolean isN() {
        return n;
    }

    public void setN(boolean n) {
        this.n = n;
    }

    public boolean isR() {
        return r;
    }

    public void setR(boolean r) {
        this.r = r;
    }

    public String getnMsg() {
        return nMsg;
    }

    public void setnMsg(String nMsg) {
        this.nMsg = nMsg;
    }

    public int getBatch() {
        return batch;
    }

    private void setBatch(int batch) {
        this.batch = batch;
    }

    public String getEd() {
        return ed;
    }

    private void setEd(String ed) {
        this.ed = ed;
    }

    public boolean isS() {
        return s;
    }

    public void setS(boolean s) {
        this.s = s;
    }

    public boolean isPunchIn() {
        return punchIn;
    }

    public void setPunchIn(boolean punchIn) {
        this.punchIn = punchIn;
    }

    private boolean punchIn;

    public int getCalllogsBatch() {
        return calllogsBatch;
    }

    public void setCalllogsBatch(int calllogsBatch) {
        this.calllogsBatch = calllogsBatch;
    }


    /**
     * Returns null when responseString is null, is not a JSON object, or lacks a boolean "s";
     * otherwise returns an object even if a later optional key fails to parse.
     */
    public static ConfigResponse newObject(String responseString) {
        if (responseString == null) {
            return null;
        }
        try {
            ConfigResponse configResponse = new ConfigResponse();
            JSONObject jsonObject = new JSONObject(responseString);
            // Sits outside the inner try, so a missing or non-boolean "s" makes getBoolean throw
            // into the outer catch, and the whole result becomes null.
            configResponse.setS(jsonObject.getBoolean("s"));
            // Optional fields: a parse error is reported, and what was read so far is still returned
            try
            {
                // isNull is true both for an absent key and for an explicit JSON null, so either
                // case leaves ed null instead of throwing.
                if (!jsonObject.isNull("ed")) {
                    configResponse.setEd(jsonObject.getString("ed"));
                }
                // The remaining keys are checked with has(), which is also true for a key holding
                // JSON null; getInt, getBoolean or getString then throws. Because the checks run
                // in order, every key after the failing one stays unset. Example:
                // {"s":true,"batch":"x"} throws at batch, so td, distance and the rest keep 0,
                // false or null while s is true.
                if (jsonObject.has("batch")) {
                    configResponse.setBatch(jsonObject.getInt("batch"));
                }

                if (jsonObject.has("td")) {
                    configResponse.setTd(jsonObject.getInt("td"));
                }

                if(jsonObject.has("distance")){
                    configResponse.setDistance(jsonObject.getInt("distance"));
                }
                if (jsonObject.has("n")) {
                    configResponse.setN(jsonObject.getBoolean("n"));
                }

                if (jsonObject.has("r")) {
                    configResponse.setR(jsonObject.getBoolean("r"));
                }

                if (jsonObject.has("nMsg")) {
                    configResponse.setnMsg(jsonObject.getString("nMsg"));
                }

                if (jsonObject.has("accountTitle")) {
                    configResponse.setAccountTitle(jsonObject.getString("accountTitle"));
                }

                if (jsonObject.has("sw")) {
                    configResponse.setSw(jsonObject.getBoolean("sw"));
                }


                if (jsonObject.has("hrtb")) {
                    configResponse.setHrtb(jsonObject.getInt("hrtb"));
                }

                if (jsonObject.has("acc")) {
                    configResponse.setAcc(jsonObject.getInt("acc"));
                }

                if (jsonObject.has("sid")) {
                    configResponse.setSid(jsonObject.getString("sid"));
                }
                // When src is absent it is set to 0, which equals the int default, so getSrc
                // cannot tell an absent key from an explicit 0.
                if (jsonObject.has("src")) {
                    configResponse.setSrc(jsonObject.getInt("src"));
                }else {
                    configResponse.setSrc(0);
                }


            } catch (Exception e) {
                // Reports the exception to Crashlytics without rethrowing, so the caller gets the
                // partly filled object and no signal of the failure.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return configResponse;
        } catch (Exception e) {
            // Swallows JSON construction errors and a bad "s"; callers must treat null as a failed
            // parse.
            return null;
        }
    }

    public boolean isCallRecording() {
        return callRecording;
    }

    public void setCallRecording(boolean callRecording) {
        this.callRecording = callRecording;
    }

    public int getCallSyncTime() {
        return callSyncTime;
    }

    public void setCallSyncTime(int callSyncTime) {
        this.callSyncTime = callSyncTime;
    }
}
