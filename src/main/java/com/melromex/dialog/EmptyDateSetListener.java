/*
 * OnDateSetListener whose callback does nothing, so any date picked through it is ignored.
 */
package com.melromex.dialog;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class EmptyDateSetListener implements DatePickerDialog.OnDateSetListener {

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
    }
}
