/*
 * Pairs a date with a birthday flag; the Date is stored and returned by reference, so changing it
 * outside changes this object too.
 */
package com.melromex.model;

import java.util.Date;

public class Holiday {
    private boolean birthday;
    private Date date;

    public Holiday(Date date, boolean birthday) {
        this.date = date;
        this.birthday = birthday;
    }

    public Date getDate() {
        return date;
    }

    public boolean isBirthday() {
        return birthday;
    }

    public void setBirthday(boolean birthday) {
        this.birthday = birthday;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
