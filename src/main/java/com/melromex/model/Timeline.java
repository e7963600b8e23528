/*
 * Records one ticket timeline event, with its time, stage and author as read-only Strings.
 */
package com.melromex.model;

public class Timeline {
    private String time;
    private String stage;
    private String author;

    public String getAuthor() {
        return author;
    }

    public String getStage() {
        return stage;
    }

    public String getTime() {
        return time;
    }
}
