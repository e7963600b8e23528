/*
 * Stand-in for broakenmedia's MultiContactPicker, which no registry here serves: a contact the
 * user chose, with its phone numbers.
 */
package com.wafflecopter.multicontactpicker;

import com.wafflecopter.multicontactpicker.RxContacts.PhoneNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactResult implements Serializable {

    private final String contactID;
    private final String displayName;
    private final List<PhoneNumber> phoneNumbers = new ArrayList<>();

    public ContactResult(String contactID, String displayName) {
        this.contactID = contactID;
        this.displayName = displayName;
    }

    public String getContactID() {
        return contactID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }
}
