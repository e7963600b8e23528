package com.melromex.model;

/**
 * Captcha challenge: an id plus its image and source strings.
 */
public class Captcha {
    private String id;
    private String img;
    private String src;

    public String getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getSrc() {
        return src;
    }
}
