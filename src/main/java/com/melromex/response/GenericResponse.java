/*
 * Holds the status fields that the response classes here extend: a boolean, an int code, a message
 * and two further strings, each read through a getter.
 */
package com.melromex.response;

public class GenericResponse {
    private boolean s;
    private int rc;
    private String msg;
    private String ed;

    private String d;

    public String getD() {
        return d;
    }

    public String getEd() {
        return ed;
    }

    public String getMsg() {
        return msg;
    }

    public int getRc() {
        return rc;
    }

    public boolean isS() {
        return s;
    }

    public void setD(String d) {
        this.d = d;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setS(boolean s) {
        this.s = s;
    }

    /**
     * Writes the same field as setS, so either setter produces the same result for isS.
     */
    public void setSuccessful(boolean s) {
        this.s = s;
    }
}
