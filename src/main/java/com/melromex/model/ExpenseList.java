/*
 * Flat, string-only summary of an expense: ids, title, group and type, claimed and approved
 * amounts, status with sc, a thumb, the employee's title, color and thumb, and a bottom
 * description. Every field has a getter only and defaults to null.
 */
package com.melromex.model;

public class ExpenseList {

    private String group;
    private String id;
    private String title;
    private String claimed;
    private String approved;
    private String sc;
    private String status;
    private String thumb;
    private String bottomDesc;
    private String type;
    private String empColor;
    private String empThumb;
    private String empTitle;

    public String getApproved() {
        return approved;
    }

    public String getBottomDesc() {
        return bottomDesc;
    }

    public String getClaimed() {
        return claimed;
    }

    public String getEmpColor() {
        return empColor;
    }

    public String getEmpThumb() {
        return empThumb;
    }

    public String getEmpTitle() {
        return empTitle;
    }

    public String getGroup() {
        return group;
    }

    public String getId() {
        return id;
    }

    public String getSc() {
        return sc;
    }

    public String getStatus() {
        return status;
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
