/*
 * Holds a text with lIcon and rIcon strings, exposed through getters only.
 */
package com.melromex.model;

public class InfoData {
    private String lIcon;
    private String rIcon;
    private String text;

    public String getText() {
        return text;
    }

    public String getlIcon() {
        return lIcon;
    }

    public String getrIcon() {
        return rIcon;
    }
}
