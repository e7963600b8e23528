/*
 * Runs a leave-application form: the user picks an apply type, an optional half-day slot, a leave
 * type and a date range, then confirms and submits it to the server. Radio groups write the apply
 * type and slot into draftRequest, and the date pickers fill fromDate and toDate. On submit,
 * validateAndConfirm checks the inputs, and the confirm dialog calls sendLeaveRequest, which
 * builds request. onProgress then sends request through ApiCaller, and onResponse resets the form
 * and asks the host activity to refresh its leave list. createView must run before initViews,
 * because initViews uses activity and clickListener.
 */
package com.melromex.fragment.leave;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melromex.ManpowerDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.DropDownHelperV1;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.ApplyLeaveRequest;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontButton;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplyLeaveFragment extends BaseFragment implements UploadView, View.OnClickListener {

    /**
     * Static, so every instance of this fragment shares it; it seeds the ids given to the radio
     * buttons built at runtime.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    /**
     * Always this fragment once createView has run; it is used both as the click handler and as
     * the UploadView passed to ApiCaller.
     */
    private ApplyLeaveFragment clickListener;
    private ManpowerDetailActivity activity;
    private FontEditTextView commentInput;
    /**
     * Both dates stay null until a picker sets them, and validateAndConfirm refuses to submit
     * while either is null.
     */
    private Calendar fromDate;
    /**
     * The request last built by sendLeaveRequest; onProgress reads it when it makes the API call.
     */
    private ApplyLeaveRequest request;
    private Calendar toDate;
    private FontTextView fromDateText;
    private FontTextView toDateText;
    private DropDownHelperV1 leaveTypePicker;
    /**
     * The same pattern (two-digit day, two-digit month, four-digit year, separated by slashes)
     * formats both the on-screen labels and the date strings sent in the request.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private RelativeLayout daysSelector, slotSelector, toDateLayout;
    /**
     * Collects the apply type and slot from the radio listeners, independently of the date and
     * leave-type fields; sendLeaveRequest copies only those two values from it.
     */
    private ApplyLeaveRequest draftRequest;

    /**
     * The checks run in a fixed order (leave type, then from date, then to date), and only the
     * first missing value is reported in a toast.
     */
    private void validateAndConfirm() {
        if (leaveTypePicker != null && leaveTypePicker.getSelectedId() != null) {
            if (fromDate != null) {
                if (toDate != null) {
                    {
                        // Nothing is sent until the user confirms; the dialog's onStop callback is
                        // what triggers sendLeaveRequest.
                        ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onStop() {
                                sendLeaveRequest();
                            }
                        }, AppUtils.localize(activity, getResources().getString(R.string.are_sure)), AppUtils.localize(activity, getResources().getString(R.string.apply_leave)), null).show(activity.getSupportFragmentManager(), AppUtils.localize(activity, getResources().getString(R.string.confirm)));
                    }
                } else
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.select_end_date)), Toast.LENGTH_SHORT);
            } else
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.select_from_date)), Toast.LENGTH_SHORT);
        } else
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.plz_select_leave_cat)), Toast.LENGTH_SHORT);
    }

    private void sendLeaveRequest() {
        request = new ApplyLeaveRequest();
        // If no apply type was ever recorded (the config offered none), the request goes out
        // without an apply type or slot.
        if (draftRequest != null && draftRequest.getApplyType() != null) {
            request.setApplyType(draftRequest.getApplyType());
            // A slot only makes sense for a half day, so any other type sends a null slot even if
            // a slot was chosen earlier.
            if (draftRequest.getApplyType().equals("HALF_DAY")) {
                request.setSlot(draftRequest.getSlot());
            } else {
                request.setSlot(null);
            }
        }
        // A blank or whitespace-only comment is left unset; a non-blank one is sent untrimmed.
        if (!commentInput.getText().toString().trim().isEmpty()) {
            request.setComment(commentInput.getText().toString());
        }
        request.setFromS(dateFormat.format(fromDate.getTime()));
        request.setToS(dateFormat.format(toDate.getTime()));
        request.setLeaveTypeId(leaveTypePicker.getSelectedId());
        AppUtils.showProgress(AppUtils.localize(activity, getResources().getString(R.string.please_wait)), false, activity);
        // Request code 0 is passed to onProgress, which makes the actual network call; the
        // progress dialog shown just above is hidden in onResponse.
        onProgress(0);
    }

    private void showFromDatePicker() {
        // The dialog opens on the previously chosen from date if there is one, otherwise on today.
        Calendar currentDate = Calendar.getInstance();
        if (fromDate != null) {
            currentDate = fromDate;
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                fromDateText.setText(dateFormat.format(calendar.getTime()));
                toDateText.setText(dateFormat.format(calendar.getTime()));
                fromDateText.setTextColor(getResources().getColor(R.color.black));
                toDateText.setTextColor(getResources().getColor(R.color.black));
                // Choosing a from date also sets the to date to that same day, so a single-day
                // leave needs no second pick. Both fields then refer to the same Calendar object
                // until the to-date picker assigns a new one.
                fromDate = calendar;
                toDate = calendar;
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
        // The selectable range comes from the employee's configured leave range in epoch
        // milliseconds, and either bound may be absent.
        if (app.getConfig().getEmployeeResponse().getLeaveRange() != null) {
            if (app.getConfig().getEmployeeResponse().getLeaveRange().getStart() != null) {
                Calendar minCalendar = Calendar.getInstance();
                minCalendar.setTimeInMillis(app.getConfig().getEmployeeResponse().getLeaveRange().getStart());
                datePickerDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
            }
            if (app.getConfig().getEmployeeResponse().getLeaveRange().getEnd() != null) {
                Calendar maxCalendar = Calendar.getInstance();
                maxCalendar.setTimeInMillis(app.getConfig().getEmployeeResponse().getLeaveRange().getEnd());
                datePickerDialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());
            }
        }
        // Feature id 1 is Window.FEATURE_NO_TITLE; together with the empty title, it shows the
        // picker without a header.
        datePickerDialog.requestWindowFeature(1);
        datePickerDialog.setTitle("");
        datePickerDialog.show();
    }

    private void showToDatePicker() {
        // The to date can only be picked after a from date exists; otherwise a toast asks for the
        // from date first.
        if (fromDate != null) {
            Calendar currentDate = Calendar.getInstance();
            if (toDate != null) {
                currentDate = toDate;
            }
            DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, day);
                    // toDate is stored for any picked day, but the label is only updated when the
                    // new date is strictly after fromDate.
                    toDate = calendar;
                    if (toDate.after(fromDate)) {
                        toDateText.setText(dateFormat.format(calendar.getTime()));
                        toDateText.setTextColor(getResources().getColor(R.color.black));
                    }
                }
            }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
            // The lower bound is the chosen from date, not the configured range start, so the end
            // can never be set before the beginning.
            datePickerDialog.getDatePicker().setMinDate(fromDate.getTimeInMillis());
            if (app.getConfig().getEmployeeResponse().getLeaveRange() != null) {
                if (app.getConfig().getEmployeeResponse().getLeaveRange().getEnd() != null) {
                    Calendar maxCalendar = Calendar.getInstance();
                    maxCalendar.setTimeInMillis(app.getConfig().getEmployeeResponse().getLeaveRange().getEnd());
                    datePickerDialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());
                }
            }
            datePickerDialog.requestWindowFeature(1);
            datePickerDialog.setTitle("");
            datePickerDialog.show();
            return;
        }
        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.select_from_date)), Toast.LENGTH_SHORT);
    }

    // Hands out ids for dynamically created views, wrapping back to 1 after 0xFFFFFF.
    public static int nextViewId() {
        int expectedValue;
        int newValue;
        // A compare-and-set loop: if another thread changes the counter between get and set, the
        // loop retries. The method returns the value held before the increment. For example, at
        // 16777215 the next value would be 16777216, which is over the limit, so the counter
        // becomes 1 and 16777215 is returned.
        do {
            expectedValue = idCounter.get();
            newValue = expectedValue + 1;
            if (newValue > 16777215) {
                newValue = 1;
            }
        } while (!idCounter.compareAndSet(expectedValue, newValue));
        return expectedValue;
    }

    private void buildApplyTypeOptions() {
        // Clears any group from a previous build, so calling this again does not stack duplicate
        // radio groups.
        daysSelector.removeAllViews();
        RadioGroup daySelectorRadio = new RadioGroup(activity);
        daySelectorRadio.setOrientation(LinearLayout.HORIZONTAL);
        daySelectorRadio.setPadding(21, 0, 0, 0);
        // If the config has no apply types, no radio group is added and draftRequest keeps a null
        // apply type.
        if (app != null && app.getConfig() != null && app.getConfig().getEmployeeResponse() != null && app.getConfig().getEmployeeResponse().getLeaveApplyType() != null && app.getConfig().getEmployeeResponse().getLeaveApplyType().size() > 0) {
            for (Map.Entry<String, String> entry : app.getConfig().getEmployeeResponse().getLeaveApplyType().entrySet()) {
                RadioButton button = new RadioButton(activity);
                button.setText(entry.getValue().toString());
                button.setId(nextViewId());
                button.setButtonDrawable(R.drawable.radio_btn_selector);
                button.setTextColor(getResources().getColor(R.color.black));
                // The config map key becomes the tag that the listener and sendLeaveRequest
                // compare against, while the value is only the visible label.
                button.setTag(entry.getKey());
                if (entry.getKey().toString().equalsIgnoreCase("FULL_DAY")) {
                    // The button is checked before the listener is attached, so this default does
                    // not trigger a form reset; it is recorded in draftRequest directly instead.
                    button.setChecked(true);
                    draftRequest.setApplyType(entry.getKey().toString());
                }
                button.setPadding(activity.spacingLarge, activity.spacingSmall, activity.spacingLarge, activity.spacingSmall);
                daySelectorRadio.addView(button);
            }
            daySelectorRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton btn = group.findViewById(checkedId);
                    // Switching type always discards the slot group and every entered field, so
                    // dates and the leave type must be picked again.
                    slotSelector.removeAllViews();
                    resetForm();
                    // The tag is matched case-sensitively here, whereas the FULL_DAY default above
                    // is matched ignoring case.
                    if (btn.getTag().toString().equals("HALF_DAY")) {
                        buildSlotOptions();
                        // A disabled view does not fire its click listener, so for a half day the
                        // to date stays equal to the from date set by the from-date picker.
                        toDateLayout.setEnabled(false);
                    } else {
                        toDateLayout.setEnabled(true);
                    }
                    draftRequest.setApplyType(btn.getTag().toString());
                }
            });
            daysSelector.addView(daySelectorRadio, new RelativeLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Unlike clearFields, this also nulls both dates, so validation fails until new dates are
     * picked; it does not touch draftRequest.
     */
    private void resetForm() {
        leaveTypePicker.reset();
        fromDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.from_date)));
        toDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.to_date)));
        fromDateText.setTextColor(getResources().getColor(R.color.textHint));
        toDateText.setTextColor(getResources().getColor(R.color.textHint));
        commentInput.setText("");
        commentInput.setHint(AppUtils.localize(activity, getResources().getString(R.string.enter_comment)));
        fromDate = null;
        toDate = null;
    }

    /**
     * Offers two fixed slots keyed 1 and 2. It does not clear slotSelector itself, so callers must
     * empty it first, as the apply-type listener does.
     */
    private void buildSlotOptions() {
        Map<Integer, String> slotOptions = new HashMap<>();
        slotOptions.put(1, AppUtils.localize(activity, getResources().getString(R.string.slot_first)));
        slotOptions.put(2, AppUtils.localize(activity, getResources().getString(R.string.slot_second)));
        RadioGroup slotSelectorRadio = new RadioGroup(activity);
        slotSelectorRadio.setOrientation(LinearLayout.VERTICAL);
        slotSelectorRadio.setPadding(21, 0, 0, 0);
        if (slotOptions.size() > 0) {
            for (Map.Entry<Integer, String> entry : slotOptions.entrySet()) {
                RadioButton button = new RadioButton(activity);
                button.setText(entry.getValue().toString());
                button.setId(nextViewId());
                button.setButtonDrawable(R.drawable.radio_btn_selector);
                button.setTextColor(getResources().getColor(R.color.black));
                button.setTag(entry.getKey());
                // Slot 1 is the default and is written to draftRequest directly, because the
                // listener is attached only after this loop.
                if (entry.getKey() == 1) {
                    button.setChecked(true);
                    draftRequest.setSlot(entry.getKey());
                }
                button.setPadding(activity.spacingLarge, activity.spacingSmall, activity.spacingLarge, activity.spacingSmall);
                slotSelectorRadio.addView(button);
            }
            slotSelectorRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton btn = group.findViewById(checkedId);
                    // The tag was stored as the Integer map key, which is why the cast back to
                    // Integer holds.
                    draftRequest.setSlot((Integer) btn.getTag());
                }
            });
            slotSelector.addView(slotSelectorRadio, new RelativeLayout.LayoutParams(-1, -2));
        }
    }

    @Override
    public void initViews() {
        // Restarting the shared counter each time the views are built keeps the generated ids
        // small.
        idCounter.set(1);
        leaveTypePicker = new DropDownHelperV1(activity);
        // Must exist before buildApplyTypeOptions runs, because that method writes the default
        // apply type into it.
        draftRequest = new ApplyLeaveRequest();
        RelativeLayout fromDateSelector = findView(R.id.rl_from_date);
        fromDateText = findView(R.id.tv_from_date);
        toDateLayout = findView(R.id.rl_to_date);
        toDateText = findView(R.id.tv_to_date);
        commentInput = findView(R.id.et_comments);
        FontButton btnSubmit = findView(R.id.btn);
        btnSubmit.setOnClickListener(clickListener);
        daysSelector = findView(R.id.rl_days_selector);
        slotSelector = findView(R.id.rl_slot_selector);
        commentInput.setBackground(AppUtils.roundedBackground(Color.parseColor("#000000"), 10, 3, Color.WHITE));
        // The config flag decides which of the two header colours fills the button and which
        // colours its text. Color.parseColor throws if a configured colour string is malformed.
        if (app.getConfig().getUi().isBg()) {
            btnSubmit.setBackground(AppUtils.roundedBackground(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()), 15, 0, Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg())));
            btnSubmit.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            btnSubmit.setBackground(AppUtils.roundedBackground(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()), 15, 0, Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider())));
            btnSubmit.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }
        fromDateSelector.setOnClickListener(clickListener);
        toDateLayout.setOnClickListener(clickListener);
        buildApplyTypeOptions();
        LinearLayout layout = findView(R.id.ll_leave_type);
        // The leave types are copied into a new list before being handed to the dropdown helper.
        layout.addView(leaveTypePicker.createView(new ArrayList(app.getConfig().getEmployeeResponse().getLeaveType()), "DROP_DOWN_APPLY_LEAVE", false, AppUtils.localize(activity, activity.getResources().getString(R.string.select_leave_type)), null, null, null, false));
    }

    @Override
    protected void loadData() {
        clearFields();
    }

    /**
     * Resets only the visible fields; fromDate and toDate keep their values.
     */
    public void clearFields() {
        commentInput.setText("");
        leaveTypePicker.reset();
        fromDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.from_date)));
        fromDateText.setTextColor(getResources().getColor(R.color.textHint));
        toDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.to_date)));
        toDateText.setTextColor(getResources().getColor(R.color.textHint));
    }

    @Override
    public void onClick(View v) {
        // All three clickable views share this fragment as their listener, so clicks are routed by
        // view id.
        switch (v.getId()) {
            case R.id.btn:
                validateAndConfirm();
                return;
            case R.id.rl_from_date:
                showFromDatePicker();
                return;
            case R.id.rl_to_date:
                showToDatePicker();
                return;
            default:
                return;
        }
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_apply_leave, container, false);
        clickListener = this;
        // The cast ties this fragment to ManpowerDetailActivity and throws if it is hosted
        // elsewhere; the result is also used for refreshLeaveList and getDataId.
        activity = (ManpowerDetailActivity) getActivity();
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo error, int requestCode) {
        // The progress dialog is hidden on every response, success or not.
        AppUtils.hideProgress(activity);
        // The form is reset and the leave list refreshed only when handleResponse reports success
        // and a response body exists.
        if (AppUtils.handleResponse( this, error, response, activity, true, requestCode) && response != null) {
            resetForm();
            activity.refreshLeaveList();
        }
    }

    @Override
    public void onProgress(int requestCode) {
        // Sends the prepared request with this fragment as the callback that receives onResponse;
        // if the activity is already gone, a null data id is passed.
        ApiCaller.getInstance().applyLeave(clickListener, request, app.getEmployee(), activity != null ? activity.getDataId() : null, requestCode);
    }
}
