/*
 * Defines a listener that receives a FormDetails model along with a title string.
 */
package com.melromex.callbacks;

import com.melromex.model.FormDetails;

public interface FormDetailsCallback {
    void onFormSubmitted(FormDetails formDetails, String title);
}
