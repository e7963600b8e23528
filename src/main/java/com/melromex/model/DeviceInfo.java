/*
 * Describes a device by name, platform and battery level, all set by the constructor; device and
 * platform can be changed afterwards, while battery has no setter and stays fixed once built.
 */
package com.melromex.model;

public class DeviceInfo {
    private String device;
    private String platform;
    private double battery;

    public DeviceInfo(String device, String platform,double battery) {
        this.device = device;
        this.platform = platform;
        this.battery=battery;
    }

    public double getBattery() {
        return battery;
    }

    public String getDevice() {
        return device;
    }

    public String getPlatform() {
        return platform;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
