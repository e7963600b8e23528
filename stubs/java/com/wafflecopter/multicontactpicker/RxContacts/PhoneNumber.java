/*
 * Stand-in for broakenmedia's MultiContactPicker, which no registry here serves: one phone number
 * of a contact.
 */
package com.wafflecopter.multicontactpicker.RxContacts;

import java.io.Serializable;

public class PhoneNumber implements Serializable {

    private final String number;

    public PhoneNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
