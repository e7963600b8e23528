/*
 * Builds a full-screen Android dialog that creates, updates or shows a report definition. The
 * definition covers title, shared and scheduled flags, schedule frequency and hour, recipient
 * emails, date range, sub type, filter conditions with chosen values, and extra per-field
 * selections. onCreate binds and themes the widgets. With a report id it fetches the report
 * (request 2), and populateFromReport fills the form and, after posted delays, rebuilds the filter
 * state. The done button runs validateTitleAndSchedule, then validateDateAndSubType, then
 * submitReport, which sends request 1 (create) or 3 (update); onResponse then closes the dialog
 * and opens the detail screen. Filter state is held in two maps keyed by filter key: editDataMap
 * holds the chosen condition and selectedFilterMap holds the chosen values, and submission needs
 * both maps to have the same size. onProgress and onResponse share the request codes 0 to 3, which
 * must stay in step.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melromex.BaseActivity;
import com.melromex.ReportDetailActivity;
import com.melromex.adapter.MapSpinnerAdapter;
import com.melromex.adapter.StringSpinnerAdapter;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.DateFilterDialog;
import com.melromex.model.KeyValue;
import com.melromex.model.ReportCondition;
import com.melromex.model.ReportConfig;
import com.melromex.model.ReportDateFilter;
import com.melromex.model.ReportEditData;
import com.melromex.model.ReportFilters;
import com.melromex.model.ReportSelectFilter;
import com.melromex.model.ReportSubType;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.ListSelectListener;
import com.melromex.network.listener.ReportFilterListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.ReportCreate;
import com.melromex.response.GenericResponse;
import com.melromex.response.ReportGetResponse;
import com.melromex.response.ReportSelectFilterResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Besides being the form, the dialog receives callbacks from other components. DateFilterDialog
 * reports dates through the DateRangeFilterView methods, and ApiCaller results arrive through
 * onResponse. The filter value picker reports through onReportFiltersChanged, and the multi-select
 * for additional fields reports through onListSelected.
 */
public class ReportDialog extends Dialog implements DateRangeFilterView, View.OnClickListener, UploadView, ReportFilterListener, ListSelectListener {
    /**
     * Cast from the constructor context. It supplies resources, the fragment manager for confirm
     * dialogs, and the selection dialogs opened by showReportFilterDialog and
     * showMultiSelectDialog.
     */
    BaseActivity activity;
    private TrackApplication app;
    private TextView titleView;
    private ImageView doneButton;
    /**
     * Passed as the listener to every API call and helper dialog. It is set to null after the
     * dialog is dismissed following a successful create or update.
     */
    private ReportDialog self = this;
    private ProgressBar progressBar;
    private LinearLayout topContainer;
    private FontEditTextView titleEdit;
    private FlowLayout emailsLayout;
    private FontTextView dateRangeText;
    private CheckBox shareCheckBox, scheduleCheckBox;
    private LinearLayout hourLayout,selectFilterLayout;
    private RelativeLayout addEmailButton,filtersRow;
    private Spinner frequencySpinner, hourSpinner,subTypeSpinner;
    /**
     * Filter definitions of the sub type currently selected in the spinner. The list is refilled
     * on every sub type selection. Its size is compared with editDataMap to hide the filters row
     * once every filter has a condition.
     */
    private List<ReportFilters> filters = new ArrayList<>();
    List<String> emails = new ArrayList<>();
    /**
     * Values offered for the filter chosen in the add-filter dialog. They come either from the
     * filter's status list or, when the filter has a url, from request 0 (onResponse replaces this
     * list).
     */
    private List<ReportSelectFilter> selectFilters = new ArrayList<>();
    /**
     * Filter key mapped to the values the user picked for that filter. The ids of these values
     * become each condition's value list on submit.
     */
    Map<String,List<ReportSelectFilter>> selectedFilterMap=new HashMap<>();
    /**
     * Filter key mapped to the condition chosen for that filter. An entry is added when the
     * add-filter dialog is confirmed or when a loaded report is restored.
     */
    Map<String,ReportEditData> editDataMap=new HashMap<>();
    private OptionAdapter subTypeAdapter,conditionAdapter;
    private LinearLayout additionalLayout;
    /**
     * Scratch list used only while restoring a loaded report's conditions against its sub type's
     * filters.
     */
    private List<ReportFilters> subTypeFilters=new ArrayList<>();
    private Dialog emailDialog,filterDialog;
    /**
     * startDate and endDate hold yyyy-MM-dd strings set by the date callbacks. url is the value
     * source of the current filter, used by request 0. frequency holds the chosen frequency key,
     * or null while the placeholder is selected.
     */
    private String startDate=null,endDate=null,url=null,dateRangeKey,reportId=null,frequency=null;
    /**
     * A LinkedHashMap, so iteration order equals spinner order. The frequency listener and
     * populateFromReport both turn a spinner position into a key by walking this order.
     */
    private LinkedHashMap<String, String> frequencyMap = new LinkedHashMap<>();
    /**
     * Hour labels shown in the hour spinner. Index 0 is always the localized placeholder, and the
     * rest come from the report config.
     */
    private List<String> hourOptions = new ArrayList<>();
    private FlowLayout filterLayout;
    private List<ReportSubType> subTypes=new ArrayList<>();
    /**
     * Key of the filter being edited. It is shared by the add-filter dialog, the filter callbacks
     * and refreshSelectedFilterTags, and each of them overwrites it.
     */
    String currentFilterKey=null;
    /**
     * Holds the loaded report while restoring in edit or view mode, and is replaced by a fresh
     * request object in submitReport. The sub type listener clears it after using its additional
     * fields once.
     */
    private ReportCreate reportCreate;
    /**
     * Additional field key mapped to the chosen option keys, sent as the request's additional
     * field map. Empty lists are removed instead of being stored.
     */
    Map<String, List<String>> additionalValues=new HashMap<>();
    /**
     * null means create mode. true means the loaded report may be updated, and false means it is
     * shown read only. populateFromReport overwrites it with the server's flag.
     */
    private Boolean edit=false;
    /**
     * Additional field key mapped to the FlowLayout that shows its tags, so onListSelected can
     * redraw the matching section.
     */
    private Map<String, FlowLayout> additionalLayouts = new HashMap<>();

    /**
     * The window feature must be requested here, before onCreate calls setContentView, because
     * Android rejects requestFeature once content is set. The context must be a BaseActivity or
     * the cast fails.
     */
    public ReportDialog(Context context, String reportId, Boolean edit) {
        super(context, R.style.full_screen_dialog);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (BaseActivity) context;
        app = (TrackApplication) activity.getApplication();
        this.reportId = reportId;
        this.edit=edit;

    }

    /**
     * Handles the four clickable rows. The date row opens DateFilterDialog with the current key
     * and dates, and the picked range comes back through applyRangeWithKey or applyFullFilter. The
     * filters row opens the add-filter dialog in add mode (kind 0), but only when the selected sub
     * type defines filters.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_done:
                validateTitleAndSchedule();
                break;
            case R.id.rl_add_email:
                showAddEmailDialog();
                break;
            case R.id.rl_date_range:
                new DateFilterDialog(activity, self, dateRangeKey,startDate,endDate,edit);
                break;
            case R.id.rl_filters:
                if(!filters.isEmpty()) {
                    showAddFilterDialog(0);
                }
                break;

        }
    }

    /**
     * Inflates the layout, themes the header and form rows, and wires the listeners. The sub type
     * spinner is set up before any fetch, so subTypes is filled by the time populateFromReport
     * searches it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_report);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View view = findViewById(R.id.header_layout);

        doneButton = (ImageView) findViewById(R.id.iv_done);
        ImageView iv_home_logo = findViewById(R.id.iv_back_btn);
        iv_home_logo.setVisibility(View.VISIBLE);
        iv_home_logo.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        findViewById(R.id.btnHome).setVisibility(View.GONE);
        doneButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        doneButton.setOnClickListener(self);
        AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), view);
        titleView = (TextView) findViewById(com.facebook.stetho.R.id.title);
        // Gives the first header title. Update or view is shown when both a report id and an edit
        // flag were given, and create otherwise. populateFromReport later replaces the title using
        // the flag returned by the server.
        if(reportId!=null && edit!=null)
        {
            if(edit) {
                titleView.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_update)));
            }
            else{
                titleView.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_view)));
            }
        }
        else {
            titleView.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_create)));
        }
        AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getTitle(), titleView);
        findViewById(R.id.header_home_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.pb_loader);
        topContainer = (LinearLayout) findViewById(R.id.ll_top_container);
        titleEdit = (FontEditTextView) findViewById(R.id.et_title);
        RelativeLayout sharedView = (RelativeLayout) findViewById(R.id.rl_shared);
        RelativeLayout scheduledView = (RelativeLayout) findViewById(R.id.rl_schedule);
        frequencySpinner = (Spinner) findViewById(R.id.spn_report_freq);
        hourSpinner = (Spinner) findViewById(R.id.spn_hr_of_day);
        emailsLayout = (FlowLayout) findViewById(R.id.ll_emails);
        dateRangeText = (FontTextView) findViewById(R.id.tv_date_range);
        subTypeSpinner=(Spinner) findViewById(R.id.spn_sub_type);
        shareCheckBox = (CheckBox) findViewById(R.id.cb_shared);
        scheduleCheckBox = (CheckBox) findViewById(R.id.cb_schedule);
        final LinearLayout frequencyLayout = (LinearLayout) findViewById(R.id.ll_report_freq);
        hourLayout = (LinearLayout) findViewById(R.id.ll_hr_of_day);
        RelativeLayout dateRange = (RelativeLayout) findViewById(R.id.rl_date_range);
        dateRange.setOnClickListener(self);
        filtersRow=(RelativeLayout) findViewById(R.id.rl_filters);
        addEmailButton = (RelativeLayout) findViewById(R.id.rl_add_email);
        filtersRow.setOnClickListener(self);
        addEmailButton.setOnClickListener(self);
        selectFilterLayout=(LinearLayout) findViewById(R.id.ll_select_filter);
        additionalLayout=(LinearLayout) findViewById(R.id.ll_additional_list);
        ImageView date_img=(ImageView)findViewById(R.id.iv_date);
        date_img.setColorFilter(Color.BLACK);
        ImageView filter_img=(ImageView)findViewById(R.id.iv_filter);
        filter_img.setColorFilter(Color.BLACK);
        ImageView add_email_img=(ImageView)findViewById(R.id.iv_add_email);
        add_email_img.setColorFilter(Color.BLACK);

        // The config's isBg flag chooses which header color tints every form row. The same choice
        // is repeated in each themed section of this class.
        if (app.getConfig().getUi().isBg()) {
            titleEdit.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            sharedView.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            scheduledView.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            frequencySpinner.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            hourSpinner.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            emailsLayout.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            dateRange.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            subTypeSpinner.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            filtersRow.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            addEmailButton.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));

        } else {
            titleEdit.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            sharedView.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            scheduledView.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            frequencySpinner.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            hourSpinner.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            emailsLayout.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            dateRange.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            subTypeSpinner.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            filtersRow.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            addEmailButton.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        // Checking the box shows the frequency row and rebuilds the frequency and hour options.
        // The hour row stays hidden until a frequency other than the placeholder is picked.
        // Unchecking hides both rows but keeps their selections.
        scheduleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    frequencyLayout.setVisibility(View.VISIBLE);
                    setupSchedule();
                } else {
                    hourLayout.setVisibility(View.GONE);
                    frequencyLayout.setVisibility(View.GONE);
                }
            }
        });
        setupSubTypeSpinner();
        // In edit or view mode the form is only revealed by populateFromReport, after request 2
        // returns. In create mode it is shown at once.
        if (reportId != null) {
            onProgress(2);
        } else {
            topContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the value tags inside the add-filter dialog for currentFilterKey, or a hint when
     * none are chosen. filterLayout is assigned by showAddFilterDialog, so that dialog must have
     * been opened before this runs.
     */
    final void showSelectedFilterTags(){
        filterLayout.removeAllViews();
        if(selectedFilterMap!=null && selectedFilterMap.size()>0) {
            List<ReportSelectFilter> selectedFilters=selectedFilterMap.get(currentFilterKey);
            if (selectedFilters != null && selectedFilters.size() > 0) {
                List<ReportSelectFilter> selectedFiltersTags = new ArrayList<>();
                selectedFiltersTags.addAll(selectedFilters);
                // Tags are drawn from a copy of the chosen list. Each remove cross hands the tag
                // and the original list to ReportFilterRemover behind a confirm dialog.
                for (final ReportSelectFilter tag : selectedFiltersTags) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.item_geo_tag_listing, null);
                    TextView text = (TextView) view.findViewById(R.id.tv_geo_title);
                    text.setText(tag.getName());
                    ImageView cross = (ImageView) view.findViewById(R.id.iv_remove_geo);
                    filterLayout.addView(view);
                    cross.setOnClickListener(v -> {
                        ReportFilterRemover remover = new ReportFilterRemover(this, tag,selectedFilters);
                        ConfirmDialog.createConfirmWithLabel(remover, AppUtils.localize(activity,activity.getResources().getString(R.string.are_sure)),
                                AppUtils.localize(activity,activity.getResources().getString(R.string.confirm_detach)) + " " + tag.getName(), null).show(activity.getSupportFragmentManager(), AppUtils.localize(activity,activity.getResources().getString(R.string.confirm)));
                    });
                }
            } else {
                showEmptyHint(filterLayout);
            }
        }
        else {
            showEmptyHint(filterLayout);
        }
    }


    /**
     * Reuses one Dialog instance and returns early when it is already showing. The content view is
     * set again on every open, so the input starts empty.
     */
    private void showAddEmailDialog() {
        if (emailDialog != null && emailDialog.isShowing()) return;
        if (emailDialog == null) {
            emailDialog = new Dialog(activity);
            emailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        emailDialog.setContentView(R.layout.dialog_form_list_data);
        emailDialog.show();
        LinearLayout cancelButton = (LinearLayout) emailDialog.findViewById(R.id.ll_cancel);
        LinearLayout addView = (LinearLayout) emailDialog.findViewById(R.id.ll_add);
        FontTextView cancel = emailDialog.findViewById(R.id.tv_cancel);
        FontTextView add = emailDialog.findViewById(R.id.tv_add);
        FontEditTextView email = (FontEditTextView) emailDialog.findViewById(R.id.et_list_data);
        View divider = emailDialog.findViewById(R.id.view_divider);
        add.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.add)));
        String header = null;
        if (app.getConfig().getUi().isBg()) {
            header = app.getConfig().getUi().getColors().getHeader().getBg();
            email.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            divider.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            addView.setBackground(AppUtils.createButtonDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            cancelButton.setBackground(AppUtils.createButtonDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            header = app.getConfig().getUi().getColors().getHeader().getSlider();
            addView.setBackground(AppUtils.createButtonDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            cancelButton.setBackground(AppUtils.createButtonDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            email.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            divider.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        // Button labels turn white on a dark header color and black otherwise, so they stay
        // readable on the themed buttons.
        if (header != null && AppUtils.isDarkColor(Color.parseColor(header))) {
            cancel.setTextColor(Color.WHITE);
            add.setTextColor(Color.WHITE);
        } else {
            cancel.setTextColor(Color.BLACK);
            add.setTextColor(Color.BLACK);
        }
        cancelButton.setOnClickListener(v -> {
            emailDialog.dismiss();
        });
        addView.setOnClickListener(v -> {
            // Any non-empty text is appended as is, duplicates included. The keyboard state is
            // toggled, and the email row is redrawn with removable tags before the dialog closes.
            if (email.getText().length() > 0) {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                emails.add(email.getText().toString());
                showEmailTags(null);
                emailDialog.dismiss();
            }

        });

    }

    /**
     * Rebuilds the frequency map with a placeholder key at position 0, followed by the config's
     * entries in their map order. For config keys A and B the keys are placeholder, A, B, so
     * picking position 2 stores B.
     */
    private void setupSchedule() {
        frequencyMap.clear();
        frequencyMap.put("SCHEDULE FREQUENCY", AppUtils.localize(activity,activity.getResources().getString(R.string.rp_sch_freq)));
        if(app.getReportConfig()!=null && app.getReportConfig().getFrequency()!=null &&  app.getReportConfig().getFrequency().size()>0) {
            frequencyMap.putAll(app.getReportConfig().getFrequency());
        }
        final MapSpinnerAdapter frequencyAdapter = new MapSpinnerAdapter(frequencyMap, activity);
        frequencySpinner.setAdapter(frequencyAdapter);
        frequencyAdapter.notifyDataSetChanged();
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                frequency = null;
                // Position 0 is the placeholder. It clears frequency and hides the hour row, so
                // submitReport leaves the schedule fields unset.
                if (position == 0) {
                    hourLayout.setVisibility(View.GONE);
                } else {
                    hourLayout.setVisibility(View.VISIBLE);
                    frequency = frequencyMap.keySet().toArray(new String[frequencyMap.size()])[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        hourOptions.clear();
        hourOptions.add(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_sl_hr)));

        // Hour labels are used as the config supplies them. submitReport later parses the part
        // before the colon as a number.
        if(app.getReportConfig().getHours()!=null && app.getReportConfig().getHours().size()>0) {
            hourOptions.addAll(app.getReportConfig().getHours());
        }
        final StringSpinnerAdapter hourSelectAdapter = new StringSpinnerAdapter(hourOptions, activity);
        hourSpinner.setAdapter(hourSelectAdapter);
        hourSelectAdapter.notifyDataSetChanged();
        // Redraws the email tags with removable crosses, because null is never a read-only flag.
        showEmailTags(null);

    }


    /**
     * Builds a new ReportCreate from the widgets and current maps, then starts request 3 when a
     * report id exists and request 1 otherwise. Callers must have passed both validation steps.
     */
    private void submitReport() {
        reportCreate=new ReportCreate();
        reportCreate.setTitle(titleEdit.getText().toString().trim());
        reportCreate.setShared(shareCheckBox.isChecked());
        reportCreate.setScheduled(scheduleCheckBox.isChecked());

        Boolean valid = true;
        // Frequency, hour and emails are set whenever a frequency is picked and at least one email
        // exists. The placeholder hour is never null, so only a missing frequency or an empty
        // email list skips them.
        if (frequency == null || hourOptions.get(hourSpinner.getSelectedItemPosition()) == null) {
            valid = false;
        }
        if (emails==null || emails.size()==0) {
            valid = false;
        }
        if (valid) {
            reportCreate.setFrequency(frequency);
            String hourOfDay = hourOptions.get(hourSpinner.getSelectedItemPosition());
            // Keeps only the text before the colon and parses it as a number, so "14:00" gives 14
            // and a label without a colon is parsed whole.
            if (hourOfDay.indexOf(":") != -1) {
                hourOfDay = hourOfDay.substring(0, hourOfDay.indexOf(":"));

            }
            int hour = Double.valueOf(hourOfDay).intValue();
            reportCreate.setHourOfDay(hour);
            // Emails are sent as one comma-joined string. populateFromReport splits them on commas
            // again.
            reportCreate.setEmails(TextUtils.join(",", emails));
        }
        if(additionalValues!=null && !additionalValues.isEmpty()){
            reportCreate.setAdditionalField(additionalValues);
        }

        // The date type is sent as "custom" together with the yyyy-MM-dd strings chosen in the date
        // dialog, or as the loaded preset key when no dates were chosen. Note that the
        // ReportDateFilter constructor receives the end date first.
        reportCreate.setDateType(startDate==null && endDate==null && dateRangeKey!=null ? dateRangeKey : "custom");
        reportCreate.setCreatNRun(true);
        reportCreate.setDateFilter(new ReportDateFilter(endDate,startDate));

        // subTypes was used to build the spinner's adapter, so the spinner position indexes it
        // directly. Validation has already rejected position 0, the placeholder with a null key.
        ReportSubType reportSubType= subTypes.get(subTypeSpinner.getSelectedItemPosition());
        reportCreate.setSubType(reportSubType.getKey());
        // Conditions are sent only when both filter maps are non-empty and the same size. Each
        // condition takes its dimension, its filter key as dimension name, the chosen condition's
        // value as operation, and the ids of the values chosen for that key.
        if(editDataMap!=null && editDataMap.size()>0 && selectedFilterMap!=null && selectedFilterMap.size()>0) {
            if (selectedFilterMap.size() == editDataMap.size()) {
                List<ReportCondition> conditions = new ArrayList<>();
                for (Map.Entry<String, ReportEditData> entry : editDataMap.entrySet()) {
                    ReportCondition reportCondition = new ReportCondition();
                    ReportEditData reportEditData = entry.getValue();
                    if (reportEditData != null) {
                        reportCondition.setDimension(reportEditData.getFilterDimension());
                        reportCondition.setDimensionName(reportEditData.getFilterKey());
                        reportCondition.setOperation(reportEditData.getConditionName());
                        List<String> tags = new ArrayList<>();
                        List<ReportSelectFilter> selectFilters = selectedFilterMap.get(reportEditData.getFilterKey());
                        if (selectFilters != null && selectFilters.size() > 0) {
                            for (ReportSelectFilter filter : selectFilters) {
                                tags.add(filter.getId());
                            }
                        }
                        reportCondition.setValue(tags);
                        conditions.add(reportCondition);
                    }
                }
                reportCreate.setConditions(conditions);
            }

        }

        // The loading overlay shown here is hidden at the start of onResponse.
        AppUtils.showLoading(AppUtils.localize(activity,activity.getResources().getString(R.string.loading)),false,activity);

        if(reportId!=null)
        {
            onProgress(3);
        }
        else {
            onProgress(1);
        }

    }

    /**
     * Fills subTypes with a placeholder at index 0 followed by the config's sub types, then clears
     * all filter and additional-field state. The listener repeats that reset on every selection,
     * including the programmatic one made while restoring a report.
     */
    private void setupSubTypeSpinner(){
        if(app.getReportConfig()!=null && app.getReportConfig().getSubType()!=null) {
            subTypes.clear();
            subTypes.add(new ReportSubType(null,"SELECT SUB TYPE",AppUtils.localize(activity,activity.getResources().getString(R.string.rp_sl_sub_type))));
            subTypes.addAll(app.getReportConfig().getSubType());
            subTypeAdapter=new OptionAdapter(new ArrayList<Object>(subTypes),1);
            subTypeSpinner.setAdapter(subTypeAdapter);
            subTypeAdapter.notifyDataSetChanged();

            editDataMap.clear();
            selectedFilterMap.clear();
            filtersRow.setVisibility(View.GONE);
            currentFilterKey=null;
            url=null;
            additionalValues.clear();
            filters.clear();
            selectFilters.clear();
            selectFilterLayout.removeAllViews();
        }

        subTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection, placeholder included, discards chosen conditions, values and
                // additional selections. Changing the sub type therefore always starts the filters
                // over.
                ReportSubType reportSubType = (ReportSubType) parent.getItemAtPosition(position);
                filters.clear();
                editDataMap.clear();
                selectedFilterMap.clear();
                currentFilterKey=null;
                url=null;
                selectFilters.clear();
                additionalValues.clear();
                selectFilterLayout.removeAllViews();
                if(position==0){
                    filtersRow.setVisibility(View.GONE);
                    additionalLayout.removeAllViews();
                    additionalLayout.setVisibility(View.GONE);
                }
                else {
                    if (reportSubType.getFilter() != null) {
                        filters.addAll(reportSubType.getFilter());
                    }
                    // The filters row is shown in create mode (edit null) and in update mode, and
                    // hidden for read-only reports.
                    if(edit!=null){
                        if(edit){
                            filtersRow.setVisibility(View.VISIBLE);
                        }
                        else {
                            filtersRow.setVisibility(View.GONE);
                        }
                    }
                    else {
                        filtersRow.setVisibility(View.VISIBLE);
                    }

                    // A loaded report's additional values are applied only on the first
                    // non-placeholder selection. reportCreate is then cleared, so any later
                    // reselection starts with empty sections.
                    if(reportId!=null && reportCreate!=null && reportCreate.getAdditionalField()!=null && !reportCreate.getAdditionalField().isEmpty()) {
                        populateAdditionalFields(reportSubType, reportCreate.getAdditionalField());
                        reportCreate=null;
                    }
                    else {
                        populateAdditionalFields(reportSubType, null);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
    /**
     * Runs the first validation stage. The title must be non-empty, and when scheduling is checked
     * a frequency, an hour and at least one email are also required. Each failed check shows one
     * toast and stops.
     */
    private void validateTitleAndSchedule() {
        if(!titleEdit.getText().toString().isEmpty()) {
            if (scheduleCheckBox.isChecked()) {
                if (frequencySpinner != null && frequencySpinner.getSelectedItemPosition() != 0) {
                    if (hourSpinner != null && hourSpinner.getSelectedItemPosition() != 0) {
                        if(emails!=null && emails.size()>0) {
                           validateDateAndSubType();
                        }else{
                            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.rp_min_one_email)), Toast.LENGTH_SHORT);
                        }
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.rp_sl_hr_day)), Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.rp_sl_freq)), Toast.LENGTH_SHORT);
                }
            }
            else{
                validateDateAndSubType();
            }
        }
        else {
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.rp_title_empty)), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Runs the second stage. A date label must be showing and a sub type other than the
     * placeholder must be selected. The two filter maps must also match in size, so two conditions
     * with values for only one filter (sizes 2 and 1) show the correct-filter toast.
     */
    private void validateDateAndSubType()
    {
        if(dateRangeText.getText().length()>0) {
            if (subTypeSpinner != null && subTypeSpinner.getSelectedItemPosition() != 0) {
                if (editDataMap != null && selectedFilterMap != null) {
                    if (editDataMap.size() == selectedFilterMap.size()) {
                        submitReport();
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_sl_correct_filter)), Toast.LENGTH_SHORT);
                    }
                }
                else {
                    submitReport();
                }
            }
            else {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_pl_sl_sub_type)), Toast.LENGTH_SHORT);
            }
        }else{
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_pl_sl_date)), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Spinner adapter for the sub type, filter and condition lists. kind decides how each item is
     * cast and labelled: 0 is ReportConfig, 1 is ReportSubType, 2 is ReportFilters, and 3 is
     * KeyValue shown by its key. Both views draw position 0 in the hint color because every list
     * used here puts a placeholder there.
     */
    public class OptionAdapter extends BaseAdapter implements SpinnerAdapter {

        private List<Object> items;
        private int kind;

        public OptionAdapter(List<Object> items, int kind) {
            this.items = items;
            this.kind=kind;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // A new TextView is built on every call, and the supplied convertView is not reused.
            TextView txt = new TextView(activity);
            txt.setPadding((int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin));
            txt.setTextSize(15);
            txt.setGravity(Gravity.LEFT);
            if(kind==0){
                txt.setText(((ReportConfig) getItem(position)).getName());
            }
            else if(kind==1){
                txt.setText(((ReportSubType) getItem(position)).getName());
            }
            else if(kind==2){
                txt.setText(((ReportFilters) getItem(position)).getName());
            }
            else if(kind==3){
                // Condition items show their key. The condition placeholder is built with the
                // localized prompt as key, so it shows that prompt.
                txt.setText(((KeyValue) getItem(position)).getKey());
            }
            if (position == 0) {
                txt.setTextColor(activity.getResources().getColor(R.color.textHint));
            } else {
                txt.setTextColor(Color.BLACK);
            }
            txt.setBackgroundColor(activity.getResources().getColor(R.color.white));
            return txt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView txt = new TextView(activity);
            txt.setGravity(Gravity.LEFT);
            txt.setPadding((int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin));
            txt.setTextSize(15);
            // Only the closed spinner view carries the down-arrow drawable on its right.
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_circuler_arrow, 0);
            if(kind==0){
                txt.setText(((ReportConfig) getItem(position)).getName());
            }
            else if(kind==1){
                txt.setText(((ReportSubType) getItem(position)).getName());
            }
            else if(kind==2){
                txt.setText(((ReportFilters) getItem(position)).getName());
            }
            else if(kind==3){
                txt.setText(((KeyValue) getItem(position)).getKey());
            }
            if (position == 0) {
                txt.setTextColor(activity.getResources().getColor(R.color.textHint));
            } else {
                txt.setTextColor(Color.BLACK);
            }

            return txt;
        }
    }





    /**
     * Hides the loading overlay, then acts only when AppUtils.handleResponse accepts the response.
     * req is the code that onProgress passed to ApiCaller.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, final int req) {
        AppUtils.hideLoading(activity);
        if(AppUtils.handleResponse(this, requestInfo, response, activity, false, req)) {
            switch (req) {
                case 0:
                    // The response data is a list of lists, and only its first inner list becomes
                    // the new selectable values for the current filter.
                    ReportSelectFilterResponse filterResponse = (ReportSelectFilterResponse) response;
                    if(filterResponse.getData()!=null && filterResponse.getData().size()>0) {
                        selectFilters=new ArrayList<>();
                        selectFilters.addAll(filterResponse.getData().get(0));
                    }
                    break;
                case 1:
                    //Code For create Report
                    if(response!=null && response.getD()!=null)
                    {
                        if(self!=null && self.isShowing()) {
                            self.dismiss();
                            self=null;
                        }
                        Intent in = new Intent(activity, ReportDetailActivity.class);
                        in.putExtra("id", response.getD());
                        in.putExtra("title","");
                        activity.startActivity(in);
                        SharedFlags.enabled=true;
                    }
                    break;

                // Request 2 returns the stored report as a ReportCreate entity, which
                // populateFromReport uses to fill the form.
                case 2:
                    //Code For get Report
                    ReportGetResponse reportGetResponse=(ReportGetResponse) response;
                    if(reportGetResponse.getEntity()!=null) {
                        populateFromReport(reportGetResponse.getEntity());
                    }
                    break;
                case 3:
                    //Code For update Report
                    if(response!=null && reportId!=null)
                    {
                        if(self!=null && self.isShowing()) {
                            self.dismiss();
                            self=null;
                        }
                        Intent in = new Intent(activity, ReportDetailActivity.class);
                        in.putExtra("id", reportId);
                        in.putExtra("title","");
                        activity.startActivity(in);
                        SharedFlags.enabled=true;
                    }
                    break;
            }
        }
    }

    /**
     * The parameter shadows the field, and the delayed restore below captures the parameter. The
     * sub type listener clearing the field therefore does not affect that restore.
     */
    private void populateFromReport(ReportCreate reportCreate) {
        this.reportCreate=reportCreate;
        edit=reportCreate.getEdit();
        if(edit) {
            titleView.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_update)));
            titleEdit.setBackgroundColor(Color.LTGRAY);

        }
        else {
            titleView.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_view)));
        }
        topContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        titleEdit.setText(reportCreate.getTitle());
        // The title field is disabled in both update and view modes.
        titleEdit.setEnabled(false);
        shareCheckBox.setChecked(reportCreate.isShared());
        // Checking the schedule box here triggers its listener, which fills frequencyMap and
        // hourOptions. The frequency and hour matching below depends on those lists already being
        // built.
        scheduleCheckBox.setChecked(reportCreate.isScheduled());
        if(reportCreate.getFrequency()!=null){
            if(frequencyMap!=null && frequencyMap.size()>0) {
                int i = 0;
                // Converts the stored frequency key to a spinner position by counting through the
                // map in insertion order. Index 0 is the placeholder.
                for (Map.Entry<String, String> entry : frequencyMap.entrySet()) {
                    if (reportCreate.getFrequency().equals(entry.getKey().toString())) {
                        frequencySpinner.setSelection(i);
                        break;
                    }
                    i++;
                }
            }

        }
        // The stored hour is matched by building the label as hour plus ":00", so 9 matches only
        // "9:00" and not "09:00". An hour of 0 is skipped, leaving the placeholder selected.
        if(reportCreate.getHourOfDay()>0) {
            if(hourOptions!=null && hourOptions.size()>0) {
                int i = 0;
                for (String entry : hourOptions) {
                    if (entry.equals(reportCreate.getHourOfDay() + ":00")) {
                        hourSpinner.setSelection(i);
                        break;
                    }
                    i++;
                }
            }
        }
        if(reportCreate.getEmails()!=null)
        {
            emails.clear();
            // Splits the comma-joined email string back into a mutable list. When the report is
            // shared, the tags are drawn without remove crosses.
            emails= new ArrayList<>(Arrays.asList(reportCreate.getEmails().split(",")));
            showEmailTags(reportCreate.isShared());
        }
        // The date type is looked up among the employee's date range keys. Only "custom" restores
        // explicit start and end dates; any other match leaves them null, so submit sends the
        // preset key. With no match the label stays empty and validation later asks for a date.
        if(reportCreate.getDateType()!=null && app.getConfig().getEmployeeResponse()!=null && app.getConfig().getEmployeeResponse().getDateRange()!=null && app.getConfig().getEmployeeResponse().getDateRange().size()>0)
        {
            for (KeyValue dateRange:app.getConfig().getEmployeeResponse().getDateRange()) {
                if(reportCreate.getDateType().equals(dateRange.getKey())){
                    startDate=null;
                    endDate=null;
                    if(reportCreate.getDateType().equals("custom")){
                        startDate=reportCreate.getDateFilter().getStartDate();
                        endDate=reportCreate.getDateFilter().getEndDate();
                    }
                    dateRangeText.setText(dateRange.getValue());
                    dateRangeText.setTextColor(Color.BLACK);
                    dateRangeKey=dateRange.getKey();
                    break;
                }
            }
        }

        // The first delay waits before selecting the sub type. The second delay runs after the
        // spinner's listener has fired, which clears both filter maps, so the rebuilt maps are not
        // wiped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(reportCreate.getSubType()!=null && subTypes!=null && subTypes.size()>0)
                {
                    int i=0;
                    for (ReportSubType subType:subTypes) {
                        if(reportCreate.getSubType().equals(subType.getKey())){
                            subTypeSpinner.setSelection(i);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    subTypeFilters.clear();
                                    if(subType.getFilter()!=null) {
                                        subTypeFilters.addAll(subType.getFilter());
                                    }
                                    if(reportCreate.getConditions()!=null && reportCreate.getConditions().size()>0 && subTypeFilters!=null && subTypeFilters.size()>0) {
                                        for (ReportCondition reportCondition : reportCreate.getConditions()) {
                                            for (ReportFilters filter : subTypeFilters) {
                                                // A condition is tied to a filter whose key equals
                                                // its dimension name. The stored operation is
                                                // matched against the filter's operation values, and
                                                // the matching entry becomes the saved condition.
                                                if (reportCondition.getDimensionName().equals(filter.getKey())) {
                                                    for (KeyValue cond : filter.getOperation()) {
                                                        if (reportCondition.getOperation().equals(cond.getValue())) {
                                                            editDataMap.put(filter.getKey(), new ReportEditData(cond.getKey(), cond.getValue(), filter.getKey(), filter.getName(), filter.getDimension()));
                                                            break;
                                                        }
                                                    }
                                                }

                                            }
                                            List<ReportSelectFilter> tags=new ArrayList<>();
                                            if(reportCondition.getValue()!=null && reportCondition.getValue().size()>0) {
                                                // STATUS values are turned back into tags by
                                                // matching each stored value against every filter's
                                                // status entries. Other dimensions use the tags the
                                                // condition already carries.
                                                if(reportCondition.getDimensionName().equals("STATUS")){
                                                    for (ReportFilters filters:subTypeFilters) {
                                                        if(filters.getStatus()!=null && filters.getStatus().size()>0){
                                                            for (KeyValue keyValue:filters.getStatus()) {
                                                                for (String value:reportCondition.getValue()) {
                                                                    if(value.equals(keyValue.getValue())){
                                                                        tags.add(new ReportSelectFilter(keyValue.getValue(),keyValue.getKey(),true));
                                                                    }

                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                else {
                                                    tags.addAll(reportCondition.getSelectedFilters());
                                                }

                                            }
                                            // An entry is stored even when no tags were found. A
                                            // condition without a matching filter or operation
                                            // therefore leaves the maps with different sizes, and
                                            // submit stays blocked until that filter is reset.
                                            selectedFilterMap.put(reportCondition.getDimensionName(),tags);

                                        }
                                        // Passing the report's edit flag hides the reset buttons
                                        // and disables the cards when the report is read only.
                                        refreshSelectedFilterTags(reportCreate.getEdit());
                                    }
                                }
                            },400);
                            break;
                        }

                        i++;
                    }

                }
            }
        },400);

        // Read-only mode disables every input and hides the add-email row, the filters row and the
        // done button.
        if(!edit){
            shareCheckBox.setEnabled(false);
            scheduleCheckBox.setEnabled(false);
            frequencySpinner.setEnabled(false);
            hourSpinner.setEnabled(false);
            addEmailButton.setVisibility(View.GONE);
            filtersRow.setVisibility(View.GONE);
            subTypeSpinner.setEnabled(false);
            doneButton.setVisibility(View.GONE);
        }
        else {
            doneButton.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Sends the request matching a code that onResponse handles. 0 fetches the current filter's
     * values from url, 1 creates, 2 fetches the report, and 3 updates.
     */
    @Override
    public void onProgress(int req) {
        switch (req) {
            case 0:
                //Code For Select Filter
                ApiCaller.getInstance().fetchSelectFilters(self,app.getEmployee(),url,req);
                break;
            // SharedFlags.enabled is cleared before a create or update and set back only on a
            // successful response.
            case 1:
                // code For Create Report
                SharedFlags.enabled=false;
                ApiCaller.getInstance().createReport(self,reportCreate,app.getEmployee(),req);
                break;
            case 2:
                //Code For Get Report
                ApiCaller.getInstance().fetchReport(self,app.getEmployee(),reportId,req);
                break;
            case 3:
                //Code For update Report
                SharedFlags.enabled=false;
                ApiCaller.getInstance().updateReport(self,reportCreate,app.getEmployee(),reportId,req);
                break;
        }
    }

    @Override
    public void onRetry(int req) {

    }

    @Override
    public void onStart2() {

    }

    /**
     * Replaces the whole value list for the key, makes that key current, and redraws the tags in
     * the open add-filter dialog.
     */
    @Override
    public void onReportFiltersChanged(String key, List<ReportSelectFilter> selectFilters) {
        selectedFilterMap.put(key,selectFilters);
        self.currentFilterKey=key;
        showSelectedFilterTags();

    }

    /**
     * Opens the filter dialog in add mode (kind 0) or in edit mode for currentFilterKey (kind 1).
     * One Dialog is reused and returns early while showing, and its content view and listeners are
     * rebuilt on each open.
     */
    private void showAddFilterDialog(int kind) {
        if (filterDialog != null && filterDialog.isShowing()) return;
        if (filterDialog == null) {
            filterDialog = new Dialog(activity);
            filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        filterDialog.setContentView(R.layout.dialog_report_add_filter);
        filterDialog.show();
        filterDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Spinner filtersSpinner=(Spinner) filterDialog.findViewById(R.id.spn_filters);
        Spinner conditionSpinner=(Spinner) filterDialog.findViewById(R.id.spn_condition);
        filterLayout = (FlowLayout) filterDialog.findViewById(R.id.ll_add_filter);
        filterLayout.removeAllViews();
        RelativeLayout add_filter=(RelativeLayout) filterDialog.findViewById(R.id.rl_add_filter);
        ImageView add_filter_img=(ImageView)filterDialog.findViewById(R.id.iv_add_filter);
        View divider_view=filterDialog.findViewById(R.id.view_divider);
        ImageView back=(ImageView)filterDialog.findViewById(R.id.iv_back);
        ImageView done=(ImageView) filterDialog.findViewById(R.id.iv_done);
        done.setVisibility(View.VISIBLE);
        FontBoldTextView titleView=(FontBoldTextView) filterDialog.findViewById(R.id.tv_header_title);
        if(kind==0){
            titleView.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_add_filter)));
        }
        else {
            titleView.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_up_filter)));
        }
        if (app.getConfig().getUi().isBg()) {
            filtersSpinner.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            conditionSpinner.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            filterLayout.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            divider_view.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            add_filter_img.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            done.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            add_filter.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));

        } else {
            filtersSpinner.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            conditionSpinner.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            filterLayout.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            divider_view.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            add_filter_img.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            done.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            add_filter.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDialog.dismiss();
            }
        });
        List<Object> objectFilters=new ArrayList<>();
        // In add mode the list is a placeholder followed by the sub type's filters, minus any
        // filter that already has a condition. In edit mode it holds only the current filter at
        // position 0, and the spinner is locked.
        if(kind==0) {
            objectFilters.add(new ReportFilters(null, "SELECT FILTER", AppUtils.localize(activity,activity.getResources().getString(R.string.rp_sl_filter)), null, null, null));
            if (filters != null && filters.size() > 0) {
                objectFilters.addAll(filters);
                if(editDataMap!=null && editDataMap.size()>0) {
                    for (Map.Entry<String, ReportEditData> entry : editDataMap.entrySet()) {
                        if(entry.getKey()!=null){
                            for (ReportFilters reportFilter:filters) {
                                if(reportFilter.getKey().equals(entry.getKey().toString())){
                                    objectFilters.remove(reportFilter);
                                }
                            }

                        }
                    }
                }
            }
            filtersSpinner.setEnabled(true);
        }
        else{
            if(editDataMap!=null && editDataMap.size()>0 && currentFilterKey!=null){
                ReportEditData currentEdit=editDataMap.get(currentFilterKey);
                for (ReportFilters reportFilter:filters) {
                    if(currentEdit!=null && currentEdit.getFilterKey()!=null && reportFilter.getKey()!=null && reportFilter.getKey().equals(currentEdit.getFilterKey())){
                        objectFilters.add(reportFilter);
                    }
                }
            }
            filtersSpinner.setEnabled(false);
        }

        final OptionAdapter filtersAdapter = new OptionAdapter(new ArrayList<Object>(objectFilters),2);
        filtersSpinner.setAdapter(filtersAdapter);
        filtersAdapter.notifyDataSetChanged();

        // The condition list starts with just the placeholder and is rebuilt whenever a filter is
        // selected.
        List<KeyValue> conditions=new ArrayList<>();
        conditions.add(new KeyValue(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_sl_condition)),"SELECT CONDITION"));
        conditionAdapter=new OptionAdapter(new ArrayList<Object>(conditions),3);
        conditionSpinner.setAdapter(conditionAdapter);
        conditionAdapter.notifyDataSetChanged();
        filtersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a filter resets the condition spinner and rebuilds its options from
                // the filter's operations. In edit mode the saved condition is then reselected.
                ReportFilters reportFilter = (ReportFilters) parent.getItemAtPosition(position);
                conditionSpinner.setSelection(0);
                if(reportFilter!=null && reportFilter.getOperation()!=null){
                    conditions.clear();
                    conditions.add(new KeyValue(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_sl_condition)),"SELECT CONDITION"));
                    conditions.addAll(reportFilter.getOperation());
                    conditionAdapter=new OptionAdapter(new ArrayList<Object>(conditions),3);
                   conditionSpinner.setAdapter(conditionAdapter);
                    conditionAdapter.notifyDataSetChanged();
                    if(kind==1 && editDataMap!=null&& editDataMap.size()>0 && currentFilterKey!=null) {
                        ReportEditData currentEdit = editDataMap.get(currentFilterKey);
                        int ii=0;
                        int selection=0;
                        // position of the saved condition, after the "select" placeholder at 0
                        for (KeyValue keyValue:reportFilter.getOperation()) {
                            // If the saved condition matches the second operation, ii reaches 2
                            // and position 2 is selected. With no match the placeholder at 0 stays
                            // selected.
                            ii++;
                            if(currentEdit!=null && currentEdit.getConditionKey()!=null && keyValue.getKey()!=null && keyValue.getValue().equals(currentEdit.getConditionName())){
                                selection=ii;
                                break;
                            }
                        }
                        conditionSpinner.setSelection(selection);

                    }
                }
                // Values come from the filter's url through request 0, which fills selectFilters
                // only when the response arrives. Without a url they are built at once from the
                // filter's status entries.
                if(reportFilter!=null) {
                    selectFilters.clear();
                    currentFilterKey=reportFilter.getKey();
                    if(reportFilter.getUrl()!=null){
                        url=reportFilter.getUrl();
                        onProgress(0);
                    }
                    else {
                      if(reportFilter.getStatus()!=null && reportFilter.getStatus().size()>0){
                          for (KeyValue keyValue:reportFilter.getStatus()){
                              selectFilters.add(new ReportSelectFilter(keyValue.getValue(), keyValue.getKey(),false));
                          }
                      }

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Edit mode shows the values already chosen for the current filter, and add mode shows the
        // empty hint.
        if(kind==1){
            showSelectedFilterTags();
        }
        else {
            filterLayout.removeAllViews();
            showEmptyHint(filterLayout);
        }

        // Works only when values are available. Before opening the picker it marks as selected
        // every value whose id appears in the current filter's chosen list, and the picker answers
        // through onReportFiltersChanged.
        add_filter.setOnClickListener(v -> {
            if(selectFilters.size()>0) {
                List<ReportSelectFilter> selectedTags=new ArrayList<>();
                if(selectedFilterMap!=null && selectedFilterMap.size()>0){
                     selectedTags=selectedFilterMap.get(currentFilterKey);
                }
                for (ReportSelectFilter selectFilter:selectFilters) {
                    selectFilter.setSelected(false);
                }
                if(selectedTags!=null) {
                    for (ReportSelectFilter filter: selectedTags) {
                        for (ReportSelectFilter selectFilter:selectFilters) {
                            if(filter.getId().equals(selectFilter.getId())){
                                selectFilter.setSelected(true);
                            }

                        }
                    }
                }
                activity.showReportFilterDialog(currentFilterKey, selectFilters, self);
            }
        });

        done.setOnClickListener(v -> {
            int i=kind;
           // Invalid input is ignored silently. Add mode needs a real filter and condition plus at
           // least one chosen value. Edit mode needs position 0, its only filter, a real condition
           // and values. Otherwise the condition is saved under the filter key and the summary is
           // redrawn as editable.
           if(  (i==0 && (filtersSpinner.getSelectedItemPosition()==0 || conditionSpinner.getSelectedItemPosition()==0 || (selectedFilterMap.get(currentFilterKey)==null) || !selectedFilterMap.containsKey(currentFilterKey) || selectedFilterMap.get(currentFilterKey).isEmpty()))
                   || (i==1 && (filtersSpinner.getSelectedItemPosition()!=0 || conditionSpinner.getSelectedItemPosition()==0 || (selectedFilterMap.get(currentFilterKey)==null) || !selectedFilterMap.containsKey(currentFilterKey) || selectedFilterMap.get(currentFilterKey).isEmpty())))
           {}
            else{
                ReportFilters filters= (ReportFilters) filtersSpinner.getSelectedItem();
                KeyValue keyValue=(KeyValue) conditionSpinner.getSelectedItem();
                ReportEditData reportEditData= new ReportEditData(keyValue.getKey(),keyValue.getValue(),filters.getKey(),filters.getName(),filters.getDimension());
                editDataMap.put(filters.getKey(),reportEditData);
                refreshSelectedFilterTags(null);
                filterDialog.dismiss();
            }
        });


    }

    /**
     * Redraws the email row from a copy of the list. When read is true the remove crosses are
     * hidden, and an empty list shows a hint whose height is 40 dp, for example 80 px at density
     * 2.0.
     */
    private void showEmailTags(Boolean read) {
        emailsLayout.removeAllViews();
        if (emails.size() > 0) {
            List<String> emailTags2 = new ArrayList<>();
            emailTags2.addAll(emails);
            for (final String tag : emailTags2) {
                View view = LayoutInflater.from(activity).inflate(R.layout.item_geo_tag_listing, null);
                TextView text = (TextView) view.findViewById(R.id.tv_geo_title);
                text.setText(tag);
                ImageView cross = (ImageView) view.findViewById(R.id.iv_remove_geo);
                if(read!=null && read){
                    cross.setVisibility(View.GONE);
                }
                emailsLayout.addView(view);
                cross.setOnClickListener(new EmailRemoveListener(this,tag,read));
            }

        } else {
            TextView editScheduleText = new TextView(activity);
            editScheduleText.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_en_mul_email)));
            editScheduleText.setTextColor(activity.getResources().getColor(R.color.caldroid_darker_gray));
            editScheduleText.setGravity(Gravity.CENTER);
            editScheduleText.setPadding(10, 10, 10, 10);
            editScheduleText.setTextSize(15);
            int height = (int) (40 * (activity.getResources().getDisplayMetrics().density));
            editScheduleText.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
            emailsLayout.addView(editScheduleText);
        }

    }

    /**
     * Adds a centered hint label without clearing the layout first, so each caller removes the old
     * views itself.
     */
    private void showEmptyHint(FlowLayout layout) {
        TextView editScheduleText = new TextView(activity);
        editScheduleText.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.rp_sr_select)));
        editScheduleText.setTextColor(activity.getResources().getColor(R.color.caldroid_darker_gray));
        editScheduleText.setGravity(Gravity.CENTER);
        editScheduleText.setPadding(10, 10, 10, 10);
        editScheduleText.setTextSize(15);
        int height = (int) (40 * (activity.getResources().getDisplayMetrics().density));
        editScheduleText.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        layout.addView(editScheduleText);
    }

    /**
     * Rebuilds one summary card per filter that has a saved condition and at least one chosen
     * value. currentFilterKey is overwritten during the loop and ends at the last key in map
     * iteration order, so each card's handlers set it again before use.
     */
    void refreshSelectedFilterTags(Boolean read){
        selectFilterLayout.removeAllViews();
        if(selectedFilterMap!=null && selectedFilterMap.size()>0 && editDataMap!=null && editDataMap.size()>0){
            selectFilterLayout.setVisibility(View.VISIBLE);
            for (final Map.Entry<String,List<ReportSelectFilter>> entry: selectedFilterMap.entrySet()) {
                currentFilterKey=entry.getKey().toString();
                final List<ReportSelectFilter> selectedFilters=entry.getValue();
                ReportEditData reportEdit=editDataMap.get(entry.getKey().toString());
                if(reportEdit!=null && reportEdit.getFilterKey()!=null && reportEdit.getConditionKey()!=null) {
                    if(selectedFilters!=null && selectedFilters.size()>0) {
                        final View view = LayoutInflater.from(activity).inflate(R.layout.report_filter_tag, null);
                        FontTextView filterName = (FontTextView) view.findViewById(R.id.tv_filter_name);
                        FlowLayout filterLayout = (FlowLayout) view.findViewById(R.id.ll_filter_data);
                        LinearLayout container = (LinearLayout) view.findViewById(R.id.ll_container);
                        LinearLayout reset_container = (LinearLayout) view.findViewById(R.id.ll_reset);
                        ImageView reset_img = (ImageView) view.findViewById(R.id.iv_reset);
                        filterName.setText(reportEdit.getFilterName() + " ( " + reportEdit.getConditionKey() + " ) ");
                        showFilterTags(filterLayout, selectedFilters);
                        // read false (a read-only report) hides the reset button and disables the
                        // card. null and true leave both usable.
                        if(read!=null && !read){
                            reset_container.setVisibility(View.GONE);
                            container.setEnabled(false);
                        }
                        if (app.getConfig().getUi().isBg()) {
                            container.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
                            reset_img.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                            reset_container.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));

                        } else {
                            container.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                            reset_img.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                            reset_container.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                        }

                        // Tapping a card reopens the filter dialog in edit mode for that card's
                        // filter.
                        container.setOnClickListener(v -> {
                            currentFilterKey = entry.getKey().toString();
                            selectedFilterMap.remove(currentFilterKey);
                            selectedFilterMap.put(currentFilterKey, selectedFilters);
                            showAddFilterDialog(1);
                        });

                        // Reset asks for confirmation through DismissHandler after making this
                        // card's filter current.
                        reset_container.setOnClickListener(v -> {
                            currentFilterKey = entry.getKey().toString();
                            DismissHandler dismissHandler = new DismissHandler(this,read);
                            ConfirmDialog.createConfirmWithLabel(dismissHandler, AppUtils.localize(activity,activity.getResources().getString(R.string.are_sure)),
                                    AppUtils.localize(activity,activity.getResources().getString(R.string.confirm_detach)) + " " + reportEdit.getFilterName(), null).show(activity.getSupportFragmentManager(), AppUtils.localize(activity,activity.getResources().getString(R.string.confirm)));


                        });
                        selectFilterLayout.addView(view);
                    }

                }
            }

        }
        else{
            selectFilterLayout.setVisibility(View.GONE);
        }
        // The filters row hides once every filter of the sub type has a condition, for example 3
        // filters with 3 saved conditions. Otherwise it is shown unless the report is read only.
        if(filters.size()==editDataMap.size()){
            filtersRow.setVisibility(View.GONE);
        }
        else {
            if(read!=null) {
                if (read) {
                    filtersRow.setVisibility(View.VISIBLE);
                } else {
                    filtersRow.setVisibility(View.GONE);
                }
            }
            else {
                filtersRow.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Draws the chosen values as tags with the remove cross hidden, used inside the summary cards.
     */
    private void showFilterTags(FlowLayout layout, List<ReportSelectFilter> selectFilters) {
        layout.removeAllViews();
        if (selectFilters != null && selectFilters.size() > 0) {
            for (ReportSelectFilter filter : selectFilters) {
                View view = LayoutInflater.from(activity).inflate(R.layout.item_geo_tag_listing, null);
                TextView text = (TextView) view.findViewById(R.id.tv_geo_title);
                text.setText(filter.getName());
                ImageView cross = (ImageView) view.findViewById(R.id.iv_remove_geo);
                cross.setVisibility(View.GONE);
                layout.addView(view);
            }
        }
    }

    /**
     * Builds one section per additional field of the sub type and records its tag layout. Restored
     * ids are mapped to the config's full option list, and they are shown and stored only when
     * every id matched. With ids a and b where only a exists, that field stays empty.
     */
    private void populateAdditionalFields(ReportSubType reportSubType,Map<String, List<String>> additionalValueMap) {
        additionalLayouts.clear();
        additionalLayout.removeAllViews();
        if(reportSubType.getAdditionalField()!=null && !reportSubType.getAdditionalField().isEmpty()) {
            additionalLayout.setVisibility(View.VISIBLE);
            for (final KeyValue field: reportSubType.getAdditionalField()) {
                final View view = LayoutInflater.from(activity).inflate(R.layout.report_additional_view, null);
                FontTextView title = (FontTextView) view.findViewById(R.id.tv_title);
                FlowLayout additionalList = (FlowLayout) view.findViewById(R.id.ll_list);
                RelativeLayout addAdditional = (RelativeLayout) view.findViewById(R.id.rl_add);
                ImageView addImg=(ImageView) view.findViewById(R.id.iv_add);
                title.setText(field.getValue());
                if (app.getConfig().getUi().isBg()) {
                    additionalList.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
                    addAdditional.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
                    addImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                } else {
                    additionalList.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    addAdditional.setBackground(AppUtils.createBackgroundDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    addImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }
                additionalLayouts.put(field.getKey(),additionalList);
                // When restored values exist but none are stored for this field, the section gets
                // neither tags nor the empty hint.
                if(additionalValueMap!=null && !additionalValueMap.isEmpty()){
                    List<KeyValue> selectedTags=new ArrayList<>();
                    List<KeyValue> fullTag = app.getReportConfig().getAdditionalField().get(field.getKey());
                    if(additionalValueMap.get(field.getKey())!=null && !additionalValueMap.get(field.getKey()).isEmpty() && fullTag!=null && !fullTag.isEmpty()) {
                        for (String value : additionalValueMap.get(field.getKey())) {
                                for (KeyValue full : fullTag) {
                                    if (value.equals(full.getKey())) {
                                        selectedTags.add(full);
                                        break;
                                    }
                                }
                        }
                    }
                    if(additionalValueMap.get(field.getKey())!=null && additionalValueMap.get(field.getKey()).size()==selectedTags.size()) {
                        showAdditionalTags(additionalList, selectedTags, field.getKey());
                        additionalValues.put(field.getKey(), additionalValueMap.get(field.getKey()));
                    }
                }
                else {
                    showAdditionalTags(additionalList, null, field.getKey());
                }

                // Opens the multi-select with every option of this field and the ids chosen so
                // far. The result returns through onListSelected.
                addAdditional.setOnClickListener(v -> {
                    if(app.getReportConfig()!=null && app.getReportConfig().getAdditionalField()!=null && !app.getReportConfig().getAdditionalField().isEmpty()) {
                        activity.showMultiSelectDialog(app.getReportConfig().getAdditionalField().get(field.getKey()), additionalValues.get(field.getKey()), self, field);

                    }

                });
                additionalLayout.addView(view);
            }
        }
        else {
            additionalLayout.setVisibility(View.GONE);
            additionalValues.clear();
        }
    }

    /**
     * Draws a tag for each selected option and returns their keys in order. Each remove listener
     * holds the same selectedTags list and edits it in place. With no selection it drops an empty
     * stored entry for the field and shows the hint.
     */
    private List<String> showAdditionalTags(final FlowLayout layout, List<KeyValue> selectedTags,final String key) {
        layout.removeAllViews();
        List<String> tagsId = new ArrayList<>();
        List<KeyValue> additionalTags = new ArrayList<>();
        if (selectedTags != null && !selectedTags.isEmpty()) {
            additionalTags.addAll(selectedTags);
            for (final KeyValue tag : additionalTags) {
                View view = LayoutInflater.from(activity).inflate(R.layout.item_geo_tag_listing, null);
                TextView text = (TextView) view.findViewById(R.id.tv_geo_title);
                text.setText(tag.getValue());
                ImageView cross = (ImageView) view.findViewById(R.id.iv_remove_geo);
                tagsId.add(tag.getKey());
                layout.addView(view);
                cross.setOnClickListener(new AdditionalRemoveListener(this,selectedTags,tag,layout,key));
            }
        }else{
            if (additionalValues != null && !additionalValues.isEmpty()) {
                List<String> values=additionalValues.get(key);
                if(values==null || values.isEmpty()) {
                    additionalValues.remove(key);
                }
            }
            showEmptyHint(layout);
        }
        return tagsId;
    }
    /**
     * Draws the field's tags, and their ids replace whatever was stored for the field. An empty
     * selection removes the field, so an empty list is never submitted.
     */
    private void storeAdditionalTags(FlowLayout layout, List<KeyValue> selectedTags, String key) {
        // For example, removing the last tag yields an empty id list, which removes the field key
        // instead of storing an empty list.
        List<String> tagIds = showAdditionalTags(layout, selectedTags, key);
        if (tagIds.isEmpty()) {
            additionalValues.remove(key);
        } else {
            additionalValues.put(key, tagIds);
        }
    }

    @Override
    public void applyRange(Calendar startDate, Calendar endDate, String range, String ages, String tag) {

    }

    /**
     * Acts only when a range entry is supplied. Both calendars are formatted as yyyy-MM-dd, the
     * entry's value becomes the label, and the ages argument becomes the stored range key.
     */
    @Override
    public void applyRangeWithKey(Calendar startDate, Calendar endDate, String range, String rangeKey, String ages, KeyValue dateRange) {
        if(dateRange!=null)
        {
            this.startDate=null;
            this.endDate=null;
            this.startDate=new SimpleDateFormat("yyyy-MM-dd").format(startDate.getTime());
            this.endDate= new SimpleDateFormat("yyyy-MM-dd").format(endDate.getTime());;

            dateRangeText.setText(dateRange.getValue());
            dateRangeText.setTextColor(Color.BLACK);
            dateRangeKey=ages;
        }
    }
    /**
     * Applies a range the same way as applyRangeWithKey, except that the tag argument becomes the
     * stored range key.
     */
    @Override
    public void applyFullFilter(Calendar startDate, Calendar endDate, String range, String rangeKey, String ages, String ageKey, boolean useVotersFilter, boolean hasVoters, String tag, KeyValue dateRange) {
        if(dateRange!=null)
        {
            this.startDate=null;
            this.endDate=null;
            this.startDate=new SimpleDateFormat("yyyy-MM-dd").format(startDate.getTime());
            this.endDate= new SimpleDateFormat("yyyy-MM-dd").format(endDate.getTime());;
            dateRangeText.setText(dateRange.getValue());
            dateRangeText.setTextColor(Color.BLACK);
            dateRangeKey=tag;
        }

    }

    @Override
    public void applyKeyword(String keyword) {

    }

    /**
     * Always reports ready. The two date getters return null because this dialog passes its dates
     * to DateFilterDialog as strings in the constructor.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public Calendar getStartDate() {
        return null;
    }

    @Override
    public Calendar getEndDate() {
        return null;
    }

    @Override
    public void applyRangeWithParams(Calendar startDate, Calendar endDate, String ages, LinkedHashMap<String, Object> params) {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Stores the picked options for the named field and redraws its section, using the layout
     * registered by populateAdditionalFields.
     */
    @Override
    public void onListSelected(List<KeyValue> selectedTags, String additionalField) {
        storeAdditionalTags(additionalLayouts.get(additionalField), selectedTags, additionalField);

    }
    /**
     * Static listener holding its owner explicitly. A tap asks for confirmation and then removes
     * the email shown on the tag.
     */
    static class EmailRemoveListener implements View.OnClickListener {
        final ReportDialog owner;
        final String tag;
        final Boolean read;

        public EmailRemoveListener(ReportDialog owner, final String tag, Boolean read) {
            this.owner = owner;
            this.tag = tag;
            this.read = read;
        }

        @Override
        public void onClick(View v) {
            ConfirmDialog.createConfirmWithLabel(new EmailRemoveCallback(this), AppUtils.localize(owner.activity,owner.activity.getResources().getString(R.string.are_sure)),
                    AppUtils.localize(owner.activity,owner.activity.getResources().getString(R.string.confirm_detach)) + " " + tag, null).show(owner.activity.getSupportFragmentManager(), AppUtils.localize(owner.activity,owner.activity.getResources().getString(R.string.confirm)));

        }

        /**
         * Removal runs in onStop, and onStart does nothing. List.remove drops only the first equal
         * address, so duplicates disappear one per confirmation. The row is then redrawn with the
         * same read flag.
         */
        static  class EmailRemoveCallback implements ResultListener {
            final  EmailRemoveListener emailRemoveListener;

            EmailRemoveCallback(EmailRemoveListener emailRemoveListener) {
                this.emailRemoveListener = emailRemoveListener;
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                emailRemoveListener.owner.emails.remove(emailRemoveListener.tag);
                emailRemoveListener.owner. showEmailTags(emailRemoveListener.read);
            }
        }

    }
    /**
     * Holds the list shared with showAdditionalTags, the option to remove, the section layout and
     * the field key, so one confirmation can update both the tags and the stored ids.
     */
    static class AdditionalRemoveListener implements View.OnClickListener {
        final ReportDialog owner;
        final List selectedTags;
        final KeyValue filter;
        final FlowLayout layout;
        final String field;

        public AdditionalRemoveListener(ReportDialog owner, List selectedTags, KeyValue filter, FlowLayout layout, String field) {
            this.owner = owner;
            this.selectedTags = selectedTags;
            this.filter = filter;
            this.layout = layout;
            this.field=field;
        }

        @Override
        public void onClick(View v) {
            ConfirmDialog.createConfirmWithLabel(new AdditionalRemoveCallback(this), AppUtils.localize(owner.activity,owner.activity.getResources().getString(R.string.are_sure)),
                    AppUtils.localize(owner.activity,owner.activity.getResources().getString(R.string.confirm_detach)) + " " + filter.getValue(), null).show(owner.activity.getSupportFragmentManager(), AppUtils.localize(owner.activity,owner.activity.getResources().getString(R.string.confirm)));

        }

        static  class AdditionalRemoveCallback implements ResultListener {
            final  AdditionalRemoveListener location;

            AdditionalRemoveCallback(AdditionalRemoveListener location) {
                this.location = location;
            }

            @Override
            public void onStart() {

            }

            /**
             * Removes the option from the shared list, then redraws the section and replaces the
             * field's stored ids. Removing the last option drops the field entirely.
             */
            @Override
            public void onStop() {
                location.selectedTags.remove(location.filter);
                location.owner.storeAdditionalTags(location.layout, location.selectedTags, location.field);
            }
        }

    }




}
