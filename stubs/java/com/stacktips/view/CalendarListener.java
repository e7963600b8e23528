/*
 * Stand-in for stacktips' CustomCalendarView (a fork that marks holidays and birthdays), which no
 * registry here serves: told of the day tapped and of the month shown.
 */
package com.stacktips.view;

import java.util.Date;

public interface CalendarListener {

    void onDateSelected(Date date);

    /** With the first day of the month now shown. */
    void onMonthChanged(Date time);
}
