/*
 * Shows a leave application form with two modes, chosen by the selected leave type. The regular
 * mode has a from/to date range, a full-day or half-day choice and a slot for half days; the
 * comp-off mode has a leave date and a past working date. initViews binds the views and builds the
 * leave-type drop-down and the apply-type radios. The date pickers write into the shared fromDate
 * and toDate fields, which both modes use. The submit button runs validateAndConfirm; once the
 * user confirms, submitLeave or submitCompOffLeave builds a request and calls onProgress with type
 * 0 or 1 to send it through ApiCaller, and onResponse resets the form on a handled reply.
 */
package com.melromex.fragment;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melromex.callbacks.ConditionSelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.helper.DateFormats;
import com.melromex.helper.DropDownHelperV1;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.ApplyLeaveRequest;
import com.melromex.request.CompOffApplyLeaveRequest;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontButton;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as the UploadView that ApiCaller is given as its callback, and as the click listener for
 * the date rows and the submit button; every listener and callback is registered through
 * selfFragment.
 */
public class LeaveApplyFragment extends BaseFragment implements UploadView,
        View.OnClickListener {

    private RelativeLayout daysSelectorLayout;
    private RelativeLayout slotSelectorLayout;
    private RelativeLayout toDateLayout;
    private RelativeLayout leaveDateLayout;
    private RelativeLayout slDateLayout;
    private RelativeLayout workingDateLayout;

    private FontTextView workingDateText;

    /**
     * Leave-type drop-down; its selected id goes into both request types, and its condition flag
     * picks the form mode.
     */
    private DropDownHelperV1 leaveTypeSelector;
    private FontEditTextView commentEdit;
    private FontTextView fromDateText;
    private FontTextView toDateText;
    private FontTextView leaveDateText;

    private FontTextView referenceText;
    private FontTextView workingDateRefText;
    private FontTextView leaveTypeRefText;

    private View connectivityErrorView;
    /**
     * Holds the from date in regular mode and the leave date in comp-off mode; null means nothing
     * is picked yet and stops submission in validateAndConfirm.
     */
    private Calendar fromDate;
    /**
     * Holds the to date in regular mode and the working date in comp-off mode; in regular mode the
     * from picker sets it to the same Calendar object as fromDate.
     */
    private Calendar toDate;

    /**
     * Collects the apply type and slot from the radio groups; it is never sent itself, because
     * submitLeave copies these values into pendingRequest.
     */
    private ApplyLeaveRequest leaveRequest;
    /**
     * Built fresh by submitLeave and read by onProgress for type 0.
     */
    private ApplyLeaveRequest pendingRequest;

    /**
     * Built by submitCompOffLeave and read by onProgress for type 1.
     */
    private CompOffApplyLeaveRequest compOffRequest;

    /**
     * True in comp-off mode, as set from the drop-down condition in onConditionSelected; it stays
     * null until that callback runs.
     */
    private Boolean isSlLeave;

    private LeaveApplyFragment selfFragment;

    public static Fragment newInstance() {
        LeaveApplyFragment f = new LeaveApplyFragment();
        return f;
    }

    @Override
    public void initViews() {
        // Restarts the shared id counter, so the radio buttons built below get ids counting from 1
        // each time the views are initialised.
        idCounter.set(1);
        this.leaveTypeSelector = new DropDownHelperV1(this.activity);
        // Must exist before buildApplyTypeRadios runs, because that method stores the default
        // FULL_DAY apply type into it.
        leaveRequest = new ApplyLeaveRequest();
        ((RelativeLayout) findView(R.id.rl_from_date)).setOnClickListener(selfFragment);
        workingDateRefText = (FontTextView) findView(R.id.tv_reff_working_date);
        referenceText = (FontTextView) findView(R.id.tv_reff);
        leaveDateLayout = (RelativeLayout) findView(R.id.rl_leave_dates_normal);
        slDateLayout = (RelativeLayout) findView(R.id.rl_sl_date);
        slDateLayout.setOnClickListener(selfFragment);
        leaveDateText = (FontTextView) findView(R.id.tv_leave_date);
        connectivityErrorView = findView(R.id.iv_connectivity_error);
        workingDateLayout = (RelativeLayout) findView(R.id.rl_working_date);
        workingDateLayout.setOnClickListener(selfFragment);
        workingDateText = (FontTextView) findView(R.id.tv_working_date);
        fromDateText = (FontTextView) findView(R.id.tv_from_date);
        toDateLayout = (RelativeLayout) findView(R.id.rl_to_date);
        toDateLayout.setOnClickListener(selfFragment);
        leaveTypeRefText = (FontTextView) findView(R.id.tv_reff_leave_type);
        toDateText = (FontTextView) findView(R.id.tv_to_date);
        commentEdit = (FontEditTextView) findView(R.id.et_comments);
        Button submitButton = (FontButton) findView(R.id.btn);
        submitButton.setOnClickListener(selfFragment);
        leaveDateText.setHint(AppUtils.localize(this.activity, getResources().getString(R.string.select_date)));
        workingDateText.setHint(AppUtils.localize(this.activity, getResources().getString(R.string.select_date)));
        daysSelectorLayout = (RelativeLayout) findView(R.id.rl_days_selector);
        slotSelectorLayout = (RelativeLayout) findView(R.id.rl_slot_selector);
        commentEdit.setBackground(AppUtils.getRoundedDrawable(Color.parseColor("#000000"), 10, 3, -1));
        // The isBg flag swaps the two header colours. When it is set, the header bg colour fills
        // the button and the slider colour is used for the text; otherwise the roles are reversed.
        // Color.parseColor throws if a config colour string is malformed.
        if (app.getConfig().getUi().isBg()) {
            submitButton.setBackground(AppUtils.getRoundedDrawable(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()), 15, 0,
                    Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg())));
            submitButton.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            submitButton.setBackground(AppUtils.getRoundedDrawable(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()), 15, 0,
                    Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider())));
            submitButton.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }
        buildApplyTypeRadios();
        LinearLayout leaveTypeContainer = (LinearLayout) findView(R.id.ll_leave_type);
        // Copies the configured leave types into a new list that is handed to the drop-down.
        ArrayList leaveTypes = new ArrayList<>(app.getConfig().getEmployeeResponse().getLeaveType());
        leaveTypeContainer.addView(leaveTypeSelector.createView(leaveTypes, "DROP_DOWN_APPLY_LEAVE", false,
                AppUtils.localize(activity, activity.getResources().getString(R.string.select_leave_type)), null, null,
                new ConditionSelectionCallback() {
                    @Override
                    public void onConditionSelected(String id, String name, String condition, int position) {
                        // the condition flag switches between the date range inputs and the leave / working date inputs
                        Boolean isCompOff = Boolean.valueOf(condition);
                        // Boolean.valueOf yields true only for the string "true" in any letter
                        // case; null or any other text selects regular mode.
                        selfFragment.isSlLeave = isCompOff;
                        // Comp-off mode shows the leave date and working date rows and hides the
                        // to date, normal leave date, apply-type and slot rows.
                        if (isCompOff) {
                            toDateLayout.setVisibility(View.GONE);
                            referenceText.setVisibility(View.GONE);
                            leaveDateLayout.setVisibility(View.GONE);
                            slDateLayout.setVisibility(View.VISIBLE);
                            workingDateRefText.setVisibility(View.VISIBLE);
                            workingDateLayout.setVisibility(View.VISIBLE);
                            daysSelectorLayout.setVisibility(View.GONE);
                            leaveTypeRefText.setVisibility(View.GONE);
                            slotSelectorLayout.setVisibility(View.GONE);
                        } else {
                            toDateLayout.setVisibility(View.VISIBLE);
                            referenceText.setVisibility(View.VISIBLE);
                            leaveDateLayout.setVisibility(View.VISIBLE);
                            slDateLayout.setVisibility(View.GONE);
                            workingDateRefText.setVisibility(View.GONE);
                            workingDateLayout.setVisibility(View.GONE);
                            daysSelectorLayout.setVisibility(View.VISIBLE);
                            leaveTypeRefText.setVisibility(View.VISIBLE);
                            slotSelectorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, false));
    }

    @Override
    protected void loadData() {

        // Each data load starts from an empty form with the drop-down cleared.
        resetLeaveForm();
    }

    /**
     * Clears the comment, the leave-type selection and all four date labels, and nulls both dates.
     * Unlike resetForm, it leaves the radio groups and the enabled state of the to-date row as
     * they are.
     */
    public void resetLeaveForm() {
        commentEdit.setText("");
        leaveTypeSelector.reset();
        fromDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.from_date)));
        fromDateText.setTextColor(getResources().getColor(R.color.textHint));

        toDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.to_date)));
        toDateText.setTextColor(getResources().getColor(R.color.textHint));

        workingDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.select_date)));
        workingDateText.setTextColor(getResources().getColor(R.color.textHint));

        leaveDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.select_date)));
        leaveDateText.setTextColor(getResources().getColor(R.color.textHint));

        fromDate = null;
        toDate = null;
    }

    /**
     * Runs on every apply-type change. It clears the dates and the comment but keeps the
     * leave-type selection, so a range picked under one apply type is never carried over to the
     * other.
     */
    private void resetFields() {

        fromDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.from_date)));
        leaveDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.select_date)));
        toDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.to_date)));

        fromDateText.setTextColor(getResources().getColor(R.color.textHint));
        leaveDateText.setTextColor(getResources().getColor(R.color.textHint));
        toDateText.setTextColor(getResources().getColor(R.color.textHint));

        workingDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.select_date)));
        workingDateText.setTextColor(getResources().getColor(R.color.textHint));
        commentEdit.setText("");
        commentEdit.setHint(AppUtils.localize(activity, getResources().getString(R.string.enter_comment)));
        fromDate = null;
        toDate = null;
    }

    /**
     * Runs after a successful submission. Besides what resetFields clears, it resets the
     * drop-down, rebuilds the apply-type radios with FULL_DAY checked, removes the slot radios and
     * re-enables the to-date row that half-day mode disables.
     */
    private void resetForm() {

        buildApplyTypeRadios();
        toDateLayout.setEnabled(true);

        slotSelectorLayout.removeAllViews();

        leaveTypeSelector.reset();
        fromDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.from_date)));
        leaveDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.select_date)));
        toDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.to_date)));

        fromDateText.setTextColor(getResources().getColor(R.color.textHint));
        leaveDateText.setTextColor(getResources().getColor(R.color.textHint));
        toDateText.setTextColor(getResources().getColor(R.color.textHint));

        workingDateText.setText(AppUtils.localize(activity, getResources().getString(R.string.select_date)));
        workingDateText.setTextColor(getResources().getColor(R.color.textHint));
        commentEdit.setText("");
        commentEdit.setHint(AppUtils.localize(activity, getResources().getString(R.string.enter_comment)));

        fromDate = null;
        toDate = null;
    }

    /**
     * Builds one radio per configured apply type; the map key becomes the tag that is stored in
     * leaveRequest, and the map value becomes the label.
     */
    private void buildApplyTypeRadios() {

        // Cleared first, so a rebuild from resetForm does not stack a second radio group.
        daysSelectorLayout.removeAllViews();

        RadioGroup rg = new RadioGroup(activity);
        rg.setOrientation(RadioGroup.HORIZONTAL);
        rg.setPadding(21, 0, 0, 0);

        // With no configured apply types the row stays empty, and leaveRequest keeps whatever
        // apply type it already had.
        if (app != null
                && app.getConfig() != null
                && app.getConfig().getEmployeeResponse() != null
                && app.getConfig().getEmployeeResponse().getLeaveApplyType() != null
                && !app.getConfig().getEmployeeResponse().getLeaveApplyType().isEmpty()) {

            for (Object o : app.getConfig().getEmployeeResponse().getLeaveApplyType().entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                RadioButton rdbtn = new RadioButton(activity);
                rdbtn.setText(entry.getValue().toString());
                // Each button needs a distinct id, because the change listener finds the checked
                // button by id.
                rdbtn.setId(nextViewId());
                rdbtn.setButtonDrawable(R.drawable.radio_btn_selector);
                rdbtn.setTextColor(getResources().getColor(R.color.black));
                rdbtn.setTag(entry.getKey());
                // FULL_DAY is matched case-insensitively and becomes the default choice. The
                // listener is attached only after this loop, so this initial check does not
                // trigger resetFields.
                if (entry.getKey().toString().equalsIgnoreCase("FULL_DAY")) {
                    rdbtn.setChecked(true);
                    leaveRequest.setApplyType(entry.getKey().toString());
                }
                rdbtn.setPadding(activity.iconPaddingLarge, activity.iconPaddingSmall, activity.iconPaddingLarge, activity.iconPaddingSmall);
                rg.addView(rdbtn);
            }

            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton rdbtn = group.findViewById(checkedId);
                    slotSelectorLayout.removeAllViews();

                    resetFields();

                    // HALF_DAY is compared case-sensitively against the tag. A half day gets slot
                    // radios and a locked to-date row, so its to date is the copy of the from date
                    // that the from picker sets.
                    if (rdbtn.getTag().toString().equals("HALF_DAY")) {
                        buildSlotRadios();
                        toDateLayout.setEnabled(false);
                    } else {
                        toDateLayout.setEnabled(true);
                    }
                    // Stored last, so leaveRequest always holds the tag of the checked button when
                    // submitLeave reads it.
                    leaveRequest.setApplyType(rdbtn.getTag().toString());
                }
            });

            daysSelectorLayout.addView(rg, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Builds two slot radios with keys 1 and 2, and makes slot 1 the default in leaveRequest.
     */
    private void buildSlotRadios() {
        Map<Integer, String> slots = new HashMap<>();
        slots.put(1, AppUtils.localize(activity, activity.getResources().getString(R.string.slot_first)));
        slots.put(2, AppUtils.localize(activity, activity.getResources().getString(R.string.slot_second)));

        RadioGroup rg = new RadioGroup(activity);
        rg.setOrientation(RadioGroup.VERTICAL);
        rg.setPadding(21, 0, 0, 0);
        // Always true, since the two entries are put just above.
        if (slots.size() > 0) {
            for (Map.Entry entry : slots.entrySet()) {
                RadioButton rdbtn = new RadioButton(activity);
                rdbtn.setText(entry.getValue().toString());
                rdbtn.setId(nextViewId());
                rdbtn.setButtonDrawable(R.drawable.radio_btn_selector);
                rdbtn.setTextColor(getResources().getColor(R.color.black));
                rdbtn.setTag(entry.getKey());
                // Slot 1 is checked and stored before the listener exists, so a half day submitted
                // without touching the slots uses slot 1.
                if ((int) entry.getKey() == 1) {
                    rdbtn.setChecked(true);
                    leaveRequest.setSlot((Integer) entry.getKey());
                }
                rdbtn.setPadding(activity.iconPaddingLarge, activity.iconPaddingSmall, activity.iconPaddingLarge, activity.iconPaddingSmall);
                rg.addView(rdbtn);
            }

            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton rdbtn = group.findViewById(checkedId);
                    // The tag holds the Integer map key, so this cast matches the value setSlot
                    // stored for the default.
                    leaveRequest.setSlot((Integer) rdbtn.getTag());
                }
            });

            slotSelectorLayout.addView(rg, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Static, so it is shared by every instance of this fragment; initViews resets it to 1.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    // generates view ids for the radio buttons, wrapping back to 1 after 0x00FFFFFF
    private int nextViewId() {
        int currentValue, newValue;
        // A compare-and-set loop reads the counter, computes the next value and retries if another
        // thread changed the counter in between. It returns the value read, not the new one. For
        // example, with the counter at 5 it returns 5 and leaves 6; at 0x00FFFFFF it returns
        // 0x00FFFFFF and stores 1. Ids above 0x00FFFFFF are left to aapt-generated resource ids,
        // as with View.generateViewId.
        do {
            currentValue = idCounter.get();
            newValue = currentValue + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
        } while (!idCounter.compareAndSet(currentValue, newValue));
        return currentValue;
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_apply_leave, container, false);

        // Stored here because every click listener and API callback is given selfFragment;
        // createView must run before initViews or those listeners are registered as null.
        selfFragment = this;

    }


    @Override
    public void onResponse(GenericResponse response, RequestInfo info,
                           int type) {
        // Hidden first, so the progress dialog opened by the submit methods closes whatever the
        // outcome.
        AppUtils.hideProgress(activity);

        // The form is reset and the lists refreshed only when AppUtils.handleResponse returns true
        // and the response is not null; otherwise the entered values stay for another try.
        if (AppUtils.handleResponse(selfFragment, this, info, response, activity, true, type)) {
            if (response != null) {
                resetForm();
                // Guards against the activity or its tabs fragment being gone when the reply
                // arrives.
                if (activity != null && activity.leaveTabsFragment != null) {
                    activity.leaveTabsFragment.refreshLeaveLists();
                }
            }
        }

    }

    /**
     * Checks, in order, the leave type, the first date, the second date and, for comp-off, that
     * the two days differ; the first failure shows a toast and stops. Only when every check passes
     * is the confirm dialog shown, and its onStop sends the request for the current mode.
     */
    private void validateAndConfirm() {

        if (leaveTypeSelector == null || leaveTypeSelector.getSelectedId() == null) {
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.plz_select_leave_cat)), Toast.LENGTH_SHORT);
            return;
        }

        if (fromDate == null) {
            if (isSlLeave) {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.select_leave_date)), Toast.LENGTH_SHORT);
            } else {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.select_from_date)), Toast.LENGTH_SHORT);
            }
            return;
        }

        if (toDate == null) {
            if (isSlLeave) {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.select_working_date)), Toast.LENGTH_SHORT);
            } else {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.select_end_date)), Toast.LENGTH_SHORT);
            }
            return;
        }

        // Compares the two dates as formatted strings, so only the day counts and not the time of
        // day. For example, a leave date and a working date on the same day at different hours are
        // rejected.
        if (isSlLeave && DateFormats.dateFormat.format(fromDate.getTime()).equalsIgnoreCase(DateFormats.dateFormat.format(toDate.getTime()))) {
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.working_date_cannot_equal_leave_date)), Toast.LENGTH_SHORT);
            return;
        }

        ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                                                 @Override
                                                 public void onStart() {

                                                 }

                                                 @Override
                                                 public void onStop() {
                                                     // isSlLeave is read when the dialog closes, so the
                                                     // mode at confirm time decides which request is
                                                     // built.
                                                     if (isSlLeave) {
                                                         submitCompOffLeave();
                                                     } else {
                                                         submitLeave();
                                                     }
                                                 }
                                             }, AppUtils.localize(activity, getResources().getString(R.string.are_sure)),
                AppUtils.localize(activity, getResources().getString(R.string.apply_leave)), null).show(activity.getSupportFragmentManager(), AppUtils.localize(activity, getResources().getString(R.string.confirm)));
    }

    /**
     * Opens on the current from date or on today, bounded by the configured leave range when one
     * is given.
     */
    private void showFromDatePicker() {
        Calendar cal = Calendar.getInstance();
        if (fromDate != null) {
            // Passes the stored Calendar itself, but only to read the initial year, month and day;
            // the listener builds a new Calendar, so the old one is not changed.
            cal = this.fromDate;
        }
        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        // Only year, month and day are set, so the time of day stays the moment
                        // the date was picked.
                        cal.set(year, monthOfYear, dayOfMonth);
                        fromDateText.setText(DateFormats.dateFormat
                                .format(cal.getTime()));
                        // The same date fills both the range label and the comp-off leave date
                        // label, since both rows write fromDate.
                        leaveDateText.setText(DateFormats.dateFormat
                                .format(cal.getTime()));
                        fromDateText.setTextColor(getResources()
                                .getColor(R.color.black));
                        leaveDateText.setTextColor(getResources()
                                .getColor(R.color.black));
                        fromDate = cal;
                        // Outside comp-off mode, including before any leave type is picked, the to
                        // date follows the from date. This gives a one-day range that the to
                        // picker can then extend, with toDate sharing the same Calendar object as
                        // fromDate.
                        if (!Boolean.TRUE.equals(isSlLeave)) {
                            toDateText.setText(DateFormats.dateFormat
                                    .format(cal.getTime()));
                            toDateText.setTextColor(getResources()
                                    .getColor(R.color.black));
                            toDate = cal;
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        // The leave range start and end are epoch milliseconds from the employee config; each
        // bound is applied only if it is present.
        if (app.getConfig().getEmployeeResponse().getLeaveRange() != null) {
            if (app.getConfig().getEmployeeResponse().getLeaveRange().getStart() != null) {
                Calendar min = Calendar.getInstance();
                min.setTimeInMillis(app.getConfig().getEmployeeResponse().getLeaveRange().getStart());
                dialog.getDatePicker().setMinDate(min.getTimeInMillis());
            }
            if (app.getConfig().getEmployeeResponse().getLeaveRange().getEnd() != null) {
                Calendar max = Calendar.getInstance();
                max.setTimeInMillis(app.getConfig().getEmployeeResponse().getLeaveRange().getEnd());
                dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
            }
        }
        // Removes the title bar and sets an empty title, leaving only the picker.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle("");
        dialog.show();
    }

    /**
     * Refuses to open before a from date exists, since that date becomes the picker's minimum.
     */
    private void showToDatePicker() {

        if (fromDate == null) {
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.select_from_date)), Toast.LENGTH_SHORT);
            return;
        }

        Calendar cal = Calendar.getInstance();
        if (toDate != null) {
            cal = this.toDate;
        }
        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, monthOfYear, dayOfMonth);
                        // toDate is assigned for every picked date, while the labels change only
                        // when Calendar.after reports it later than fromDate; that check compares
                        // full instants, time of day included.
                        toDate = cal;


                        if(toDate.after(fromDate)) {
                            toDateText.setText(DateFormats.dateFormat
                                    .format(cal.getTime()));
                            toDateText.setTextColor(getResources()
                                    .getColor(R.color.black));

                            // The working date label is updated as well, so both labels show the
                            // same toDate value.
                            workingDateText.setText(DateFormats.dateFormat
                                    .format(cal.getTime()));
                            workingDateText.setTextColor(getResources()
                                    .getColor(R.color.black));
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        // The minimum is the from date, so a range cannot end before it starts; only the
        // configured range end is applied as the maximum.
        dialog.getDatePicker().setMinDate(fromDate.getTimeInMillis());
        if (app.getConfig().getEmployeeResponse().getLeaveRange() != null) {

            if (app.getConfig().getEmployeeResponse().getLeaveRange().getEnd() != null) {
                Calendar max = Calendar.getInstance();
                max.setTimeInMillis(app.getConfig().getEmployeeResponse().getLeaveRange().getEnd());
                dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle("");
        dialog.show();

    }

    /**
     * Needs the leave date first; the working date can then be picked up to today.
     */
    private void showWorkingDatePicker() {
        if (fromDate == null) {
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, getResources().getString(R.string.select_leave_date)), Toast.LENGTH_SHORT);
            return;
        }

        Calendar cal = Calendar.getInstance();
        if (toDate != null) {
            cal = this.toDate;
        }
        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, monthOfYear, dayOfMonth);
                        toDate = cal;

                        // Calendar.equals compares the full instant and the calendar settings, so
                        // catching two dates on the same day is left to the string comparison in
                        // validateAndConfirm.
                        if(!toDate.equals(fromDate)) {
                            workingDateText.setText(DateFormats.dateFormat
                                    .format(cal.getTime()));
                            workingDateText.setTextColor(getResources()
                                    .getColor(R.color.black));

                            toDateText.setText(DateFormats.dateFormat
                                    .format(cal.getTime()));
                            toDateText.setTextColor(getResources()
                                    .getColor(R.color.black));
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        // A working date cannot lie in the future, because the maximum is the current time.
        dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle("");
        dialog.show();
    }

    /**
     * Builds pendingRequest from the radio choices in leaveRequest, the comment, both dates and
     * the leave type. It then shows a progress dialog and dispatches the request through
     * onProgress(0).
     */
    private void submitLeave() {

        pendingRequest = new ApplyLeaveRequest();

        if (leaveRequest != null && leaveRequest.getApplyType() != null) {
            pendingRequest.setApplyType(leaveRequest.getApplyType());

            // A slot is sent only for half days; any other apply type sends a null slot.
            if (leaveRequest.getApplyType().equals("HALF_DAY")) {
                pendingRequest.setSlot(leaveRequest.getSlot());
            } else {
                pendingRequest.setSlot(null);
            }
        }
        // The comment is set only when it has non-blank text, and in that case the untrimmed text
        // is sent.
        if (!commentEdit.getText().toString().trim().isEmpty()) {
            pendingRequest.setComment(commentEdit.getText().toString());
        }
        // Dates are sent as text in DateFormats.dateFormat; validateAndConfirm has already ensured
        // that both are non-null.
        pendingRequest.setFromS(DateFormats.dateFormat.format(fromDate
                .getTime()));
        pendingRequest
                .setToS(DateFormats.dateFormat.format(toDate.getTime()));
        pendingRequest.setLeaveTypeId(leaveTypeSelector.getSelectedId());

        AppUtils.showProgress(AppUtils.localize(activity, getResources().getString(R.string.please_wait)), false, activity);

        onProgress(0);
    }

    /**
     * Comp-off variant: fromDate is sent as the leave date and toDate as the work date, then
     * onProgress(1) sends the request.
     */
    private void submitCompOffLeave() {
        compOffRequest = new CompOffApplyLeaveRequest();
        if (!commentEdit.getText().toString().trim().isEmpty()) {
            compOffRequest.setComment(commentEdit.getText().toString());
        }
        compOffRequest.setDate(DateFormats.dateFormat.format(fromDate
                .getTime()));
        compOffRequest.setWorkDate(DateFormats.dateFormat.format(toDate
                .getTime()));
        compOffRequest.setLeaveTypeId(leaveTypeSelector.getSelectedId());

        AppUtils.showProgress(AppUtils.localize(activity, getResources().getString(R.string.please_wait)), false, activity);

        onProgress(1);
    }

    @Override
    public void onClick(View v) {

        // The from date row and the comp-off leave date row share one picker, because both edit
        // fromDate.
        switch (v.getId()) {
            case R.id.rl_from_date:
            case R.id.rl_sl_date:
                showFromDatePicker();
                break;
            case R.id.rl_to_date:
                showToDatePicker();
                break;
            case R.id.rl_working_date:
                showWorkingDatePicker();
                break;
            case R.id.btn:
                validateAndConfirm();

                break;
            default:
                break;
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onProgress(int type) {
        // Picks the request that the matching submit method built just before, and passes the type
        // to ApiCaller with selfFragment as the callback target; any other type sends nothing.
        switch (type) {
            case 0:
                // regular leave
                ApiCaller.getInstance().applyLeave(selfFragment, pendingRequest,
                        app.getEmployee(), type);
                break;
            case 1:
                // comp off leave
                ApiCaller.getInstance().applyCompOffLeave(selfFragment, compOffRequest,
                        app.getEmployee(), type);
                break;
        }
    }

    @Override
    public void showConnectError() {
        // Shows the connectivity error icon bound in initViews; removeConnectError hides it again.
        connectivityErrorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void removeConnectError() {
        connectivityErrorView.setVisibility(View.GONE);
    }

}
