/*
 * Shared, preconfigured date formats: day-first patterns with slashes and dashes, an ISO date and
 * timestamp, and a long month-name date. SimpleDateFormat is not thread-safe, so each instance
 * should be used by one thread at a time.
 */
package com.melromex.helper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {
    public  static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm aaa", Locale.ENGLISH);
    public  static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aaa", Locale.ENGLISH);
    public  static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    public  static final SimpleDateFormat dateTimeFormatDashed = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
    public  static final SimpleDateFormat dateFormatDashed = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    public  static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * The trailing Z is literal text, so times are formatted in the default time zone and not
     * converted to UTC.
     */
    public  static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    static {
        // created but not kept
        new SimpleDateFormat("EEEE");
    }
    public  static final SimpleDateFormat longDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
}
