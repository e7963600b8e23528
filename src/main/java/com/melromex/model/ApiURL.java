/*
 * Describes one API endpoint by name, URL, timeout, cacheable flag and version, with getters and
 * setters for all five.
 */
package com.melromex.model;

public class ApiURL {
    private String name;
    private String url;
    private int timeOut;
    private boolean cacheable;
    private String version;

    /**
     * Leaves every field at its Java default: null strings, a timeOut of 0 and cacheable false.
     */
    public ApiURL() {
    }

    /**
     * Sets only url, timeOut and name; cacheable stays false and version stays null until their
     * setters are called.
     */
    public ApiURL(String url, int timeOut, String name) {
        this.url = url;
        this.timeOut = timeOut;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
