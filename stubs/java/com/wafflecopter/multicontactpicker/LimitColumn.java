/*
 * Stand-in for broakenmedia's MultiContactPicker, which no registry here serves: which contacts
 * are listed, all of them or only those with a phone number.
 */
package com.wafflecopter.multicontactpicker;

public enum LimitColumn {
    NONE, PHONE
}
