/*
 * Extends the status fields with ten strings and a list of Tags.
 */
package com.melromex.response;

import com.melromex.model.Tags;

import java.util.ArrayList;
import java.util.List;

public class ManpowerGetResponse extends GenericResponse {
    /**
     * All ten strings start null, and within this class they are only read, through getters.
     */
    private String name,doj,dob,label,thumb,id,gender,addr, iden,bgrp;
    /**
     * The tag list starts empty and changes only through the reference that getTag returns.
     */
    private List<Tags> tag=new ArrayList<>();

    public String getAddr() {
        return addr;
    }

    public String getBgrp() {
        return bgrp;
    }

    public String getDob() {
        return dob;
    }

    public String getDoj() {
        return doj;
    }

    public String getGender() {
        return gender;
    }

    public String getId() {
        return id;
    }

    public String getIden() {
        return iden;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public List<Tags> getTag() {
        return tag;
    }

    public String getThumb() {
        return thumb;
    }
}
