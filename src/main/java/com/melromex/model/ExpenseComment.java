/*
 * A single comment with message, author, creator, a display date and a long dateTime, two strings
 * bc and tc, a thumb, a left flag and a nullable Integer ts. It is read-only through getters, with
 * no setters or constructor arguments.
 */
package com.melromex.model;

public class ExpenseComment {

    private String bc;
    private String tc;
    private String message;
    private String date;
    private String creator;
    private long dateTime;
    private boolean left;
    private Integer ts;
    private String thumb;
    private String author;

    public String getAuthor() {
        return author;
    }

    public String getBc() {
        return bc;
    }

    public String getCreator() {
        return creator;
    }

    public String getDate() {
        return date;
    }

    public long getDateTime() {
        return dateTime;
    }

    public String getMessage() {
        return message;
    }

    public String getTc() {
        return tc;
    }

    public String getThumb() {
        return thumb;
    }

    public Integer getTs() {
        return ts;
    }

    public boolean isLeft() {
        return left;
    }
}
