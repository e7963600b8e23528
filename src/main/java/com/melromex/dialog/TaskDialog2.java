/*
 * Shows a full-screen dialog that creates a new task, or loads an existing task by id so the user
 * can start it, update or save its form, move it through stages, delete it, call about it or chat
 * on it. Each server step has a number: onProgress(code) sends the request for that code, and
 * onResponse(..., code) handles the reply under the same number. pendingData holds payloads by
 * code. nextAction holds the step to resume after an OTP check, and pendingPunchAction the step to
 * resume after a punch-in. Button handlers go through validateAndSubmit, submitTask and
 * proceedWithAction, which pass through ensurePunchedIn, requestLocation and the OTP gate in
 * isOtpVerified before a request goes out. While a task is being created, the title and selections
 * are copied into a DraftTask stored under draftKey so they can be restored later.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.LocationChangeListener;
import com.melromex.ManagerFactory;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.adapter.ContactListAdapter2;
import com.melromex.callbacks.DateSetCallback;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.FollowUpSaveCallback;
import com.melromex.callbacks.KeyValueCallback;
import com.melromex.callbacks.LocationSubmitCallback;
import com.melromex.callbacks.OtpContactCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.callbacks.SelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.fragment.TaskFragment;
import com.melromex.helper.DateFormats;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.helper.LocationUtils;
import com.melromex.location.config.LocationPriority;
import com.melromex.location.provider.GpsLocationProvider;
import com.melromex.model.ApiURL;
import com.melromex.model.Customer;
import com.melromex.model.DeviceInfo;
import com.melromex.model.Draft;
import com.melromex.model.DraftTask;
import com.melromex.model.FollowUp;
import com.melromex.model.FormDetails;
import com.melromex.model.Geo;
import com.melromex.model.GeoData;
import com.melromex.model.KeyValue;
import com.melromex.model.MapModel;
import com.melromex.model.MulImageData;
import com.melromex.model.Place;
import com.melromex.model.StageData;
import com.melromex.model.TaskTime;
import com.melromex.model.TaskType;
import com.melromex.model.TypeOrder;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.FilterLabels;
import com.melromex.network.listener.UploadView;
import com.melromex.request.CreateTaskRequest;
import com.melromex.request.PlaceRequest;
import com.melromex.request.PunchData;
import com.melromex.request.PunchInOut;
import com.melromex.request.RequestOTP;
import com.melromex.response.CallInitiateResponse;
import com.melromex.response.FormDetailResponse;
import com.melromex.response.GenericResponse;
import com.melromex.response.OTPContact;
import com.melromex.response.OTPSendResponse;
import com.melromex.response.OtpConfigResponse;
import com.melromex.response.PunchResponse;
import com.melromex.response.TaskDetailResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontButton;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ProgressHost;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the selection, date, location, permission, follow-up and filter callback interfaces.
 * This lets host activities, pickers and the form renderer report back into this dialog, which is
 * why most calls pass self as the listener.
 */
public class TaskDialog2 extends FullScreenDialog implements View.OnClickListener, UploadView, SelectionCallback, DateSetCallback, LocationSubmitCallback, PositionCallback, FollowUpLocationCallback, FilterLabels {

    private FontTextView errorText, placeValueText, contactValueText, typeValueText, followCommentText;
    private FontTextView assignByValueText, priorityValueText, resendOtpText;
    private FontEditTextView descriptionField;
    /**
     * Location captured for a punch-in. onLocationDataSubmitted sets it and startPunch consumes it
     * and clears it. ensurePunchedIn also clears it before starting a new punch flow, so an older
     * fix is never sent.
     */
    private Location location;
    private FontButton createButton;
    private Dialog otpDialog, dateDialog, newContactDialog, contactDialog;
    private TaskChatDialog commentDialog;
    /**
     * Action code to run again once the punch-in response (code 7) succeeds. When it is null, a
     * successful punch only updates the stored punch state.
     */
    private Integer pendingPunchAction;
    /**
     * Note typed with a punch-in. startPunch sends it and then clears it, so the next punch starts
     * without a note.
     */
    private String punchNote;
    /**
     * Holds at most one start-fields or stage-fields form at a time. showStartFieldsDialog
     * dismisses the old one before it opens a new one.
     */
    private FormDialog startFieldsDialog;

    /**
     * Seconds left before the OTP can be resent. Each send replaces the counter with a new
     * instance seeded from the OTP config's retryIn, and resendTicker counts it down once a
     * second.
     */
    private AtomicInteger resendCountdown = new AtomicInteger();
    /**
     * Created without an explicit looper, so it posts to the looper of the thread that builds the
     * dialog. resendTicker runs on it and changes views, so that thread must be the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Host activity. Many steps test it against BaseActivity, CustomerDetailActivity,
     * LeadDetailActivity and WorkflowEntityDetailActivity. A host of another type gets no map,
     * picker, punch or progress call for that step.
     */
    private FragmentActivity activity;
    /**
     * Fragment asked to reloadTasks after a create or update succeeds. It may be null, and that
     * call is then skipped.
     */
    private TaskFragment callbackFragment;

    private LinearLayout dateLayout, additionalFieldLayout, formFieldsLayout, customerInfoCreateLayout, customerInfoLayout;
    private LinearLayout createContainer, updateContainer, formDetailsLayout, headerLayout, statusLayout;
    private FontBoldTextView formTitleText;
    private ProgressBar loader;
    private View mainContainer, dividerView;
    private TextView headerTitleText;
    private FontTextView placeHeadingText, placeNameText, contactNameText, taskTypeText, placeHeadingUnderlineText;
    /**
     * Selected place. Together with customer, lead and placeRequest it forms the task's entity,
     * and refreshPlaceLabel clears the competing fields so that in most cases only one is set.
     */
    private Place place;
    private KeyValue lead, contact;
    /**
     * Place entered by hand, used when no saved place is chosen. setPlaceRequest accepts it only
     * when it is complete.
     */
    private PlaceRequest placeRequest;
    private FontButton saveButton, startButton;
    private RelativeLayout addressRow, placeCustomerRow, typeRow, descriptionRow, parentFollowUpRow;
    private LinearLayout placeLayout;
    private Customer customer;
    private ImageView mapDirectionIcon, chatIcon, addIcon, callIcon, downloadIcon;
    private FontEditTextView addressField, titleField;

    /**
     * transactionId comes from the send-OTP response (code 11) and is cleared each time the OTP
     * dialog opens. editingTaskId is null while creating and becomes the bound task's id. draftKey
     * becomes null after a successful start, so later edits are no longer saved as a draft.
     */
    private String transactionId, editingTaskId, draftKey;
    /**
     * OTP contacts from the last OTP-config response. The list is refilled in place because the
     * contact picker's adapter is built over this same list.
     */
    private List<OTPContact> otpContacts = new ArrayList<>();
    /**
     * Payloads keyed by action code: 3 holds the lat/lng query suffix, 8 the StageData, 11 the
     * RequestOTP, and 12 and 16 the typed OTP. onProgress reads the entry for its code, so an
     * entry must be stored before that code is triggered.
     */
    private Map<Integer, Object> pendingData = new HashMap<>();
    /**
     * Maps "START" or "END" to the label that onDateSet should update. A tap on a date box
     * registers its label here before the picker opens.
     */
    private Map<String, FontTextView> dateTextViews = new HashMap<>();
    /**
     * Builds and validates the dynamic form fields. It is created with this dialog as its
     * listeners and keyed by the task id or the draftKey, so its values can be stored per task or
     * per draft.
     */
    private FormFieldRenderer formRenderer;

    /**
     * Form or task type chosen while creating. Its id becomes the request's formId, and
     * validateAndSubmit refuses to continue while it or its id is null.
     */
    private TaskType taskType;
    private TrackApplication app;
    private OtpConfigResponse otpConfig;
    /**
     * Reference to this dialog that anonymous listeners can pass as a callback where "this" would
     * refer to the listener.
     */
    private TaskDialog2 self;
    /**
     * Schedule chosen in the date dialog. Both are cleared each time the date dialog opens, and
     * both must be set before the create-with-times request (code 6).
     */
    private Calendar startCalendar, endCalendar;
    /**
     * Request under construction. submitTask creates a fresh one each time, and several start
     * callbacks create yet another, so fields set on an earlier instance do not carry over.
     */
    private CreateTaskRequest createRequest;
    private PunchInOut punchInOut;
    /**
     * Draft copy of the title, type, form and selected entity. saveDraft writes it to prefs only
     * when draftKey is set.
     */
    private DraftTask draftTask = new DraftTask();
    /**
     * Form definition for the chosen type. It is restored from the draft, built from a type's
     * inline data or loaded from the server (code 1). Its type value picks the entity kind: 1
     * customer, 2 place, 3 lead.
     */
    private FormDetailResponse formDetail;
    /**
     * saveRequested marks that the save button started the current flow, and onProgress resets it.
     * customerFlow means the customer comes from the host CustomerDetailActivity and the place
     * section stays hidden. contactRequired makes validateAndSubmit demand a contact.
     */
    private boolean saveRequested, customerFlow, contactRequired;
    /**
     * nextAction is the code to resume once the OTP is verified or skipped. pendingAction tells
     * the location callback which action the fix is for: null for map directions, 0 for start geo
     * on create, 3 for start geo, 8 for a geo stage.
     */
    private Integer nextAction, pendingAction;
    /**
     * Server view of the task being edited. It is null while a new task is being created, and many
     * branches use that null to tell the create path from the edit path.
     */
    private TaskDetailResponse taskDetail;

    /**
     * Creates the dialog for a new task (id null) or an existing one. The saved draft map and the
     * form renderer are both keyed by the task id, and draftKey stays null, so no draft task is
     * saved.
     */
    public TaskDialog2(Context context, String id, TaskFragment parent, boolean onSiteLocation) {
        super(context, R.style.full_screen_without_status_bar);
        // Fills the whole screen. requestFeature below must run before any content is set, which
        // is why it comes here rather than in onCreate after setContentView.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        AppUtils.setupDialog(this);
        this.self = this;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The context must be a FragmentActivity. The cast fails with a ClassCastException
        // otherwise, and the support fragment manager is needed later to show confirm and map
        // dialogs.
        activity = (FragmentActivity) context;
        this.app = (TrackApplication) activity.getApplication();
        this.editingTaskId = id;
        this.callbackFragment = parent;
        this.pendingPunchAction = null;
        this.customerFlow = onSiteLocation;
        // Restores any saved field drafts for this task id so the renderer can prefill its inputs.
        Map<String, Draft> map = app.prefs.getDraftMap(id);
        this.formRenderer = new FormFieldRenderer(activity, id, map, self, self);
    }

    /**
     * Same as the other constructor, but keys the renderer and the draft task by draftKey, so an
     * unsaved new task can be restored by loadDraft and kept up to date by saveDraft.
     */
    public TaskDialog2(Context context, String id, TaskFragment parent, boolean onSiteLocation, String draftKey) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        AppUtils.setupDialog(this);
        this.self = this;
        this.draftKey = draftKey;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (FragmentActivity) context;
        this.app = (TrackApplication) activity.getApplication();
        this.editingTaskId = id;
        this.callbackFragment = parent;
        this.pendingPunchAction = null;
        this.customerFlow = onSiteLocation;
        Map<String, Draft> map = app.prefs.getDraftMap(draftKey);
        this.formRenderer = new FormFieldRenderer(activity, draftKey, map, self, self);
    }

    /**
     * Routes taps on the buttons and rows that use this dialog as their listener. The three action
     * buttons share one click guard, and the other rows open pickers or map views through the host
     * activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create:
                // All three action buttons share lastClickTime. With the guard at 4000 ms, tapping
                // Save 2500 ms after Create is rejected with a toast, and a tap after 4100 ms goes
                // through.
                if (SystemClock.elapsedRealtime() - lastClickTime < clickGuardMs) {
                    ToastHelper.getInstance(activity).showWithDuration("Duplicate Click | Already processing", Toast.LENGTH_SHORT);
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // true asks validateAndSubmit to open the date picker, so Create always collects
                // start and end times before the request is made.
                validateAndSubmit(true);
                break;
            case R.id.btn_save:
                if (SystemClock.elapsedRealtime() - lastClickTime < clickGuardMs) {
                    ToastHelper.getInstance(activity).showWithDuration("Duplicate Click | Already processing", Toast.LENGTH_SHORT);
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // Set before submitTask so that onFollowUpLocated picks save (17) rather than
                // update (4). Any call to onProgress clears the flag again.
                saveRequested = true;
                // 17 is neither 0 nor 2, so submitTask takes the branch that fills the form and
                // task ids from taskDetail and then flushes the form.
                submitTask(17);
                break;
            case R.id.btn_start:
                if (SystemClock.elapsedRealtime() - lastClickTime < clickGuardMs) {
                    ToastHelper.getInstance(activity).showWithDuration("Duplicate Click | Already processing", Toast.LENGTH_SHORT);
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                onStartClicked();
                break;
            case R.id.iv_map_icon:
                // Opens a map with the task's place coordinates, address and title. Nothing
                // happens until the task details are loaded.
                if (taskDetail != null && taskDetail.getDetails() != null) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).showMapDialog(new MapModel(taskDetail.getDetails().getPlace().getLat(), taskDetail.getDetails().getPlace().getLng(), taskDetail.getDetails().getPlace().getAddress(), taskDetail.getDetails().getPlace().getTitle(), null));
                    } else if (activity instanceof CustomerDetailActivity) {
                        ((CustomerDetailActivity) activity).showMapModel(new MapModel(taskDetail.getDetails().getPlace().getLat(), taskDetail.getDetails().getPlace().getLng(), taskDetail.getDetails().getPlace().getAddress(), taskDetail.getDetails().getPlace().getTitle(), null));
                    }
                }
                break;
            case R.id.iv_map_direction:
                // Shows progress, then asks for a live fix with pendingAction null, which makes
                // the location callback open the route map from the current position to the task's
                // place.
                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.please_wait)), false, activity);
                pendingAction = null;
                requestLocation();
                break;
            case R.id.rl_contact_name:
                // Lists the contacts of the selected customer, looked up by the "emp_customer_id"
                // key. A chosen contact shows the contact row and its name, and choosing none
                // leaves the row unchanged.
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showMultipleValuesDialog(
                            contact,
                            customer.getId(),
                            "emp_customer_id",
                            AppUtils.localize(activity, activity.getResources().getString(R.string.contact_name)),
                            new KeyValueCallback() {
                                @Override
                                public void onKeyValuesSelected(List<KeyValue> keys) {

                                }

                                @Override
                                public void onKeyValueSelected(KeyValue key) {
                                    contact = key;
                                    if (contact != null) {
                                        findViewById(R.id.ll_contact).setVisibility(View.VISIBLE);
                                        contactNameText.setTextColor(activity.getResources().getColor(R.color.black));
                                        contactNameText.setText(contact.getValue());
                                    }
                                }
                            }
                    );
                }
                break;
            // Open : Place(Customer, Lead, Place)
            case R.id.rl_place_name:
                // The picker depends on the loaded form's type: 1 opens customer selection, 2
                // place selection, 3 lead selection (only from BaseActivity). Before a form is
                // loaded the tap does nothing.
                if (formDetail != null) {
                    if (formDetail.getType() == 1) {
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).showSelectionDialog(self, customer, taskType.getId(), null);
                        } else if (activity instanceof CustomerDetailActivity) {
                            ((CustomerDetailActivity) activity).showCustomerSelectDialog(self, customer, taskType.getId());
                        }
                    } else if (formDetail.getType() == 2) {
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).showPlaceSelectDialog(self, place);
                        } else if (activity instanceof CustomerDetailActivity) {
                            ((CustomerDetailActivity) activity).showPlaceSelectDialog(self, place);
                        }
                    } else if (formDetail.getType() == 3) {
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).showSelectionDialog(self, lead, taskType.getId(), "LEADS", null);
                        }
                    }
                }
                break;
            case R.id.rl_task_type:
                // Opens the task type picker. From a customer screen it also passes "CUSTOMER", so
                // the list is scoped to customer tasks.
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showTaskTypeDialog(self, taskType, "TASK");
                } else if (activity instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) activity).showTaskTypeDialog(self, taskType, "TASK", "CUSTOMER");
                }
                break;
            case R.id.tv_view_follow_up:
                // Opens the parent task this one follows up. The row is shown only when bindTask
                // finds a parent id.
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showTaskDetailDialog(taskDetail.getDetails().getTaskParentId(), false);
                } else if (activity instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) activity).showPlaceDialog(taskDetail.getDetails().getTaskParentId(), false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Inflates the layout, finds the views, wires the listeners and applies the theme colours. It
     * then either loads an existing task (code 2) or shows the create form restored from the
     * draft.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_task);
        // Starts with no type or place chosen, so a reused dialog does not carry over an earlier
        // selection before loadDraft runs.
        resetSelection();
        customerInfoCreateLayout = findViewById(R.id.ll_cust_info_create);
        customerInfoLayout = findViewById(R.id.ll_cust_info);
        descriptionRow = findViewById(R.id.rl_description);
        placeCustomerRow = findViewById(R.id.rl_place_cust);
        typeRow = findViewById(R.id.rl_type);
        parentFollowUpRow = findViewById(R.id.rl_parent_follow_up);
        followCommentText = findViewById(R.id.tv_follow_comment);
        findViewById(R.id.tv_view_follow_up).setOnClickListener(this);
        placeHeadingText = findViewById(R.id.tv_place_heading);
        addressRow = findViewById(R.id.rl_address);
        placeLayout = findViewById(R.id.ll_place);
        statusLayout = findViewById(R.id.ll_reff_status);
        dateLayout = findViewById(R.id.ll_date);
        descriptionField = findViewById(R.id.et_description);
        placeHeadingUnderlineText = findViewById(R.id.tv_place_heading_u);
        mainContainer = findViewById(R.id.main_container);
        loader = findViewById(R.id.pb_loader);
        loader.setVisibility(View.VISIBLE);
        dividerView = findViewById(R.id.view_divider);
        additionalFieldLayout = findViewById(R.id.ll_additional_field);
        createContainer = findViewById(R.id.ll_create_container);
        updateContainer = findViewById(R.id.ll_update_container);
        formFieldsLayout = findViewById(R.id.ll_form_fields);
        formDetailsLayout = findViewById(R.id.ll_form_details);
        formTitleText = findViewById(R.id.tv_form_title);
        ImageView locationIcon = findViewById(R.id.iv_map_icon);
        mapDirectionIcon = findViewById(R.id.iv_map_direction);
        mapDirectionIcon.setOnClickListener(self);
        headerLayout = findViewById(R.id.ll_header);
        errorText = findViewById(R.id.tv_task_dialog_error_msg);
        placeNameText = findViewById(R.id.tv_place_name);
        contactNameText = findViewById(R.id.tv_contact_name);
        taskTypeText = findViewById(R.id.tv_task_type);
        startButton = findViewById(R.id.btn_start);
        saveButton = findViewById(R.id.btn_save);
        createButton = findViewById(R.id.btn_create);
        createButton.setOnClickListener(this);
        findViewById(R.id.rl_contact_name).setOnClickListener(self);
        RelativeLayout placeBox = findViewById(R.id.rl_place_name);
        RelativeLayout typeBox = findViewById(R.id.rl_task_type);
        addressField = findViewById(R.id.et_address);
        // The address is read-only and only shows the chosen place's address.
        addressField.setEnabled(false);
        titleField = findViewById(R.id.et_title);
        RelativeLayout addressBox = findViewById(R.id.rl_address_box);
        ImageView arrow2 = findViewById(R.id.iv_place_arrow);
        ImageView arrow3 = findViewById(R.id.iv_task_type_arrow);
        TextView addressLbl = findViewById(R.id.tv_address);
        placeValueText = findViewById(R.id.tv_place_name_value);
        contactValueText = findViewById(R.id.tv_contact_value);
        typeValueText = findViewById(R.id.tv_type_value);
        assignByValueText = findViewById(R.id.tv_assign_by_value);
        priorityValueText = findViewById(R.id.tv_priority_value);
        typeBox.setOnClickListener(this);
        startButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        placeBox.setOnClickListener(self);
        locationIcon.setOnClickListener(self);
        View header = findViewById(R.id.header_layout);
        RelativeLayout desBox = findViewById(R.id.rl_description_box);
        headerTitleText = findViewById(R.id.tv_header_title);
        ImageView homeIcon = findViewById(R.id.btnHome);
        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                self.dismiss();
            }
        });
        callIcon = findViewById(R.id.iv_call);
        downloadIcon = findViewById(R.id.iv_download);
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCall();
            }
        });

        chatIcon = findViewById(R.id.iv_chat);
        chatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChat();
            }
        });

        addIcon = findViewById(R.id.iv_add);
        // The header icon with id iv_add is given the delete image, and a tap opens the delete
        // confirmation.
        addIcon.setImageResource(R.drawable.ic_delete);
        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
        TextView dateLabel = findViewById(R.id.tv_date);
        RelativeLayout dateParent = findViewById(R.id.rl_date_box);
        // When the UI uses the header background colour (isBg), the header is filled with bg and
        // its icons take the slider colour. Row borders and arrows then use bg. Otherwise the two
        // colours swap roles.
        if (app.getConfig().getUi().isBg()) {
            homeIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setBackgroundColorHex(app.getConfig().getUi().getColors().getHeader().getBg(), header);
            AppUtils.setTextColorHex(app.getConfig().getUi().getColors().getHeader().getSlider(), headerTitleText);
            headerLayout.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            placeBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            typeBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            addressBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            desBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            arrow2.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            ((ImageView) findViewById(R.id.iv_contact_arrow)).setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            arrow3.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            addressLbl.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            locationIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            mapDirectionIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            dateParent.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            dateLabel.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            followCommentText.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            ((ImageView) findViewById(R.id.iv_icon)).setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            dividerView.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            chatIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            callIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            downloadIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            addIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            addIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            chatIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            callIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            downloadIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            homeIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setBackgroundColorHex(app.getConfig().getUi().getColors().getHeader().getSlider(), header);
            AppUtils.setTextColorHex(app.getConfig().getUi().getColors().getHeader().getBg(), headerTitleText);
            headerLayout.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            placeBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            typeBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            addressBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            desBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            arrow2.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            ((ImageView) findViewById(R.id.iv_contact_arrow)).setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            arrow3.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            addressLbl.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            locationIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            mapDirectionIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            dateParent.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            dateLabel.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            followCommentText.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            ((ImageView) findViewById(R.id.iv_icon)).setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            dividerView.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        // A task id means edit mode: the form stays hidden behind the loader until the task
        // details arrive and bindTask shows it.
        if (editingTaskId != null) {
            mainContainer.setVisibility(View.GONE);
            updateContainer.setVisibility(View.VISIBLE);
            createContainer.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
            // Calls the request step directly, skipping the punch-in check, because loading
            // details does not need one.
            onProgress(2);
            headerTitleText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.update_task)));
        } else {
            loader.setVisibility(View.GONE);
            mainContainer.setVisibility(View.VISIBLE);
            updateContainer.setVisibility(View.GONE);
            createContainer.setVisibility(View.VISIBLE);
            headerTitleText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.create_task)));
            // The title watcher is attached after loadDraft, so restoring the saved title does not
            // fire a needless draft save.
            loadDraft();
            titleField.addTextChangedListener(titleWatcher);
        }
        // The contact row stays hidden until a customer that needs a contact is chosen, or the
        // task already has a contact.
        findViewById(R.id.ll_contact).setVisibility(View.GONE);
    }

    /**
     * Runs an action only when the employee is punched in or punch-in is not required by config.
     * Otherwise it asks for confirmation and hands a punch-in flow to the host activity,
     * remembering the action in pendingPunchAction so the punch response (code 7) can resume it.
     */
    private void ensurePunchedIn(int action) {
        if (!app.getConfig().getEmployeeResponse().isPunchInRequired()) {
            onProgress(action);
        } else {
            // Compares against the literal state "IN". Any other state, including a punched-out
            // one, leads to the confirmation dialog.
            if (app.getEmployee().getPunchInOutResponse().getPunchState().equals("IN")) {
                onProgress(action);
            } else {
                // Clears any host loading UI first, so the confirmation dialog is not covered by a
                // spinner.
                hideProgress();
                ResultListener listener = new ResultListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {
                        // Stored only after the user confirms, so cancelling leaves no action to
                        // resume later.
                        pendingPunchAction = action;
                        // Clears any earlier location so startPunch has to get a fresh fix or note
                        // for this punch.
                        location = null;
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).startPunch(self, false);
                        } else if (activity instanceof CustomerDetailActivity) {
                            ((CustomerDetailActivity) activity).setPendingCallback(self);
                        } else if (activity instanceof LeadDetailActivity) {
                            ((LeadDetailActivity) activity).startPunch(self);
                        } else if (activity instanceof WorkflowEntityDetailActivity) {
                            ((WorkflowEntityDetailActivity) activity).startLocationFlow(self);
                        }
                    }
                };
                // The listener's onStop runs when the user confirms. The tag passed to show is the
                // localized "confirm" text.
                DialogFragment fagment = ConfirmDialog.createConfirmWithLabel(listener,
                        AppUtils.localize(activity, activity.getResources().getString(R.string.punch_in_required)),
                        AppUtils.localize(activity, activity.getResources().getString(R.string.punch_in_to_proceed)), null);
                fagment.show(activity.getSupportFragmentManager(), AppUtils.localize(activity, activity.getResources().getString(R.string.confirm)));
            }

        }
    }

    /**
     * Builds a fresh request for an action. Codes 0 (start on create) and 2 (create with times)
     * take the title, type and entity from the create form. Any other code (1 for complete, 17 for
     * save) takes the form and task ids from the loaded task and sends the form through
     * flushFormData.
     */
    private void submitTask(int action) {
        // Replaces any earlier request, so a transaction id or skip flag from a previous OTP round
        // is dropped.
        createRequest = new CreateTaskRequest();
        // The title is read only when the title header is visible, which applyFormDetail decides
        // from the form's isTaskTitle flag.
        if (action == 2 || action == 0) {
            if (headerLayout.getVisibility() == View.VISIBLE) {
                createRequest.setTitle(titleField.getText().toString().trim());
            }
            createRequest.setFormId(taskType.getId());
            // Only one entity is sent, in the order place, customer, hand-entered place, lead. If
            // a place and a lead are both set, for example, only the place id goes out.
            if (place != null) {
                createRequest.setPlaceId(place.getId());
            } else if (customer != null) {
                createRequest.setEmpCustomerId(customer.getId());
            } else if (placeRequest != null) {
                createRequest.setPlace(placeRequest);
            } else if (lead != null) {
                createRequest.setEmpLeadId(lead.getKey());
            }
            if (contact != null) {
                createRequest.setContactId(contact.getKey());
            }
            // The date dialog's apply button has already checked that both calendars are set. The
            // create-with-times request (code 6) still waits for the punch-in check.
            if (action == 2) {
                createRequest.setStartTime(startCalendar.getTimeInMillis());
                createRequest.setEndTime(endCalendar.getTimeInMillis());
                ensurePunchedIn(6);
            } else {
                // If formDetail is null on this path, nothing is sent and the start tap does
                // nothing.
                if (formDetail != null) {
                    if (formDetail.isStart()) {
                        // When the form needs a start location, the fix is taken first. The
                        // location callback then stores it as startGeo and runs the punch check
                        // for action 0.
                        if (formDetail.isStartGeo()) {
                            pendingAction = 0;
                            requestLocation();
                        } else {
                            ensurePunchedIn(0);
                        }
                    } else {
                        // A form that is not a start form has its fields validated and submitted.
                        // onFollowUpLocated then picks update, save or create (5).
                        flushFormData();
                    }
                }
            }
        } else {
            // The edit path: the form id and task id come from the loaded task, and the create
            // form's title and entity are not used.
            createRequest.setFormId(taskDetail.getDetails().getFormId());
            createRequest.setTaskId(taskDetail.getDetails().getId());
            flushFormData();
        }
        // Sets the contact after every branch, which covers the edit path that skipped the first
        // contact check.
        if (contact != null) {
            createRequest.setContactId(contact.getKey());
        }
    }

    /**
     * Performs a start. Action 0 creates a task and starts it at once through createStartTask.
     * Action 3 starts the loaded task, either through startTaskV2 (code 13) after start fields are
     * collected, or directly through startTask with the saved lat/lng suffix.
     */
    private void proceedWithAction(int action) {
        if (action == 0 || action == 3) {
            if (action == 0) {
                if (formDetail != null) {
                    // A form with its own start fields asks for them in a separate dialog. The
                    // values, follow-up and creation fields are then copied onto the request
                    // before the create-and-start call.
                    if (formDetail.getStartData() != null && !formDetail.getStartData().isEmpty()) {
                        showStartFieldsDialog(formDetail.getStartData(), null, "Start Fields", "Start Fields", new FollowUpSaveCallback() {
                            @Override
                            public void onFollowUpSaved(FollowUp followUp, Location location, HashMap<String, String> data) {
                                // The request here is the one built in submitTask (it may also
                                // hold startGeo), so the fields below add to it rather than
                                // replace it.
                                createRequest.setData(data);
                                if (followUp != null) {
                                    createRequest.setFollowUpTime(followUp.getDate());
                                    if (AppUtils.isNotEmpty(followUp.getComment())) {
                                        createRequest.setFollowUpComment(followUp.getComment());
                                    }
                                }
                                if (headerLayout.getVisibility() == View.VISIBLE) {
                                    createRequest.setTitle(titleField.getText().toString().trim());
                                }
                                createRequest.setFormId(taskType.getId());
                                if (place != null) {
                                    createRequest.setPlaceId(place.getId());
                                } else if (customer != null) {
                                    createRequest.setEmpCustomerId(customer.getId());
                                } else if (placeRequest != null) {
                                    createRequest.setPlace(placeRequest);
                                } else if (lead != null) {
                                    createRequest.setEmpLeadId(lead.getKey());
                                }
                                // Turned off while a request is in flight and turned back on by
                                // the success branches of onResponse.
                                SharedFlags.enabled = false;
                                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                                ApiCaller.getInstance().createStartTask(self, createRequest, app.getEmployee(), action);
                            }
                        });
                    } else if (formDetail.isStart()) {
                        // A start form without separate start fields takes its values from the
                        // inline form. The renderer's listener is replaced, so its submit reports
                        // to this block instead of to the dialog's own onFollowUpLocated.
                        if (formRenderer != null) {
                            formRenderer.setListener(new FollowUpLocationCallback() {
                                @Override
                                public void onFollowUpLocated(FollowUp followUp, Location location) {
                                    if (formRenderer.getSerializedValues() != null && !formRenderer.getSerializedValues().isEmpty()) {
                                        createRequest.setData(formRenderer.getSerializedValues());
                                    }
                                    if (followUp != null) {
                                        createRequest.setFollowUpTime(followUp.getDate());
                                        if (AppUtils.isNotEmpty(followUp.getComment())) {
                                            createRequest.setFollowUpComment(followUp.getComment());
                                        }
                                    }
                                    if (headerLayout.getVisibility() == View.VISIBLE) {
                                        createRequest.setTitle(titleField.getText().toString().trim());
                                    }
                                    createRequest.setFormId(taskType.getId());
                                    if (place != null) {
                                        createRequest.setPlaceId(place.getId());
                                    } else if (customer != null) {
                                        createRequest.setEmpCustomerId(customer.getId());
                                    } else if (placeRequest != null) {
                                        createRequest.setPlace(placeRequest);
                                    } else if (lead != null) {
                                        createRequest.setEmpLeadId(lead.getKey());
                                    }
                                    SharedFlags.enabled = false;
                                    AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                                    ApiCaller.getInstance().createStartTask(self, createRequest, app.getEmployee(), action);
                                }
                            });
                            // When validation fails nothing is sent and the progress stays as it
                            // is, so the user can correct the inputs.
                            if (formRenderer.validate()) {
                                hideProgress();
                                formRenderer.submit();
                            }
                        } else {
                            // With no renderer, the task is created and started with whatever
                            // submitTask already put on the request.
                            SharedFlags.enabled = false;
                            AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                            ApiCaller.getInstance().createStartTask(self, createRequest, app.getEmployee(), action);
                        }
                    } else {
                        SharedFlags.enabled = false;
                        AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                        ApiCaller.getInstance().createStartTask(self, createRequest, app.getEmployee(), action);
                    }
                }
            } else {
                // For an existing task, start fields defined on the form come first, then start
                // fields sent with the task detail, then an inline start form. Each of these ends
                // in start code 13.
                if (formDetail != null && formDetail.isStartDataExist()) {
                    showStartFieldsDialog(formDetail.getStartData(), null, "Start Fields", "Start Fields", new FollowUpSaveCallback() {
                        @Override
                        public void onFollowUpSaved(FollowUp followUp, Location location, HashMap<String, String> data) {
                            // A new request is built, so only the start data, follow-up,
                            // transaction id and task id are sent with start code 13.
                            createRequest = new CreateTaskRequest();
                            createRequest.setData(data);
                            if (followUp != null) {
                                createRequest.setFollowUpTime(followUp.getDate());
                                if (AppUtils.isNotEmpty(followUp.getComment())) {
                                    createRequest.setFollowUpComment(followUp.getComment());
                                }
                            }
                            createRequest.setTransactionId(transactionId);
                            createRequest.setTaskId(taskDetail.getDetails().getId());
                            onProgress(13);
                        }
                    });
                } else {
                    // Same dialog flow as above, but uses the start fields carried on the task
                    // detail, for when no form detail is loaded.
                    if (taskDetail != null && taskDetail.getStartData() != null && !taskDetail.getStartData().isEmpty()) {
                        showStartFieldsDialog(taskDetail.getStartData(), null, "Start Fields", "Start Fields", new FollowUpSaveCallback() {
                            @Override
                            public void onFollowUpSaved(FollowUp followUp, Location location, HashMap<String, String> data) {
                                createRequest = new CreateTaskRequest();
                                createRequest.setData(data);
                                if (followUp != null) {
                                    createRequest.setFollowUpTime(followUp.getDate());
                                    if (AppUtils.isNotEmpty(followUp.getComment())) {
                                        createRequest.setFollowUpComment(followUp.getComment());
                                    }
                                }
                                createRequest.setTransactionId(transactionId);
                                createRequest.setTaskId(taskDetail.getDetails().getId());
                                onProgress(13);
                            }
                        });
                    } else {
                        // A start task without separate start fields sends the inline form values.
                        // A task that is not a start task goes straight to startTask.
                        if (taskDetail != null && taskDetail.isStart()) {
                            if (formRenderer != null) {
                                formRenderer.setListener(new FollowUpLocationCallback() {
                                    @Override
                                    public void onFollowUpLocated(FollowUp followUp, Location location) {
                                        // A new request is built, so only the form values,
                                        // follow-up, transaction id and task id reach start code
                                        // 13, as in the dialog branches above.
                                        createRequest = new CreateTaskRequest();
                                        if (formRenderer.getSerializedValues() != null && !formRenderer.getSerializedValues().isEmpty()) {
                                            createRequest.setData(formRenderer.getSerializedValues());
                                        }
                                        if (followUp != null) {
                                            createRequest.setFollowUpTime(followUp.getDate());
                                            if (AppUtils.isNotEmpty(followUp.getComment())) {
                                                createRequest.setFollowUpComment(followUp.getComment());
                                            }
                                        }
                                        createRequest.setTransactionId(transactionId);
                                        createRequest.setTaskId(taskDetail.getDetails().getId());
                                        onProgress(13);
                                    }
                                });
                                if (formRenderer.validate()) {
                                    hideProgress();
                                    formRenderer.submit();
                                }
                            } else {
                                SharedFlags.enabled = false;
                                loader.setVisibility(View.VISIBLE);
                                // pendingData[3] holds the "&lat=..&lng=.." suffix when a start
                                // location was taken, and is null when it was not.
                                ApiCaller.getInstance().startTask(self, app.getEmployee(), editingTaskId, pendingData.get(action), action);
                            }

                        } else {
                            SharedFlags.enabled = false;
                            loader.setVisibility(View.VISIBLE);
                            ApiCaller.getInstance().startTask(self, app.getEmployee(), editingTaskId, pendingData.get(action), action);
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores a saved draft when a draftKey was given. Each restored part is applied in order:
     * the title, then the type with its form, then the place, customer and lead. A lead clears the
     * customer and place, and a customer brings back the draft's place, so with every part saved
     * the lead is what ends up shown.
     */
    private void loadDraft() {
        if (draftKey != null) {
            DraftTask draft = app.prefs.getDraftTask(draftKey);
            if (draft != null) {
                draftTask = draft;
                if (draft.getTitle() != null) {
                    titleField.setText(draft.getTitle());
                    titleField.setSelection(titleField.getText().length());
                }
                // applyFormDetail clears place and customer, so it must run before they are
                // restored. false keeps those cleared values from being written back over the
                // saved draft.
                if (draft.getTaskType() != null && draft.getTaskType().getId() != null) {
                    taskType = draft.getTaskType();
                    applyFormDetail(draft.getFormDetailResponse(), false);
                    taskTypeText.setText(draft.getTaskType().getTitle());
                    taskTypeText.setTextColor(activity.getResources().getColor(R.color.black));
                }
                if (draft.getPlace() != null) {
                    place = draft.getPlace();
                    customer = null;
                    refreshPlaceLabel();
                }
                // Restored after applyFormDetail has run with the draft's form, so the field holds
                // the same form that configured the screen.
                if (draft.getFormDetailResponse() != null) {
                    formDetail = draft.getFormDetailResponse();
                }
                // The draft's place is read back as well. If it is set, refreshPlaceLabel shows
                // the place rather than the customer name, while the customer's extra info still
                // fills the create section.
                if (draft.getCustomer() != null) {
                    customer = draft.getCustomer();
                    place = draft.getPlace();
                    refreshPlaceLabel();
                    renderKeyValues(customer.getAddInfo(), customerInfoCreateLayout);
                }
                // A lead clears the customer and place, matching what onKeyValueEdited stores when
                // a lead is picked.
                if (draft.getLeads() != null) {
                    lead = draft.getLeads();
                    customer = null;
                    place = null;
                    refreshPlaceLabel();
                }
            }
        }
    }

    /**
     * Saves the title into the draft on every change. Nothing is stored when draftKey is null.
     */
    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            draftTask.setTitle(charSequence.toString());
            saveDraft();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Opens the start/end date dialog for Create. Each call clears both calendars and the label
     * map, so dates from an earlier attempt cannot be submitted.
     */
    private void showDatePicker() {
        dateTextViews.clear();
        startCalendar = null;
        endCalendar = null;
        // The calendars are cleared even when the dialog is already showing, and this guard only
        // stops a second dialog from being shown.
        if (dateDialog != null && dateDialog.isShowing()) {
            return;
        }
        // One dialog instance is reused. Its content is set again on each open, so new views and
        // listeners replace the old ones.
        if (dateDialog == null) {
            dateDialog = new Dialog(activity);
            dateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dateDialog.setContentView(R.layout.dialog_create_task_date);
        dateDialog.show();
        dateDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        RelativeLayout startBox = dateDialog.findViewById(R.id.rl_start_time);
        RelativeLayout endBox = dateDialog.findViewById(R.id.rl_end_time);
        FontTextView startTime = dateDialog.findViewById(R.id.tv_start_time);
        FontTextView endTime = dateDialog.findViewById(R.id.tv_end_time);
        ImageView startIcon = dateDialog.findViewById(R.id.iv_start_time);
        ImageView endIcon = dateDialog.findViewById(R.id.iv_end_time);
        if (app.getConfig().getUi().isBg()) {
            startIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            endIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            startBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            endBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            startIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            endIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            startBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            endBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        dateDialog.findViewById(R.id.btn_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dateDialog.dismiss();
                    }
                }
        );
        dateDialog.findViewById(R.id.btn_apply).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Apply needs both dates. It then creates the task with those times
                        // through submitTask(2), which runs the punch-in check before the code 6
                        // request.
                        if (startCalendar != null) {
                            if (endCalendar != null) {
                                submitTask(2);
                            } else {
                                ToastHelper.getInstance(activity).showWithDuration(
                                        AppUtils.localize(activity, activity.getResources().getString(R.string.select_end_date)), Toast.LENGTH_SHORT
                                );
                            }
                        } else {
                            ToastHelper.getInstance(activity).showWithDuration(
                                    AppUtils.localize(activity, activity.getResources().getString(R.string.select_start_date)), Toast.LENGTH_SHORT
                            );
                        }
                    }
                }
        );
        startBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is registered under "START" before the picker opens, so onDateSet
                // knows which text to update when the date comes back.
                dateTextViews.put("START", startTime);
                // The end date is passed as the second argument here and the start date in the END
                // handler, so each picker is given the other bound.
                AppUtils.setDateRange(startCalendar, endCalendar, activity, self, false, true, "START");
            }
        });
        endBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateTextViews.put("END", endTime);
                AppUtils.setDateRange(endCalendar, startCalendar, activity, self, false, true, "END");
            }
        });
    }

    /**
     * Asks for confirmation with the task title in quotes. Confirming sends the delete request
     * (code 9), and its success response closes the dialog.
     */
    private void confirmDelete() {
        DialogFragment fagment = ConfirmDialog.createConfirmWithLabel(new ResultListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
                onProgress(9);
            }
        }, AppUtils.localize(activity, activity.getResources().getString(R.string.delete)),
                AppUtils.localize(activity, activity.getResources().getString(R.string.delete_confirm)) + " \"" + taskDetail.getDetails().getTitle() + "\"", null);
        fagment.show(activity.getSupportFragmentManager(), AppUtils.localize(activity, activity.getResources().getString(R.string.confirm)));
    }

    /**
     * Dismisses the host activity's own loading UI, whose method name differs by host type. The
     * app-wide progress from AppUtils is dismissed separately by the callers.
     */
    private void hideProgress() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).dismissUploadDialog();
        } else if (activity instanceof CustomerDetailActivity) {
            ((CustomerDetailActivity) activity).hideLoading();
        } else if (activity instanceof LeadDetailActivity) {
            ((LeadDetailActivity) activity).hideLoading();
        } else if (activity instanceof WorkflowEntityDetailActivity) {
            ((WorkflowEntityDetailActivity) activity).hideLoading();
        }
    }

    /**
     * Returns the customer or lead id the OTP contacts and requests belong to. For a loaded task
     * it comes from the task details (customer before lead). While creating it comes from the
     * current selection (customer before lead). It is null when neither is set.
     */
    private String getEntityId() {
        String customerId = null;
        if (taskDetail != null && taskDetail.getDetails() != null) {
            if (taskDetail.getDetails().getEmpCustomerId() != null) {
                customerId = taskDetail.getDetails().getEmpCustomerId();
            } else if (taskDetail.getDetails().getEmpLeadId() != null) {
                customerId = taskDetail.getDetails().getEmpLeadId();
            }
        } else {
            if (customer != null) {
                customerId = customer.getId();
            } else if (lead != null) {
                customerId = lead.getKey();
            }
        }
        return customerId;
    }

    /**
     * Gets one location fix for the pending action. A missing permission is requested with request
     * code 3, and onPositionChanged(3) calls this method again. Disabled location or
     * battery-saving GPS mode shows an alert and stops. Otherwise GPS updates start and the first
     * fix is used.
     */
    private void requestLocation() {
        int locationStatus = AppUtils.getLocationStatus(activity);
        // -1 means the permission is missing. The dialog is registered as the host's permission
        // callback first, so the grant result can reach onPositionChanged.
        if (locationStatus == -1) {
            registerLocationCallback();
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 3);
        } else if (locationStatus == 0) {
            AppUtils.showAlert(AppUtils.localize(activity, activity.getResources().getString(R.string.location_disabled)), activity);
        } else if (locationStatus == 2) {
            AppUtils.showAlert(AppUtils.localize(activity, activity.getResources().getString(R.string.GPS_battery_mode)), activity);
        } else {
            // Uses the GPS provider at standard priority. Updates stop at the first fix below, so
            // only one fix is used for each request.
            ManagerFactory manager = ManagerFactory.create(activity);
            ManagerFactory.ProviderHandle mgr = manager.createHandle(new GpsLocationProvider(activity));
            mgr.setPriority(LocationPriority.STANDARD);
            mgr.start(new LocationChangeListener() {
                @Override
                public void onLocationChanged(Location liveLocation) {
                    // While a mock location is enabled, the fix is ignored, updates are stopped
                    // and the progress is dismissed, so nothing resumes.
                    if (!LocationUtils.isMockLocationEnabled(activity)) {
                        mgr.stop();
                        if (liveLocation != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With no pending action the fix is for directions. The route
                                    // map opens only when the task's place has both coordinates,
                                    // and otherwise the progress stays showing.
                                    if (pendingAction == null) {
                                        if (taskDetail.getDetails().getPlace().getLat() != null && taskDetail.getDetails().getPlace().getLng() != null) {
                                            AppUtils.dismissProgress(activity);
                                            TaskRouteMapDialog frag = TaskRouteMapDialog.newInstance(null, new LatLng(taskDetail.getDetails().getPlace().getLat(), taskDetail.getDetails().getPlace().getLng()), liveLocation);
                                            if (!frag.isAdded()) {
                                                frag.show(activity.getSupportFragmentManager(), "gmap");
                                            }
                                        }
                                    } else {
                                        // For a start, a fix at latitude 12.5 and longitude 77.25
                                        // is stored as "&lat=12.5&lng=77.25" under code 3, and
                                        // proceedWithAction(3) passes it to the start call.
                                        if (pendingAction == 3) {
                                            pendingData.put(pendingAction, "&lat="+liveLocation.getLatitude()+"&lng="+liveLocation.getLongitude());
                                            onProgress(pendingAction);
                                        } else if (pendingAction == 8) {
                                            StageData data = (StageData) pendingData.get(pendingAction);
                                            Map<String, String> myData = new HashMap<>();
                                            Geo geo = new Geo(liveLocation.getLatitude(), liveLocation.getLongitude());
                                            myData.put(data.getTmpId(), String.valueOf(new Gson().toJson(geo)));
                                            data.setData(myData);
                                            pendingData.put(8, data);
                                            onProgress(8);
                                        } else if (pendingAction == 0) {
                                            Geo geo = new Geo(liveLocation.getLatitude(), liveLocation.getLongitude());
                                            createRequest.setStartGeo(geo);
                                            ensurePunchedIn(0);
                                        }
                                    }
                                }
                            });
                        } else {
                            // With no fix the progress is dismissed and the pending action is
                            // dropped. The user must tap again to retry.
                            AppUtils.dismissProgress(activity);
                            ToastHelper.getInstance(activity).showWithDuration(
                                    AppUtils.localize(activity, activity.getResources().getString(R.string.no_location_found)), Toast.LENGTH_SHORT
                            );
                        }
                    } else {
                        mgr.stop();
                        AppUtils.dismissProgress(activity);
                    }
                }
            });
        }
    }

    /**
     * Stores this dialog in the host's field for permission and position callbacks, so the host
     * can report the result of the location permission request.
     */
    private void registerLocationCallback() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).positionCallback = self;
        } else if (activity instanceof CustomerDetailActivity) {
            ((CustomerDetailActivity) activity).presenter = self;
        } else if (activity instanceof LeadDetailActivity) {
            ((LeadDetailActivity) activity).permissionCallback = self;
        } else if (activity instanceof WorkflowEntityDetailActivity) {
            ((WorkflowEntityDetailActivity) activity).permissionCallback = self;
        }
    }

    /**
     * Shows the current entity in the picker row, checking place, then hand-entered place, then
     * lead, then customer. The chosen branch clears the competing place fields. The address row is
     * shown only for the two place kinds. With nothing chosen, the row shows a "select" hint.
     */
    private void refreshPlaceLabel() {
        if (place != null) {
            placeRequest = null;
            placeNameText.setText(place.getTitle());
            placeNameText.setTextColor(activity.getResources().getColor(R.color.black));
            addressRow.setVisibility(View.VISIBLE);
            addressField.setText(place.getAddress());
        } else if (placeRequest != null) {
            place = null;
            placeNameText.setText(placeRequest.getTitle());
            placeNameText.setTextColor(activity.getResources().getColor(R.color.black));
            addressRow.setVisibility(View.VISIBLE);
            addressField.setText(placeRequest.getAddress());
            addressField.setFocusable(false);
            addressField.setClickable(false);
        } else if (lead != null) {
            this.placeRequest = null;
            place = null;
            placeNameText.setText(lead.getValue());
            placeNameText.setTextColor(activity.getResources().getColor(R.color.black));
            addressRow.setVisibility(View.GONE);
        } else if (customer != null) {
            this.placeRequest = null;
            place = null;
            placeNameText.setText(customer.getName());
            placeNameText.setTextColor(activity.getResources().getColor(R.color.black));
            addressRow.setVisibility(View.GONE);
        } else {
            placeNameText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.select)));
            placeNameText.setTextColor(activity.getResources().getColor(R.color.textHint));
            addressRow.setVisibility(View.GONE);
            addressField.setHint(AppUtils.localize(activity, activity.getResources().getString(R.string.find_type_address)));
        }
    }

    /**
     * Gate for create, update and the skip path. It returns true when the form (or, failing that,
     * the task) needs no OTP, or the request already has a transaction id or a skip flag.
     * Otherwise it starts an OTP-config fetch (code 10) and returns false, so the caller must wait
     * for the OTP dialog to resume nextAction.
     */
    private boolean isOtpVerified() {
        boolean isOtp = false;
        // A loaded form decides, even when a task is also loaded.
        if (formDetail != null) {
            isOtp = formDetail.isOtp();
        } else {
            if (taskDetail != null) {
                isOtp = taskDetail.isOtp();
            }
        }
        if (isOtp) {
            if (createRequest == null || (createRequest.getTransactionId() == null && !createRequest.isOtpSkip())) {
                onProgress(10);
                return false;
            }
        }
        return true;
    }

    /**
     * Clears only the type and place. Customer and lead are left as they are.
     */
    private void resetSelection() {
        taskType = null;
        place = null;
    }

    /**
     * Writes the draft only when the dialog was opened with a draftKey. Otherwise selections are
     * not kept.
     */
    private void saveDraft() {
        if (draftKey != null) {
            app.prefs.saveDraftTask2(draftKey, draftTask);
        }
    }

    /**
     * Handles every server reply under the same code that onProgress used to send it. Each reply
     * first clears the host loader, the app progress and the inline loader, so no spinner stays up
     * after a failure.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo requestinfo, int respCode) {
        hideProgress();
        AppUtils.dismissProgress(activity);
        loader.setVisibility(View.GONE);
        switch (respCode) {
            case 0:
            case 3:
            case 8:
                // 0 (create-and-start), 3 (start) and 8 (stage) all return the updated task
                // detail, which is bound again so the screen shows the new status, times and
                // stages.
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    TaskDetailResponse detail = (TaskDetailResponse) response;
                    // A started task no longer belongs to a draft. Clearing the key stops later
                    // form edits from being saved as a draft and makes applyFormFields key the
                    // renderer by task id.
                    draftKey = null;
                    SharedFlags.enabled = true;
                    taskDetail = detail;
                    bindTask(detail);
                    // Brings the form title into view after the rebind. Any failure is ignored
                    // because the scroll is only for display.
                    try {
                        View view = findViewById(R.id.tv_form_title);
                        view.getParent().requestChildFocus(view, view);
                    } catch (Exception e) {

                    }
                    // Removes the draft stored under the id that prefs reports as the current
                    // draft task.
                    app.prefs.clearDraftTask(app.prefs.getDraftTaskId());
                }
                break;
            case 1: //loadform
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, false, respCode)) {
                    // The loaded form replaces the current one. Applying it clears the selected
                    // place and customer, and the draft keeps the new form.
                    formDetail = (FormDetailResponse) response;
                    applyFormDetail(formDetail, true);
                    draftTask.setFormDetailResponse(formDetail);
                    saveDraft();
                }
                break;
            case 2: //get task details
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, false, respCode)) {
                    taskDetail = (TaskDetailResponse) response;
                    bindTask(taskDetail);
                } else {
                    // On failure, the server's error text is shown where the form would be, while
                    // the form itself stays hidden.
                    if (response != null && response.getEd() != null) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(response.getEd());
                    }
                }
                break;
            // Update Task
            case 4:
                // Create Task
            case 5:
                // Update (4) and create (5) both finish the dialog on success: the drafts are
                // removed, the parent list is reloaded and the dialog closes.
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    if (response != null) {
                        app.prefs.clearDraftTask(app.prefs.getDraftTaskId());
                        // Also removes any prefs entry stored under the task id.
                        app.prefs.removeKey(editingTaskId);
                        SharedFlags.enabled = true;
                        if (callbackFragment != null) {
                            callbackFragment.reloadTasks();
                        }
                        dismiss();
                    }
                }
                break;
            case 6: //create with start and end time
                AppUtils.dismissProgress(activity);
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    TaskDetailResponse detail = (TaskDetailResponse) response;
                    app.prefs.clearDraftTask(app.prefs.getDraftTaskId());
                    app.prefs.removeKey(editingTaskId);
                    // A scheduled create clears the drafts under the task id, the prefs draft id
                    // and the dialog's own draftKey, so the finished task is not offered as a
                    // draft again.
                    app.prefs.clearDraftTask(draftKey);
                    app.prefs.removeKey(draftKey);
                    SharedFlags.enabled = true;
                    // The date dialog is closed and dropped, so the next showDatePicker builds it
                    // again from scratch.
                    if (dateDialog != null && dateDialog.isShowing()) {
                        dateDialog.dismiss();
                        dateDialog = null;
                    }
                    taskDetail = detail;
                    bindTask(detail);
                    try {
                        View view = findViewById(R.id.tv_form_title);
                        view.getParent().requestChildFocus(view, view);
                    } catch (Exception e) {

                    }
                }
                break;
            case 7:
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    // A successful punch-in updates the punch state and app settings in both the
                    // config copy and the employee copy, so the next ensurePunchedIn sees "IN".
                    // The deferred action then runs again.
                    PunchResponse resp = (PunchResponse) response;
                    if (resp != null) {
                        ToastHelper.getInstance(activity).showWithDuration(resp.getMsg(), Toast.LENGTH_LONG);
                        app.getConfig().getEmployeeResponse().setPunchInOutResponse(resp);
                        app.getEmployee().setPunchInOutResponse(resp);
                        app.getConfig().getEmployeeResponse().setAppSettings(resp.getAppSettings());
                        app.getEmployee().setAppSettings(resp.getAppSettings());
                        if (pendingPunchAction != null) {
                            onProgress(pendingPunchAction);
                        }
                    }
                }
                break;
            // Delete succeeded, so the dialog closes. The parent fragment is not asked to reload
            // here.
            case 9:
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    self.dismiss();
                }
                break;
            case 10: // Get Otp Config
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    // The OTP contacts are refilled in place, and the OTP dialog opens in
                    // non-start mode, so a correct OTP is verified through code 12.
                    otpConfig = (OtpConfigResponse) response;
                    otpContacts.clear();
                    otpContacts.addAll(otpConfig.getContact());
                    showOtpDialog(otpConfig, false);
                }
                break;
            case 11: // Send Task OTP
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    OTPSendResponse otpResponse = (OTPSendResponse) response;
                    String msg;
                    // The toast uses the OTP hint when there is one, otherwise the message,
                    // otherwise the error text, and is skipped when all are empty.
                    if (otpResponse.getOtpHint() != null) {
                        msg = otpResponse.getOtpHint();
                    } else if (response.getMsg() != null) {
                        msg = response.getMsg();
                    } else {
                        msg = response.getEd();
                    }
                    if (msg != null && !msg.isEmpty()) {
                        ToastHelper.getInstance(activity).showWithDuration(msg, Toast.LENGTH_LONG);
                    }
                    // Stored for verification. The OTP dialog's submit refuses to verify until
                    // this is set.
                    transactionId = otpResponse.getTransactionId();
                }
                break;
            case 12: // Verify Otp
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    if (otpDialog != null && otpDialog.isShowing()) {
                        otpDialog.dismiss();
                        otpDialog = null;
                    }
                    // The verified transaction id goes onto the request so that isOtpVerified
                    // passes. nextAction, the create or update that started the check, then runs
                    // again.
                    if (createRequest != null) {
                        createRequest.setTransactionId(transactionId);
                    }
                    if (isOtpVerified()) {
                        onProgress(nextAction);
                    }
                }
                break;
            // Start v2 succeeded. This is handled like a direct start, and draftKey is cleared so
            // the started task is no longer kept as a draft.
            case 13:
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    TaskDetailResponse detail = (TaskDetailResponse) response;
                    app.prefs.clearDraftTask(app.prefs.getDraftTaskId());
                    app.prefs.removeKey(editingTaskId);
                    draftKey = null;
                    SharedFlags.enabled = true;
                    taskDetail = detail;
                    bindTask(detail);
                    try {
                        View view = findViewById(R.id.tv_form_title);
                        view.getParent().requestChildFocus(view, view);
                    } catch (Exception e) {

                    }
                    app.prefs.clearDraftTask(app.prefs.getDraftTaskId());
                }
                break;
            case 14:
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    // Shows the server's message about the call it started, in an info dialog with
                    // a close button.
                    DialogFragment fagment = ConfirmDialog.createInfo("Call Action", ((CallInitiateResponse) response).getCallMsg(), "Close");
                    fagment.show(activity.getSupportFragmentManager(), AppUtils.localize(activity, activity.getResources().getString(R.string.confirm)));
                }
                break;
            case 15: // Get Otp Config
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    otpConfig = (OtpConfigResponse) response;
                    otpContacts.clear();
                    otpContacts.addAll(otpConfig.getContact());
                    // true opens the OTP dialog in start mode, so a correct OTP is verified
                    // through code 16 instead of 12.
                    showOtpDialog(otpConfig, true);
                }
                break;
            case 16:
                if (AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode)) {
                    if (otpDialog != null && otpDialog.isShowing()) {
                        otpDialog.dismiss();
                        otpDialog = null;
                    }
                    // Start-mode verification resumes nextAction (3, the start) directly, without
                    // running the gate in isOtpVerified.
                    if (createRequest != null) {
                        createRequest.setTransactionId(transactionId);
                    }
                    onProgress(nextAction);
                }
                break;
            case 17:
                // Save keeps the dialog open, whatever the response, and does not bind the task
                // again.
                AppUtils.handleResponse(self, this, requestinfo, response, null, true, respCode);
                break;
            default:
                break;
        }
    }

    /**
     * Accepts a hand-entered place only when its title, address, latitude and longitude are all
     * set. An incomplete request is ignored and the earlier selection stays.
     */
    public void setPlaceRequest(PlaceRequest placeRequest) {
        if (placeRequest != null && placeRequest.getTitle() != null && placeRequest.getAddress() != null && placeRequest.getLat() != null && placeRequest.getLng() != null) {
            this.place = null;
            this.placeRequest = placeRequest;
            refreshPlaceLabel();
        }
    }

    @Override
    public void onKeyValueChosen(KeyValue keyVal) {
    }

    /**
     * Picks a lead as the entity: place and customer are cleared so only the lead is sent, and the
     * draft keeps the same selection.
     */
    @Override
    public void onKeyValueEdited(KeyValue keyVal) {
        lead = keyVal;
        place = null;
        customer = null;
        refreshPlaceLabel();
        draftTask.setCustomer(customer);
        draftTask.setPlace(place);
        draftTask.setLeads(keyVal);
        saveDraft();
    }

    /**
     * Opens the OTP dialog used both to gate create/update (isStart false) and to start a task
     * (isStart true). Picking a contact sends the OTP (code 11) and starts the resend countdown.
     * Submit verifies the typed OTP (12 or 16). When config allows, a reason can be entered
     * instead to skip the OTP.
     */
    private void showOtpDialog(OtpConfigResponse config, boolean isStart) {
        // Stops any countdown left from an earlier dialog before the early return, so a ticker
        // never keeps running for a dialog that is not shown.
        handler.removeCallbacks(resendTicker);
        if (otpDialog != null && otpDialog.isShowing()) {
            return;
        }
        if (otpDialog == null) {
            otpDialog = new Dialog(activity);
            otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Clears the old transaction id, so submit requires a new OTP to be sent from this dialog.
        transactionId = null;
        otpDialog.setContentView(R.layout.dialog_otp_task);
        otpDialog.show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = otpDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);


        LinearLayout cancelButton = otpDialog.findViewById(R.id.ll_cancel);
        LinearLayout submitButton = otpDialog.findViewById(R.id.ll_submit);
        TextView text = otpDialog.findViewById(R.id.tv_cancel);
        FontTextView numberText = otpDialog.findViewById(R.id.tv_contact_number);
        TextView submitText = otpDialog.findViewById(R.id.tv_submit);
        resendOtpText = otpDialog.findViewById(R.id.tv_resend_otp);
        FontTextView nameText = otpDialog.findViewById(R.id.tv_contact_name);
        ImageView userIcon = otpDialog.findViewById(R.id.iv_user_default);
        ImageView arrowIcon = otpDialog.findViewById(R.id.iv_arrow_down);
        RelativeLayout contactBox = otpDialog.findViewById(R.id.rl_select_employee);
        TextView commentLabel = otpDialog.findViewById(R.id.tv_comments);
        FontTextView skipPageText = otpDialog.findViewById(R.id.tv_skip);
        commentLabel.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.otp_required)));
        FontEditTextView otpField = otpDialog.findViewById(R.id.et_comment);
        FontEditTextView skipField = otpDialog.findViewById(R.id.et_comment_skip);
        otpField.setHint(AppUtils.localize(activity, activity.getResources().getString(R.string.enter_otp)));
        skipPageText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.skip)) + ">>");
        // The skip link is offered only when the OTP config allows skipping.
        if (config.isSkip()) {
            skipPageText.setVisibility(View.VISIBLE);
        } else {
            skipPageText.setVisibility(View.GONE);
        }
        // Switches between the OTP view and the skip-reason view. The countdown pauses while the
        // reason is shown and resumes when switching back, if seconds remain.
        skipPageText.setOnClickListener(v -> {
            if (skipField.getVisibility() == View.VISIBLE) {
                if (resendCountdown.get() > 0) {
                    handler.removeCallbacks(resendTicker);
                    handler.postDelayed(resendTicker, 1000);
                } else {
                    resendOtpText.setVisibility(View.GONE);
                }
                skipPageText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.skip)) + ">>");
                skipField.setVisibility(View.GONE);
                contactBox.setVisibility(View.VISIBLE);
                otpField.setVisibility(View.VISIBLE);
                resendOtpText.setVisibility(View.VISIBLE);
            } else {
                skipPageText.setText("<<" + AppUtils.localize(activity, activity.getResources().getString(R.string.back)));
                handler.removeCallbacks(resendTicker);
                skipField.setVisibility(View.VISIBLE);
                contactBox.setVisibility(View.GONE);
                otpField.setVisibility(View.GONE);
                resendOtpText.setVisibility(View.GONE);
            }
        });
        String hex = null;
        if (app.getConfig().getUi().isBg()) {
            hex = app.getConfig().getUi().getColors().getHeader().getBg();
            otpField.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            skipField.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            contactBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            submitButton.setBackground(AppUtils.createRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            cancelButton.setBackground(AppUtils.createRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            userIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            arrowIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            hex = app.getConfig().getUi().getColors().getHeader().getSlider();
            submitButton.setBackground(AppUtils.createRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            cancelButton.setBackground(AppUtils.createRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            userIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            arrowIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            otpField.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            skipField.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            contactBox.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        cancelButton.setOnClickListener(v -> otpDialog.dismiss());
        contactBox.setOnClickListener(v -> {
            // Picking a contact sends the OTP at once. A contact without an id (one just added) is
            // sent by country code, name and number, and a saved contact by its id.
            showContactPicker(config.isAddNew(), contact -> {
                nameText.setText(contact.getName());
                if (contactDialog != null && contactDialog.isShowing()) {
                    contactDialog.dismiss();
                    contactDialog = null;
                }
                RequestOTP req = new RequestOTP();
                req.setStart(isStart);
                if (contact.getId() == null) {
                    req.setCountryCode(contact.getCountryCode());
                    req.setName(contact.getName());
                    req.setNumber(contact.getNumber());
                } else {
                    req.setContactId(contact.getId());
                }
                // The request names the customer or lead, the form (the chosen type first, else
                // the task's form) and the task id when a task is loaded.
                req.setEntityId(getEntityId());
                String formId = null;
                if (taskType != null) {
                    formId = taskType.getId();
                } else if (taskDetail != null && taskDetail.getDetails() != null) {
                    formId = taskDetail.getDetails().getFormId();
                }
                req.setFormId(formId);
                String taskId = null;
                if (taskDetail != null && taskDetail.getDetails() != null) {
                    taskId = taskDetail.getDetails().getId();
                }
                req.setTaskId(taskId);
                // Stored under code 11 so that the resend link in resendTicker can send the same
                // request again.
                pendingData.put(11, req);
                onProgress(11);
                otpField.setEnabled(true);
                // The countdown restarts from the config's retry time. With a retry time of 30,
                // the text reads "Resend otp in 29 seconds" after the first second.
                resendCountdown = new AtomicInteger(config.getRetryIn());
                handler.removeCallbacks(resendTicker);
                handler.postDelayed(resendTicker, 1000);
                // Any resend link from an earlier countdown is removed until this countdown
                // reaches zero.
                resendOtpText.setOnClickListener(null);
                numberText.setVisibility(View.VISIBLE);
                numberText.setText(contact.getNumber());
            }, config.getCountryCode());
        });
        // Submit takes one of two paths. In skip mode it needs a non-empty reason. In OTP mode it
        // needs a sent OTP (transactionId set) and a typed code.
        submitButton.setOnClickListener(v -> {
            if (skipField.getVisibility() == View.VISIBLE) {
                if (!skipField.getText().toString().isEmpty()) {
                    // Skipping needs a non-empty reason. The flag lets isOtpVerified pass without
                    // a transaction id. A request is created first when none exists yet, as on
                    // the start path.
                    if (createRequest == null) {
                        createRequest = new CreateTaskRequest();
                    }
                    createRequest.setOtpSkip(true);
                    createRequest.setOtpSkipReason(skipField.getText().toString());
                    if (isOtpVerified()) {
                        onProgress(nextAction);
                    }
                    if (otpDialog != null && otpDialog.isShowing()) {
                        otpDialog.dismiss();
                        otpDialog = null;
                    }
                } else {
                    ToastHelper.getInstance(activity).showWithDuration(
                            AppUtils.localize(activity, activity.getResources().getString(R.string.enter_comment)), Toast.LENGTH_SHORT
                    );
                }
            } else {
                if (transactionId != null) {
                    if (!otpField.getText().toString().isEmpty()) {
                        // Start mode verifies under 16 and create/update under 12. Each reply
                        // handles the resume differently.
                        if (isStart) {
                            pendingData.put(16, otpField.getText().toString());
                            onProgress(16);
                        } else {
                            pendingData.put(12, otpField.getText().toString());
                            onProgress(12);
                        }
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(
                                AppUtils.localize(activity, activity.getResources().getString(R.string.pl_en_valid_otp)), Toast.LENGTH_SHORT
                        );
                    }
                } else {
                    ToastHelper.getInstance(activity).showWithDuration(
                            AppUtils.localize(activity, activity.getResources().getString(R.string.plz_slt_contact_end_otp)), Toast.LENGTH_SHORT
                    );
                }
            }
        });
        // The button label colours are chosen from the theme colour used for the buttons: white on
        // a dark background, black on a light one.
        if (AppUtils.isDarkColor(Color.parseColor(hex))) {
            text.setTextColor(Color.WHITE);
            submitText.setTextColor(Color.WHITE);
        } else {
            text.setTextColor(Color.BLACK);
            submitText.setTextColor(Color.BLACK);
        }
    }

    // Counts down once per second until the OTP may be requested again
    private Runnable resendTicker = new Runnable() {
        // Runs once a second while the OTP dialog shows. Each run takes one from the counter and
        // shows the seconds left. At zero it offers a resend that sends code 11 again and restarts
        // from the config's retry time.
        @Override
        public void run() {
            try {
                if (otpDialog != null && otpDialog.isShowing()) {
                    resendOtpText.setVisibility(View.VISIBLE);
                    if (resendOtpText != null) {
                        resendOtpText.setText("Resend otp in " + resendCountdown.decrementAndGet() + " seconds");
                    }
                    // At zero the label becomes a link, and the finally block below posts no
                    // further tick.
                    if (resendCountdown.get() == 0) {
                        resendOtpText.setText("Resend OTP?");
                        resendOtpText.setOnClickListener(v -> {
                            onProgress(11);
                            resendCountdown = new AtomicInteger(otpConfig.getRetryIn());
                            handler.removeCallbacks(resendTicker);
                            handler.postDelayed(resendTicker, 1000);
                            resendOtpText.setOnClickListener(null);
                        });
                    }
                }
            } finally {
                // Removes duplicate posts and schedules the next tick only while seconds remain
                // and the dialog is still showing. With retryIn 3 the labels read 2, 1, 0 and then
                // "Resend OTP?".
                handler.removeCallbacks(resendTicker);
                if (resendCountdown.get() != 0 && otpDialog != null && otpDialog.isShowing()) {
                    handler.postDelayed(resendTicker, 1000);
                }
            }
        }
    };

    /**
     * Lets the user pick an OTP contact from otpContacts, with a search filter and, when allowed,
     * an add-new button. The callback given by showOtpDialog receives the chosen contact.
     */
    private void showContactPicker(boolean addNew, OtpContactCallback callback, String code) {
        if (contactDialog != null && contactDialog.isShowing()) {
            return;
        }
        if (contactDialog == null) {
            contactDialog = new Dialog(activity);
            contactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            contactDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            contactDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        contactDialog.setContentView(R.layout.dialog_select_contact);
        contactDialog.show();
        ImageView addNewButton = contactDialog.findViewById(R.id.iv_add_new);
        ImageView closeButton = contactDialog.findViewById(R.id.iv_close);
        FontEditTextView searchField = contactDialog.findViewById(R.id.et_search);
        ListView listView = contactDialog.findViewById(R.id.listView);
        // The adapter is built over the shared otpContacts list and gets the callback, so the list
        // shows what the last OTP-config response loaded.
        ContactListAdapter2 adapter = new ContactListAdapter2(activity, otpContacts, callback);
        listView.setAdapter(adapter);
        addNewButton.setColorFilter(Color.parseColor("#000000"));
        // The add-new button shows only when the OTP config allows adding contacts.
        if (addNew) {
            addNewButton.setVisibility(View.VISIBLE);
        } else {
            addNewButton.setVisibility(View.GONE);
        }
        addNewButton.setOnClickListener(v -> showNewContactDialog(callback, code));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence ch, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence ch, int start, int before, int count) {
                // Every keystroke filters the list through the adapter's filter.
                adapter.getFilter().filter(ch.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        closeButton.setOnClickListener(v -> {
            contactDialog.dismiss();
        });
    }

    /**
     * Collects a name, a country code and a phone number for a contact that is not yet saved. It
     * hands the new contact, without an id, to the same callback as the picker, so the OTP request
     * carries these values instead of a contact id.
     */
    private void showNewContactDialog(OtpContactCallback callback, String code) {
        if (newContactDialog != null && newContactDialog.isShowing()) {
            return;
        }
        if (newContactDialog == null) {
            newContactDialog = new Dialog(activity);
            newContactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        newContactDialog.setContentView(R.layout.dialog_new_contact_otp);
        newContactDialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = newContactDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        LinearLayout cancelButton = newContactDialog.findViewById(R.id.ll_cancel);
        LinearLayout submitButton = newContactDialog.findViewById(R.id.ll_submit);
        FontEditTextView nameField = newContactDialog.findViewById(R.id.ev_name);
        FontEditTextView codeField = newContactDialog.findViewById(R.id.ev_cc);
        FontEditTextView phoneField = newContactDialog.findViewById(R.id.ev_phone);
        // The code field is prefilled with the config's country code, and the user can change it.
        codeField.setHint(code);
        codeField.setText(code);
        if (app.getConfig().getUi().isBg()) {
            submitButton.setBackground(AppUtils.createRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            cancelButton.setBackground(AppUtils.createRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            nameField.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            codeField.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            phoneField.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            submitButton.setBackground(AppUtils.createRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            cancelButton.setBackground(AppUtils.createRoundedDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            nameField.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            codeField.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            phoneField.setBackground(AppUtils.createStateDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        submitButton.setOnClickListener(v -> {
                    // The checks run in order: name, then country code, then phone. Each must be
                    // non-blank after trimming, and the first one that fails shows its toast.
                    if (nameField.getText().toString().trim().isEmpty()) {
                        ToastHelper.getInstance(activity).showWithDuration(
                                AppUtils.localize(activity, activity.getResources().getString(R.string.plz_enter_valid_name)), Toast.LENGTH_SHORT
                        );
                    } else if (codeField.getText().toString().trim().isEmpty()) {
                        ToastHelper.getInstance(activity).showWithDuration(
                                AppUtils.localize(activity, activity.getResources().getString(R.string.plz_enter_valid_country_code)), Toast.LENGTH_SHORT
                        );
                    } else if (phoneField.getText().toString().trim().isEmpty()) { ToastHelper.getInstance(activity).showWithDuration(
                            AppUtils.localize(activity, activity.getResources().getString(R.string.pl_sl_customer)), Toast.LENGTH_SHORT
                            );
                    } else {
                        // The contact is built without an id, so the OTP request sends the number
                        // fields instead of a contact id.
                        OTPContact contact = new OTPContact();
                        contact.setCountryCode(codeField.getText().toString());
                        contact.setName(nameField.getText().toString());
                        contact.setNumber(phoneField.getText().toString());
                        callback.onOtpContact(contact);
                        newContactDialog.dismiss();
                    }
                }
        );
        cancelButton.setOnClickListener(v -> newContactDialog.dismiss());
    }

    /**
     * Sends the request for an action code (or, for 0 and 3, runs proceedWithAction). It also
     * serves as the resume point after a punch-in, an OTP check or a location fix. Codes 4, 5 and
     * 17 record nextAction so they can be resumed after an OTP round.
     */
    @Override
    public void onProgress(int responseCode) {
        // Cleared on every dispatch, so the save flag set by the save button affects only the next
        // follow-up callback.
        saveRequested = false;
        switch (responseCode) {
            case 0:
            case 3:
                proceedWithAction(responseCode);
                break;
            case 1: //load form
                loader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().loadForm(self, app.getEmployee(), taskType.getId(), responseCode, false);
                break;
            case 2: // load task detail
                loader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().getTaskDetail(self, app.getEmployee(), editingTaskId, responseCode);
                break;
            // Update goes through the OTP gate. When the gate starts an OTP round, the OTP reply
            // resumes code 4, and SharedFlags stays off until the update response arrives.
            case 4: // update task
                SharedFlags.enabled = false;
                nextAction = responseCode;
                if (isOtpVerified()) {
                    AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                    ApiCaller.getInstance().submitTask(self, createRequest, app.getEmployee(), taskDetail.getDetails().getId(), taskDetail.getDetails().getFormId(), responseCode);
                }
                break;
            // Create without times goes through the same OTP gate as update.
            case 5: // create task
                SharedFlags.enabled = false;
                nextAction = responseCode;
                if (isOtpVerified()) {
                    AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                    ApiCaller.getInstance().createTask2(self, createRequest, app.getEmployee(), responseCode);
                }
                break;
            // Create with start and end times skips the OTP gate.
            case 6: // create task
                SharedFlags.enabled = false;
                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().createTask(self, createRequest, app.getEmployee(), responseCode);
                break;
            // Sends the punch-in prepared by startPunch. Its reply (code 7) resumes
            // pendingPunchAction.
            case 7:
                ApiCaller.getInstance().punchInOut(this, punchInOut, app.getEmployee(), responseCode);
                break;
            // The StageData under code 8 must be stored before this call, either by a stage button
            // or by the geo location callback.
            case 8:
                SharedFlags.enabled = false;
                loader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().updateTaskStage(self, app.getEmployee(), (StageData) pendingData.get(responseCode), responseCode);
                break;
            // Delete turns SharedFlags back on rather than off. A task detail must be loaded for
            // its id.
            case 9:
                SharedFlags.enabled = true;
                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().deleteTask(self, taskDetail.getDetails().getId(), app.getEmployee(), responseCode);
                break;
            // Fetches the OTP config and contacts for the current customer or lead and, when a
            // task is loaded, for that task. The reply (code 10) opens the OTP dialog.
            case 10: {
                String id = getEntityId();
                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().getContactSearchList(self, id, taskDetail != null ? taskDetail.getDetails().getId() : null, app.getEmployee(), responseCode);
                break;
            }
            case 11: // Send Task OTP
                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().sendTaskOtp(self, pendingData.get(responseCode), app.getEmployee(), responseCode);
                break;
            case 12: // Verify Task OTp
                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().verifyTaskOtp(self, transactionId, pendingData.get(12), app.getEmployee(), responseCode);
                break;
            // Starts the task with the request built by the start callbacks, along with the
            // lat/lng suffix under code 3, when a location was taken.
            case 13:
                SharedFlags.enabled = false;
                loader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().startTaskV2(self, createRequest, app.getEmployee(), taskDetail.getDetails().getId(), taskDetail.getDetails().getFormId(), responseCode, pendingData.get(3));
                break;
            case 14:
                loader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().initiateCall(self, app.getEmployee(), responseCode, taskDetail.getDetails().getId());
                break;
            // Requests the OTP config for starting this task. The reply (code 15) opens the OTP
            // dialog in start mode.
            case 15:
                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().startTaskOtp(self, taskDetail.getDetails().getId(), app.getEmployee(), responseCode);
                break;
            case 16:
                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().verifyTaskOtp(self, transactionId, pendingData.get(16), app.getEmployee(), responseCode);
                break;
            // Save records nextAction but does not pass the OTP gate, unlike update and create.
            case 17:
                SharedFlags.enabled = false;
                nextAction = responseCode;
                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().saveTask(self, createRequest, app.getEmployee(), taskDetail.getDetails().getId(), taskDetail.getDetails().getFormId(), responseCode);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the create form for a form definition: title visibility, the entity heading and the
     * section for the form's type, the form fields, the buttons and the stage buttons. A null form
     * changes nothing.
     */
    private void applyFormDetail(FormDetailResponse response, boolean clearSelection) {
        if (response != null) {
            // The previous customer or place may not suit the new form type, so both are dropped.
            // A chosen lead or hand-entered place is kept.
            place = null;
            customer = null;
            // true also saves the cleared selection to the draft. loadDraft passes false so the
            // saved selection survives until it is restored.
            if (clearSelection) {
                draftTask.setPlace(place);
                draftTask.setCustomer(customer);
                saveDraft();
            }
            if (response.isTaskTitle()) {
                headerLayout.setVisibility(View.VISIBLE);
            } else {
                headerLayout.setVisibility(View.GONE);
            }
            // In the customer flow the customer comes from the host screen, so the place section
            // stays hidden.
            if (customerFlow) {
                placeLayout.setVisibility(View.GONE);
            } else {
                placeLayout.setVisibility(View.VISIBLE);
            }
            if (response.getType() == 1) {
                placeHeadingText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.customer)));
            } else if (response.getType() == 2) {
                placeHeadingText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.place)));
            } else if (response.getType() == 3) {
                placeHeadingText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.lead)));
            } else {
                // A type other than 1, 2 or 3 hides the place section. validateAndSubmit also
                // treats type 0 as needing no entity.
                placeLayout.setVisibility(View.GONE);
            }
            refreshPlaceLabel();
            applyFormFields(response.isStart(), response.isFollowUp(), response.getData(), response.getTitle());
            startButton.setVisibility(View.VISIBLE);
            if (response.isCreate()) {
                createButton.setVisibility(View.VISIBLE);
            } else {
                createButton.setVisibility(View.GONE);
            }
            // Stage buttons come from the form's actions. An empty or null list hides the stage
            // bar.
            renderStageButtons(response.getAction(), statusLayout);
        }

    }

    /**
     * Draws the dynamic form through the renderer and sets the start button label. Fields are
     * editable when no task is loaded or the task is editable. Inputs are keyed by the draftKey
     * when there is one, otherwise by the task id, which is null while creating.
     */
    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
    private void applyFormFields(boolean start, boolean isFollowUp, List<FormDetails> formDetails, String title) {
        // The same button starts a start-type task or completes any other task.
        if (start) {
            startButton.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.start_task)));
        } else {
            startButton.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.complete_task)));
        }
        // The form section is hidden only when there are no fields and the task is not a start
        // task. A start task keeps the section for its follow-up even without fields.
        if (formDetails.isEmpty() && !start) {
            formFieldsLayout.setVisibility(View.GONE);
        } else {
            formFieldsLayout.setVisibility(View.VISIBLE);
            formTitleText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.form_detail)) + " (" + title + ")");
            formDetailsLayout.removeAllViews();
            boolean isEditable = true;
            if (taskDetail == null || taskDetail.isEditable()) {
                ;
            } else {
                isEditable = false;
            }
            FollowUp info;
            // Follow-up time and comment come from the loaded task, so an existing follow-up is
            // shown. On create both are null, and the form's follow-up flag still decides whether
            // the follow-up input appears.
            if (taskDetail != null && taskDetail.getDetails() != null) {
                info = new FollowUp(taskDetail.getDetails().getFollowUpTime(), taskDetail.getDetails().getFollowUpComment(), isFollowUp);
            } else {
                info = new FollowUp(null, null, isFollowUp);
            }
            if (draftKey != null) {
                formDetailsLayout.addView(formRenderer.buildView(formDetails, isEditable, info, "task", self, draftKey));
            } else {
                formDetailsLayout.addView(formRenderer.buildView(formDetails, isEditable, info, "task", self, (taskDetail != null && taskDetail.getDetails() != null) ? taskDetail.getDetails().getId() : null));
            }
            // The "form detail (title)" heading shows only when there is at least one field.
            if (formDetails != null && !formDetails.isEmpty()) {
                formTitleText.setVisibility(View.VISIBLE);
            } else {
                formTitleText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a loaded or updated task in read mode: header icons, action buttons, the form, entity
     * and contact rows, extra info, status times, description, parent follow-up and stage buttons.
     * It also makes the task's id the current editingTaskId.
     */
    @SuppressLint("SetTextI18n")
    private void bindTask(TaskDetailResponse data) {
        if (data != null) {
            // A task marked not editable is treated as editable when it still has start data or is
            // a start task, so the start button stays available.
            if (!data.isEditable()) {
                data.setEditable((data.isStartDataExist() || data.isStart()));
            }
            // Chat visibility comes from the "task_comment_view" permission string, through
            // AppUtils.getVisibility.
            chatIcon.setVisibility(AppUtils.getVisibility(activity, activity.getResources().getString(R.string.task_comment_view)));
            mainContainer.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.VISIBLE);
            if(data.getDetails().isDelete()) {
                addIcon.setVisibility(View.VISIBLE);
            } else {
                addIcon.setVisibility(View.GONE);
            }
            if(data.getDetails().isCall()) {
                callIcon.setVisibility(View.VISIBLE);
            } else {
                callIcon.setVisibility(View.GONE);
            }
            if(data.getDetails().isDownloadPdf()) {
                downloadIcon.setVisibility(View.VISIBLE);
                downloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The download URL is the configured "manager/task/download" endpoint with
                        // the task id added, for example "?task_id=42" for task 42. The finished
                        // file is saved and opened as a PDF.
                        ApiURL apiURL = ((TrackApplication) self.getContext().getApplicationContext()).getConfig().getUrls().get("manager/task/download");
                        if (CommonUtils.hasStoragePermission(activity)) {
                            AppUtils.showProgress("Downloading....", true, activity);
                            AppUtils.startDownload(self, app.getEmployee(), (ProgressHost) activity, (success, filePath) -> {
                                CommonUtils.saveAndOpenFile(success, filePath, "pdf", activity);
                                AppUtils.dismissProgress(activity);
                            }, apiURL, apiURL.getUrl()+"?task_id="+data.getDetails().getId());
                        } else {
                            // Without storage permission, the permission is requested with request
                            // code 1. The user must tap again once it is granted.
                            ActivityCompat.requestPermissions(activity, CommonUtils.getStoragePermissions(), 1);
                        }
                    }
                });
            } else {
                downloadIcon.setVisibility(View.GONE);
                downloadIcon.setOnClickListener(null);
            }
            // The create form is emptied and the update container shown, so the dialog stays in
            // read mode from here on.
            createContainer.setVisibility(View.GONE);
            createContainer.removeAllViews();
            updateContainer.setVisibility(View.VISIBLE);
            // Later stage updates, starts and downloads use this id, which matters after a create
            // that began with no id.
            editingTaskId = data.getDetails().getId();
            // Save shows only for editable tasks that allow saving. Create shows only when the
            // task details allow it. A task that is not editable hides start and create.
            if (data.isEditable()) {
                if(data.isSave()){
                    saveButton.setVisibility(View.VISIBLE);
                    saveButton.setText("Save Task");
                } else {
                    saveButton.setVisibility(View.GONE);
                }
                startButton.setVisibility(View.VISIBLE);
                if (data.getDetails().isCreate()) {
                    createButton.setVisibility(View.VISIBLE);
                } else {
                    createButton.setVisibility(View.GONE);
                }
            } else {
                startButton.setVisibility(View.GONE);
                createButton.setVisibility(View.GONE);
            }
            applyFormFields(data.isStart(), data.getDetails().isFollowUp(), data.getData(), data.getDetails().getFormTitle());
            if (data.getDetails() != null) {
                // The watcher is removed before the task's own title is set, so that title is not
                // saved into a draft. It is added back at the end of bindTask.
                titleField.removeTextChangedListener(titleWatcher);
                titleField.setEnabled(false);
                titleField.setText(data.getDetails().getTitle());
                titleField.setSelection(titleField.getText().length());
                headerTitleText.setText(data.getDetails().getTitle());
                if (data.getDetails().getFormId() != null) {
                    typeRow.setVisibility(View.VISIBLE);
                    typeValueText.setText(data.getDetails().getFormTitle());
                } else {
                    typeRow.setVisibility(View.GONE);
                }
                // The entity row shows when the task has a customer id, a lead id, or both a place
                // object and a place id. The place is handled last, so its title wins when a place
                // is present.
                if (data.getDetails().getEmpCustomerId() != null || data.getDetails().getEmpLeadId() != null || (data.getDetails().getPlace() != null && data.getDetails().getPlaceId() != null)) {
                    placeCustomerRow.setVisibility(View.VISIBLE);
                    if (data.getDetails().getEmpCustomerId() != null && data.getDetails().getEmpCustomer() != null) {
                        if (customerFlow) {
                            placeLayout.setVisibility(View.GONE);
                        } else {
                            placeLayout.setVisibility(View.VISIBLE);
                        }
                        placeValueText.setText(data.getDetails().getEmpCustomer());
                        // When links are allowed, the customer name turns blue and opens the
                        // customer's detail screen with the id in the "data" extra.
                        if (!data.getDetails().isHideLink()) {
                            placeValueText.setTextColor(Color.BLUE);
                            placeValueText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(activity, CustomerDetailActivity.class);
                                    intent.putExtra("data", data.getDetails().getEmpCustomerId());
                                    activity.startActivity(intent);
                                }
                            });
                        }
                        placeHeadingUnderlineText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.customer)));
                    }
                    if (data.getDetails().getEmpLeadId() != null && data.getDetails().getEmpLead() != null) {
                        if (customerFlow) {
                            placeLayout.setVisibility(View.GONE);
                        } else {
                            placeLayout.setVisibility(View.VISIBLE);
                        }
                        placeValueText.setText(data.getDetails().getEmpLead());
                        if (!data.getDetails().isHideLink()) {
                            placeValueText.setTextColor(Color.BLUE);
                            placeValueText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(activity, LeadDetailActivity.class);
                                    intent.putExtra("data", data.getDetails().getEmpLeadId());
                                    activity.startActivity(intent);
                                }
                            });
                        }
                        placeHeadingUnderlineText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.lead)));
                    }
                    if (data.getDetails().getPlace() != null) {
                        if (customerFlow) {
                            placeLayout.setVisibility(View.GONE);
                        } else {
                            placeLayout.setVisibility(View.VISIBLE);
                        }
                        placeValueText.setText(data.getDetails().getPlace().getTitle());
                        addressField.setEnabled(false);
                        addressRow.setVisibility(View.VISIBLE);
                        addressField.setText(data.getDetails().getPlace().getAddress());
                        addressField.setSelection(addressField.getText().length());
                        placeHeadingUnderlineText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.place)));
                    }
                } else {
                    placeCustomerRow.setVisibility(View.GONE);
                }
                // An existing contact is kept and marked required, so a later update sends its id
                // again.
                if (data.getDetails().getContact() != null) {
                    this.contact = data.getDetails().getContact();
                    contactRequired = true;
                    findViewById(R.id.rl_contact).setVisibility(View.VISIBLE);
                    contactValueText.setText(data.getDetails().getContact().getValue());
                } else {
                    findViewById(R.id.rl_contact).setVisibility(View.GONE);
                }
                assignByValueText.setText(data.getDetails().getCreator());
                priorityValueText.setText(data.getDetails().getPriority());
                formTitleText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.form_detail)) + " (" + data.getDetails().getFormTitle() + ")");
                // The divider and additional-info section are only shown when there is info.
                // Nothing here hides them for a task without info.
                if (data.getDetails().getInfo() != null && !data.getDetails().getInfo().isEmpty()) {
                    dividerView.setVisibility(View.VISIBLE);
                    additionalFieldLayout.setVisibility(View.VISIBLE);
                    renderAdditionalFields(data.getDetails().getInfo());
                }
                renderKeyValues(data.getDetails().getAddInfo(), customerInfoLayout);
                // The directions icon shows only when the details carry a direction URI.
                if (data.getDetails().getdUri() != null) {
                    mapDirectionIcon.setVisibility(View.VISIBLE);
                } else {
                    mapDirectionIcon.setVisibility(View.GONE);
                }
                buildTaskTimes(data);
                if (data.getDetails().getDesc() != null && data.getDetails().getDesc().length() > 0) {
                    descriptionRow.setVisibility(View.VISIBLE);
                    descriptionField.setEnabled(false);
                    descriptionField.setText(data.getDetails().getDesc());
                    descriptionField.setSelection(descriptionField.getText().length());
                } else {
                    descriptionRow.setVisibility(View.GONE);
                }
                // A follow-up task shows its parent row. The comment area scrolls when the comment
                // is long.
                if (data.getDetails().getTaskParentId() != null) {
                    parentFollowUpRow.setVisibility(View.VISIBLE);
                    if (AppUtils.isNotEmpty(data.getDetails().getComment())) {
                        followCommentText.setVisibility(View.VISIBLE);
                        followCommentText.setText(data.getDetails().getComment());
                        followCommentText.setMovementMethod(new ScrollingMovementMethod());
                    } else {
                        followCommentText.setVisibility(View.GONE);
                    }
                } else {
                    parentFollowUpRow.setVisibility(View.GONE);
                }
            }
            // Stage buttons combine the task's actions first and its stages after, in one bar.
            List<KeyValue> action = new ArrayList<>();
            if (data.getAction() != null) {
                action.addAll(data.getAction());
            }
            if (data.getDetails() != null && data.getDetails().getStages() != null) {
                action.addAll(data.getDetails().getStages());
            }

            renderStageButtons(action, statusLayout);

            titleField.addTextChangedListener(titleWatcher);
        }
    }

    /**
     * Wraps an epoch-millisecond timestamp in a Calendar of the default time zone.
     */
    public Calendar toCalendar(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal;
    }

    /**
     * Collects the status milestones to show. PENDING shows start and end, INPROGRESS start and
     * started, COMPLETED start, started and completed. Each appears only when its time is set, and
     * any other status shows none. It flags a late completion when the task finished after its end
     * time.
     */
    private void buildTaskTimes(TaskDetailResponse response) {
        List<TaskTime> times = new ArrayList<>();
        if (response.getDetails().getStatus() != null) {
            if (response.getDetails().getStatus().equals("PENDING")) {
                if (response.getDetails().getStart() != null) {
                    times.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_start)), TrackApplication.timeFormat.format(new Date(response.getDetails().getStart())), "START"));
                }
                if (response.getDetails().getEnd() != null) {
                    times.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_end)), TrackApplication.timeFormat.format(new Date(response.getDetails().getEnd())), "END"));
                }
            } else if (response.getDetails().getStatus().equals("INPROGRESS")) {
                if (response.getDetails().getStart() != null) {
                    times.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_start)), TrackApplication.timeFormat.format(new Date(response.getDetails().getStart())), "START"));
                }
                if (response.getDetails().getStarted() != null) {
                    times.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_started)), TrackApplication.timeFormat.format(new Date(response.getDetails().getStarted())), "STARTED"));
                }
            } else if (response.getDetails().getStatus().equals("COMPLETED")) {
                if (response.getDetails().getStart() != null) {
                    times.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_start)), TrackApplication.timeFormat.format(new Date(response.getDetails().getStart())), "START"));
                }
                if (response.getDetails().getStarted() != null) {
                    times.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_started)), TrackApplication.timeFormat.format(new Date(response.getDetails().getStarted())), "STARTED"));
                }
                if (response.getDetails().getComplete() != null) {
                    times.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_completed)), TrackApplication.timeFormat.format(new Date(response.getDetails().getComplete())), "COMPLETED"));
                }
            }
        }
        // Code 1 marks a late completion. For example, an end at 10:00 and a completion at 10:30
        // gives code 1, and a completion at 09:45 gives 0. Either time being null gives 0.
        if (response.getDetails().getComplete() == null || response.getDetails().getEnd() == null) {
            renderTaskTimes(times, 0, response.getDetails().getStatus());
        } else {
            Calendar complete = toCalendar(response.getDetails().getComplete());
            Calendar end = toCalendar(response.getDetails().getEnd());
            if (complete.after(end)) {
                renderTaskTimes(times, 1, response.getDetails().getStatus());
            } else {
                renderTaskTimes(times, 0, response.getDetails().getStatus());
            }
        }
    }

    /**
     * Draws the milestone timeline. The connector line is hidden on the last row. A late completed
     * row is coloured and explains itself on tap. The current milestone replaces its dot with a
     * marker: blinking for PENDING start and INPROGRESS started, steady for COMPLETED.
     */
    private void renderTaskTimes(List<TaskTime> times, int code, String status) {
        dateLayout.removeAllViews();
        if (times.size() > 0) {
            // i starts at 1, so times.size() == i only for the last row. With three times, the
            // lines show on rows 1 and 2.
            int i = 1;
            for (TaskTime time : times) {
                View view = LayoutInflater.from(activity).inflate(R.layout.task_time_view_detail, null);
                ImageView dot = view.findViewById(R.id.iv_dot);
                ImageView line = view.findViewById(R.id.iv_line);
                TextView dateText = view.findViewById(R.id.tv_time);
                dateText.setText(time.getDate());
                TextView description = view.findViewById(R.id.tv_title);
                description.setText("(" + time.getTitle() + ")");
                RelativeLayout rl_animate = view.findViewById(R.id.rl_animate);
                ImageView iv_animate = view.findViewById(R.id.iv_animate);
                dateText.setTextSize(14);
                description.setTextSize(14);
                if (times.size() == i) {
                    line.setVisibility(View.GONE);
                } else {
                    line.setVisibility(View.VISIBLE);
                }
                if (app.getConfig().getUi().isBg()) {
                    iv_animate.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                } else {
                    iv_animate.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }
                // Only the COMPLETED row of a late task is coloured and clickable. The others are
                // reset to black with no click handler.
                if (code == 1 && time.getTimeType().equals("COMPLETED")) {
                    if (app.getConfig().getUi().isBg()) {
                        dateText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                        description.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                    } else {
                        dateText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                        description.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    }
                    dateText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.showInfoPopup(view, AppUtils.localize(activity, activity.getResources().getString(R.string.task_completed_after_expire)), activity, app);
                        }
                    });
                } else {
                    dateText.setTextColor(activity.getResources().getColor(R.color.black));
                    description.setTextColor(activity.getResources().getColor(R.color.black));
                    dateText.setOnClickListener(null);
                }
                if (status != null) {
                    if (status.equals("PENDING") && time.getTimeType() != null && time.getTimeType().equals("START")) {
                        dot.setVisibility(View.GONE);
                        rl_animate.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.blinking_animation);
                        iv_animate.startAnimation(animation);
                    } else if (status.equals("INPROGRESS") && time.getTimeType() != null && time.getTimeType().equals("STARTED")) {
                        dot.setVisibility(View.GONE);
                        rl_animate.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.blinking_animation);
                        iv_animate.startAnimation(animation);
                    } else if (status.equals("COMPLETED") && time.getTimeType() != null && time.getTimeType().equals("COMPLETED")) {
                        dot.setVisibility(View.GONE);
                        rl_animate.setVisibility(View.VISIBLE);
                    }
                }
                i++;
                dateLayout.addView(view);
            }
        }

    }

    /**
     * Shows each info entry as a left/right row. Keys and values are turned into text with
     * toString, so a null key or value would throw.
     */
    private void renderAdditionalFields(Map<String, String> addInfo) {
        additionalFieldLayout.removeAllViews();
        for (Map.Entry entry : addInfo.entrySet()) {
            View view = LayoutInflater.from(activity).inflate(R.layout.task_additional_field, null);
            TextView leftField = view.findViewById(R.id.tv_left_field);
            TextView rightField = view.findViewById(R.id.tv_right_field);
            leftField.setText(entry.getKey().toString());
            rightField.setText(entry.getValue().toString());
            additionalFieldLayout.addView(view);
        }
    }

    /**
     * Shows key/value rows in the given section and hides the section when the list is null or
     * empty.
     */
    private void renderKeyValues(List<KeyValue> addInfo, LinearLayout layout) {
        layout.removeAllViews();
        if (addInfo != null && !addInfo.isEmpty()) {
            layout.setVisibility(View.VISIBLE);
            for (KeyValue entry : addInfo) {
                View view = LayoutInflater.from(activity).inflate(R.layout.task_additional_field, null);
                TextView leftField = view.findViewById(R.id.tv_left_field);
                TextView rightField = view.findViewById(R.id.tv_right_field);
                leftField.setText(entry.getKey());
                rightField.setText(entry.getValue());
                layout.addView(view);
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a form dialog for start or stage fields, closing any earlier one first. The callback
     * receives the follow-up, location and field values when the user saves.
     */
    private void showStartFieldsDialog(List<FormDetails> fields, String selectedValue, String formTitle, String title, FollowUpSaveCallback callback) {
        if (startFieldsDialog != null && startFieldsDialog.isShowing()) {
            startFieldsDialog.dismiss();
            startFieldsDialog = null;
        }
        startFieldsDialog = new FormDialog(activity, fields, selectedValue, formTitle, title, callback);
        startFieldsDialog.show();
    }

    /**
     * Picks a customer as the entity. The place is cleared and any earlier contact dropped,
     * because contacts belong to the customer. The contact row is shown only when this customer
     * needs one.
     */
    @Override
    public void onCustomerSelected(Customer cust, boolean isContactRequired) {
        customer = cust;
        place = null;
        refreshPlaceLabel();
        contact = null;
        contactRequired = isContactRequired;
        contactNameText.setText(null);
        contactNameText.setTextColor(activity.getResources().getColor(R.color.textHint));
        contactNameText.setHint(AppUtils.localize(activity, activity.getResources().getString(R.string.select)));
        if (isContactRequired) {
            findViewById(R.id.ll_contact).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_contact).setVisibility(View.GONE);
        }
        renderKeyValues(cust.getAddInfo(), customerInfoCreateLayout);
        draftTask.setCustomer(cust);
        draftTask.setPlace(place);
        saveDraft();
    }

    /**
     * Picks a saved place as the entity. The customer is cleared, and the draft is updated the
     * same way.
     */
    @Override
    public void onPlaceSelected(Place placeItem) {
        place = placeItem;
        customer = null;
        refreshPlaceLabel();
        draftTask.setPlace(placeItem);
        draftTask.setCustomer(customer);
        saveDraft();
    }

    @Override
    public void onTypeOrderSelected(TypeOrder typeOrder) {

    }

    /**
     * Stores the chosen type in the draft before its id is checked. A type carrying its own field
     * list builds its form at once. Otherwise the form is loaded from the server (code 1).
     */
    @Override
    public void onTaskTypeSelected(TaskType config) {
        taskType = config;
        draftTask.setTaskType(config);
        saveDraft();
        if (config != null && config.getId() != null) {
            taskTypeText.setText(config.getTitle());
            taskTypeText.setTextColor(activity.getResources().getColor(R.color.black));
            if (config.getData() != null && !config.getData().isEmpty()) {
                formDetail = new FormDetailResponse(config);
                applyFormDetail(formDetail, true);
                draftTask.setFormDetailResponse(formDetail);
                saveDraft();
            } else {
                onProgress(1);
            }
        }
    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onSelectionCancelled() {

    }

    /**
     * Sets the chosen date on the label registered for "START" or "END" and stores it as that
     * bound. A null date or type changes nothing.
     */
    @Override
    public void onDateSet(Calendar date, String type) {
        if (type != null && date != null) {
            FontTextView textView = dateTextViews.get(type);
            textView.setText(DateFormats.dateTimeFormat.format(date.getTimeInMillis()));
            textView.setTextColor(Color.BLACK);
            if (type.equals("START")) {
                startCalendar = date;
            } else if (type.equals("END")) {
                endCalendar = date;
            }
        }
    }

    /**
     * Host callback after a punch location or note is captured. The values are stored, then
     * startPunch sends the punch-in.
     */
    @Override
    public void onLocationDataSubmitted(Location location, String notes, MulImageData data, boolean instantOthers, boolean driving) {
        this.location = location;
        this.punchNote = notes;
        startPunch(instantOthers);
    }

    @Override
    public void onLocationNoteSubmitted(Location location, String notes, boolean allowOtherCompany, String imgPath) {

    }

    @Override
    public void onRetry(int id) {

    }

    @Override
    public void onKeyValueRemoved(KeyValue keyValue) {

    }

    /**
     * Returns the lead id for the filter: the selected lead first, then the loaded task's lead,
     * otherwise null.
     */
    @Override
    public String getTitle2() {
        String id = null;
        if (lead != null) {
            id = lead.getKey();
        } else if (taskDetail != null && taskDetail.getDetails() != null) {
            id = taskDetail.getDetails().getEmpLeadId();
        }
        return id;
    }

    /**
     * Returns the customer id for the filter: the selected customer first, then the loaded task's
     * customer, otherwise null.
     */
    @Override
    public String getSubtitle() {
        String id = null;
        if (customer != null) {
            id = customer.getId();
        } else if (taskDetail != null && taskDetail.getDetails() != null) {
            id = taskDetail.getDetails().getEmpCustomerId();
        }
        return id;
    }

    /**
     * Returns the place id for the filter: the selected place first, then the loaded task's place
     * id, otherwise null.
     */
    @Override
    public String getHint() {
        String id = null;
        if (place != null) {
            id = place.getId();
        } else if (taskDetail != null && taskDetail.getDetails() !=null) {
            id = taskDetail.getDetails().getPlaceId();
        }
        return id;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Code 3 matches the request code that requestLocation uses when it asks for location
     * permission, so the fix is tried again for the same pendingAction.
     */
    @Override
    public void onPositionChanged(int code) {
        if (code == 3) {
            requestLocation();
        }
    }

    /**
     * Builds one weighted button per stage. A tap either takes a location (single geo field), asks
     * for the stage fields in a form dialog, or sends the stage straight away, and all three end
     * in code 8. An empty list hides the bar but keeps its old buttons.
     */
    private void renderStageButtons(List<KeyValue> stages, LinearLayout layout) {
        if (stages != null && !stages.isEmpty()) {
            layout.removeAllViews();
            layout.setVisibility(View.VISIBLE);
            layout.setBackgroundColor(Color.WHITE);
            for (KeyValue stage : stages) {
                View view = LayoutInflater.from(activity).inflate(R.layout.item_stage_task, null);
                FontButton stageButton = view.findViewById(R.id.tv_title);
                stageButton.setText(stage.getValue());
                if (AppUtils.isNotEmpty(stage.getColor())) {
                    stageButton.setTextColor(TrackApplication.buttonTextColor);
                    GradientDrawable enabledDrawable = new GradientDrawable();
                    enabledDrawable.setShape(GradientDrawable.RECTANGLE);
                    // The radii array gives x,y pairs for top-left, top-right, bottom-right and
                    // bottom-left. Only the two top corners get an 8 px radius.
                    enabledDrawable.setCornerRadii(new float[]{8.0F, 8.0F, 8.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F});
                    enabledDrawable.setColor(Color.parseColor(stage.getColor()));
                    enabledDrawable.setStroke(3, Color.parseColor(stage.getColor()));
                    GradientDrawable disabledDrawable = new GradientDrawable();
                    disabledDrawable.setShape(GradientDrawable.RECTANGLE);
                    disabledDrawable.setCornerRadii(new float[]{8.0F, 8.0F, 8.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F});
                    disabledDrawable.setColor(Color.parseColor(stage.getColor()));
                    disabledDrawable.setStroke(3, Color.parseColor(stage.getColor()));
                    // The enabled and disabled states use identical drawables, so a disabled stage
                    // button keeps the stage colour.
                    StateListDrawable states = new StateListDrawable();
                    states.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
                    states.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
                    stageButton.setBackgroundDrawable(states);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
                stageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stage actions from here on go through code 8, with their StageData
                        // stored under that key.
                        List<FormDetails> fields = stage.getData();
                        Integer stageAction = 8;
                        if (fields != null && !stage.getData().isEmpty()) {
                            // A single geo field is filled from the current location
                            if (stage.getData().size() == 1 && stage.getData().get(0).getType().equals("geo")) {
                                StageData stageData = new StageData();
                                stageData.setStageId(stage.getKey());
                                stageData.setTaskId(editingTaskId);
                                stageData.setTmpId(stage.getData().get(0).getId());
                                // The StageData is stored before the location is requested. The
                                // location callback finds it under code 8 and fills its geo field.
                                pendingData.put(stageAction, stageData);
                                pendingAction = stageAction;
                                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.please_wait)), false, activity);
                                requestLocation();
                                return;
                            }
                            showStartFieldsDialog(stage.getData(), null, stage.getFormTitle(), stage.getValue(), new FollowUpSaveCallback() {
                                @Override
                                public void onFollowUpSaved(FollowUp followUp, Location location, HashMap<String, String> values) {
                                    StageData stageData = new StageData();
                                    stageData.setStageId(stage.getKey());
                                    stageData.setData(values);
                                    stageData.setTaskId(editingTaskId);
                                    pendingData.put(8, stageData);
                                    onProgress(8);
                                }
                            });
                        } else {
                            // A stage without fields sends only its stage id and task id.
                            StageData stageData = new StageData();
                            stageData.setStageId(stage.getKey());
                            stageData.setTaskId(editingTaskId);
                            pendingData.put(stageAction, stageData);
                            onProgress(8);
                        }
                    }
                });
                layout.addView(view, params);
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a punch-in and sends it (code 7) when there is something to send. A location sends
     * device info, the fix and the note. A note alone sends device info and the note.
     * instantOthers sends device info only. Otherwise the host activity is asked to capture a
     * location first.
     */
    private void startPunch(boolean instantOthers) {
        punchInOut = new PunchInOut();
        punchInOut.setPunchState("IN");
        if (location != null) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity)), new GeoData(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider(), location.getTime()), punchNote));
            AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.please_wait)), false, activity);
            // The used location and note are cleared so a later punch does not send them again.
            location = null;
            punchNote = null;
            onProgress(7);
        } else if (punchNote != null) {
            punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity)), punchNote));
            AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.please_wait)), false, activity);
            punchNote = null;
            location = null;
            onProgress(7);
        } else {
            if (instantOthers) {
                punchInOut.setPunchData(new PunchData(new DeviceInfo(AppUtils.getDeviceName(), "ANDROID", AppUtils.getBatteryLevel(activity)), null));
                AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.please_wait)), false, activity);
                punchNote = null;
                location = null;
                onProgress(7);
            } else {
                // Nothing is sent from here: the host's location capture has to call
                // onLocationDataSubmitted to continue.
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).ensureLocationAndCapture(null, null, null, false, null, false);
                } else if (activity instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) activity).requestLocation(null, null, null, false, null);
                } else if (activity instanceof LeadDetailActivity) {
                    ((LeadDetailActivity) activity).checkLocationAndProceed(null, null, null, false, null);
                } else if (activity instanceof WorkflowEntityDetailActivity) {
                    ((WorkflowEntityDetailActivity) activity).startTask(null, null, null, false, null);
                }
            }
        }
    }

    /**
     * Checks the create form and continues with a scheduled create (scheduleDates true, from
     * Create) or an immediate start (false, from Start). The checks run in order: title (when
     * shown), type, entity, contact. The first failure shows a toast.
     */
    private void validateAndSubmit(boolean scheduleDates) {
        // The title is required only while the title header is showing.
        if (!AppUtils.isNotEmpty(titleField.getText().toString()) && headerLayout.getVisibility() != View.GONE) {
            ToastHelper.getInstance(activity).showWithDuration(
                    AppUtils.localize(activity, activity.getResources().getString(R.string.enter_title)), Toast.LENGTH_SHORT
            );
        } else {
            if (taskType == null || taskType.getId() == null) {
                ToastHelper.getInstance(activity).showWithDuration(
                        AppUtils.localize(activity, activity.getResources().getString(R.string.select_task_type_name)), Toast.LENGTH_SHORT
                );
            } else {
                // On a customer screen, the customer is built from the host activity each time, so
                // the entity check below passes without a picker.
                if (customerFlow) {
                    if (activity instanceof CustomerDetailActivity) {
                        this.customer = new Customer(((CustomerDetailActivity) activity).getScreenTitle(), ((CustomerDetailActivity) activity).getCustomer().getName(), true);
                    }
                }
                // A form of type 0 needs no entity; this applies only once a form is loaded.
                boolean entitySelected = (place != null && place.getId() != null)
                        || (customer != null && customer.getId() != null)
                        || (lead != null && lead.getKey() != null)
                        || (formDetail != null && formDetail.getType() == 0)
                        || placeRequest != null;
                // A required contact counts as missing when it or its key is null. Its toast takes
                // priority over the entity message.
                boolean contactMissing = contactRequired && (contact == null || contact.getKey() == null);
                // Both the entity and the contact must be present to go on. For example, a place
                // with an id and no required contact passes, while a chosen customer that needs a
                // contact but has none stops with the contact toast.
                if (entitySelected && !contactMissing) {
                    if (scheduleDates) {
                        showDatePicker();
                    } else {
                        submitTask(0);
                    }
                } else if (contactMissing) {
                    ToastHelper.getInstance(activity).showWithDuration(
                            AppUtils.localize(activity, activity.getResources().getString(R.string.pl_select_contact_name)), Toast.LENGTH_SHORT
                    );
                } else if (formDetail != null) {
                    if (formDetail.getType() == 1) {
                        ToastHelper.getInstance(activity).showWithDuration(
                                AppUtils.localize(activity, activity.getResources().getString(R.string.pl_sl_customer)), Toast.LENGTH_SHORT
                        );
                    } else if (formDetail.getType() == 2) {
                        ToastHelper.getInstance(activity).showWithDuration(
                                AppUtils.localize(activity, activity.getResources().getString(R.string.pl_select_place_name)), Toast.LENGTH_SHORT
                        );
                    } else if (formDetail.getType() == 3) {
                        ToastHelper.getInstance(activity).showWithDuration(
                                AppUtils.localize(activity, activity.getResources().getString(R.string.pl_select_lead)), Toast.LENGTH_SHORT
                        );
                    }
                }
            }
        }
    }

    /**
     * Validates the inline form and, when it passes, clears the host loader and submits the values
     * through the renderer. When validation fails nothing is sent.
     */
    private void flushFormData() {
        if (formRenderer != null && formRenderer.validate()) {
            hideProgress();
            formRenderer.submit();
        }
    }

    /**
     * With no loaded task, Start validates the create form and creates and starts the task (action
     * 0). For a loaded start task it runs an OTP round, a location fix or the punch check before
     * starting (3). Any other loaded task is completed by sending its form (submitTask(1)).
     */
    private void onStartClicked() {
        if (taskDetail != null) {
            if (taskDetail.isStart()) {
                // Without an OTP start, a task that needs a start location takes the fix first,
                // and the location callback resumes code 3. Otherwise the start runs after the
                // punch check.
                if (!taskDetail.isOtpStart()) {
                    if (taskDetail.isStartGeo()) {
                        pendingAction = 3;
                        AppUtils.showProgress(AppUtils.localize(activity, activity.getResources().getString(R.string.please_wait)), false, activity);
                        requestLocation();
                    } else {
                        ensurePunchedIn(3);
                    }
                } else {
                    // With an OTP start, code 3 is remembered and the OTP config is fetched. The
                    // start runs after code 16 verifies the OTP.
                    nextAction = 3;
                    onProgress(15);
                }
            } else {
                // 1 is neither 0 nor 2, so submitTask takes the task-detail branch, and
                // onFollowUpLocated later sends an update (4).
                submitTask(1);
            }
        } else {
            validateAndSubmit(false);
        }
    }

    /**
     * Asks the server to place a call about this task. The reply (code 14) shows the server's call
     * message.
     */
    private void startCall() {
        onProgress(14);
    }

    /**
     * Replaces any open chat with a new chat dialog for this task. The id is null while creating.
     */
    private void openChat() {
        if (commentDialog != null && commentDialog.isShowing()) {
            commentDialog.dismiss();
            commentDialog = null;
        }
        commentDialog = new TaskChatDialog(activity, (taskDetail != null && taskDetail.getDetails() != null) ? taskDetail.getDetails().getId() : null, 1);
        commentDialog.show();
    }

    /**
     * The renderer reports the submitted form here unless a start flow has replaced its listener.
     * Values and the follow-up go onto the current request, which is then sent as save (17),
     * update (4) or, with no loaded task, create (5), each after the punch check.
     */
    @Override
    public void onFollowUpLocated(FollowUp followUp, Location location) {
        // The values are copied only when non-empty, so an empty form keeps whatever data the
        // request already had.
        if (formRenderer.getSerializedValues() != null && !formRenderer.getSerializedValues().isEmpty()) {
            createRequest.setData(formRenderer.getSerializedValues());
        }
        if (followUp != null) {
            createRequest.setFollowUpTime(followUp.getDate());
            if (AppUtils.isNotEmpty(followUp.getComment())) {
                createRequest.setFollowUpComment(followUp.getComment());
            }
        }
        // saveRequested is read here before onProgress clears it inside ensurePunchedIn.
        if (taskDetail != null) {
            if (saveRequested) {
                ensurePunchedIn(17);
            } else {
                ensurePunchedIn(4);
            }
        } else {
            ensurePunchedIn(5);
        }
    }

    /**
     * Time of the last accepted action-button click, shared by Create, Save and Start. It starts
     * at 0 so the first click always passes the guard.
     */
    private long lastClickTime = 0;
    // Minimum time in milliseconds between two accepted button clicks
    private static int clickGuardMs = 4000;
}
