/*
 * Shows a dialog for picking a start and end date, either from a spinner of quick ranges or from
 * two date pickers, and reports the chosen range to a RangeListener as epoch milliseconds together
 * with a caller tag. The constructor builds and shows the dialog at once by calling show. show
 * inflates the layout, fills the spinner from the app's stored date ranges, wires the Apply and
 * Cancel buttons, and finally calls setupPickers. The fields fromCalendar and toCalendar hold the
 * shared state: the spinner cases, the pickers and the constructor's dates all overwrite them, and
 * Apply reads whatever they hold last. The two text fields only mirror those calendars for
 * display.
 */
package com.melromex.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.KeyValue;
import com.melromex.network.listener.RangeListener;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Each instance owns a single dialog, and creating one shows it immediately.
 */
public class DateRangeDialog {
    private Context context;
    private Dialog dialog;
    private RangeListener listener;
    /**
     * Null means no bound is chosen; Apply then refuses and shows the date_empty toast.
     */
    private Calendar fromCalendar, toCalendar;
    /**
     * Created in setupPickers, so every click handler that calls show on them relies on
     * setupPickers having run at the end of show.
     */
    private DatePickerDialog fromPicker, toPicker;
    private FontTextView fromText, toText;
    private SimpleDateFormat dateFormat;
    /**
     * Set only when the constructor receives both dates, formatted as dd-MM-yyyy; show later
     * passes them through parseDate.
     */
    private String fromDateStr = null, toDateStr = null;
    private TrackApplication app;
    private String tag;
    /**
     * Spinner position selected when the dialog opens; 6 is the custom range case, which enables
     * the pickers.
     */
    private int selectedFilter;

    /**
     * Both dates must be non-null to be used. If either is null, both calendars start at the
     * current moment, so the dialog opens showing today as both start and end.
     */
    public DateRangeDialog(Context context, RangeListener listener, Long fromDate, Long toDate, String tag) {
        this.context = context;
        this.listener = listener;
        fromCalendar = null;
        toCalendar = null;
        this.tag = tag;
        app = (TrackApplication) context.getApplicationContext();
        selectedFilter = 6;

        // Initialize with default dates if provided
        Calendar currentFromCal = Calendar.getInstance();
        Calendar currentToCal = Calendar.getInstance();

        if (fromDate != null && toDate != null) {
            currentFromCal.setTimeInMillis(fromDate);
            currentToCal.setTimeInMillis(toDate);
            // These strings use the default locale, while show formats with Locale.US.
            fromDateStr = new SimpleDateFormat("dd-MM-yyyy").format(fromDate);
            toDateStr = new SimpleDateFormat("dd-MM-yyyy").format(toDate);
        }

        // The calendars passed here are never null, so show always overwrites fromCalendar and
        // toCalendar with them near its end.
        show(currentFromCal, currentToCal);


     }
    /**
     * Moves the calendar to the start of its day, with milliseconds at zero.
     */
    private void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }


    /**
     * Builds, styles and shows the dialog, then attaches all listeners. Calling it again while the
     * dialog is visible only replaces dateFormat and returns.
     */
    public void show(Calendar fromCal,Calendar toCal) {
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        if (dialog != null && dialog.isShowing())return;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_calendar);

        // Copies the current window attributes and widens the dialog to the full screen width,
        // keeping its height to its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
         Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        LinearLayout mainLayout = dialog.findViewById(R.id.ll_cal_main);
        mainLayout.setBackgroundColor(Color.parseColor("#ffffff"));

        // Both texts are found before the spinner's listener is set, because every case writes to
        // them and the listener may run as soon as a selection is made.
        fromText = dialog.findViewById(R.id.tv_fromDate);
        toText = dialog.findViewById(R.id.tv_toDate);
        RelativeLayout rlSpeedLimiter=dialog.findViewById(R.id.rl_speed_limiter);
        RelativeLayout rlStopageLimiter=dialog.findViewById(R.id.rl_stopage_limiter);
        Spinner spinner =dialog.findViewById(R.id.spn_quick_filter);
        List<KeyValue> keyValues = new ArrayList<>();
        // The spinner gets entries only when the employee response holds a non-empty date range
        // list; the translated all_date entry is then appended last. Without that list the spinner
        // has no entries at all.
        if (this.app.getAppData().getEmployeeResponse() != null &&
                this.app.getAppData().getEmployeeResponse().getDateRange() != null &&
                this.app.getAppData().getEmployeeResponse().getDateRange().size() > 0) {

            keyValues.addAll(this.app.getAppData().getEmployeeResponse().getDateRange());
            keyValues.add(new KeyValue(AppUtils.translate(context,context.getResources().getString(R.string.all_date)), AppUtils.translate(context,context.getResources().getString(R.string.all_date))));
        }
        ImageView startDateImg=dialog.findViewById(R.id.iv_fromDate);
        LinearLayout startDateLayout=dialog.findViewById(R.id.ll_start_date);
        LinearLayout endDateLayout=dialog.findViewById(R.id.ll_end_date);
        ImageView endDateImg=dialog.findViewById(R.id.iv_toDate);

        spinner.setAdapter(new KeyValueSpinnerAdapter(keyValues,context));
        // The switch cases are spinner positions, not entry keys. The labels in the case comments
        // hold only if the server list comes in that order, and the appended all-dates entry
        // reaches case 7 only when the list has exactly seven entries.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                //Prevent click on calendar
                dialog.findViewById(R.id.iv_fromDate).setOnClickListener(null);
                dialog.findViewById(R.id.iv_toDate).setOnClickListener(null);

                // Every selection first clears the icon listeners and greys both fields with the
                // custom drawable and white text. Only case 6 restores the editable look.
                // Listeners set on the two layouts by an earlier custom selection stay attached.
                fromText.setBackgroundResource(R.drawable.rounded_corner_diff_custom);
                toText.setBackgroundResource(R.drawable.rounded_corner_diff_custom);
                fromText.setTextColor(context.getResources().getColor(R.color.white));
                toText.setTextColor(context.getResources().getColor(R.color.white));

                    switch (position) {

                        case 0: //Today
                            fromCalendar = Calendar.getInstance();
                            clearTime(fromCalendar);
                            toCalendar = Calendar.getInstance();
                            // The range runs from today 00:00:00 to today 23:59:59.
                            setEndOfDay(toCalendar);

                            fromText.setText(dateFormat.format(fromCalendar.getTime()));
                            toText.setText(dateFormat.format(toCalendar.getTime()));
                            break;
                        case 1: //Yesterday
                            fromCalendar = Calendar.getInstance();
                            // Both bounds move back one day before they are pinned to that day's
                            // start and end.
                            fromCalendar.add(Calendar.DAY_OF_MONTH, -1);
                            clearTime(fromCalendar);

                            toCalendar = Calendar.getInstance();
                            toCalendar.add(Calendar.DAY_OF_MONTH, -1);
                            setEndOfDay(toCalendar);

                            fromText.setText(dateFormat.format(fromCalendar.getTime()));
                            toText.setText(dateFormat.format(toCalendar.getTime()));
                            break;

                        case 2: //Last 7 Days
                            fromCalendar = Calendar.getInstance();
                            // Subtracting 6 gives seven calendar days including today: on the 10th
                            // the range is the 4th 00:00:00 to the 10th 23:59:59.
                            fromCalendar.add(Calendar.DATE,-6);
                            clearTime(fromCalendar);

                            toCalendar = Calendar.getInstance();
                            setEndOfDay(toCalendar);

                            fromText.setText(dateFormat.format(fromCalendar.getTime()));
                            toText.setText(dateFormat.format(toCalendar.getTime()));
                            break;
                        case 3: //Last 14 Days
                            fromCalendar = Calendar.getInstance();
                            // Going back 13 days gives fourteen days including today, for example
                            // the 1st to the 14th when today is the 14th.
                            fromCalendar.add(Calendar.DATE,-13);
                            clearTime(fromCalendar);

                            toCalendar = Calendar.getInstance();
                            setEndOfDay(toCalendar);

                            fromText.setText(dateFormat.format(fromCalendar.getTime()));
                            toText.setText(dateFormat.format(toCalendar.getTime()));
                            break;
                        case 4: //This Month
                            // The end stays at the current moment rather than the end of the day.
                            // The start is day 1 of the same month at midnight, so on 18 May the
                            // range is 1 May 00:00:00 to 18 May at the current time.
                            toCalendar = Calendar.getInstance();
                            toCalendar.add(Calendar.DAY_OF_MONTH, 0);
                            fromCalendar = Calendar.getInstance();
                            fromCalendar.set(toCalendar.get(Calendar.YEAR), toCalendar.get(Calendar.MONTH), 1);
                            clearTime(fromCalendar);

                            fromText.setText(dateFormat.format(fromCalendar.getTime()));
                            toText.setText(dateFormat.format(toCalendar.getTime()));
                            break;
                        case 5: //Last Month
                            // The month is subtracted before the day is set, which keeps the
                            // result in the previous month, also across a year boundary: on 15
                            // January the start is 1 December of the previous year.
                            fromCalendar = Calendar.getInstance();
                            fromCalendar.add(Calendar.MONTH, -1);
                            fromCalendar.set(Calendar.DATE, 1);
                            clearTime(fromCalendar);

                            toCalendar = Calendar.getInstance();
                            toCalendar.add(Calendar.MONTH, -1);
                            // getActualMaximum gives the real length of that month, so February
                            // ends on the 28th or the 29th. The end is then moved to the end of
                            // that day.
                            toCalendar.set(Calendar.DATE, toCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                            setEndOfDay(toCalendar);

                            fromText.setText(dateFormat.format(fromCalendar.getTime()));
                            toText.setText(dateFormat.format(toCalendar.getTime()));
                            break;
                        case 6: //Custom Range
                            // Custom range changes no dates. It reattaches the picker launchers to
                            // both the layouts and the icons, so fromCalendar and toCalendar keep
                            // their previous values.
                            startDateLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fromPicker.show();
                                }
                            });

                            startDateImg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fromPicker.show();
                                }
                            });
                            endDateImg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    toPicker.show();
                                }
                            });
                            endDateLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    toPicker.show();
                                }
                            });

                            fromText.setBackgroundResource(R.drawable.rounded_corner);
                            toText.setBackgroundResource(R.drawable.rounded_corner);
                            fromText.setTextColor(context.getResources().getColor(R.color.black));
                            toText.setTextColor(context.getResources().getColor(R.color.black));
                            break;
                        case 7: //All
                            // Null bounds make Apply show the date_empty toast, so this choice
                            // cannot be applied. The texts revert to the translated placeholders.
                            fromCalendar = null;
                            toCalendar = null;
                            fromText.setText(AppUtils.translate(context,context.getResources().getString(R.string.start_date)));
                            toText.setText(AppUtils.translate(context,context.getResources().getString(R.string.end_date)));
                            break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Selecting position 6 runs the custom range case through the listener above.
        spinner.setSelection(selectedFilter);

        // The spinner background follows the app's header colours: the bg colour when isBg is set,
        // otherwise the slider colour.
        if (((TrackApplication) context.getApplicationContext()).getAppData().getUi().isBg()) {
            spinner.setBackground(AppUtils.getColorDrawable(((TrackApplication) context.getApplicationContext()).getAppData().getUi().getColors().getHeader().getBg()));
        } else {
            spinner.setBackground(AppUtils.getColorDrawable(((TrackApplication) context.getApplicationContext()).getAppData().getUi().getColors().getHeader().getSlider()));
        }
        rlSpeedLimiter.setVisibility(View.GONE);
        rlStopageLimiter.setVisibility(View.GONE);
        FontTextView btnApply = dialog.findViewById(R.id.btn_apply);
        // TYPE_NULL keeps the soft keyboard away, so the dates change only through the spinner or
        // the pickers.
        fromText.setInputType(InputType.TYPE_NULL);
        toText.setInputType(InputType.TYPE_NULL);

        // The constructor's dates are read back from their strings here. If parseDate returns null
        // for either one, the calendars stay null until the constructor's calendars are copied in
        // further down.
        if (fromDateStr != null && toDateStr != null) {
            //Set selected date to view
            fromText.setBackgroundResource(R.drawable.rounded_corner);
            toText.setBackgroundResource(R.drawable.rounded_corner);
            fromText.setTextColor(context.getResources().getColor(R.color.black));
            toText.setTextColor(context.getResources().getColor(R.color.black));

            fromCalendar = parseDate(fromDateStr);
            toCalendar = parseDate(toDateStr);

            if (fromCalendar != null && toCalendar != null) {
                fromText.setText(dateFormat.format(fromCalendar.getTime()));
                toText.setText(dateFormat.format(toCalendar.getTime()));
            }
        }


        // Apply needs both bounds. The range passes when from is earlier than to, or when both
        // fall on the same calendar day by YEAR and DAY_OF_YEAR, so from 10:00 and to 09:00 on the
        // same day still pass. A start on a later day shows the valid_date toast and keeps the
        // dialog open.
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromCalendar != null && toCalendar != null) {

                    //Check if both date are same
                    boolean isAmmeDate = fromCalendar.get(Calendar.YEAR) == toCalendar.get(Calendar.YEAR) &&
                            fromCalendar.get(Calendar.DAY_OF_YEAR) == toCalendar.get(Calendar.DAY_OF_YEAR);

                    if (fromCalendar.before(toCalendar) || toCalendar.after(fromCalendar) || isAmmeDate) {
                        // Even with valid calendars, nothing happens when either text is empty.
                        if (!fromText.getText().toString().isEmpty() && !toText.getText().toString().isEmpty()) {
                            if (listener != null) {
                                // Only epoch milliseconds and the caller's tag leave the dialog.
                                // The dialog closes whether or not a listener is set.
                                listener.onRangeSelected(fromCalendar.getTimeInMillis(), toCalendar.getTimeInMillis(), tag);
                            }
                            dialog.dismiss();
                        }
                    } else {
                        ToastHelper.getInstance(context).showWithDuration(AppUtils.translate(context,context.getResources().getString(R.string.valid_date)), Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastHelper.getInstance(context).showWithDuration(AppUtils.translate(context,context.getResources().getString(R.string.date_empty)), Toast.LENGTH_SHORT);
                }
            }
        });

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());

        // This runs after the parsed dates above and overrides them. The calendars are stored by
        // reference, and later selections assign new instances instead of changing these objects.
        if (fromCal != null && toCal != null) {
            this.fromCalendar = fromCal;
            this.toCalendar = toCal;
            fromText.setText(dateFormat.format(fromCal.getTime()));
            toText.setText(dateFormat.format(toCal.getTime()));
        }

        // Must run last, because the pickers take their initial dates from the calendars as they
        // stand at this point.
        setupPickers();
    }

    /**
     * Creates the two date pickers and hooks the icons to open them. Each picker's initial date is
     * fixed here: the start picker uses fromCalendar or today, and the end picker uses toCalendar
     * or falls back to the start date. Later changes to those calendars do not move the pickers'
     * initial dates.
     */
    private void setupPickers() {
        dialog.findViewById(R.id.iv_fromDate).setOnClickListener(view -> fromPicker.show());
        dialog.findViewById(R.id.iv_toDate).setOnClickListener(view -> toPicker.show());

        Calendar defaultCal = Calendar.getInstance();

        // FROM date picker
        Calendar fromCal = fromCalendar != null ? fromCalendar : defaultCal;
        fromPicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                int hour, minute;

                // The hour and minute only seed the time dialog below.
                if(fromCalendar!=null){
                     hour = fromCalendar.get(Calendar.HOUR_OF_DAY);
                     minute = fromCalendar.get(Calendar.MINUTE);
                }else{
                    hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    minute = Calendar.getInstance().get(Calendar.MINUTE);

                }

                // Time picker is built but not shown
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // When a time is set, the start is rebuilt from the picked date and time,
                        // and the seconds come from the current clock.
                        fromCalendar=Calendar.getInstance();
                        fromCalendar.set(year, month, dayOfMonth, hourOfDay, minute);
                        fromText.setText(dateFormat.format(fromCalendar.getTime()));
                    }
                }, hour, minute, true); // 'true' for 24-hour format, 'false' for AM/PM

                timePickerDialog.setTitle("Select Time");
                // The new start is the picked date at the start of that day. DatePicker's month is
                // zero-based, like Calendar's.
                fromCalendar = Calendar.getInstance();
                fromCalendar.set(year, month, dayOfMonth);
                clearTime(fromCalendar);
                fromText.setText(dateFormat.format(fromCalendar.getTime()));

            }
        }, fromCal.get(Calendar.YEAR), fromCal.get(Calendar.MONTH), fromCal.get(Calendar.DAY_OF_MONTH));

        // TO date picker; falls back to the FROM picker's start date
        Calendar toCal = toCalendar != null ? toCalendar : fromCal;
        toPicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                int hour, minute;

                if(toCalendar!=null){
                    hour = toCalendar.get(Calendar.HOUR_OF_DAY);
                    minute = toCalendar.get(Calendar.MINUTE);
                }else{
                    hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    minute = Calendar.getInstance().get(Calendar.MINUTE);

                }

                // Time picker is built but not shown
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // A set end time is displayed only when the start is strictly earlier;
                        // otherwise a toast appears, but toCalendar already holds the rejected
                        // value. With no start, the strt_date toast is shown instead.
                        toCalendar=Calendar.getInstance();
                        toCalendar.set(year, month, dayOfMonth, hourOfDay, minute);
                        if (fromCalendar != null) {
                            if (fromCalendar.before(toCalendar)) {
                                toText.setText(dateFormat.format(toCalendar.getTime()));
                            } else {
                                ToastHelper.getInstance(context).showWithDuration(AppUtils.translate(context,context.getResources().getString(R.string.valid_date)), Toast.LENGTH_SHORT);
                            }
                        } else {
                            ToastHelper.getInstance(context).showWithDuration(AppUtils.translate(context,context.getResources().getString(R.string.strt_date)), Toast.LENGTH_SHORT);
                        }

                    }
                }, hour, minute, true); // 'true' for 24-hour format, 'false' for AM/PM

                timePickerDialog.setTitle("Select Time");
                // The end gets the picked date at the end of that day. No
                // order check happens here, so the check is left to Apply.
                toCalendar = Calendar.getInstance();
                toCalendar.set(year, month, dayOfMonth);
                setEndOfDay(toCalendar);
                toText.setText(dateFormat.format(toCalendar.getTime()));


            }
        }, toCal.get(Calendar.YEAR), toCal.get(Calendar.MONTH), toCal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Moves the calendar to the last millisecond of its day, 23:59:59.999.
     */
    private void setEndOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }
    /**
     * Parses dateStr with the yyyy-MM-dd pattern and returns a calendar at that date's midnight in
     * the default time zone. Returns null for an empty string or a parse failure, and in the
     * failure case the exception is only printed.
     */
    private Calendar parseDate(String dateStr) {
        if (AppUtils.isNotEmpty(dateStr)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                date = sdf.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                return cal;
            }
        }
        return null;
    }

    /**
     * Shows each KeyValue's value; the key is never displayed. Both view methods build a new
     * TextView on every call and ignore convertView.
     */
    public class KeyValueSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private List<KeyValue> items;
        private Context context;

        public KeyValueSpinnerAdapter(List<KeyValue> items,Context context) {
            this.items = items;
            this.context=context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Drop-down rows show padded black text on a white background.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            KeyValue item = getItem(position);
            TextView name = new TextView(context);
            name.setPadding((int)context.getResources().getDimension(R.dimen.activity_vertical_margin), (int)context.getResources().getDimension(R.dimen.activity_vertical_margin), (int)context.getResources().getDimension(R.dimen.activity_vertical_margin), (int)context.getResources().getDimension(R.dimen.activity_vertical_margin));
            name.setTextSize(15);
            name.setGravity(Gravity.LEFT);
            name.setText(item.getValue());
            name.setTextColor(Color.BLACK);
            name.setBackgroundColor(context.getResources().getColor(R.color.white));

            return name;
        }

        /**
         * The closed spinner shows the same text with a down-arrow drawable on the right and sets
         * no background of its own.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            KeyValue item = getItem(position);

            TextView name = new TextView(context);

            name.setGravity(Gravity.LEFT);

            name.setPadding((int)context.getResources().getDimension(R.dimen.activity_vertical_margin), (int)context.getResources().getDimension(R.dimen.activity_vertical_margin), (int)context.getResources().getDimension(R.dimen.activity_vertical_margin), (int)context.getResources().getDimension(R.dimen.activity_vertical_margin));
            name.setTextSize(15);
            name.setCompoundDrawablesWithIntrinsicBounds (0, 0,R.drawable.down_circuler_arrow, 0);
            name.setText(item.getValue());
            name.setTextColor(Color.BLACK);
            return name;
        }

        @Override
        public KeyValue getItem(int position) {
            return items.get(position);
        }

        /**
         * Positions double as ids, which matches the position-based switch in show.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

}
