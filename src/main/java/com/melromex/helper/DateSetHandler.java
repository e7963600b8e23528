/*
 * Handles the date chosen in a form field's date picker. For "date_time" fields it opens a time
 * picker, and TimeSetHandler finishes the work. Otherwise it shows the date in the field's view.
 * It then either posts the date to the field's on-change API, leaving storage to
 * OnDateChangeCallback, or stores it in the shared values map, saves a draft and recomputes
 * formulas.
 */
package com.melromex.helper;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.util.ArrayMap;
import android.view.Window;
import android.widget.DatePicker;

import com.melromex.network.ApiCaller;
import com.melromex.model.Draft;
import com.melromex.model.FormDetails;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

class DateSetHandler implements DatePickerDialog.OnDateSetListener {
    final FormFieldRenderer renderer;
    final String dateType;
    final Calendar calendar;
    final FontTextView dateView;
    final String key;
    final FormDetails details;
    final Map detailsMap;
    final LinkedHashMap values;


    DateSetHandler(FormFieldRenderer renderer, String dateType, Calendar calendar,
                   FontTextView dateView, String key, FormDetails details,
                   Map detailsMap, LinkedHashMap values) {
        this.renderer = renderer;
        this.dateType = dateType;
        this.calendar = calendar;
        this.dateView = dateView;
        this.key = key;
        this.details = details;
        this.detailsMap = detailsMap;
        this.values = values;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
                          int dayOfMonth) {

        // Nothing is stored yet; the picked day is carried into TimeSetHandler. The time picker
        // opens at the calendar's hour and minute, and false asks for a 12-hour view.
        if (dateType.equals("date_time")) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            TimePickerDialog timePicker = new TimePickerDialog(renderer.activity,
                    new TimeSetHandler(DateSetHandler.this, year, monthOfYear, dayOfMonth),
                    hour, minute, false);
            timePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
            timePicker.setTitle("");
            timePicker.show();
        } else {
            // getInstance starts from the current moment, so set(year, month, day) keeps the
            // current hour, minute and second. monthOfYear is zero-based like Calendar, so 2 means
            // March.
            Calendar dateTime = Calendar.getInstance();
            dateTime.set(year, monthOfYear, dayOfMonth);
            dateView.setText(DateFormats.dateFormat.format(dateTime.getTime()));
            dateView.setTextColor(renderer.activity.getResources().getColor(R.color.black));

            FormDetails details = DateSetHandler.this.details;
            // The API is called only when the field has an on-change API with a URL. The date goes
            // under the field key as dd/MM/yyyy.
            if (details != null && details.getOnChangeApi() != null &&
                    details.getOnChangeApi().getApiUrl() != null) {
                Map<String, String> value = new ArrayMap<>();
                value.put(key, new SimpleDateFormat("dd/MM/yyyy")
                        .format(dateTime.getTime()));
                ApiCaller.getInstance().sendRequest(details.getOnChangeApi().getApiUrl(),
                        new OnDateChangeCallback(DateSetHandler.this, dateTime), value, renderer.app.getEmployee(),
                        details.getOnChangeApi().getParam());
            } else {
                // "day" fields keep the formatted date text, and any other type keeps epoch
                // millis. The draft mirrors that choice as a string.
                if (dateType.equals("day")) {
                    values.put(key, DateFormats.dateFormat.format(dateTime.getTime()));
                    renderer.saveDraft(renderer.keyPrefix + key,
                            new Draft(DateFormats.dateFormat.format(dateTime.getTime())), key, values);
                } else {
                    values.put(key, dateTime.getTimeInMillis());
                    renderer.saveDraft(renderer.keyPrefix + key,
                            new Draft(String.valueOf(dateTime.getTimeInMillis())), key, values);
                }

                // Runs after the values map changes, so formulas that depend on this key see the
                // new date.
                renderer.computeFormulas(key, values);
            }
        }
    }
}
