/*
 * Completes a "date_time" pick started by DateSetHandler by merging the chosen time with the
 * stored date. With a field key, it either posts the value to the on-change API, leaving storage
 * to OnTimeChangeCallback, or stores epoch millis, saves a draft and recomputes formulas. With a
 * null key, it only sets the follow-up date.
 */
package com.melromex.helper;

import android.app.TimePickerDialog;
import android.util.ArrayMap;
import android.widget.TimePicker;

import com.melromex.network.ApiCaller;
import com.melromex.model.Draft;
import com.melromex.model.FormDetails;
import com.melromex.trackwick.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

class TimeSetHandler implements TimePickerDialog.OnTimeSetListener {
    final DateSetHandler owner;
    final int year;
    final int month;
    final int day;

    TimeSetHandler(DateSetHandler owner, int year, int month, int day) {
        this.owner = owner;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        Calendar dateTime = Calendar.getInstance();
        // The month is zero-based, as the date picker gave it. set leaves seconds and milliseconds
        // from the current instant, so the stored millis are not rounded to the minute.
        dateTime.set(year, month, day, hour, minute);

        owner.dateView.setText(DateFormats.dateTimeFormat.format(dateTime.getTime()));
        owner.dateView.setTextColor(owner.renderer.activity.getResources().getColor(R.color.black));

        if (owner.key != null) {
            FormDetails details = owner.details;
            if (details != null && details.getOnChangeApi() != null &&
                    details.getOnChangeApi().getApiUrl() != null) {
                Map<String, String> value = new ArrayMap<>();
                value.put(owner.key,
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dateTime.getTime()));
                ApiCaller.getInstance().sendRequest(details.getOnChangeApi().getApiUrl(),
                        new OnTimeChangeCallback(TimeSetHandler.this, dateTime), value, owner.renderer.app.getEmployee(),
                        details.getOnChangeApi().getParam());
            } else {
                owner.values.put(owner.key, dateTime.getTimeInMillis());
                owner.renderer.saveDraft(owner.renderer.keyPrefix + owner.key,
                        new Draft(String.valueOf(dateTime.getTimeInMillis())), owner.key, owner.values, owner.detailsMap);
                owner.renderer.computeFormulas(owner.key, owner.values);

            }
        } else {
            owner.renderer.followUp.setDate(dateTime.getTimeInMillis());
        }
    }
}
