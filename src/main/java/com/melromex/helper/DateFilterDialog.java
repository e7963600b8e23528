/*
 * Builds and runs a modal filter dialog that picks a date range, or date-time range, and hands it
 * to a DateRangeFilterView callback. Every constructor stores its settings and then calls
 * showFilterDialog. That method inflates the layout, fills the quick-filter spinner, seeds the
 * start and end from the callback or from a form's saved range, and builds the two
 * DatePickerDialogs. From then on, spinner choices (applyQuickFilter) and manual picks (the picker
 * listeners) overwrite the shared startCalendar, endCalendar and selectedQuickFilter fields and
 * the two date text views. The apply button runs applyFilter, which checks those fields and calls
 * one of the callback's apply methods.
 */
package com.melromex.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melromex.adapter.GenericSpinnerAdapter;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.FormDateRange;
import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;
import com.melromex.model.KeyValueModel;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as the click listener for both date rows, both calendar icons and the apply and cancel
 * buttons inside the dialog it builds.
 */
public class DateFilterDialog implements View.OnClickListener {

    private Context context;
    private DateRangeFilterView callback;
    private Dialog dialog;
    private SimpleDateFormat dateFormat;
    /**
     * When true, the speed and stoppage rows are shown and applyFilter checks them and reports
     * through applyFullFilter.
     */
    private boolean showAdvancedFilters = false;
    /**
     * Cleared only by the form constructor; it chooses the dashed date-only or date-time display
     * format and whether picking a date opens a time picker.
     */
    private boolean showTimePicker = true;
    /**
     * Defaults to true; outside form mode it caps both date pickers at the current moment.
     */
    private boolean limitToToday = true;
    /**
     * Holds a quick-filter key such as "ALL" or "CUSTOM"; applyQuickFilter and setDateText both
     * overwrite it, and applyFilter passes it on or tests it for "ALL".
     */
    private String selectedQuickFilter;
    private boolean speedFilterChecked;
    private boolean stoppageFilterChecked;
    private String speedLimitValue;
    private String stoppageLimitValue;
    /**
     * Read by showFilterDialog only when restrictToFormDates is true, as text to parse into the
     * initial range.
     */
    private String startDateText = null;
    private String endDateText = null;
    /**
     * The current range; both are null when no range is chosen, for example after the "ALL" quick
     * filter.
     */
    private Calendar startCalendar, endCalendar;

    private DatePickerDialog endDatePicker, startDatePicker;
    private Spinner quickFilterSpinner;
    private FontTextView startDateView, endDateView;
    private FontEditTextView speedLimitInput, stoppageLimitInput;
    private CheckBox stoppageFilterCheck, speedFilterCheck;

    /**
     * Kept in the same order as the spinner adapter's copy, so positions found here match spinner
     * positions.
     */
    private List<KeyValueModel> quickFilterItems;
    private boolean includeFutureOptions = false;
    /**
     * Maps a form id to its FormDateRange; the form constructor casts the value found under the
     * form's id.
     */
    private LinkedHashMap<String, Object> customDateRanges;
    /**
     * Form mode: hides the spinner, bounds both pickers by the form's dates and makes parseDate
     * use DateFormats.dateFormat instead of the ISO format.
     */
    private boolean restrictToFormDates = false;
    private FormDetails formDetails;
    private boolean hideSpeedFilter = false;
    /**
     * Set by applyQuickFilter from the chosen spinner item and passed to the callback beside the
     * key.
     */
    private KeyValue selectedKeyValue;


    @Override
    public void onClick(View v) {
        // The date row and its icon open the same picker, so a tap on either shows one dialog.
        switch (v.getId()) {
            case R.id.ll_start_date:
            case R.id.iv_fromDate:
                startDatePicker.show();
                break;
            case R.id.ll_end_date:
            case R.id.iv_toDate:
                endDatePicker.show();
                break;
            case R.id.btn_apply:
                applyFilter();
                break;
            case R.id.btn_cancel:
                // Cancel only closes the dialog; no callback method is called.
                dialog.dismiss();
        }
    }

    /**
     * With both ends set, checks order and non-empty labels and then dispatches; with no range,
     * only the "ALL" key goes on to the callback. Problems are shown as toasts and leave the
     * dialog open.
     */
    private void applyFilter() {
        if ((startCalendar != null) && (endCalendar != null)) {
            // Compares calendar day only and ignores the time, so a start of 10:00 and an end of
            // 09:00 on the same date still passes the check below.
            boolean checkSameDay = (startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)) &&
                    ((startCalendar.get(Calendar.DAY_OF_YEAR) == endCalendar.get(Calendar.DAY_OF_YEAR)));

            if (startCalendar.before(endCalendar) || endCalendar.after(startCalendar) || checkSameDay) {
                // If either label is empty nothing happens at all: no toast, and the dialog stays
                // open.
                if ((!startDateView.getText().toString().isEmpty()) && (!endDateView.getText().toString().isEmpty())) {
                    if (showAdvancedFilters) {
                        // Speed is checked before stoppage, so only the first missing limit is
                        // reported. An unchecked box accepts an empty field.
                        if (speedFilterCheck.isChecked() && speedLimitInput.getText().toString().equalsIgnoreCase("")) {
                            ToastHelper.getInstance(context).showWithDuration(AppUtils.localize(context, context.getResources().getString(R.string.valid_speed_limit)), Toast.LENGTH_SHORT);
                        } else if (stoppageFilterCheck.isChecked() && stoppageLimitInput.getText().toString().equalsIgnoreCase("")) {
                            ToastHelper.getInstance(context).showWithDuration(AppUtils.localize(context, context.getResources().getString(R.string.valid_stoppage_time)), Toast.LENGTH_SHORT);
                        } else {
                            dialog.dismiss();
                            callback.applyFullFilter(startCalendar, endCalendar, startDateView.getText().toString(), endDateView.getText().toString(), speedLimitInput.getText().toString(), stoppageLimitInput.getText().toString(), speedFilterCheck.isChecked(), stoppageFilterCheck.isChecked(), selectedQuickFilter, selectedKeyValue);
                        }
                    } else {
                        dialog.dismiss();
                        // Form mode sends the form id and the whole map of saved ranges instead of
                        // the label texts.
                        if (formDetails != null) {
                            callback.applyRangeWithParams(startCalendar, endCalendar, formDetails.getId(), customDateRanges);
                        } else {
                            // Outside form mode both callbacks run, the keyed one first, with the
                            // same range and labels.
                            callback.applyRangeWithKey(startCalendar, endCalendar, startDateView.getText().toString(), endDateView.getText().toString(), selectedQuickFilter, selectedKeyValue);
                            callback.applyRange(startCalendar, endCalendar, startDateView.getText().toString(), endDateView.getText().toString(), selectedQuickFilter);
                        }
                    }
                }
            } else {
                ToastHelper.getInstance(context).showWithDuration(AppUtils.localize(context, context.getResources().getString(R.string.valid_date)), Toast.LENGTH_SHORT);
            }
        } else {
            // Reached when either end is null. "ALL" is the only key that proceeds without a
            // range.
            if (selectedQuickFilter != null && selectedQuickFilter.equals("ALL")) {

                if (showAdvancedFilters) {
                    if (speedFilterCheck.isChecked() && speedLimitInput.getText().toString().equalsIgnoreCase("")) {
                        ToastHelper.getInstance(context).showWithDuration(AppUtils.localize(context, context.getResources().getString(R.string.valid_speed_limit)), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (stoppageFilterCheck.isChecked() && stoppageLimitInput.getText().toString().equalsIgnoreCase("")) {
                        ToastHelper.getInstance(context).showWithDuration(AppUtils.localize(context, context.getResources().getString(R.string.valid_stoppage_time)), Toast.LENGTH_SHORT);
                        return;
                    }
                    dialog.dismiss();
                    // Here startCalendar and endCalendar are passed on as null, and the labels
                    // hold whatever placeholder text applyQuickFilter set.
                    callback.applyFullFilter(startCalendar, endCalendar, startDateView.getText().toString(), endDateView.getText().toString(), speedLimitInput.getText().toString(), stoppageLimitInput.getText().toString(), speedFilterCheck.isChecked(), stoppageFilterCheck.isChecked(), selectedQuickFilter, selectedKeyValue);
                } else {
                    dialog.dismiss();
                    callback.applyKeyword(selectedQuickFilter);
                }

            } else {
                ToastHelper.getInstance(context).showWithDuration(AppUtils.localize(context, context.getResources().getString(R.string.date_empty)), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Must run after setContentView, because it looks up the limit inputs in the dialog and then
     * fills them from the values the constructor saved.
     */
    private void setupAdvancedFilters() {
        speedLimitInput = dialog.findViewById(R.id.et_speed_limit);
        stoppageLimitInput = dialog.findViewById(R.id.et_stopage_limit);
        stoppageFilterCheck = dialog.findViewById(R.id.cb_stopage_filter);
        speedFilterCheck = dialog.findViewById(R.id.cb_speed_filter);

        // The listeners keep each limit input enabled only while its box is checked.
        stoppageFilterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setInputEnabled(isChecked, stoppageLimitInput);
            }
        });

        speedFilterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setInputEnabled(isChecked, speedLimitInput);
            }
        });
        // These explicit calls are needed because setChecked fires the listeners only when the
        // state changes. A box that stays unchecked would otherwise leave its input in its layout
        // default.
        setInputEnabled(speedFilterChecked, speedLimitInput);
        setInputEnabled(stoppageFilterChecked, stoppageLimitInput);

        speedFilterCheck.setChecked(speedFilterChecked);
        stoppageFilterCheck.setChecked(stoppageFilterChecked);
        speedLimitInput.setText(speedLimitValue);
        // Places the cursor after the restored text.
        speedLimitInput.setSelection(speedLimitInput.getText().length());
        stoppageLimitInput.setText(stoppageLimitValue);
        stoppageLimitInput.setSelection(stoppageLimitInput.getText().length());
    }


    /**
     * Requires the application context to be a TrackApplication, since the cast throws otherwise.
     * The two date strings are stored, but showFilterDialog reads them only in form mode, which
     * this constructor does not enable, so the callback's calendars seed the range.
     */
    public DateFilterDialog(Context context, DateRangeFilterView callback, String selectedQuickFilter, String startDateText, String endDateText, Boolean flag) {
        this.context = context;
        this.callback = callback;
        startCalendar = null;
        endCalendar = null;
        TrackApplication application = (TrackApplication) context.getApplicationContext();
        this.selectedQuickFilter = selectedQuickFilter;
        this.startDateText = startDateText;
        this.endDateText = endDateText;
        showFilterDialog(callback.getStartDate(), callback.getEndDate());
    }

    /**
     * Keeps the defaults: no advanced filters, time picking on, and pickers capped at now.
     */
    public DateFilterDialog(Context context, DateRangeFilterView callback, String selectedQuickFilter) {
        this.context = context;
        this.callback = callback;
        startCalendar = null;
        endCalendar = null;
        TrackApplication application = (TrackApplication) context.getApplicationContext();
        this.selectedQuickFilter = selectedQuickFilter;
        showFilterDialog(callback.getStartDate(), callback.getEndDate());
    }

    /**
     * The limitToToday argument decides whether both pickers stop at the current moment.
     */
    public DateFilterDialog(Context context, DateRangeFilterView callback, boolean limitToToday, String selectedQuickFilter) {
        this.context = context;
        this.callback = callback;
        startCalendar = null;
        endCalendar = null;
        TrackApplication application = (TrackApplication) context.getApplicationContext();
        this.selectedQuickFilter = selectedQuickFilter;
        this.limitToToday = limitToToday;
        showFilterDialog(callback.getStartDate(), callback.getEndDate());
    }

    /**
     * includeFutureOptions must be set before showFilterDialog, because buildQuickFilterItems
     * reads it to add the TOMORROW and NEXT_7_DAYS entries.
     */
    public DateFilterDialog(Context context, DateRangeFilterView callback, boolean limitToToday, String selectedQuickFilter, boolean includeFutureOptions) {
        this.context = context;
        this.callback = callback;
        startCalendar = null;
        endCalendar = null;
        TrackApplication application = (TrackApplication) context.getApplicationContext();
        this.selectedQuickFilter = selectedQuickFilter;
        this.limitToToday = limitToToday;
        this.includeFutureOptions = includeFutureOptions;
        showFilterDialog(callback.getStartDate(), callback.getEndDate());
    }

    /**
     * Form mode: date-only picking, quick filter fixed to "CUSTOM", spinner hidden. The saved
     * range for this form, if any, seeds the start and end texts.
     */
    public DateFilterDialog(Context context, DateRangeFilterView callback, boolean restrictToFormDates, LinkedHashMap<String, Object> customDateRanges, FormDetails formDetails) {
        this.context = context;
        // restrictToFormDates is set first because showFilterDialog and parseDate read it to
        // choose the parse format and the picker bounds.
        this.restrictToFormDates = restrictToFormDates;
        this.callback = callback;
        showTimePicker = false;
        startCalendar = null;
        endCalendar = null;
        TrackApplication application = (TrackApplication) context.getApplicationContext();
        selectedQuickFilter = "CUSTOM";
        this.customDateRanges = customDateRanges;
        // Each link of the chain must be non-null before the cast, so a missing map, form, id or
        // entry leaves both texts null and the dialog opens empty.
        if (customDateRanges != null && formDetails != null && formDetails.getId() != null && customDateRanges.get(formDetails.getId()) != null) {
            FormDateRange syncedRange = (FormDateRange) customDateRanges.get(formDetails.getId());
            startDateText = syncedRange.getStart();
            endDateText = syncedRange.getEnd();
        }
        // Assigned before showFilterDialog, which reads formDetails for the title, the picker
        // bounds and the apply path.
        this.formDetails = formDetails;
        showFilterDialog(callback.getStartDate(), callback.getEndDate());
    }

    /**
     * Despite the parameter names, the first boolean restores the speed checkbox, the second
     * restores the stoppage checkbox, and start and end become the speed and stoppage limit texts.
     */
    public DateFilterDialog(Context context, DateRangeFilterView callback, boolean usePrevTime, boolean currTime, String start, String end, String selectedQuickFilter, boolean showAdvanced) {
        this.context = context;
        this.callback = callback;
        this.selectedQuickFilter = selectedQuickFilter;
        this.speedFilterChecked = usePrevTime;
        this.speedLimitValue = start;
        this.stoppageLimitValue = end;
        this.stoppageFilterChecked = currTime;
        this.showAdvancedFilters = showAdvanced;
        TrackApplication application = (TrackApplication) context.getApplicationContext();
        showFilterDialog(callback.getStartDate(), callback.getEndDate());
    }

    /**
     * Always turns on the advanced rows; hideSpeedFilter only keeps the speed row from being made
     * visible.
     */
    public DateFilterDialog(Context context, DateRangeFilterView callback, boolean stoppageFilterChecked, String stopLimit, String selectedQuickFilter, boolean hideSpeedFilter) {
        this.context = context;
        this.callback = callback;
        this.selectedQuickFilter = selectedQuickFilter;
        this.stoppageLimitValue = stopLimit;
        this.stoppageFilterChecked = stoppageFilterChecked;
        this.showAdvancedFilters = true;
        this.hideSpeedFilter = hideSpeedFilter;
        TrackApplication application = (TrackApplication) context.getApplicationContext();
        showFilterDialog(callback.getStartDate(), callback.getEndDate());
    }


    private void showFilterDialog(Calendar start, Calendar end) {

        // The format is picked before the early return, so it is set even when no new dialog is
        // built.
        if (showTimePicker) {
            dateFormat = DateFormats.dateTimeFormatDashed;
        } else {
            dateFormat = DateFormats.dateFormatDashed;
        }

        // Does not build a second dialog while this object's dialog is still showing.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_calendar);

        // Copies the window's current attributes so that only the width and height change; full
        // width, with height fitted to the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();

        LinearLayout startDateLayout = dialog.findViewById(R.id.ll_start_date);
        FontTextView tvTitle = dialog.findViewById(R.id.tv_title);
        if (formDetails != null) {
            tvTitle.setText(formDetails.getTitle());
        }
        LinearLayout endDateLayout = dialog.findViewById(R.id.ll_end_date);
        LinearLayout calendarLayout = dialog.findViewById(R.id.ll_cal_main);
        ImageView ivStartDatePicker = dialog.findViewById(R.id.iv_fromDate);
        ImageView ivEndDatePicker = dialog.findViewById(R.id.iv_toDate);
        ivStartDatePicker.setColorFilter(context.getResources().getColor(R.color.black_light));
        ivEndDatePicker.setColorFilter(context.getResources().getColor(R.color.black_light));

        RelativeLayout rlSpeed = dialog.findViewById(R.id.rl_speed_limiter);
        RelativeLayout rlStoppage = dialog.findViewById(R.id.rl_stopage_limiter);

        startDateView = dialog.findViewById(R.id.tv_fromDate);
        quickFilterSpinner = dialog.findViewById(R.id.spn_quick_filter);
        endDateView = dialog.findViewById(R.id.tv_toDate);

        calendarLayout.setBackground(AppUtils.roundedBackground(Color.WHITE, 8, 0, Color.WHITE));

        // Registers this object as the click listener, so onClick switches on the view id.
        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);
        ivStartDatePicker.setOnClickListener(this);
        ivEndDatePicker.setOnClickListener(this);
        dialog.findViewById(R.id.btn_apply).setOnClickListener(this);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // setup quick filter spinner
        quickFilterItems = buildQuickFilterItems();
        if (restrictToFormDates) {
            quickFilterSpinner.setVisibility(View.GONE);
        }
        // The adapter gets its own copy of the list, while quickFilterItems stays as the lookup
        // for positions.
        GenericSpinnerAdapter quickFilterAdapter = new GenericSpinnerAdapter(new ArrayList<>(quickFilterItems), context, false, 0, false, true);
        quickFilterSpinner.setAdapter(quickFilterAdapter);

        // set selected item in quick filter spinner
        if (selectedQuickFilter != null) {
            // Selects the position of the preset key. If no item matches, the spinner keeps its
            // default position.
            int index = 0;
            for (KeyValueModel item : quickFilterItems) {
                if (selectedQuickFilter.equals(item.getKey())) {
                    quickFilterSpinner.setSelection(index);
                    break;
                }
                index++;
            }
        }

        // With hideSpeedFilter set, the speed row is neither shown nor hidden here and keeps its
        // layout visibility, but setupAdvancedFilters still wires its views.
        if (showAdvancedFilters) {
            if (!hideSpeedFilter) {
                rlSpeed.setVisibility(View.VISIBLE);
            }
            rlStoppage.setVisibility(View.VISIBLE);
            setupAdvancedFilters();
        } else {
            rlSpeed.setVisibility(View.GONE);
            rlStoppage.setVisibility(View.GONE);
        }

        // set initial dates
        if (restrictToFormDates) {
            // Form mode parses the saved texts; if either fails to parse, the calendars may be
            // null and the labels keep their layout text.
            if (startDateText != null && endDateText != null) {
                startDateView.setTextColor(context.getResources().getColor(R.color.black));
                endDateView.setTextColor(context.getResources().getColor(R.color.black));
                startCalendar = parseDate(startDateText);
                endCalendar = parseDate(endDateText);

                if (startCalendar != null && endCalendar != null) {
                    startDateView.setText(dateFormat.format(startCalendar.getTime()));
                    endDateView.setText(dateFormat.format(endCalendar.getTime()));
                }
            }
        } else {
            // The callback's Calendar objects are held by reference. Code here replaces
            // startCalendar and endCalendar with new instances and does not change the objects
            // themselves.
            if (start != null && end != null) {
                startCalendar = start;
                endCalendar = end;
                startDateView.setText(dateFormat.format(start.getTime()));
                endDateView.setText(dateFormat.format(end.getTime()));
            }
        }

        // Attached after the initial dates are set. Any selection event the spinner delivers from
        // here on runs applyQuickFilter, which can replace those dates.
        quickFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                KeyValueModel selectedItem = (KeyValueModel) parent.getItemAtPosition(position);
                applyQuickFilter(selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Built last so each picker opens on the date chosen just above, or on today.
        showStartDatePicker();
        showEndDatePicker();
    }

    /**
     * Builds the start picker without showing it; onClick shows it. A picked date goes straight
     * into startCalendar, or goes there after a time is picked.
     */
    private void showStartDatePicker() {

        Calendar initialDate = Calendar.getInstance();
        if (startCalendar != null) {
            initialDate = startCalendar;
        }
        startDatePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                int hrs, mts;
                // Starts the time picker at the current start's time, or at the time now when no
                // start exists.
                if (startCalendar != null) {
                    hrs = startCalendar.get(Calendar.HOUR_OF_DAY);
                    mts = startCalendar.get(Calendar.MINUTE);
                } else {
                    hrs = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    mts = Calendar.getInstance().get(Calendar.MINUTE);
                }

                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The new Calendar keeps the seconds and milliseconds of the moment of
                        // picking. For example, picking 09:30 at 14:05:42 gives 09:30:42.
                        startCalendar = Calendar.getInstance();
                        startCalendar.set(year, month, dayOfMonth, hourOfDay, minute);
                        setDateText(startDateView, startCalendar);
                    }
                }, hrs, mts, true);
                timePickerDialog.setTitle(AppUtils.localize(context, context.getResources().getString(R.string.select_time)));

                if (showTimePicker) {
                    timePickerDialog.show();
                } else {
                    // Date-only mode: set(year, month, day) leaves the current time of day in
                    // place, so no time dialog is shown and the date is stored at once.
                    startCalendar = Calendar.getInstance();
                    startCalendar.set(year, month, dayOfMonth);
                    setDateText(startDateView, startCalendar);
                }
            }
        }, initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH));

        // Form mode bounds the picker to the form's dates. The maximum is pushed to 23:59:59 on
        // the end date so that the whole last day stays selectable.
        if (restrictToFormDates) {
            if ((formDetails != null) && (formDetails.getStart() != null)) {
                // parseDate uses DateFormats.dateFormat here, because restrictToFormDates is true
                // on this branch.
                startDatePicker.getDatePicker().setMinDate(parseDate(formDetails.getStart()).getTimeInMillis());
            }
            if ((formDetails != null) && (formDetails.getEnd() != null)) {
                Calendar endString = parseDate(formDetails.getEnd());
                endString.set(Calendar.HOUR_OF_DAY, 23);
                endString.set(Calendar.MINUTE, 59);
                endString.set(Calendar.SECOND, 59);
                startDatePicker.getDatePicker().setMaxDate(endString.getTimeInMillis());
            }
        } else {
            if (limitToToday) {
                // The cap is the moment the picker is built, so it does not move forward while the
                // dialog stays open.
                startDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
            }
        }
    }

    /**
     * Mirrors showStartDatePicker, except that a picked end time is accepted only when a start
     * exists and comes strictly before it.
     */
    private void showEndDatePicker() {

        Calendar initialDate = Calendar.getInstance();
        if (endCalendar != null) {
            initialDate = endCalendar;
        }
        endDatePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                int hrs, mts;
                if (endCalendar != null) {
                    hrs = endCalendar.get(Calendar.HOUR_OF_DAY);
                    mts = endCalendar.get(Calendar.MINUTE);
                } else {
                    hrs = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    mts = Calendar.getInstance().get(Calendar.MINUTE);
                }

                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar pickedEnd = Calendar.getInstance();
                        pickedEnd.set(year, month, dayOfMonth, hourOfDay, minute);

                        // A rejected end shows a toast and leaves endCalendar and its label
                        // unchanged.
                        if (startCalendar != null) {
                            if (startCalendar.before(pickedEnd)) {
                                endCalendar = pickedEnd;
                                setDateText(endDateView, endCalendar);
                            } else {
                                ToastHelper.getInstance(context).showWithDuration(AppUtils.localize(context, context.getResources().getString(R.string.valid_date)), Toast.LENGTH_SHORT);
                            }
                        } else {
                            ToastHelper.getInstance(context).showWithDuration(AppUtils.localize(context, context.getResources().getString(R.string.enter_start_date)), Toast.LENGTH_SHORT);
                        }
                    }
                }, hrs, mts, true);
                timePickerDialog.setTitle(AppUtils.localize(context, context.getResources().getString(R.string.select_time)));

                if (showTimePicker) {
                    timePickerDialog.show();
                } else {
                    // The date-only path stores the end without comparing it to the start. Order
                    // is checked later by applyFilter.
                    endCalendar = Calendar.getInstance();
                    endCalendar.set(year, month, dayOfMonth);
                    setDateText(endDateView, endCalendar);
                }
            }
        }, initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH));

        // Uses the same form bounds as the start picker, so both ends stay inside the form's date
        // span.
        if (restrictToFormDates) {
            if ((formDetails != null) && (formDetails.getStart() != null)) {
                endDatePicker.getDatePicker().setMinDate(parseDate(formDetails.getStart()).getTimeInMillis());
            }
            if ((formDetails != null) && (formDetails.getEnd() != null)) {
                Calendar endString = parseDate(formDetails.getEnd());
                endString.set(Calendar.HOUR_OF_DAY, 23);
                endString.set(Calendar.MINUTE, 59);
                endString.set(Calendar.SECOND, 59);
                endDatePicker.getDatePicker().setMaxDate(endString.getTimeInMillis());
            }
        } else {
            if (limitToToday) {
                endDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
            }
        }
    }

    /**
     * Switches both the enabled state and the background drawable, so a disabled input looks
     * different as well as refusing edits.
     */
    private void setInputEnabled(boolean enable, EditText input) {
        if (enable) {
            input.setEnabled(true);
            input.setBackgroundResource(R.drawable.rounded_corner);
        } else {
            input.setEnabled(false);
            input.setBackgroundResource(R.drawable.rounded_corner_diff_custom);
        }
    }

    /**
     * Any manual pick marks the range as custom. Moving the spinner to CUSTOM only restyles the
     * labels in applyQuickFilter, so the picked dates survive.
     */
    private void setDateText(FontTextView input, Calendar date) {
        input.setText(dateFormat.format(date.getTime()));
        input.setTextColor(Color.BLACK);
        selectedQuickFilter = "CUSTOM";
        quickFilterSpinner.setSelection(findCustomIndex());
    }

    /**
     * Milliseconds are left as they were, so the result is 23:59:59 plus the original
     * milliseconds.
     */
    private void setEndOfDay(Calendar date) {
        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 59);
        date.set(Calendar.SECOND, 59);
    }

    /**
     * Milliseconds are left as they were; 14:35:12.345 becomes 00:00:00.345.
     */
    private void clearTime(Calendar date) {
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
    }

    /**
     * Order matters: the keys here are the ones applyQuickFilter switches on, and "CUSTOM" always
     * comes last. The optional entries shift the positions of the items that follow them.
     */
    private List<KeyValueModel> buildQuickFilterItems() {
        List<KeyValueModel> items = new ArrayList<>();
        items.add(new KeyValueModel("ALL", AppUtils.localize(context, context.getResources().getString(R.string.all_date))));
        items.add(new KeyValueModel("TODAY", AppUtils.localize(context, context.getResources().getString(R.string.today))));
        items.add(new KeyValueModel("YESTERDAY", AppUtils.localize(context, context.getResources().getString(R.string.yesterday))));
        if (includeFutureOptions) {
            items.add(new KeyValueModel("TOMORROW", AppUtils.localize(context, context.getResources().getString(R.string.tomorrow))));
        }
        items.add(new KeyValueModel("LAST_7_DAYS", AppUtils.localize(context, context.getResources().getString(R.string.last_7_days))));
        if (includeFutureOptions) {
            items.add(new KeyValueModel("NEXT_7_DAYS", AppUtils.localize(context, context.getResources().getString(R.string.next_7_days))));
        }
        items.add(new KeyValueModel("LAST_14_DAYS", AppUtils.localize(context, context.getResources().getString(R.string.last_14_days))));
        items.add(new KeyValueModel("PREVIOUS_MONTH", AppUtils.localize(context, context.getResources().getString(R.string.previous_month))));
        items.add(new KeyValueModel("THIS_MONTH", AppUtils.localize(context, context.getResources().getString(R.string.this_month))));
        items.add(new KeyValueModel("CUSTOM", AppUtils.localize(context, context.getResources().getString(R.string.custom))));
        return items;
    }

    /**
     * Gives the spinner position of "CUSTOM": 7 without the future options and 9 with them. Falls
     * back to 0, which is "ALL", when the list is empty or has no such key.
     */
    private int findCustomIndex() {
        int i = 0;
        if (quickFilterItems == null || quickFilterItems.isEmpty()) return 0;
        for (KeyValueModel item : quickFilterItems) {
            if (item.getKey().equals("CUSTOM")) return i;
            i++;
        }
        return 0;
    }

    /**
     * Turns a spinner key into a concrete range and rewrites both labels. Every preset works from
     * the current clock at the moment of selection.
     */
    private void applyQuickFilter(KeyValueModel kv) {
        selectedQuickFilter = kv.getKey();
        // Built again on every selection, so the callback gets the label of the chosen item along
        // with its key.
        selectedKeyValue = new KeyValue(kv.getKey(), kv.getValue());
        switch (kv.getKey()) {
            case "TODAY":
                startCalendar = Calendar.getInstance();
                clearTime(startCalendar);
                endCalendar = Calendar.getInstance();
                setEndOfDay(endCalendar);
                startDateView.setText(dateFormat.format(startCalendar.getTime()));
                endDateView.setText(dateFormat.format(endCalendar.getTime()));
                break;
            case "YESTERDAY":
                startCalendar = Calendar.getInstance();
                startCalendar.add(Calendar.DATE, -1);
                clearTime(startCalendar);
                endCalendar = Calendar.getInstance();
                endCalendar.add(Calendar.DATE, -1);
                setEndOfDay(endCalendar);
                startDateView.setText(dateFormat.format(startCalendar.getTime()));
                endDateView.setText(dateFormat.format(endCalendar.getTime()));
                break;
            case "TOMORROW":
                startCalendar = Calendar.getInstance();
                startCalendar.add(Calendar.DATE, 1);
                clearTime(startCalendar);
                endCalendar = Calendar.getInstance();
                endCalendar.add(Calendar.DATE, 1);
                setEndOfDay(endCalendar);
                startDateView.setText(dateFormat.format(startCalendar.getTime()));
                endDateView.setText(dateFormat.format(endCalendar.getTime()));
                break;
            // Seven full days that end yesterday and leave today out. On the 15th this gives the
            // 8th at 00:00 through the 14th at 23:59:59.
            case "LAST_7_DAYS":
                startCalendar = Calendar.getInstance();
                startCalendar.add(Calendar.DATE, -7);
                clearTime(startCalendar);
                endCalendar = Calendar.getInstance();
                endCalendar.add(Calendar.DATE, -1);
                setEndOfDay(endCalendar);
                startDateView.setText(dateFormat.format(startCalendar.getTime()));
                endDateView.setText(dateFormat.format(endCalendar.getTime()));
                break;
            // Seven days that start today; adding 6 days to the end counts today as day one, so on
            // the 15th it runs to the 21st at 23:59:59.
            case "NEXT_7_DAYS":
                startCalendar = Calendar.getInstance();
                clearTime(startCalendar);
                endCalendar = Calendar.getInstance();
                endCalendar.add(Calendar.DATE, 6);
                setEndOfDay(endCalendar);
                startDateView.setText(dateFormat.format(startCalendar.getTime()));
                endDateView.setText(dateFormat.format(endCalendar.getTime()));
                break;
            // Fourteen full days that end yesterday; on the 15th it gives the 1st through the
            // 14th.
            case "LAST_14_DAYS":
                startCalendar = Calendar.getInstance();
                startCalendar.add(Calendar.DATE, -14);
                clearTime(startCalendar);
                endCalendar = Calendar.getInstance();
                endCalendar.add(Calendar.DATE, -1);
                setEndOfDay(endCalendar);
                startDateView.setText(dateFormat.format(startCalendar.getTime()));
                endDateView.setText(dateFormat.format(endCalendar.getTime()));
                break;
            case "PREVIOUS_MONTH":
                startCalendar = Calendar.getInstance();
                // Calendar clamps the day when months change, so on 31 March this first lands on
                // the last day of February and then moves to February 1.
                startCalendar.add(Calendar.MONTH, -1);
                startCalendar.set(Calendar.DAY_OF_MONTH, 1);
                clearTime(startCalendar);
                endCalendar = Calendar.getInstance();
                endCalendar.add(Calendar.MONTH, -1);
                // getActualMaximum gives 28 or 29 for February, 30 or 31 for other months, so the
                // end falls on the real last day.
                endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                setEndOfDay(endCalendar);
                startDateView.setText(dateFormat.format(startCalendar.getTime()));
                endDateView.setText(dateFormat.format(endCalendar.getTime()));
                break;
            case "THIS_MONTH":
                // Adding 0 days changes nothing, so the end stays at the current moment, not at
                // the end of the day.
                endCalendar = Calendar.getInstance();
                endCalendar.add(Calendar.DATE, 0);
                startCalendar = Calendar.getInstance();
                // set keeps the current time of day, which clearTime then zeros, giving the first
                // of the month at midnight.
                startCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), 1);
                clearTime(startCalendar);
                startDateView.setText(dateFormat.format(startCalendar.getTime()));
                endDateView.setText(dateFormat.format(endCalendar.getTime()));
                break;
            case "ALL":
                // Clearing both ends sends applyFilter into its no-range branch, where "ALL" is
                // the only key it accepts.
                startCalendar = null;
                endCalendar = null;
                startDateView.setText(AppUtils.localize(context, context.getResources().getString(R.string.start_date)));
                endDateView.setText(AppUtils.localize(context, context.getResources().getString(R.string.end_date)));
                break;
            // Keeps the current dates and only restyles the labels. setDateText also lands here
            // after a manual pick.
            case "CUSTOM":
                startDateView.setBackgroundResource(R.drawable.rounded_corner);
                endDateView.setBackgroundResource(R.drawable.rounded_corner);
                startDateView.setTextColor(context.getResources().getColor(R.color.black));
                endDateView.setTextColor(context.getResources().getColor(R.color.black));
                break;
        }
    }

    /**
     * Form mode parses with DateFormats.dateFormat and otherwise with the ISO format. Returns a
     * Calendar in the default time zone, or null when parsing fails, after printing the stack
     * trace.
     */
    private Calendar parseDate(String date) {
        SimpleDateFormat format = restrictToFormDates ? DateFormats.dateFormat : DateFormats.isoDateFormat;
        Date startDate = null;
        try {
            startDate = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (startDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            return calendar;
        }
        return null;
    }


}
