/*
 * Bundles a punch's device info with optional location and image fields. The device is fixed at
 * construction, while location and image details can change later through setters.
 */
package com.melromex.request;

import com.melromex.model.DeviceInfo;
import com.melromex.model.GeoData;

public class PunchData {
    private final DeviceInfo device;
    private GeoData geoData;
    private String imgId;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean imgDlt;
    private String punchImage;
    private String punchImagePath;

    /**
     * Stores the image id argument in punchImage, not in imgId, which stays null until setImgId is
     * called.
     */
    public PunchData(DeviceInfo device, GeoData geoData, String punchImageId) {
        this.device = device;
        this.geoData = geoData;
        this.punchImage = punchImageId;
    }

    /**
     * Leaves geoData null, so callers of getGeoData must handle null until setGeoData is called.
     */
    public PunchData(DeviceInfo device, String punchImageId) {
        this.device = device;
        this.punchImage = punchImageId;
    }

    public DeviceInfo getDevice() {
        return this.device;
    }

    public GeoData getGeoData() {
        return this.geoData;
    }

    public String getImgId() {
        return this.imgId;
    }

    public String getPunchImage() {
        return this.punchImage;
    }

    public String getPunchImagePath() {
        return this.punchImagePath;
    }

    public boolean isImgDlt() {
        return this.imgDlt;
    }

    public void setGeoData(GeoData geoData) {
        this.geoData = geoData;
    }

    public void setImgDlt(boolean imgDlt) {
        this.imgDlt = imgDlt;
    }

    public void setImgId(String imgId) {
        this.imgId = imgId;
    }

    public void setPunchImage(String punchImage) {
        this.punchImage = punchImage;
    }

    public void setPunchImagePath(String punchImagePath) {
        this.punchImagePath = punchImagePath;
    }
}
