package com.melromex.request;

import java.util.LinkedHashMap;

/**
 * A team member to create or update. rthumb asks the server to remove the current photo.
 */
public class ManpowerCreateRequest {

    private String name;
    private String label;
    private String gender;
    private String dob;
    private String doj;
    private String addr;
    private String bgrp;
    private String iden;
    private String thumb;
    private boolean rthumb;
    private LinkedHashMap<String, String> tags;

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setDoj(String doj) {
        this.doj = doj;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setBgrp(String bgrp) {
        this.bgrp = bgrp;
    }

    public void setIden(String iden) {
        this.iden = iden;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setRthumb(boolean rthumb) {
        this.rthumb = rthumb;
    }

    public void setTags(LinkedHashMap<String, String> tags) {
        this.tags = tags;
    }
}
