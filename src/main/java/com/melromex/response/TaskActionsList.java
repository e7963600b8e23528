package com.melromex.response;

/**
 * An action link of a task, opened as a web page; reloadOnExit reloads the task when the page is closed.
 */
public class TaskActionsList {

    private String title;
    private String url;
    private String domain;
    private boolean reloadOnExit;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isReloadOnExit() {
        return reloadOnExit;
    }
}
