/*
 * Holds the settings for one login option, and every field except param has only a getter. param
 * is the only value callers can change through this class after the object is populated.
 */
package com.melromex.model;

public class LoginWithOptions {

    private String startsWith;
    private String image;
    private String ua;
    private String t;
    private String redirect;
    private String param;
    /**
     * Primitive int, so getCodeOption returns 0 when no value was ever provided.
     */
    private int codeOption;

    public int getCodeOption() {
        return codeOption;
    }

    public String getImage() {
        return image;
    }

    public String getParam() {
        return param;
    }

    public String getRedirect() {
        return redirect;
    }

    public String getStartsWith() {
        return startsWith;
    }

    public String getT() {
        return t;
    }

    public String getUa() {
        return ua;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
