/*
 * Serialises a batch of positions into one JSON string for upload. Each Position becomes an object
 * with short keys, the objects are collected into a data array, and the array is wrapped together
 * with a format version and the discard count. The method returns null for an empty batch or when
 * the envelope cannot be built.
 */
package com.melromex;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositionJson {

    public static String buildBatchJson(List<Position> locationList, long discard) {
        // Callers must handle a null return for an empty list. A null list throws
        // NullPointerException here.
        if (locationList.size() == 0) {
            return null;
        }

        JSONArray dataArray = new JSONArray();
        for (Position position : locationList) {
            // Each position is wrapped separately, so one failing entry is skipped and the rest of
            // the batch is still sent. For example, a NaN latitude makes put throw JSONException,
            // and that position is dropped.
            try {
                JSONObject json = new JSONObject();
                json.put("id", position.getId());
                json.put("v", position.getVersion());
                json.put("t_id", position.getTrackerId());
                json.put("ts", position.getTimestamp());
                // A put with a null value removes the key, so null strings such as sid or platform
                // are left out of the object entirely.
                json.put("sid", position.getSid());
                json.put("br", position.getBearing());
                json.put("lt", position.getLatitude());
                json.put("sec", position.getSec());
                json.put("lg", position.getLongitude());
                json.put("gps_s", position.getGpsSource());
                json.put("bty", position.getBattery());
                json.put("ns", position.getSignal());
                json.put("ch", position.getCharging());
                json.put("gps", position.getGps());
                json.put("is_n", position.getIsN());
                json.put("evt", position.getEvt());
                json.put("spd", position.getSpd());
                json.put("acc", position.getAccuracy());
                json.put("platform", position.getPlatform());
                json.put("lm", position.getLm());
                json.put("trk", position.isTracking());
                json.put("ds", position.getDs());
                json.put("activity", position.getActivity());
                json.put("clock", position.getClock());
                json.put("prvlmode", position.getPrvlmode());

                dataArray.put(json);
            } catch (Exception ignored) {

            }
        }

        try {

            JSONObject dataObj = new JSONObject();
            // This envelope "v" is "1.0", while each item's "v" carries the position's own
            // version. The result has the shape {"v":"1.0","discard":N,"data":[...]}.
            dataObj.put("v", "1.0");
            dataObj.put("discard", discard);
            dataObj.put("data", dataArray);
            return dataObj.toString();
        } catch (Exception e) {
            return null;
        }

    }

}
