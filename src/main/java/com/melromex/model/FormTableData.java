/*
 * Pairs a unique id string with a list of FormDetails.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class FormTableData {
    private List<FormDetails> formDetails;
    private String uniqueId;

    /**
     * The empty list made first is replaced at once by the argument, so the object keeps the
     * caller's list itself, or null when null is passed.
     */
    public FormTableData(String uniqueId, List<FormDetails> formDetails) {
        this.formDetails = new ArrayList<>();
        this.uniqueId = uniqueId;
        this.formDetails = formDetails;
    }

    public List<FormDetails> getFormDetails() {
        return formDetails;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setFormDetails(List<FormDetails> formDetails) {
        this.formDetails = formDetails;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
