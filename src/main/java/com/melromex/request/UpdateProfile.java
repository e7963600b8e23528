/*
 * Collects profile fields to update through setters only; no getters exist, so nothing in Java
 * code reads them back.
 */
package com.melromex.request;

public class UpdateProfile {
    private String addr;
    private String bgrp;
    private String dob;
    private String gender;
    private boolean rThumb;
    private String thumb;

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setBgrp(String bgrp) {
        this.bgrp = bgrp;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /**
     * The setter name keeps the lowercase r of the field rThumb; rThumb is false until set.
     */
    public void setrThumb(boolean rThumb) {
        this.rThumb = rThumb;
    }
}
