/*
 * Small mutable record of id, iden and punch state. The three-argument constructor fills all
 * three. The no-argument constructor leaves them null for the setters to fill later.
 */
package com.melromex.model;

public class ManpowerLocal {

    private String id;
    private String iden;
    private String punchState;

    public ManpowerLocal(String id, String iden, String punchState) {
        this.id = id;
        this.iden = iden;
        this.punchState = punchState;
    }

    /**
     * Unlike Manpower, punchState has no default here, so it stays null until a setter or the
     * other constructor sets it.
     */
    public ManpowerLocal() {
    }

    public String getId() {
        return id;
    }

    public String getIden() {
        return iden;
    }

    public String getPunchState() {
        return punchState;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIden(String iden) {
        this.iden = iden;
    }

    public void setPunchState(String punchState) {
        this.punchState = punchState;
    }

}
