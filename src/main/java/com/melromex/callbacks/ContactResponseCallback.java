/*
 * Defines a listener that is handed one ContactResponse object as its argument.
 */
package com.melromex.callbacks;

import com.melromex.response.ContactResponse;

public interface ContactResponseCallback {
    void onContactResponse(ContactResponse response);
}
