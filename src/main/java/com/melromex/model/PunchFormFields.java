/*
 * Pairs the form field lists for punching in and punching out; both stay null until their setters
 * run, so callers must check before iterating.
 */
package com.melromex.model;

import java.util.List;

public class PunchFormFields {
    private List<FormDetails> punchInFormFields;
    private List<FormDetails> punchOutFormFields;

    public List<FormDetails> getPunchInFormFields() {
        return punchInFormFields;
    }

    public List<FormDetails> getPunchOutFormFields() {
        return punchOutFormFields;
    }

    public void setPunchInFormFields(List<FormDetails> punchInFormFields) {
        this.punchInFormFields = punchInFormFields;
    }

    public void setPunchOutFormFields(List<FormDetails> punchOutFormFields) {
        this.punchOutFormFields = punchOutFormFields;
    }
}
