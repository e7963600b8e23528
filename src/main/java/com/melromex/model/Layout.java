/*
 * Carries header and footer lists, one LayoutData block, an API url and a parameter string.
 * Nothing in this class assigns any field, so each getter returns null unless the object was
 * populated some other way.
 */
package com.melromex.model;

import java.util.List;

public class Layout {

    private List<HeaderFooter> header;
    private List<HeaderFooter> footer;
    private LayoutData details;
    private String apiUrl, param;


    public String getApiUrl() {
        return apiUrl;
    }

    public String getParam() {
        return param;
    }

    public LayoutData getDetails() {
        return details;
    }

    public List<HeaderFooter> getFooter() {
        return footer;
    }

    public List<HeaderFooter> getHeader() {
        return header;
    }

}
