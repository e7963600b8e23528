/*
 * A full-screen dialog that creates a team task, or opens an existing one for update or read-only
 * viewing. onCreate binds and themes the views and then picks a mode: create at once, fetch
 * details for a given task, or first fetch the task by id. Each numbered request starts in
 * onProgress and its reply comes back to onResponse, which fills the views, rebuilds form fields,
 * or refreshes the owning fragment and closes. Selection dialogs report back through listener
 * callbacks that write the shared selection fields. Saving runs submitTask, then validateAndSave,
 * then the form renderer's submit, and saveTask finally builds and sends the request from
 * onFollowUpLocated.
 */
package com.melromex.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.melromex.BaseActivity;
import com.melromex.adapter.GenericSpinnerAdapter;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.FollowUpSaveCallback;
import com.melromex.callbacks.KeyValueCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.fragment.teamtask.TeamTaskFragment;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.ApiURL;
import com.melromex.model.Customer;
import com.melromex.model.FollowUp;
import com.melromex.model.FormDetails;
import com.melromex.model.Interval;
import com.melromex.model.IntervalRange;
import com.melromex.model.KeyValue;
import com.melromex.model.KeyValueModel;
import com.melromex.model.MapModel;
import com.melromex.model.Place;
import com.melromex.model.StageData;
import com.melromex.model.Task;
import com.melromex.model.TaskTime;
import com.melromex.model.TaskType;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.EntitySelectListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.CreateTeamTaskRequest;
import com.melromex.response.FormDetailResponse;
import com.melromex.response.GenericResponse;
import com.melromex.response.TaskActionsList;
import com.melromex.response.TaskDetailResponse;
import com.melromex.response.TaskTeamResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontButton;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TaskDialog extends FullScreenDialog implements EntitySelectListener, UploadView, View.OnClickListener, FollowUpLocationCallback {

    /**
     * Task type picked by the user or rebuilt from a loaded task. Its id becomes the request's
     * form id in saveTask, and validateAndSave blocks saving while the type or its id is null.
     */
    private TaskType taskType;
    /**
     * Employee the task is assigned to, filled by onCreate's selection callback or by
     * populateFields. saveTask sends its id as the asset id.
     */
    private Customer assignedCustomer;

    private LinearLayout dateLayout, buttonLayout, referenceStatusLayout, addMoreFieldsLayout, typeView, headerLayout, middleView,formDetailsLayout, startDateLayout, endDateLayout;

    private Spinner prioritySpinner, frequencySpinner, intervalSpinner;
    /**
     * Priority chosen in the spinner. It is null while the placeholder at position 0 is selected,
     * and validateAndSave rejects a null or empty value.
     */
    private String priority = null;

    private FontTextView startDateText, endDateText, addMoreFieldsText, assignToText, taskTypeText, placeNameText, contactNameText, taskActionText, placeHeadingText;

    private FontBoldTextView formHeaderText;

    private RelativeLayout addressBox,disableDateLayout;

    private Place selectedPlace;
    private Customer selectedCustomer;
    private TextView headerTitle;
    private FontEditTextView addressEdit, descriptionEdit, titleEdit;
    private ScrollView scrollContainer;
    /**
     * Start and end of the task. The start is required to save; the end is optional. When the end
     * is set through the end picker, it is kept strictly after the start.
     */
    private Calendar startCalendar,endCalendar;

    private CheckBox repeatCheckBox;

    /**
     * Interval choices for the frequency currently selected, with a placeholder of key 0 at index
     * 0. saveTask reads this list by the interval spinner's position, so it must keep the same
     * order as that spinner's adapter.
     */
    private List<IntervalRange> intervalRanges = new ArrayList<>();
    /**
     * Frequencies from the employee config with a placeholder at index 0. saveTask indexes this
     * list by the frequency spinner's position, and populateFields matches it against the task's
     * stored interval.
     */
    private List<Interval> intervals = new ArrayList<>();
    /**
     * Extra key/value rows: each entry maps a row's key edit to its value edit. Insertion order is
     * kept, so rows are read in the order they were added. Deleting a row removes its key edit
     * from this map.
     */
    private LinkedHashMap<FontEditTextView,FontEditTextView> customFields = new LinkedHashMap<>();

    /**
     * Builds, validates and submits the task form's dynamic fields, and supplies their serialized
     * values to saveTask.
     */
    private FormFieldRenderer formRenderer;

    private FormDialog formPopup;


    private ProgressBar loaderBar;

    /**
     * Request being assembled. submitTask replaces it with a fresh one, collectInfoFields writes
     * custom rows into it, and saveTask rebuilds it in full before create or update sends it.
     */
    private CreateTeamTaskRequest teamTaskRequest;

    private ImageView actionsIcon, downloadIcon, chatIcon, addButton,contactArrow,placeArrow,taskTypeArrow,assignToArrow,priorityArrow;

    /**
     * selectedContact is the contact of the chosen customer. selectedKeyValue is the chosen lead
     * when the data type is EMP_LEADS.
     */
    private KeyValue selectedContact, selectedKeyValue;
    /**
     * Set when the chosen customer carries contacts. While it is true, validateAndSave requires a
     * contact that has a key.
     */
    private boolean contactFromCustomer;

    private TaskChatDialog notePopup;

    /**
     * Kind of entity the task is linked to; the shown code uses PLACE, CUSTOMER, EMP_LEADS and
     * NONE. It decides which picker the place row opens, which validation message appears and
     * which id saveTask sends. A form response can replace it with whatever value that response
     * carries.
     */
    private String dataType = "PLACE";

    /**
     * taskId identifies a task to fetch when no Task object is given. formId is the form whose
     * fields are loaded; it is updated by task type selection and by responses.
     */
    private String taskId,formId = null;

    /**
     * Becomes false once a loaded task turns out not to be editable. Custom rows created
     * afterwards are locked and have no delete button.
     */
    private boolean editable = true;

    /**
     * Holds pending stage payloads keyed by request code. Stage buttons store their payload under
     * 8, and onProgress(8) reads that entry back.
     */
    private Map<Integer,Object> stageDataMap = new HashMap<>();

    private Task task;

    private RelativeLayout containerLayout, descriptionBox;

    private TeamTaskFragment fragment;

    /**
     * Refers to the dialog itself for use inside anonymous listeners, where this would mean the
     * listener instead.
     */
    private TaskDialog self = this;

    private BaseActivity activity;

    private TrackApplication app;

    /**
     * The context is cast straight to BaseActivity, so any other context type throws
     * ClassCastException. A non-null task opens that task, a taskId alone fetches the task first,
     * and both null mean a new task is created.
     */
    public TaskDialog(Context context, Task task,String taskId, TeamTaskFragment fragment){
        super(context, true);
        // The feature is requested here, before onCreate sets the content view, because Android
        // only accepts feature requests before content is added.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.activity = (BaseActivity)context;

        this.app = (TrackApplication) activity.getApplication();

        this.task = task;
        this.fragment = fragment;

        this.taskId = taskId;

        // The renderer receives this dialog as its listener, so form events come back through the
        // callbacks implemented below.
        formRenderer = new FormFieldRenderer(activity,self);
    }

    /**
     * Copies complete custom rows into the request's info map and reports whether every row had
     * both a key and a value. Incomplete rows are skipped without stopping the loop, and the
     * partial map is still stored. Example: rows (Floor, 3) and (empty, x) give info {Floor=3} and
     * return false. When two rows share a key, the later row's value wins. With no request or no
     * rows it returns true and changes nothing.
     */
    private boolean collectInfoFields(){

        HashMap<String,String> info = new HashMap<>();

        if(teamTaskRequest != null && customFields != null && customFields.size() > 0){
            Iterator<Map.Entry<FontEditTextView, FontEditTextView>> itr = customFields.entrySet().iterator();
            info.clear();

            boolean failed = false;

            while(itr.hasNext())
            {
                Map.Entry<FontEditTextView,FontEditTextView> entry = itr.next();

                FontEditTextView keyEdit = entry.getKey();
                FontEditTextView valueEdit = entry.getValue();

                if(keyEdit.getText().toString().isEmpty() || valueEdit.getText().toString().isEmpty()){
                    failed = true;
                } else{
                    info.put(keyEdit.getText().toString(),valueEdit.getText().toString());
                }

            }
            teamTaskRequest.setInfo(info);
            return !failed;
        } else{
            return true;
        }
    }

    /**
     * First gate of saving. It checks the title only while the title block is shown. For repeating
     * tasks it then checks that both frequency and interval are past their placeholder at position
     * 0 before handing over to validateAndSave. Each failure shows one toast and stops.
     */
    private void submitTask(){
        // A fresh request is started on each attempt, so data left from an earlier failed attempt
        // is dropped.
        teamTaskRequest = new CreateTeamTaskRequest();

        if(titleEdit.getText().toString().trim().isEmpty() && headerLayout.getVisibility() != View.GONE){
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.enter_title)), Toast.LENGTH_SHORT);
        } else{
            if(repeatCheckBox.isChecked()) {
                if (frequencySpinner.getSelectedItemPosition() != 0) {
                    if (intervalSpinner.getSelectedItemPosition() != 0) {
                        validateAndSave();
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.pl_sl_interval)), Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.pl_sl_freq)), Toast.LENGTH_SHORT);
                }
            } else{
                validateAndSave();
            }
        }
    }

    /**
     * Checks the remaining required inputs in a fixed order and shows the message for the first
     * one missing: task type, linked entity (unless the type is NONE), contact when the customer
     * carries contacts, assignee, priority, start date, custom rows, then the form fields. Only
     * when all of them pass does it call formRenderer.submit(). The request itself is built later,
     * in saveTask.
     */
    private void validateAndSave(){
        if(taskType != null && taskType.getId() != null) {
            // Any one of customer, place or lead satisfies this check, whatever the data type. A
            // NONE data type needs none of them.
            if(dataType != null && (selectedCustomer != null || selectedPlace != null || selectedKeyValue != null || dataType.equals("NONE"))){
                if(!contactFromCustomer || (selectedContact != null && selectedContact.getKey() != null)) {
                    if (assignedCustomer != null && assignedCustomer.getId() != null) {
                        if (priority != null && priority.length() > 0) {
                            if (startCalendar != null) {
                                if (collectInfoFields()) {
                                    if(formRenderer.validate()) {
                                        formRenderer.submit();

                                        AppUtils.hideKeyboard(activity);
                                    } else{
                                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.pl_fill_task)), Toast.LENGTH_SHORT);
                                    }
                                } else {
                                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.pl_fill_task)), Toast.LENGTH_SHORT);
                                }
                            } else {
                                ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.select_start_date)), Toast.LENGTH_SHORT);
                            }
                        } else {
                            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.select_priority)), Toast.LENGTH_SHORT);
                        }
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.select_employee_name)), Toast.LENGTH_SHORT);
                    }
                } else{
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.pl_select_contact_name)), Toast.LENGTH_SHORT);
                }
            } else{
                // This branch is reached when no entity is chosen, so the message follows the data
                // type. An unknown data type shows no message.
                if(contactFromCustomer && (selectedContact == null || selectedContact.getKey() == null)){
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.pl_select_contact_name)), Toast.LENGTH_SHORT);
                } else if(dataType != null && dataType.equals("CUSTOMER")){
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.pl_sl_customer)), Toast.LENGTH_SHORT);
                } else if(dataType != null && dataType.equals("EMP_LEADS")){
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.pl_sl_leads)), Toast.LENGTH_SHORT);
                } else if(dataType != null && dataType.equals("PLACE")){
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.pl_select_place_name)), Toast.LENGTH_SHORT);
                }
            }
        } else{
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.select_task_type_name)), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Single click handler for the rows registered in onCreate. For read-only tasks,
     * disableEditing later removes most of these registrations.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_map_icon:

                // For a loaded task with a place, a newly chosen place wins when it has both
                // coordinates. Otherwise the task's own place is shown on the map.
                if( task != null && task.getPlace() != null){
                    if(selectedPlace != null && selectedPlace.getLat() != null && selectedPlace.getLng() != null) {
                        activity.showMapDialog(new MapModel(selectedPlace.getLat(),selectedPlace.getLng(),selectedPlace.getAddress(),selectedPlace != null ? selectedPlace.getTitle() : null, null));
                    } else{
                        activity.showMapDialog(new MapModel(task.getPlace().getLat(),task.getPlace().getLng(),task.getPlace().getAddress(), task.getPlace() != null ? task.getPlace().getTitle() : null, null));
                    }
                } else if(selectedPlace != null){
                    activity.showMapDialog(new MapModel(selectedPlace.getLat(),selectedPlace.getLng(),selectedPlace.getAddress(),selectedPlace != null ? selectedPlace.getTitle() : null, null));
                }

            break;
            case R.id.ll_btn:

                // Submitting is allowed for new tasks and for loaded tasks marked editable. A
                // read-only task ignores the tap.
                if(task == null){
                    submitTask();
                } else if(task != null && task.isEditable()){
                    submitTask();
                }

            break;
            case R.id.rl_place_name:

                // The place row opens a different picker for each data type; NONE opens nothing.
                if(dataType != null && dataType.equals("CUSTOMER")){
                    activity.showSelectionDialog(self,selectedCustomer,formId,"CUSTOMER");
                } else if(dataType != null && dataType.equals("PLACE")) {
                    activity.showPlaceSelectDialog(self,selectedPlace);
                } else if(dataType != null && dataType.equals("EMP_LEADS")){
                    activity.showSelectionDialog(self,selectedKeyValue,formId,"LEADS");
                }

            break;

            case R.id.rl_assign_to:

                activity.showSelectionDialog(self,assignedCustomer,formId,"EMPLOYEE");
            break;

            case R.id.rl_contact_name:
                // Contacts are listed by the selected customer's id, so a customer must already be
                // chosen when this row is tapped. The picked contact is stored and shown; only
                // single selection is handled.
                activity.showMultipleValuesDialog(selectedContact, selectedCustomer.getId(),"emp_customer_id", AppUtils.localize(activity,activity.getResources().getString(R.string.contact_name)),new KeyValueCallback() {
                    @Override
                    public void onKeyValueSelected(KeyValue keyValue) {
                        selectedContact = keyValue;
                        if(selectedContact != null){
                            findViewById(R.id.ll_contact).setVisibility(View.VISIBLE);
                            contactNameText.setTextColor(activity.getResources().getColor(R.color.black));
                            contactNameText.setText(selectedContact.getValue());
                        }
                    }

                    @Override
                    public void onKeyValuesSelected(List<KeyValue> keyValues) {

                    }
                });

            break;

            case R.id.rl_task_type:

                activity.showTaskTypeDialog(self,taskType,"TASK");

            break;

            case R.id.rl_start:
                showStartDatePicker();

            break;

            case R.id.rl_end:
                showEndDatePicker();
            break;

            case R.id.tv_add_more_fields:

                // collectInfoFields does nothing without a request, so one is created here to let
                // the row check run.
                if(teamTaskRequest == null){
                    teamTaskRequest = new CreateTeamTaskRequest();
                }
                // A new row is added only when every existing row is complete. The scroll is
                // posted so that it runs after the new row is laid out and the bottom of the view
                // includes it.
                if(collectInfoFields()){
                    addCustomField(null,null);
                    scrollContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollContainer.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }else{
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.fill_field)), Toast.LENGTH_SHORT);
                }

            break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_manager_task);
        // Clears state left from an earlier showing before any views are bound.
        resetFields();

        formDetailsLayout = findViewById(R.id.ll_form_details);

        referenceStatusLayout = findViewById(R.id.ll_reff_status);

        formHeaderText = findViewById(R.id.tv_form_header);

        RelativeLayout repeatBox = findViewById(R.id.rl_repeat);

        repeatCheckBox = findViewById(R.id.cb_right);

        placeHeadingText = findViewById(R.id.tv_place_heading);
        addressBox = findViewById(R.id.rl_address);
        middleView = findViewById(R.id.ll_middle_view);
        typeView = findViewById(R.id.ll_type_view);

        final LinearLayout intervalLayout = findViewById(R.id.ll_freq_interval);
        frequencySpinner = findViewById(R.id.spn_frequency);
        intervalSpinner = findViewById(R.id.spn_interval);

        RelativeLayout dateBox = findViewById(R.id.rl_date_box);

        disableDateLayout = findViewById(R.id.rl_disable_date);

        dateLayout = findViewById(R.id.ll_date);
        endDateLayout = findViewById(R.id.ll_end_date);

        descriptionBox = findViewById(R.id.rl_description);
        startDateLayout = findViewById(R.id.ll_start_date);

        TextView dateText = findViewById(R.id.tv_date);

        containerLayout = findViewById(R.id.rl_container);

        chatIcon = findViewById(R.id.iv_chat);
        addButton = findViewById(R.id.iv_add);
        // The header's add icon is reused as a delete button that asks for confirmation first.
        addButton.setImageResource(R.drawable.ic_delete);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm();
            }
        });

        chatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChatDialog();
            }
        });

        View headerView = findViewById(R.id.header_layout);
        headerTitle = findViewById(R.id.tv_header_title);
        final ImageView backButton = findViewById(R.id.btnHome);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });

        loaderBar = findViewById(R.id.pb_loader);

        taskActionText = findViewById(R.id.tv_task_action);

        // Only create mode sets the titles and shows the container here. In load modes these are
        // set when the response arrives, through onResponse and populateFields.
        if(task == null && taskId == null) {
            headerTitle.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.create_task)));
            taskActionText.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.create)));
            containerLayout.setVisibility(View.VISIBLE);
            headerTitle.setVisibility(View.VISIBLE);
            loaderBar.setVisibility(View.GONE);
        }

        AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getTitle(), headerTitle);

        addMoreFieldsLayout = findViewById(R.id.ll_add_more_field);

        addMoreFieldsLayout.removeAllViews();

        scrollContainer = findViewById(R.id.sv_container);

        addMoreFieldsText = findViewById(R.id.tv_add_more_fields);

        placeNameText = findViewById(R.id.tv_place_name);
        contactNameText = findViewById(R.id.tv_contact_name);
        assignToText = findViewById(R.id.tv_assign_to);
        taskTypeText = findViewById(R.id.tv_task_type);
        startDateText = findViewById(R.id.tv_start_date);
        endDateText = findViewById(R.id.tv_end_date);
        buttonLayout = findViewById(R.id.ll_btn);
        headerLayout = findViewById(R.id.ll_header);
        // The title block starts hidden; a form response or a loaded task shows it. submitTask
        // only requires a title while the block is visible.
        headerLayout.setVisibility(View.GONE);

        RelativeLayout placeNameLayout = findViewById(R.id.rl_place_name);
        RelativeLayout contactNameLayout = findViewById(R.id.rl_contact_name);
        RelativeLayout taskTypeLayout = findViewById(R.id.rl_task_type);
        RelativeLayout assignToLayout = findViewById(R.id.rl_assign_to);
        RelativeLayout priorityLayout = findViewById(R.id.rl_priority);
        RelativeLayout startLayout = findViewById(R.id.rl_start);
        RelativeLayout endLayout = findViewById(R.id.rl_end);

        addressEdit = findViewById(R.id.et_address);
        // The address is display-only and is filled from the chosen or loaded place.
        addressEdit.setEnabled(false);

        descriptionEdit = findViewById(R.id.et_description);

        titleEdit = findViewById(R.id.et_title);

        prioritySpinner = findViewById(R.id.spn_priority);
        RelativeLayout addressBoxLayout = findViewById(R.id.rl_address_box);
        RelativeLayout descriptionBoxLayout = findViewById(R.id.rl_description_box);

        LinearLayout repeatV = intervalLayout;

        placeArrow = findViewById(R.id.iv_place_arrow);
        contactArrow = findViewById(R.id.iv_contact_arrow);
        taskTypeArrow = findViewById(R.id.iv_task_type_arrow);
        assignToArrow = findViewById(R.id.iv_assign_to_arrow);
        priorityArrow = findViewById(R.id.iv_priority_arrow);
        downloadIcon = findViewById(R.id.iv_download);
        actionsIcon = findViewById(R.id.iv_actions);
        ImageView startIcon = (ImageView) findViewById(R.id.iv_start_date);
        ImageView endIcon = (ImageView) findViewById(R.id.iv_end_date);

        TextView addressText = findViewById(R.id.tv_address);
        TextView descText = findViewById(R.id.tv_description);

        endLayout.setOnClickListener(this);
        assignToLayout.setOnClickListener(this);
        taskTypeLayout.setOnClickListener(this);
        startLayout.setOnClickListener(this);
        buttonLayout.setOnClickListener(this);
        placeNameLayout.setOnClickListener(self);
        contactNameLayout.setOnClickListener(self);
        addMoreFieldsText.setOnClickListener(self);

        startIcon.setColorFilter(Color.BLACK);
        endIcon.setColorFilter(Color.BLACK);


        addMoreFieldsText.setBackground(createButtonBackground());

        ImageView mapIcon = findViewById(R.id.iv_map_icon);
        mapIcon.setOnClickListener(self);

        // The config flag swaps the roles of the two header colours. With the flag set, the bg
        // colour tints borders, arrows and labels while the slider colour tints header icons;
        // without it, the roles are reversed.
        if(app.getConfig().getUi().isBg()) {

            backButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));

            AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerView);
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerTitle);

            this.headerLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            buttonLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            addMoreFieldsText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

            placeNameLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            contactNameLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            taskTypeLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            assignToLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            priorityLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            startLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            endLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            addressBoxLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            descriptionBoxLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            placeArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            contactArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            taskTypeArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            mapIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            assignToArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            priorityArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            addressText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            descText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            dateBox.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            dateText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            repeatBox.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            frequencySpinner.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            intervalSpinner.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));

            chatIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            addButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));

            downloadIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            actionsIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));

        } else{
            backButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

            AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerView);
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerTitle);

            addButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

            downloadIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            actionsIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

            chatIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

            this.headerLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            buttonLayout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            addMoreFieldsText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));


            placeNameLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            contactNameLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            taskTypeLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            assignToLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            priorityLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            startLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            endLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            addressBoxLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            descriptionBoxLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            placeArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            contactArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            taskTypeArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            assignToArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            priorityArrow.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            mapIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            addressText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            descText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            dateBox.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            dateText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            repeatBox.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            frequencySpinner.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            intervalSpinner.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        List<KeyValueModel> priorityList = new ArrayList<>();

        // Priority choices come from the task filter map, in its iteration order, after a Select
        // placeholder at position 0. With no filters the list stays empty and no priority can be
        // chosen, so validateAndSave cannot pass.
        if(app.getConfig() != null && app.getConfig().getEmployeeResponse().getTaskFilters() != null && app.getConfig().getEmployeeResponse().getTaskFilters().size() > 0) {
            priorityList.add(new KeyValueModel(AppUtils.localize(activity,activity.getResources().getString(R.string.select)),AppUtils.localize(activity,activity.getResources().getString(R.string.select))));
            Iterator iterator = app.getConfig().getEmployeeResponse().getTaskFilters().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();
                priorityList.add(new KeyValueModel(pair.getKey().toString(), pair.getValue().toString()));
            }
        }

        KeyValueModelAdapter adapter = new KeyValueModelAdapter(priorityList);
        prioritySpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        prioritySpinner.setSelection(0);
        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the placeholder and clears the priority; any other position stores
                // that entry's key.
                KeyValueModel keyValueModel = (KeyValueModel)adapterView.getItemAtPosition(i);

                if(i != 0) {
                    priority = keyValueModel.getKey();
                } else{
                    priority = null;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Only a loaded task carries a form id to send with the details request.
        if(task != null){
            formId = task.getFormId();
            onProgress(2);
        } else if(taskId != null){
            onProgress(4);
        }

        repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning repeat on resets both spinners to their placeholders, except for a task
                // saved as repeating. That exception keeps the values chosen while populateFields
                // checks the box.
                if(b) {
                    repeatV.setVisibility(View.VISIBLE);
                    if (!(task != null && task.isRepeatT())) {
                        frequencySpinner.setSelection(0);
                        intervalSpinner.setSelection(0);
                    }
                }else{
                    repeatV.setVisibility(View.GONE);
                }
            }
        });

        // Both spinners get a placeholder at index 0, so spinner positions line up with the
        // intervals and intervalRanges lists. The interval spinner holds only its placeholder
        // until a frequency is picked. Without interval config, neither adapter is set.
        if(app.getConfig().getEmployeeResponse().getInterval() != null){
            intervals.add(new Interval(AppUtils.localize(activity,activity.getResources().getString(R.string.select)),AppUtils.localize(activity,activity.getResources().getString(R.string.sl_freq))));
            intervals.addAll(app.getConfig().getEmployeeResponse().getInterval());
            GenericSpinnerAdapter freqAdapter = new GenericSpinnerAdapter(new ArrayList(intervals),activity,true, 2);
            frequencySpinner.setAdapter(freqAdapter);
            freqAdapter.notifyDataSetChanged();

            intervalRanges.add(new IntervalRange(0,AppUtils.localize(activity,activity.getResources().getString(R.string.sl_interval))));
            GenericSpinnerAdapter  rangeAdapter = new GenericSpinnerAdapter (new ArrayList(intervalRanges),activity,true,3);
            intervalSpinner.setAdapter(rangeAdapter);
            rangeAdapter.notifyDataSetChanged();
        }

        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each frequency change rebuilds the interval list from the chosen frequency's
                // ranges, behind the placeholder, and replaces the adapter. Any earlier interval
                // choice is lost.
                intervalRanges.clear();

                intervalRanges.add(new IntervalRange(0,AppUtils.localize(activity,activity.getResources().getString(R.string.sl_interval))));

                if(i != 0) {
                    Interval interval = (Interval) adapterView.getItemAtPosition(i);

                    intervalRanges.addAll(interval.getRange());
                }

                GenericSpinnerAdapter rangeAdapter = new GenericSpinnerAdapter(new ArrayList(intervalRanges), activity, true, 3);
                intervalSpinner.setAdapter(rangeAdapter);
                rangeAdapter.notifyDataSetChanged();
                // When a loaded task is shown, its stored interval is reselected by scanning for
                // its key. With no match, the placeholder stays selected.
                if (task != null && task.getIntervalT() != null && !intervalRanges.isEmpty()) {
                    int i1 = 0;
                    for (IntervalRange range : intervalRanges) {
                        if (range.getKey() == task.getIntervalT()) {
                            intervalSpinner.setSelection( i1);
                            break;
                        }
                        i1++;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Requires a start first. Opens a date picker seeded with the current end, or today, with the
     * start as the earliest date, then a 24-hour time picker seeded with the current clock time.
     * The chosen date and time form the candidate end.
     */
    private void showEndDatePicker(){
        if(startCalendar != null) {
            final Calendar c = Calendar.getInstance();
            Calendar loc = endCalendar;
            if(loc != null){
                c.setTimeInMillis(loc.getTimeInMillis());
            }
            DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, final int year,
                                              final int monthOfYear, final int dayOfMonth) {

                            final Calendar currentTime = Calendar.getInstance();
                            final int currentHour = currentTime.get(Calendar.HOUR_OF_DAY);
                            final int currentMinute = currentTime.get(Calendar.MINUTE);

                            TimePickerDialog mTimePicker = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                    // The Calendar starts at the current instant, so its seconds
                                    // and milliseconds come from now; only the fields passed to
                                    // set are replaced. Example: with the start at D 10:00,
                                    // picking D 09:30 leaves the end and its label unchanged and
                                    // shows no message, while D 10:01 is accepted.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(year, monthOfYear, dayOfMonth, selectedHour, selectedMinute);

                                    // The end and its label change only when the new end is
                                    // strictly after the start.
                                    if(calendar.after(startCalendar)) {
                                        endCalendar = calendar;
                                        endDateText.setText(TrackApplication.dateTimeFormat.format(calendar.getTime()));
                                        endDateText.setTextColor(activity.getResources().getColor(R.color.black));
                                    }
                                }
                            }, currentHour, currentMinute, true);//Yes 24 hour time
                            mTimePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            mTimePicker.setTitle("");
                            mTimePicker.show();
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));



            // The minimum date only limits the day. The time is still compared with the start
            // after picking, because the start's own day can hold an earlier time.
            datePickerDialog.getDatePicker().setMinDate(startCalendar.getTimeInMillis());
            datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            datePickerDialog.setTitle("");
            datePickerDialog.show();
        }else{
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity,activity.getResources().getString(R.string.select_start_date)), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens a date picker seeded with the current start, or today, then a 24-hour time picker at
     * the current clock time; there is no minimum date. The new start always replaces the old one,
     * and an end that now falls before it is moved up to it.
     */
    private void showStartDatePicker(){
        final Calendar c = Calendar.getInstance();
        Calendar loc = startCalendar;
        if(loc != null){
            c.setTimeInMillis(loc.getTimeInMillis());
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, final int year,
                                          final int monthOfYear, final int dayOfMonth) {

                        final Calendar currentTime = Calendar.getInstance();
                        final int currentHour = currentTime.get(Calendar.HOUR_OF_DAY);
                        final int currentMinute = currentTime.get(Calendar.MINUTE);

                        TimePickerDialog mTimePicker = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, monthOfYear, dayOfMonth, selectedHour, selectedMinute);
                                startDateText.setText(TrackApplication.dateTimeFormat.format(new Date(calendar.getTimeInMillis())));
                                startDateText.setTextColor(activity.getResources().getColor(R.color.black));
                                startCalendar = calendar;
                                // An end before the new start is replaced by the start itself, so
                                // both fields then refer to the same Calendar object. Example:
                                // with the end at D 12:00, a new start of D 14:00 moves the end to
                                // D 14:00.
                                if(endCalendar != null && endCalendar.before(startCalendar)) {
                                    endCalendar = startCalendar;
                                    endDateText.setText(TrackApplication.dateTimeFormat.format(calendar.getTimeInMillis()));
                                    endDateText.setTextColor(activity.getResources().getColor(R.color.black));
                                }
                            }
                        }, currentHour, currentMinute, true);//Yes 24 hour time
                        mTimePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mTimePicker.setTitle("");
                        mTimePicker.show();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        datePickerDialog.setTitle("");
        datePickerDialog.show();
    }

    /**
     * Asks for confirmation, naming the task title, and sends the delete (request 5) from the
     * listener's onStop. A loaded task is needed, because its title is read while the dialog is
     * built.
     */
    private void showDeleteConfirm(){

        DialogFragment confirmDialog = ConfirmDialog.createConfirmWithLabel(new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                self.onProgress(5);
            }
        }, AppUtils.localize(activity,activity.getResources().getString(R.string.delete)),
                AppUtils.localize(activity,activity.getResources().getString(R.string.delete_confirm)) + " \"" + task.getTitle() + "\"",null);

        confirmDialog.show(activity.getSupportFragmentManager(),AppUtils.localize(activity,activity.getResources().getString(R.string.confirm)));
    }


    /**
     * Makes the dialog read-only. Text fields lose focus, the row handlers set in onCreate are
     * removed so onClick no longer fires for them, and the priority spinner is disabled. The map
     * icon keeps its handler.
     */
    private void disableEditing(){
        titleEdit.setFocusable(false);
        addressEdit.setFocusable(false);
        descriptionEdit.setFocusable(false);
        addMoreFieldsText.setOnClickListener(null);
        addMoreFieldsText.setOnClickListener(null);
        findViewById(R.id.rl_place_name).setOnClickListener(null);
        findViewById(R.id.rl_contact_name).setOnClickListener(null);
        findViewById(R.id.rl_task_type).setOnClickListener(null);
        findViewById(R.id.rl_start).setOnClickListener(null);
        findViewById(R.id.rl_end).setOnClickListener(null);
        findViewById(R.id.rl_assign_to).setOnClickListener(null);
        findViewById(R.id.ll_btn).setOnClickListener(null);
        prioritySpinner.setEnabled(false);
        prioritySpinner.setClickable(false);
    }
    
    /**
     * Builds the background for the add-more-fields label: white over the theme colour, inset 2
     * pixels at the bottom, so the theme colour shows as a 2-pixel underline.
     */
    private LayerDrawable createButtonBackground(){

        final int strokeColor = Color.parseColor("#000000");

        return createLayerBackground(Color.WHITE,app.getConfig().getUi().isBg() ? Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()) : Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()),0,0,0,2);
    }

    /**
     * Shows the current linked entity with precedence place, then customer, then lead. With none
     * chosen it shows the Select hint, and it shows the address box only for data types other than
     * CUSTOMER and EMP_LEADS.
     */
    private void updatePlaceViews(){
        if(selectedPlace != null) {
            if(selectedPlace.getTitle() != null) {
                placeNameText.setText(selectedPlace.getTitle());
                placeNameText.setTextColor(activity.getResources().getColor(R.color.black));
            }
            addressBox.setVisibility(View.VISIBLE);
            addressEdit.setText(selectedPlace.getAddress());
        } else if(selectedCustomer != null){
            placeNameText.setText(selectedCustomer.getName());
            placeNameText.setTextColor(activity.getResources().getColor(R.color.black));
            addressBox.setVisibility(View.GONE);
            if(selectedContact != null) {
                contactNameText.setText(selectedContact.getValue());
            }
        } else if(selectedKeyValue != null){

            placeNameText.setText(selectedKeyValue.getValue());
            placeNameText.setTextColor(activity.getResources().getColor(R.color.black));

            addressBox.setVisibility(View.GONE);
        } else{
            placeNameText.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.select)));
            placeNameText.setTextColor(activity.getResources().getColor(R.color.textHint));
            if((dataType != null && (dataType.equals("CUSTOMER") || dataType.equals("EMP_LEADS")))){
                addressBox.setVisibility(View.GONE);
            } else{
                addressBox.setVisibility(View.VISIBLE);
            }

            addressEdit.setHint(AppUtils.localize(activity,activity.getResources().getString(R.string.find_type_address)));
        }
    }

    /**
     * Clears the custom rows, the selections, both dates and the spinner source lists, so onCreate
     * starts from an empty state.
     */
    private void resetFields(){
        customFields.clear();
        assignedCustomer = null;
        selectedCustomer = null;
        taskType = null;
        selectedPlace = null;
        startCalendar = null;
        endCalendar = null;
        intervalRanges.clear();
        intervals.clear();
    }


    /**
     * Builds the full request from the current selections and sends it. A loaded task gets an
     * update (request 1); otherwise a create (request 0). It relies on validateAndSave having
     * passed, since taskType, assignedCustomer and startCalendar are dereferenced without checks.
     */
    private void saveTask(){
        AppUtils.hideKeyboard(activity);

        teamTaskRequest = new CreateTeamTaskRequest();
        // The title is sent only while the title block is shown.
        if(headerLayout.getVisibility() == View.VISIBLE){
            teamTaskRequest.setTitle(titleEdit.getText().toString());
        }
        teamTaskRequest.setRepeatT(repeatCheckBox.isChecked());
        if(repeatCheckBox.isChecked()) {
            // Spinner positions index straight into the lists because both lists keep the same
            // placeholder-first order as their adapters. submitTask has already ensured both
            // positions are past 0.
            teamTaskRequest.setInterval(intervals.get(frequencySpinner.getSelectedItemPosition()).getKey());
            teamTaskRequest.setIntervalT(intervalRanges.get(intervalSpinner.getSelectedItemPosition()).getKey());
        }
        teamTaskRequest.setFormId(taskType.getId());
        // Only the id matching the data type is sent; with NONE, no entity id is set.
        if(dataType != null && dataType.equals("CUSTOMER") && selectedCustomer != null) {
            teamTaskRequest.setEmpCustomerId(selectedCustomer.getId());
        } else if(dataType != null && dataType.equals("PLACE") && selectedPlace != null) {
            teamTaskRequest.setPlaceId(selectedPlace.getId());
        } else if(dataType != null && dataType.equals("EMP_LEADS") && selectedKeyValue != null) {
            teamTaskRequest.setEmpLeadId(selectedKeyValue.getKey());
        }

        if(selectedContact != null) {
            teamTaskRequest.setContactId(selectedContact.getKey());
        }

        // Values of the form's dynamic fields are merged into the request's data map.
        teamTaskRequest.getData().putAll(formRenderer.getSerializedValues());

        teamTaskRequest.setAssetId(assignedCustomer.getId());

        teamTaskRequest.setPriority(priority);

        teamTaskRequest.setStartTime(startCalendar.getTimeInMillis());

        if(endCalendar != null) {
            teamTaskRequest.setEndTime(endCalendar.getTimeInMillis());
        }

        if(!descriptionEdit.getText().toString().trim().isEmpty()) {
            teamTaskRequest.setDesc(descriptionEdit.getText().toString());
        }

        // Custom rows are copied again without the completeness check, because collectInfoFields
        // already passed during validation. When two rows share a key, the later one wins.
        HashMap<String,String> info = new HashMap<>();
        if(customFields != null && customFields.size() > 0){
            Iterator<Map.Entry<FontEditTextView, FontEditTextView>> itr = customFields.entrySet().iterator();

            info.clear();
            while(itr.hasNext())
            {
                Map.Entry<FontEditTextView,FontEditTextView> entry = itr.next();

                FontEditTextView keyEdit = entry.getKey();
                FontEditTextView valueEdit = entry.getValue();

                info.put(keyEdit.getText().toString(),valueEdit.getText().toString());
            }

            teamTaskRequest.setInfo(info);
        }

        if(task != null) {
            self.onProgress(1);
        } else{
            self.onProgress(0);
        }
    }

    /**
     * Keeps at most one chat dialog by dismissing an open one before creating the next. The task
     * id is passed only for a loaded task that has an id.
     */
    private void showChatDialog(){

        if(notePopup != null && notePopup.isShowing()){
            notePopup.dismiss();
            notePopup = null;
        }

        notePopup = new TaskChatDialog(activity,task != null && task.getId() != null ? taskId : null,0);
        notePopup.show();
    }

    /**
     * Stores the type, makes its id the form id and loads that form (request 3). The response
     * rebuilds the form fields and clears any linked entity selection.
     */
    @Override
    public void onTaskTypeSelected(TaskType selectedObject) {
        taskType = selectedObject;
        formId = taskType.getId();
        taskTypeText.setText(selectedObject.getTitle());
        taskTypeText.setTextColor(activity.getResources().getColor(R.color.black));
        onProgress(3);
    }

    /**
     * Fills every view from a loaded task and rebuilds the shared selection state (task type, data
     * type, linked entity, contact, assignee, priority, dates), so a later save sends the same
     * values. It also adds the task's custom rows. For started or completed tasks, it replaces the
     * date pickers with a timeline.
     */
    private void populateFields(Task task){

        containerLayout.setVisibility(View.VISIBLE);

        chatIcon.setVisibility(AppUtils.visibilityFor(activity,activity.getResources().getString(R.string.team_task_comment_view)));

        headerLayout.setVisibility(View.VISIBLE);
        addButton.setVisibility(AppUtils.visibilityFor(activity,activity.getResources().getString(R.string.team_task_delete)));

        titleEdit.setText(task.getTitle());
        titleEdit.setSelection(titleEdit.getText().length());
        // Checking the box fires the repeat listener, which leaves the spinners alone for a
        // repeating task. Selecting the frequency then fires its listener, which rebuilds the
        // interval list and reselects the task's interval.
        repeatCheckBox.setChecked(task.isRepeatT());
        if(task.isRepeatT() && AppUtils.isNotEmpty(task.getInterval()) && !intervals.isEmpty()){
            int i = 0;
            for(Interval interval: intervals) {
                if(interval.getKey().equals(task.getInterval())){
                    frequencySpinner.setSelection(i);
                    break;
                }
                i++;
            }
        }

        // The type is rebuilt from the task's form id and title, so validateAndSave sees a type
        // with an id.
        if(taskType == null){
            taskType = new TaskType();
        }

        if(task.getId() != null) {
            taskType.setId(task.getFormId());
        }

        if(task.getFormTitle() != null) {
            typeView.setVisibility(View.VISIBLE);
            taskType.setTitle(task.getFormTitle());
            taskTypeText.setText(task.getFormTitle());
            taskTypeText.setTextColor(Color.BLACK);
        } else{
            typeView.setVisibility(View.GONE);
        }

        middleView.setVisibility(View.VISIBLE);

        // The address comes from the task's place and is shown read-only.
        if(task.getPlace() != null && task.getPlace().getAddress() != null)
        {
            addressBox.setVisibility(View.VISIBLE);
            addressEdit.setText(task.getPlace().getAddress());
            addressEdit.setSelection(addressEdit.getText().length());
        } else{
            addressBox.setVisibility(View.GONE);
        }

       // The linked entity is taken from the first id-and-name pair present: customer, then lead,
       // then place. With none of them the data type becomes NONE and the row is hidden.
       if (task.getEmpCustomerId() != null && task.getEmpCustomer() != null) {
            dataType = "CUSTOMER";
            selectedCustomer = new Customer(task.getEmpCustomerId(), task.getEmpCustomer(), false);
            placeNameText.setText(task.getEmpCustomer());
            placeHeadingText.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.customer)));
            findViewById(R.id.ll_place).setVisibility(View.VISIBLE);
        } else if(task.getEmpLeadId() != null && task.getEmpLead() != null) {
            dataType = "EMP_LEADS";
            // The lead entry is keyed with the lead's id and labelled with the lead name.
            selectedKeyValue = new KeyValue(task.getEmpLeadId(),task.getEmpLead());
            placeNameText.setText(selectedKeyValue.getValue());
            placeHeadingText.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.lead)));
            findViewById(R.id.ll_place).setVisibility(View.VISIBLE);
        } else if(task.getPlaceId() != null && task.getPlace() != null) {
            dataType = "PLACE";
            if(selectedPlace == null){
                selectedPlace = new Place();
            }
            // Only the id and title are copied. When selectedPlace lacks coordinates, the map icon
            // handler falls back to task.getPlace().
            selectedPlace.setId(task.getPlaceId());
            if(task.getPlace().getTitle() != null){
                selectedPlace.setTitle(task.getPlace().getTitle());
                placeNameText.setText(task.getPlace().getTitle());
            }

            placeHeadingText.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.place_name)));
            findViewById(R.id.ll_place).setVisibility(View.VISIBLE);
        } else{
            dataType = "NONE";
            findViewById(R.id.ll_place).setVisibility(View.GONE);
        }

        placeNameText.setTextColor(Color.BLACK);
        contactNameText.setTextColor(Color.BLACK);

        // A stored contact marks the task as having a customer with contacts, so saving keeps
        // requiring a contact.
        if(task.getContact() != null)
        {
            selectedContact = task.getContact();
            contactFromCustomer = true;

            findViewById(R.id.ll_contact).setVisibility(View.VISIBLE);
            contactNameText.setText(task.getContact().getValue());
        }else{
            findViewById(R.id.ll_contact).setVisibility(View.GONE);
        }

        if(assignedCustomer == null){
            assignedCustomer = new Customer();
        }
        assignedCustomer.setId(task.getAssetId());
        assignedCustomer.setName(task.getEmpName());
        assignToText.setText(task.getEmpName());
        assignToText.setTextColor(Color.BLACK);

        // Spinner positions are offset by one because of the Select placeholder. Example: with
        // filters iterated as HIGH, MEDIUM, LOW and task priority MEDIUM, position 2 is selected.
        if(app.getConfig() != null && app.getConfig().getEmployeeResponse().getTaskFilters() != null && app.getConfig().getEmployeeResponse().getTaskFilters().size() > 0) {
            priority = app.getConfig().getEmployeeResponse().getTaskFilters().get(task.getPriority());
            int i=0;
            Iterator iterator = app.getConfig().getEmployeeResponse().getTaskFilters().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();
                if(task.getPriority() != null) {
                    if(task.getPriority().equals(pair.getKey().toString())){
                        prioritySpinner.setSelection(i+1);
                    } i++;
                }
            }
        }

        if(task.getStart() != null){
            startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(task.getStart());
            startDateText.setText(TrackApplication.dateTimeFormat.format(new Date(task.getStart())));
            startDateText.setTextColor(activity.getResources().getColor(R.color.black));
        }

        if(task.getEnd() != null){
            endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(task.getEnd());
            endDateText.setText(TrackApplication.dateTimeFormat.format(new Date(task.getEnd())));
            endDateText.setTextColor(activity.getResources().getColor(R.color.black));
        }

       if(task.getDesc() != null && task.getDesc().length() > 0) {
           descriptionBox.setVisibility(View.VISIBLE);
           descriptionEdit.setText(task.getDesc());
           descriptionEdit.setSelection(descriptionEdit.getText().length());
       } else{
           descriptionBox.setVisibility(View.GONE);
       }

        // Custom rows are rebuilt from the task's info map. onResponse sets editable before this
        // call, so read-only tasks get locked rows.
        if(task.getInfo() != null && task.getInfo().size() > 0) {
            Iterator iterator = task.getInfo().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();
                addCustomField(pair.getKey().toString(), pair.getValue().toString());
            }
        }

        // Started or completed tasks show a timeline instead of the start and end pickers; other
        // statuses keep the pickers.
        if(task.getStatus().equals("INPROGRESS")||task.getStatus().equals("COMPLETED")){
            disableDateLayout.setVisibility(View.VISIBLE);
            startDateLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
            List<TaskTime> taskTimes = new ArrayList<>();

            if(task.getStatus() != null) {
                if(task.getStatus().equals("PENDING")){
                    if(task.getStart() != null){
                        taskTimes.add(new TaskTime(AppUtils.localize(activity,activity.getResources().getString(R.string.task_start)),TrackApplication.dateTimeFormat.format(new Date(task.getStart())),"START"));
                    }

                    if(task.getEnd() != null){
                        taskTimes.add(new TaskTime(AppUtils.localize(activity,activity.getResources().getString(R.string.task_end)),TrackApplication.dateTimeFormat.format(new Date(task.getEnd())),"END"));
                    }
                }

                if(task.getStatus().equals("INPROGRESS")){

                    if(task.getStart() != null){
                        taskTimes.add(new TaskTime(AppUtils.localize(activity,activity.getResources().getString(R.string.task_start)),TrackApplication.dateTimeFormat.format(new Date(task.getStart())),"START"));
                    }

                    if(task.getStarted() != null){
                        taskTimes.add(new TaskTime(AppUtils.localize(activity,activity.getResources().getString(R.string.task_started)),TrackApplication.dateTimeFormat.format(new Date(task.getStarted())),"STARTED"));
                    }

                }

                if(task.getStatus().equals("COMPLETED")){

                    if(task.getStart() != null){
                        taskTimes.add(new TaskTime(AppUtils.localize(activity,activity.getResources().getString(R.string.task_start)),TrackApplication.dateTimeFormat.format(new Date(task.getStart())),"START"));
                    }

                    if(task.getStarted() != null){
                        taskTimes.add(new TaskTime(AppUtils.localize(activity,activity.getResources().getString(R.string.task_started)),TrackApplication.dateTimeFormat.format(new Date(task.getStarted())),"STARTED"));
                    }

                    if(task.getComplete() != null){
                        taskTimes.add(new TaskTime(AppUtils.localize(activity,activity.getResources().getString(R.string.task_completed)),TrackApplication.dateTimeFormat.format(new Date(task.getComplete())),"COMPLETED"));
                    }
                }
            }

            // Checker 1 marks completion after the planned end. Example: end 17:00 and completion
            // 17:30 give 1, which highlights the completed row. Completion at 16:45, or a missing
            // time, gives 0.
            if(task.getComplete() != null && task.getEnd() != null) {
                if (toCalendar(task.getComplete()).after(toCalendar(task.getEnd()))) {
                    showTaskTimeline(taskTimes,1,task.getStatus());
                } else {
                    showTaskTimeline(taskTimes,0,task.getStatus());
                }
            } else{
                showTaskTimeline(taskTimes,0,task.getStatus());
            }
        } else{
            disableDateLayout.setVisibility(View.GONE);
            startDateLayout.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives a chosen lead. It replaces any place or customer choice, so only one linked entity
     * is held.
     */
    @Override
    public void onKeyValueSelected(KeyValue selectedObject) {
        selectedKeyValue = selectedObject;
        selectedPlace = null;
        selectedCustomer = null;
        if(selectedKeyValue != null && selectedKeyValue.getValue() != null){
            placeNameText.setText(selectedKeyValue.getValue());
            placeNameText.setTextColor(Color.BLACK);
        }
    }

    /**
     * Rebuilds the timeline rows in list order. The connector line is hidden on the last row, and
     * the row for the current step is marked. With checker 1, the completed time takes the theme
     * colour and shows a hint popup when tapped.
     */
    private void showTaskTimeline(List<TaskTime> myList,int checker,String status){
        dateLayout.removeAllViews();
        if(myList.size()>0){
            int index = 1;
            for(TaskTime taskTime: myList){

                View convertView = LayoutInflater.from(activity).inflate(R.layout.task_time_view_detail,null);

                ImageView dot = convertView.findViewById(R.id.iv_dot);
                ImageView line = convertView.findViewById(R.id.iv_line);
                TextView timeText = convertView.findViewById(R.id.tv_time);
                TextView date = convertView.findViewById(R.id.tv_title);
                RelativeLayout animateLayout = convertView.findViewById(R.id.rl_animate);
                ImageView animate = convertView.findViewById(R.id.iv_animate);

                timeText.setText(taskTime.getDate());
                date.setText(" (" + taskTime.getTitle() + ")");
                timeText.setTextSize(15);
                date.setTextSize(15);

                // index starts at 1, so it equals the size only on the last row. Example: with
                // three rows, rows 1 and 2 show the line and row 3 does not.
                if(myList.size() == index){
                    line.setVisibility(View.GONE);
                } else{
                    line.setVisibility(View.VISIBLE);
                }

                if(app.getConfig().getUi().isBg()) {
                    animate.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                } else{
                    animate.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }

                if(checker == 1 && taskTime.getTimeType().equals("COMPLETED")){

                    if(app.getConfig().getUi().isBg()) {
                        timeText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                        date.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    } else{
                        timeText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                        date.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    }

                    timeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonUtils.showPopup(v,AppUtils.localize(activity,activity.getResources().getString(R.string.completed_time_hint)),activity,app,0);
                        }
                    });

                } else{
                    timeText.setTextColor(activity.getResources().getColor(R.color.black));
                    date.setTextColor(activity.getResources().getColor(R.color.black));
                    timeText.setOnClickListener(null);
                }

                // The marked step follows the status: START while pending, STARTED while in
                // progress, COMPLETED when done. For COMPLETED the marker is shown without
                // starting the blink animation.
                if(status != null) {
                    if (status.equals("PENDING") && taskTime.getTimeType() != null && taskTime.getTimeType().equals("START")) {

                        dot.setVisibility(View.GONE);
                        animateLayout.setVisibility(View.VISIBLE);
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.blinking_animation);
                        animate.startAnimation(myFadeInAnimation);
                    } else if (status.equals("INPROGRESS") && taskTime.getTimeType() != null && taskTime.getTimeType().equals("STARTED")) {
                        dot.setVisibility(View.GONE);
                        animateLayout.setVisibility(View.VISIBLE);
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.blinking_animation);
                        animate.startAnimation(myFadeInAnimation);
                    } else if (status.equals("COMPLETED") && taskTime.getTimeType() != null && taskTime.getTimeType().equals("COMPLETED")) {

                        dot.setVisibility(View.GONE);
                        animateLayout.setVisibility(View.VISIBLE);
                    }
                }

               index++;

                dateLayout.addView(convertView);
            }
        }
    }

    /**
     * Wraps epoch milliseconds in a Calendar in the default time zone, so timestamps can be
     * compared with after.
     */
    public Calendar toCalendar(long timestamp){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal;
    }

    /**
     * Callback that builds and sends the create or update request, as the step after
     * validateAndSave hands over to the form renderer. Its arguments are not used.
     */
    @Override
    public void onFollowUpLocated(FollowUp followUp, Location location) {
        saveTask();
    }

    /**
     * Inflates one key/value row, pre-filled when the key or value is non-empty, registers it in
     * customFields and adds it to the layout. Rows are keyed by their own key view, so two rows
     * holding the same text stay separate here. While the dialog is not editable, the row is
     * locked and has no delete button.
     */
    private void addCustomField(String key, String value){
        addMoreFieldsLayout.setVisibility(View.VISIBLE);

        final View convertView = LayoutInflater.from(activity).inflate(R.layout.create_task_add_more_view,null);
        RelativeLayout parentLayout = convertView.findViewById(R.id.rl_add_text);
        final FontEditTextView editText1 = convertView.findViewById(R.id.et_left_view);
        final FontEditTextView editText2 = convertView.findViewById(R.id.et_add_text);

        final ImageView deleteButton = convertView.findViewById(R.id.iv_remove_field);

        if(key != null && key.length() > 0) {
            editText1.setText(key);
            editText1.setSelection(editText1.getText().length());
        }

        if(value != null && value.length() > 0) {
            editText2.setText(value);
            editText2.setSelection(editText2.getText().length());
        }


        if(app.getConfig().getUi().isBg()) {
            parentLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else{
            parentLayout.setBackground(AppUtils.createBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        customFields.put(editText1,editText2);

        if(!editable) {
            editText2.setFocusable(false);
            editText1.setFocusable(false);
            deleteButton.setVisibility(View.GONE);
        }

        // Deleting drops both the map entry and the view, so the row is neither validated nor
        // saved.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customFields.remove(editText1);
                addMoreFieldsLayout.removeView(convertView);
            }
        });

        addMoreFieldsLayout.addView(convertView);
    }

    /**
     * Stacks two layers. The stroke colour fills the whole area, and the background colour sits on
     * top, inset by the given pixels, so the stroke shows only on the inset sides. Example: insets
     * 0,0,0,2 leave a 2-pixel strip at the bottom.
     */
    private LayerDrawable createLayerBackground(final int background, final int strokeColor,final int left,final int top,final int right,final int bottom) {
        Drawable[] array = new Drawable[]{
                new ColorDrawable(strokeColor),
                new ColorDrawable(background)
        };
        LayerDrawable layerDrawable = new LayerDrawable(array);
        layerDrawable.setLayerInset(1, left, top, right, bottom);
        return layerDrawable;
    }

    /**
     * Stores the chosen place and shows its title and address. A null place clears the selection
     * without changing the labels.
     */
    @Override
    public void onPlaceSelected(Place place) {
        selectedPlace = place;

        if (place != null) {
            if(place.getTitle() != null){
                placeNameText.setText(place.getTitle());
                placeNameText.setTextColor(activity.getResources().getColor(R.color.black));
            }
            if(place.getAddress() != null){
                addressEdit.setText(place.getAddress());
            }
        }
    }

    /**
     * Receives the linked customer. getContacts says whether it carries contacts; it drives both
     * the contact row's visibility and the contact check in validateAndSave. Any earlier contact
     * is cleared because a new customer was chosen.
     */
    @Override
    public void onCustomerChanged(final Customer customer, boolean getContacts) {
        selectedCustomer = customer;
        contactFromCustomer = getContacts;
        if (customer != null) {
            if(customer.getName() != null) {
                placeNameText.setText(selectedCustomer.getName());
                placeNameText.setTextColor(Color.BLACK);
            }
        }

        selectedContact = null;
        contactNameText.setText(null);
        contactNameText.setTextColor(activity.getResources().getColor(R.color.textHint));
        contactNameText.setHint(AppUtils.localize(activity,activity.getResources().getString(R.string.select)));
        if(getContacts){
            findViewById(R.id.ll_contact).setVisibility(View.VISIBLE);
        } else{
            findViewById(R.id.ll_contact).setVisibility(View.GONE);
        }
    }

    /**
     * Receives the assignee from the employee picker; saveTask sends its id as the asset id.
     */
    @Override
    public void onCustomerSelected(Customer obj) {
        this.assignedCustomer = obj;
        if (assignedCustomer != null ) {
            if(assignedCustomer.getName() != null) {
                assignToText.setText(assignedCustomer.getName());
                assignToText.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Common handler for every request started by onProgress. The progress indicators are hidden
     * first for all codes, and the rest runs only for a response that passes the validity check.
     * Create, update and delete refresh the owning fragment and close. Code 4 stores the fetched
     * task and chains into details request 2, and code 8 reloads the details after a stage change.
     */
    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int requestCode) {
        AppUtils.hideProgress(activity);
        loaderBar.setVisibility(View.GONE);
        if (AppUtils.isResponseValid(self,this,requestInfo,genericResponse,activity,requestCode)) {
            if (requestCode == 0 || requestCode == 1 || requestCode == 5) {
                // Without a fragment, the dialog stays open after a successful save or delete.
                if (genericResponse != null && fragment != null) {
                   fragment.refreshPages();
                   dismiss();
                }

            } else if (requestCode == 3) {
                // Request 3 follows a task type choice. The response's id replaces the form id,
                // and the form fields are rebuilt before applyFormDetails resets the entity area.
                FormDetailResponse response = (FormDetailResponse) genericResponse;
               formId = response.getId();

               formDetailsLayout.removeAllViews();

                if(response.getData() != null && !response.getData().isEmpty()){
                    formHeaderText.setVisibility(View.VISIBLE);
                } else{
                    formHeaderText.setVisibility(View.GONE);
                }

               formDetailsLayout.addView(formRenderer.buildViewWithoutKey(response.getData(),true,null,null,self));

                applyFormDetails(response);
            } else if (requestCode == 4) {
                TaskTeamResponse taskResponse = (TaskTeamResponse) genericResponse;
                // An empty result closes the dialog, as there is no task to show.
                if (taskResponse!=null && !taskResponse.getData().isEmpty()) {
                    task = taskResponse.getData().get(0);
                    formId = task.getFormId();
                    onProgress(2);
                } else {
                    self.dismiss();
                }
            } else if (requestCode == 2) {

                // Request 2 is the main load path: it sets up the actions menu and the editable or
                // read-only mode, then runs populateFields, the form fields and the stage buttons.
                // The mode is applied before populateFields, so custom rows are created with the
                // right editable flag.
                final TaskDetailResponse detailResponse = (TaskDetailResponse) genericResponse;

                task = detailResponse.getDetails();

                headerTitle.setVisibility(View.VISIBLE);

                if(detailResponse.getActions() != null && !detailResponse.getActions().isEmpty()){
                    actionsIcon.setVisibility(View.VISIBLE);
                    actionsIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Actions");

                            // Actions are mapped by list index, so the item index reported by the
                            // dialog finds the chosen action.
                            Map<Integer,TaskActionsList> taskActions = new HashMap<>();

                            List<String> titles = new ArrayList<>();

                            int index = 0;
                            for(TaskActionsList tasks: detailResponse.getActions()){
                                taskActions.put(index,tasks);
                                titles.add(tasks.getTitle());
                                index++;
                            }

                            builder.setItems(titles.toArray(new String[titles.size()]), (dialog, which) -> {
                                dialog.dismiss();
                                TaskActionsList actionsList = taskActions.get(which);
                                activity.openWebDialog(actionsList.getUrl(), actionsList.getDomain(), new TaskReloadOnClose(self, actionsList));
                            });

                            builder.show();
                        }
                    });
                } else{
                    actionsIcon.setVisibility(View.GONE);
                }

                // An editable task keeps its type fixed: the type row loses its handler, and the
                // button switches to update.
                if(task.isEditable()){
                    editable = true;
                   findViewById(R.id.rl_task_type).setOnClickListener(null);
                    headerTitle.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.update_task)));
                    taskActionText.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.update)));
                    buttonLayout.setVisibility(View.VISIBLE);
                    addMoreFieldsText.setVisibility(View.VISIBLE);
                } else{
                   editable = false;
                    addMoreFieldsText.setVisibility(View.GONE);
                    headerTitle.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.task_details)));
                    headerTitle.setVisibility(View.VISIBLE);
                    disableEditing();
                    placeArrow.setVisibility(View.GONE);
                    contactArrow.setVisibility(View.GONE);
                    taskTypeArrow.setVisibility(View.GONE);
                    assignToArrow.setVisibility(View.GONE);
                    priorityArrow.setVisibility(View.GONE);

                    if(detailResponse.getDetails().isDownloadPdf()){
                        downloadIcon.setVisibility(View.VISIBLE);
                        downloadIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The download URL comes from the config's URL map, with the task
                                // id added as a query parameter. Without storage permission only
                                // the permission request is made, so the user must tap again after
                                // granting it.
                                ApiURL downURL = ((TrackApplication)self.getContext().getApplicationContext()).getConfig().getUrls().get("manager/task/download");

                                if(CommonUtils.hasStoragePermission(activity)){
                                    AppUtils.showProgress("Downloading....",true,activity);
                                    // The callback hands the result to the file opener as a pdf
                                    // and then hides the progress dialog.
                                    AppUtils.downloadFile(self,app.getEmployee(),activity, (success, path) -> {
                                        CommonUtils.saveAndOpenFile(success,path,"pdf",activity);
                                        AppUtils.hideProgress(activity);
                                    },downURL,downURL.getUrl() + "?task_id=" + detailResponse.getDetails().getId());
                                } else{
                                    ActivityCompat.requestPermissions(activity, CommonUtils.getStoragePermissions(), 1);
                                }
                            }
                        });
                    } else{
                        downloadIcon.setVisibility(View.GONE);
                        downloadIcon.setOnClickListener(null);
                    }

                   buttonLayout.setVisibility(View.GONE);
                    repeatCheckBox.setEnabled(false);
                    frequencySpinner.setEnabled(false);
                    intervalSpinner.setEnabled(false);
                }

                populateFields(task);

                formDetailsLayout.removeAllViews();

                if(detailResponse.getData() != null && !detailResponse.getData().isEmpty()){
                    formHeaderText.setVisibility(View.VISIBLE);
                } else{
                    formHeaderText.setVisibility(View.GONE);
                }

                FollowUp followUp = null;

                // A follow-up is passed to the form only when the task has both a follow-up time
                // and the follow-up flag.
                if(task.getFollowUpTime() != null && task.isFollowUp()) {
                   followUp = new FollowUp(task.getFollowUpTime(), task.getFollowUpComment(), task.isFollowUp());
               }

               formDetailsLayout.addView(formRenderer.buildViewWithoutKey(detailResponse.getData(),task.isEditable(),followUp,null,self));

                // Stage buttons list the response's actions first and the task's own stages after
                // them.
                List<KeyValue> stageData = new ArrayList<>();

                if(detailResponse.getAction() != null) {
                    stageData.addAll(detailResponse.getAction());
                }

                if(detailResponse.getDetails() != null && detailResponse.getDetails().getStages() != null) {
                    stageData.addAll(detailResponse.getDetails().getStages());
                }

                showStageButtons(stageData,referenceStatusLayout);
            } else if(requestCode == 8){
                onProgress(2);
            }
        }
    }

    /**
     * Resets the entity area for a newly loaded form. It takes the form's data type, clears any
     * place, customer or lead choice, shows the title block only if the form asks for a title, and
     * sets the entity heading and address box. The contact row stays hidden until a customer with
     * contacts is chosen. Field names listed by the form become empty custom rows.
     */
    private void applyFormDetails(FormDetailResponse response){
        middleView.setVisibility(View.VISIBLE);

        dataType = response.getDataType();
        selectedPlace = null;
        selectedCustomer = null;
        selectedKeyValue = null;

        if(response.isTaskTitle()){
            headerLayout.setVisibility(View.VISIBLE);
        } else{
            headerLayout.setVisibility(View.GONE);
        }

        if(dataType != null && dataType.equals("CUSTOMER")) {
            placeHeadingText.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.customer)));
            addressBox.setVisibility(View.GONE);
            updatePlaceViews();
            findViewById(R.id.ll_place).setVisibility(View.VISIBLE);
        } else if(dataType != null && dataType.equals("PLACE")) {
            placeHeadingText.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.place_name)));
            addressBox.setVisibility(View.VISIBLE);
            updatePlaceViews();
            findViewById(R.id.ll_place).setVisibility(View.VISIBLE);
        } else if(dataType != null && dataType.equals("EMP_LEADS")) {
            placeHeadingText.setText(AppUtils.localize(activity,activity.getResources().getString(R.string.lead)));
            addressBox.setVisibility(View.GONE);
            updatePlaceViews();
            findViewById(R.id.ll_place).setVisibility(View.VISIBLE);
        } else{
            addressBox.setVisibility(View.GONE);
            findViewById(R.id.ll_place).setVisibility(View.GONE);
        }

        findViewById(R.id.ll_contact).setVisibility(View.GONE);

        buttonLayout.setVisibility(View.VISIBLE);
        addMoreFieldsText.setVisibility(View.VISIBLE);

        if(response.getAddFields() != null && response.getAddFields().size() > 0){
            // These rows are added after any rows already present.
            for(String key: response.getAddFields()){
                addCustomField(key,null);
            }
        }
    }

    // Request codes: 0 create, 1 update, 2 task details, 3 form details, 4 task by id, 5 delete, 8 save stage
    @Override
    public void onProgress(int requestCode) {
        // Starts the request for a code. Each case passes the same code along, so onResponse can
        // tell the replies apart. Loads show the inline loader, while saves, deletes and stage
        // updates use the blocking progress dialog. Cases 1, 2 and 5 read the loaded task's id, so
        // they need a task.
        switch (requestCode) {
            case 0:
                AppUtils.showProgress(AppUtils.localize(activity,activity.getResources().getString(R.string.loading)),false,activity);
                ApiCaller.getInstance().createTask(self,teamTaskRequest,app.getEmployee(),requestCode);
                break;
            case 1:
                AppUtils.showProgress(AppUtils.localize(activity,activity.getResources().getString(R.string.loading)),false,activity);
                ApiCaller.getInstance().updateTask(self,teamTaskRequest,app.getEmployee(), task.getId(),requestCode);
                break;
            case 2:
                loaderBar.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().fetchTaskDetails(self,app.getEmployee(),task.getId(),formId,requestCode);
                break;
            case 3:
                loaderBar.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().loadForm(self,app.getEmployee(),formId,requestCode,true);
                break;
            case 4:
                loaderBar.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().fetchTeamTask(self,app.getEmployee(),taskId,requestCode);
                break;
            case 5:
                AppUtils.showProgress(AppUtils.localize(activity,activity.getResources().getString(R.string.loading)),false,activity);

                SharedFlags.enabled = true;

                ApiCaller.getInstance().deleteTask(this,task.getId(),app.getEmployee(),requestCode);

                break;

            case 8:
                AppUtils.showProgress(AppUtils.localize(activity,activity.getResources().getString(R.string.loading)),false,activity);

                SharedFlags.enabled = false;

                loaderBar.setVisibility(View.VISIBLE);

                // The stage payload is the map entry that the stage button stored under this
                // request code.
                ApiCaller.getInstance().updateTaskStage(self,app.getEmployee(),(StageData) stageDataMap.get(requestCode),requestCode);

                break;

        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int requestCode) {

    }

    /**
     * Replaces the stage bar with one button per entry, or hides the bar when there are none.
     * Tapping a stage that has form fields opens a form and, on save, sends the stage update
     * (request 8) with the entered values. A stage without fields is sent at once with no data.
     */
    private void showStageButtons(List<KeyValue> data,LinearLayout rootLayout){
        if(data != null && !data.isEmpty()){

            rootLayout.removeAllViews();

            rootLayout.setVisibility(View.VISIBLE);

            rootLayout.setBackgroundColor(Color.WHITE);

            for(final KeyValue model: data){

                final View convertView = LayoutInflater.from(activity).inflate(R.layout.item_stage_task,null);

                FontButton button =  convertView.findViewById(R.id.tv_title);
                button.setText(model.getValue());

                // Coloured stages get a filled background with rounded top corners of 8 px and
                // square bottom corners, and text in the app's button colour. The enabled and
                // disabled states use identical drawables. Stages without a colour keep the
                // layout's own style.
                if(AppUtils.isNotEmpty(model.getColor())){

                    button.setTextColor(TrackApplication.buttonTextColor);

                    GradientDrawable gd = new GradientDrawable();
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setCornerRadii(new float[]{8,8,8,8,0,0,0,0});
                    gd.setColor(Color.parseColor(model.getColor()));
                    gd.setStroke(3, Color.parseColor(model.getColor()));

                    GradientDrawable disablegd = new GradientDrawable();
                    disablegd.setShape(GradientDrawable.RECTANGLE);
                    disablegd.setCornerRadii(new float[]{8,8,8,8,0,0,0,0});
                    disablegd.setColor(Color.parseColor(model.getColor()));
                    disablegd.setStroke(3, Color.parseColor(model.getColor()));

                    StateListDrawable listDrawable = new StateListDrawable();

                    listDrawable.addState(new int[]{-android.R.attr.state_enabled},disablegd);
                    listDrawable.addState(new int[]{android.R.attr.state_enabled},gd);

                    button.setBackgroundDrawable(listDrawable);
                }

                // Each button gets weight 1, so leftover width in the bar is shared evenly, with a
                // 10-pixel margin on every side.
                LinearLayout.LayoutParams buttonLayoutParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                buttonLayoutParms.setMargins(10,10,10,10);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(model.getData() != null && !model.getData().isEmpty()){
                            showFormPopup(model.getData(),null,model.getFormTitle(),model.getValue(), new FollowUpSaveCallback() {
                                @Override
                                public void onFollowUpSaved(FollowUp followUp, Location location, HashMap<String, String> filterData) {

                                    StageData data1 = new StageData();

                                    data1.setStageId(model.getKey());
                                    data1.setData(filterData);
                                    data1.setTaskId(task.getId());

                                    // Stored under key 8 so that onProgress(8) can fetch it. A
                                    // second tap before the reply arrives overwrites the pending
                                    // payload.
                                    stageDataMap.put(8,data1);

                                    onProgress(8);
                                }
                            });
                        } else{
                            StageData data1 = new StageData();

                            data1.setStageId(model.getKey());
                            data1.setTaskId(task.getId());

                            stageDataMap.put(8,data1);

                            onProgress(8);
                        }
                    }
                });

                rootLayout.addView(convertView,buttonLayoutParms);
            }
        } else{
            rootLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps at most one form dialog by dismissing an open one before showing the new one. The save
     * callback receives the entered values.
     */
    private void showFormPopup(List<FormDetails> detailsList, String taskId, String taskType,String stage,FollowUpSaveCallback saveCallback){
        if(formPopup != null && formPopup.isShowing()){
            formPopup.dismiss();
            formPopup = null;
        }

        formPopup = new FormDialog(activity,detailsList,taskId,taskType,stage,saveCallback);
        formPopup.show();
    }

    /**
     * Priority spinner adapter over the list built in onCreate. It shows each entry's key and
     * greys out position 0 as the placeholder. Every call builds a new TextView instead of reusing
     * convertView. The drop-down rows are left-aligned on white, while the closed spinner's view
     * is centred.
     */
    public class KeyValueModelAdapter extends BaseAdapter implements SpinnerAdapter {

        private List<KeyValueModel> priorities;

        public KeyValueModelAdapter(List<KeyValueModel> priorities){
           this.priorities = priorities;
        }

        @Override
        public int getCount() {
            return priorities.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, final ViewGroup parent) {
            KeyValueModel entityModel = getItem(position);
            TextView textView = new TextView(activity);
            textView.setPadding((int) activity.getResources().getDimension(R.dimen.my_account_label), (int) activity.getResources().getDimension(R.dimen.my_account_label), (int) activity.getResources().getDimension(R.dimen.my_account_label), (int) activity.getResources().getDimension(R.dimen.my_account_label));
            textView.setTextSize(15);
            textView.setGravity(Gravity.LEFT);
            textView.setText(entityModel.getKey());

            if(position == 0){
                textView.setTextColor(activity.getResources().getColor(R.color.textHint));
            } else{
                textView.setTextColor(Color.BLACK);
            }

            textView.setBackgroundColor(activity.getResources().getColor(R.color.white));
            return textView;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            KeyValueModel entityModel = getItem(position);
            TextView textView = new TextView(activity);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding((int) activity.getResources().getDimension(R.dimen.my_account_label), (int) activity.getResources().getDimension(R.dimen.my_account_label), (int) activity.getResources().getDimension(R.dimen.my_account_label), (int) activity.getResources().getDimension(R.dimen.my_account_label));
            textView.setTextSize(15);
            textView.setText(entityModel.getKey());
            if(position == 0){
                textView.setTextColor(activity.getResources().getColor(R.color.textHint));
            } else{
                textView.setTextColor(Color.BLACK);
            }
            return textView;
        }

        @Override
        public KeyValueModel getItem(int position) {
            return priorities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, since entries carry no id of their own.
            return position;
        }
    }
}
