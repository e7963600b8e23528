/*
 * Holds an apiUrl, a param string and a list of FormDetails that starts empty; all three are read
 * through getters only.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class Form {

    private String apiUrl, param;
    private List<FormDetails> formField = new ArrayList<>();

    public String getApiUrl() {
        return apiUrl;
    }

    public List<FormDetails> getFormField() {
        return formField;
    }

    public String getParam() {
        return param;
    }
}
