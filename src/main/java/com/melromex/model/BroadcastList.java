/*
 * Read-only broadcast entry with id, title, message text, message time and thumbnail, all strings
 * exposed only through getters.
 */
package com.melromex.model;

public class BroadcastList {
    private String msg;
    private String title;
    private String msgTime;
    private String thumb;
    private String id;

    public String getId() {
        return id;
    }

    public String getMsg() {
        return msg;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTitle() {
        return title;
    }
}
