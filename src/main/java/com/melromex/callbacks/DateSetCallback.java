/*
 * Defines a listener that receives a Calendar together with a String named view.
 */
package com.melromex.callbacks;

import java.util.Calendar;

public interface DateSetCallback {
    void onDateSet(Calendar calendar, String view);
}
