package com.melromex.model;

/**
 * The value recorded for an uploaded sound field: its file extension and URL.
 */
public class Sound {

    private String ext;
    private String url;

    public Sound(String ext, String url) {
        this.ext = ext;
        this.url = url;
    }
}
