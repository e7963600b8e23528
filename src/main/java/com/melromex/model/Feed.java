/*
 * Feed item with a title, type, detail, color, thumb, a raw dateTime string, a friendlyDate string
 * and a list of FormDetails. All fields have getters only; formData has no initializer, so
 * getFormData returns null until the field is filled.
 */
package com.melromex.model;

import java.util.List;

public class Feed {

    private String color;
    private String dateTime;
    private String detail;
    private List<FormDetails> formData;
    private String friendlyDate;
    private String thumb;
    private String title;
    private String type;

    public String getColor() {
        return color;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getDetail() {
        return detail;
    }

    public List<FormDetails> getFormData() {
        return formData;
    }

    public String getFriendlyDate() {
        return friendlyDate;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
