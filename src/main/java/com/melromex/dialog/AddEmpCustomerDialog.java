/*
 * A full-screen dialog that creates or edits a customer or lead entered by an employee, or creates
 * one and checks in to it in a single step. On open it requests either a blank dynamic form or,
 * for an existing record, the record itself. The response handler then builds the form, fills the
 * name, mobile, email, photo and address fields, and adds stage buttons. Saving runs
 * validateAndSave and then proceedWithForm, which may first ask the host activity for a location
 * fix. The request is assembled in onFollowUpLocated, and proceedToSave picks the create, update
 * or check-in call. Every server call goes through onProgress with a request code that returns as
 * the destination in onResponse.
 */
package com.melromex.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.LocationChangeListener;
import com.melromex.ManagerFactory;
import com.melromex.api.listener.ResultListener;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.FollowUpSaveCallback;
import com.melromex.callbacks.ImageListCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.callbacks.PlaceRequestCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.callbacks.StringSelectionCallback;
import com.melromex.callbacks.UserCallback;
import com.melromex.commons.TrackApplication;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.helper.ImageUtils;
import com.melromex.helper.LocationUtils;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.location.config.LocationPriority;
import com.melromex.location.provider.GpsLocationProvider;
import com.melromex.validation.EmailValidator;
import com.melromex.model.CheckButton;
import com.melromex.model.FollowUp;
import com.melromex.model.FormDetails;
import com.melromex.model.Geo;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.model.StageData;
import com.melromex.model.User;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.CheckInCustomerRequest;
import com.melromex.request.EmpCustomerRequest;
import com.melromex.request.PlaceRequest;
import com.melromex.response.CustomerGetResponse;
import com.melromex.response.FormDetailResponse;
import com.melromex.response.GenericResponse;
import com.melromex.response.GeoData;
import com.melromex.trackwick.R;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.FontButton;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialog is its own listener for clicks, network results (UploadView), permission results
 * (PositionCallback), chosen places, host location fixes, image picks and uploads, and form
 * completion. The host must be a FragmentActivity. The photo dialog and the host location requests
 * are routed only through BaseActivity or CustomerDetailActivity hosts, so with any other host
 * those steps do nothing.
 */
public class AddEmpCustomerDialog  extends FullScreenDialog implements View.OnClickListener, UploadView, PositionCallback, PlaceRequestCallback, LocationNamedCallback, ImagePickCallback, ImageListCallback, FollowUpLocationCallback {

    private TrackApplication app;
    private AutoValidationEditText nameEdit,mobileEdit,emailEdit;
    private LinearLayout tagsLayout,referStatusLayout,addressLayout;
    private ProgressBar loader;
    private ImageView profileImage,referPhoneIcon,locationIcon;
    /**
     * Fix delivered by the host through onLocationNamed. When it is set, onFollowUpLocated uses it
     * in preference to geoData.
     */
    Location currentLocation;
    private RelativeLayout cameraLayout;
    /**
     * Controls both whether the photo area is shown and whether a tap on the camera opens the
     * photo dialog. onCreate sets it when either source flag below is false.
     */
    private boolean imageOptionsVisible=false;
    /**
     * Cleared in onCreate when the employee settings list CAMERA, and passed as it is to
     * showAddPhotoDialog.
     */
    private boolean cameraAllowed=true;
    /**
     * Cleared in onCreate when the employee settings list GALLERY. The photo dialog receives its
     * negation.
     */
    private boolean galleryAllowed =true;
    private RefreshCallback callback;
    /**
     * Built in onFollowUpLocated and null until then. This is why proceedToSave takes the check-in
     * path only once it exists.
     */
    private EmpCustomerRequest empRequest;
    private FragmentActivity activity;
    private FormFieldRenderer formView;
    /**
     * A value of 1 means the dialog shows an existing record named by taskId: it loads that record
     * instead of a blank form and saves through an update. Any other value, including the default
     * 0, means create.
     */
    private int openMode;
    /**
     * Holds the profile photo state. A URL means nothing is left to upload, while a path or URI
     * without a URL means onFollowUpLocated must upload it first.
     */
    private MulImageData selectedImage;
    /**
     * Set to this in every constructor and set to null once a successful save has closed the
     * dialog. onClick and the check-in request test it, so a late tap or callback cannot send
     * again.
     */
    private AddEmpCustomerDialog self;
    /**
     * A null type or CUSTOMER in any case selects the customer endpoints. Other values select the
     * lead create, update and form endpoints, but the lead labels and the getLead load need
     * exactly LEADS. taskId is the record id used for loading and updating, and it is copied into
     * each StageData.
     */
    private String type,taskId;
    /**
     * Non-null only through the check-in constructor. Its presence switches the dialog to the
     * add-and-check-in flow, with the create button in place of the done icon.
     */
    private UserCallback resultListener=null;
    /**
     * At most one retry prompt is kept, because onImageRemoved dismisses the old one before
     * showing a new one.
     */
    private ConfirmDialog uploadRetryDialog;
    /**
     * Filled by proceedToSave and sent by onProgress(3).
     */
    private CheckInCustomerRequest checkInRequest;
    /**
     * Bound to the thread that creates the dialog, and used only to schedule and cancel
     * locationTimeout.
     */
    private Handler handler=new Handler();
    /**
     * The provider started by fetchLocation, kept so that locationTimeout can stop it when no fix
     * arrives.
     */
    private ManagerFactory.ProviderHandle fetchProvider;
    /**
     * Set when checkLocationPermission asks for permission, so that onPositionChanged resumes the
     * address lookup instead of the stage-location request.
     */
    private boolean addressLocationRequested;
    /**
     * Only key 8 is used, matching request code 8. Each stage action therefore replaces any
     * StageData still waiting from an earlier one.
     */
    private Map<Integer, Object> stageDataMap=new HashMap<>();
    private ScrollView rootScroll;
    /**
     * Label and colors for the add-and-check-in button. It may be null, in which case the button
     * keeps its layout styling.
     */
    private CheckButton checkButton;
    private FormDialog taskDialog;
    /**
     * When true, the address row is shown. Unless addressOptional is also true, a place must then
     * be chosen before saving.
     */
    private boolean addressEnabled;
    private boolean addressOptional;
    /**
     * The chosen place, set from onPlaceRequested or from the coordinates of a loaded record.
     * While it is null, tapping the location icon fetches a GPS fix before opening the map.
     */
    private GeoData geoData;
    private FontTextView addressText,addressHeading;
    /**
     * Launcher supplied by the host. Its result goes to whoever registered it, not back to this
     * dialog.
     */
    final ActivityResultLauncher<Intent> contactPicker;
    /**
     * Plain create flow: openMode stays 0 and the address row stays disabled.
     */
    public AddEmpCustomerDialog(Context context, RefreshCallback callback, String type, ActivityResultLauncher<Intent> contactPicker) {
        super(context,true);
        // requestFeature has to come before setContentView, which onCreate calls later.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        self=this;
        // Throws ClassCastException unless the context is a FragmentActivity, which the fragment
        // manager, permission and contact-picker calls need.
        activity = (FragmentActivity) context;
        app = (TrackApplication) activity.getApplication();
        this.callback = callback;
        this.type=type;
        this.contactPicker=contactPicker;
    }

    /**
     * Create flow with an address row. addressOptional decides whether a place is required.
     */
    public AddEmpCustomerDialog(Context context, RefreshCallback callback, String type, boolean addressEnabled, boolean addressOptional, ActivityResultLauncher<Intent> contactPicker) {
        super(context,true);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        self=this;
        activity = (FragmentActivity) context;
        app = (TrackApplication) activity.getApplication();
        this.callback = callback;
        this.type=type;
        this.addressEnabled=addressEnabled;
        this.addressOptional=addressOptional;
        this.contactPicker=contactPicker;
    }


    /**
     * Add-and-check-in flow. The refresh callback stays null, so the created record comes back
     * only through resultListener, as a User.
     */
    public AddEmpCustomerDialog(Context context, UserCallback callback, CheckButton checkButton, String type, ActivityResultLauncher<Intent> contactPicker) {
        super(context,true);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.self=this;
        activity = (FragmentActivity) context;
        app = (TrackApplication) activity.getApplication();
        this.resultListener = callback;
        this.checkButton=checkButton;
        this.type=type;
        this.contactPicker=contactPicker;
    }
    /**
     * With openMode 1, taskId names the customer or lead to load and then update.
     */
    public AddEmpCustomerDialog(Context context, RefreshCallback callback, int openMode, String taskId, String type, ActivityResultLauncher<Intent> contactPicker) {
        super(context,true);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        self=this;
        activity = (FragmentActivity) context;
        app = (TrackApplication) activity.getApplication();
        this.callback = callback;
        this.openMode=openMode;
        this.type=type;
        this.taskId=taskId;
        this.contactPicker=contactPicker;
    }

    @Override
    public void onClick(View v) {
        // The create button and the done icon both start the same validation. self is null once a
        // save has succeeded and closed the dialog.
        switch (v.getId()) {
            case R.id.btn_create_check:
            case R.id.iv_done:
                if (self != null) {
                    validateAndSave();
                }
                break;
            case R.id.rl_camera:
                // The tap does nothing while the photo area is hidden. The dialog receives
                // !galleryAllowed and cameraAllowed as they are.
                if (imageOptionsVisible) {
                    if(activity instanceof BaseActivity) {
                        ((BaseActivity) activity).showAddPhotoDialog(false, !galleryAllowed, self, cameraAllowed);
                    }else if (activity instanceof CustomerDetailActivity) {
                        ((CustomerDetailActivity) activity).showAddPhotoDialog(false, !galleryAllowed, self, cameraAllowed);
                    }
                }
                break;
        }

    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_add_emp_customer);
        Window window = getWindow();
        // Set the dialog's width and height to match the parent container
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.setupDialog(self);
        FontButton createButton=(FontButton) findViewById(R.id.btn_create_check);
        createButton.setOnClickListener(self);
        View headerLayout=findViewById(R.id.header_layout);
        TextView headerText=findViewById(R.id.tv_header_title);
        TextView headingText=findViewById(R.id.tv_title_heading);
        nameEdit=findViewById(R.id.et_emp_cust_name);
        ImageView back=findViewById(R.id.btnHome);
        ImageView doneImg=findViewById(R.id.iv_done);
        doneImg.setVisibility(View.VISIBLE);
        doneImg.setOnClickListener(this);
        // Sets the header and name labels. Null or CUSTOMER uses company wording, LEADS uses lead
        // wording, and any other type keeps the layout's default text. openMode 1 shows the plain
        // entity title rather than the add title.
        if(type!=null&& !type.equalsIgnoreCase("CUSTOMER")){
            if(type.equalsIgnoreCase("LEADS")){
                if(openMode==1) {
                    headerText.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.lead)));
                }else{
                    headerText.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.add_emp_lead)));
                }
                headingText.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.lead_name))+"*");
                nameEdit.setHint(AppUtils.translate(activity, activity.getResources().getString(R.string.enter_lead_name)));
            }
        }else{
            if(openMode==1) {
                headerText.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.customer)));
            }else {
                headerText.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.add_emp_customer)));
            }
            headingText.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.company_name))+"*");
            nameEdit.setHint(AppUtils.translate(activity, activity.getResources().getString(R.string.enter_company_name)));
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });
        tagsLayout=findViewById(R.id.ll_tags);
        ImageView cameraBack=findViewById(R.id.iv_camera_bg);
        ImageView border=findViewById(R.id.iv_boarder);
        ImageView camera=findViewById(R.id.iv_camera);
        profileImage=findViewById(R.id.iv_profile_pic);
        referPhoneIcon=findViewById(R.id.iv_reff_phone);
        cameraLayout=findViewById(R.id.rl_camera);
        cameraLayout.setOnClickListener(this);
        loader=findViewById(R.id.pb_loader);
        referStatusLayout=findViewById(R.id.ll_reff_status);
        emailEdit=findViewById(R.id.et_email);
        emailEdit.setCustomValidator(new EmailValidator());
        mobileEdit=findViewById(R.id.et_mobile);
        rootScroll=findViewById(R.id.sv_root);
        LinearLayout mobileLayout=findViewById(R.id.ll_mobile);
        LinearLayout emailLayout=findViewById(R.id.ll_email);
        RelativeLayout imageLayout=findViewById(R.id.rl_profile_image);
        locationIcon=findViewById(R.id.iv_location);
        addressLayout=findViewById(R.id.ll_address);
        addressHeading=findViewById(R.id.tv_address_heading);
        addressText=findViewById(R.id.tv_address);
        setAddressEditable(addressOptional);
        // The config's bg flag swaps the two header colors. With it set, the header background is
        // getBg, icons and title use getSlider, and field borders take getBg; without it the roles
        // are reversed.
        if(app.getConfig().getUi().isBg()){
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            doneImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerText);
            nameEdit.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            mobileEdit.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            emailEdit.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            border.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            cameraBack.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            camera.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            findViewById(R.id.rl_address).setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getBg()));
            locationIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }else {
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            doneImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerText);
            nameEdit.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            mobileEdit.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            border.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            cameraBack.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            camera.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            emailEdit.setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            findViewById(R.id.rl_address).setBackground(AppUtils.getBorderDrawable(app.getConfig().getUi().getColors().getHeader().getSlider()));
            locationIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        // Check-in mode shows the create button and always loads a blank form. Otherwise the done
        // icon is used, and a blank form is loaded only when no existing record is being opened;
        // an existing record is loaded at the end of onCreate instead.
        if(resultListener!=null){
            createButton.setVisibility(View.VISIBLE);
            doneImg.setVisibility(View.GONE);
            onProgress(0);
        }else {
            createButton.setVisibility(View.GONE);
            doneImg.setVisibility(View.VISIBLE);
            if (openMode != 1) {
                onProgress(0);
            }
        }
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a locally captured image carries a URI. A photo loaded from the server, or
                // converted by setProfileImage, has a null URI, so tapping it does nothing.
                if(selectedImage!=null&&selectedImage.getUri()!=null){
                    Intent intent=new Intent(activity, ImageViewer.class);
                    intent.putExtra("path", selectedImage.getUri().toString());
                    activity.startActivity(intent);
                }
            }
        });
        // The button reads "Add & " followed by the value. Without a text color, white or black is
        // chosen by how dark the background is. Without a background color, the light black
        // resource is used.
        if(checkButton!=null) {
            if(checkButton.getValue()!=null) {
                createButton.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.add)) + " & " + checkButton.getValue());
            }
            if(checkButton.getBgColor()!=null) {
                createButton.setBackground(AppUtils.getRoundedDrawable(Color.parseColor(checkButton.getBgColor()), 10, 0, Color.parseColor(checkButton.getBgColor())));
                if(checkButton.getTextColor()!=null) {
                    createButton.setTextColor(Color.parseColor(checkButton.getTextColor()));
                }else {
                    if (AppUtils.isDarkColor(Color.parseColor(checkButton.getBgColor()))) {
                        createButton.setTextColor(Color.WHITE);
                    } else {
                        createButton.setTextColor(Color.BLACK);
                    }
                }
            }else {
                createButton.setBackground(AppUtils.getRoundedDrawable(activity.getResources().getColor(R.color.black_light), 10, 0, activity.getResources().getColor(R.color.black_light)));
                if(checkButton.getTextColor()!=null) {
                    createButton.setTextColor(Color.parseColor(checkButton.getTextColor()));
                }
            }
        }
        // a source listed in the employee settings clears its flag
        if(app.getConfig().getEmployeeResponse()!=null && app.getConfig().getEmployeeResponse().getEmpCustImgSrc()!=null && !app.getConfig().getEmployeeResponse().getEmpCustImgSrc().isEmpty()) {
            if (app.getConfig().getEmployeeResponse().getEmpCustImgSrc().contains("CAMERA")) {
                cameraAllowed = false;
            }
            if (app.getConfig().getEmployeeResponse().getEmpCustImgSrc().contains("GALLERY")) {
                galleryAllowed = false;
            }
        }else {
            cameraAllowed = true;
            galleryAllowed = true;
        }
        // The photo area is shown when at least one source flag was cleared. For a list holding
        // only CAMERA, cameraAllowed is false and galleryAllowed true, so imageOptionsVisible
        // becomes true. With no list both flags stay true and the area stays hidden.
        if(!cameraAllowed&&!galleryAllowed){
            imageOptionsVisible=true;
        }else{
            if(!cameraAllowed||!galleryAllowed){
                imageOptionsVisible=true;
            }
        }
        if(imageOptionsVisible){
            imageLayout.setVisibility(View.VISIBLE);
        }else{
            imageLayout.setVisibility(View.GONE);
        }
        // Contact picking and the optional mobile and email rows are set up separately for leads
        // (any non-CUSTOMER type) and customers. A listed field is shown, an unlisted one keeps
        // its layout visibility, and a missing or empty list hides both.
        if(type!=null &&!type.equalsIgnoreCase("CUSTOMER")){
            if(app.getConfig().getEmployeeResponse()!=null && app.getConfig().getEmployeeResponse().isLeadContactPhone()) {
                referPhoneIcon.setVisibility(View.VISIBLE);
                referPhoneIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickContact();
                    }
                });
            }
            if(app.getConfig().getEmployeeResponse()!=null && app.getConfig().getEmployeeResponse().getAddEmpLeadField()!=null && !app.getConfig().getEmployeeResponse().getAddEmpLeadField().isEmpty()) {
                if (app.getConfig().getEmployeeResponse().getAddEmpLeadField().contains("EMAIL")) {
                    emailLayout.setVisibility(View.VISIBLE);
                }
                if (app.getConfig().getEmployeeResponse().getAddEmpLeadField().contains("MOBILE")) {
                    mobileLayout.setVisibility(View.VISIBLE);
                }
            }else {
                mobileLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
            }
        }else {
            if(app.getConfig().getEmployeeResponse()!=null &&  app.getConfig().getEmployeeResponse().isCustContactPhone()) {
                referPhoneIcon.setVisibility(View.VISIBLE);
                referPhoneIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickContact();
                    }
                });
            }
            if(app.getConfig().getEmployeeResponse()!=null &&  app.getConfig().getEmployeeResponse().getAddEmpCustField()!=null && !app.getConfig().getEmployeeResponse().getAddEmpCustField().isEmpty()) {
                if (app.getConfig().getEmployeeResponse().getAddEmpCustField().contains("EMAIL")) {
                    emailLayout.setVisibility(View.VISIBLE);
                }
                if (app.getConfig().getEmployeeResponse().getAddEmpCustField().contains("MOBILE")) {
                    mobileLayout.setVisibility(View.VISIBLE);
                }
            }else {
                mobileLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
            }
        }
        // The existing record is loaded last because its response fills views found above. Only
        // LEADS uses the lead endpoint; every other type loads a customer.
        if(openMode==1) {
            if (type != null && type.equalsIgnoreCase("LEADS")) {
                onProgress(7);
            }else {
                onProgress(4);
            }
        }

    }

    /**
     * Opens the system phone picker through the host's launcher when READ_CONTACTS is granted.
     * Otherwise it asks for the permission under request code 115 and does not launch the picker
     * in this call.
     */
    void pickContact() {
        boolean hasReadContactPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        if (hasReadContactPermission) {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            if (contactPicker != null) {
                contactPicker.launch(contactPickerIntent);
            }
        }else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    115);
        }
    }
    /**
     * Shows or hides the address row according to the addressEnabled field. The parameter shadows
     * the field of the same name and only decides whether an asterisk is appended. The location
     * icon fetches a GPS fix while no place is chosen, and otherwise reopens the map at the chosen
     * place.
     */
    private void setAddressEditable(boolean addressOptional) {
        if(addressEnabled){
            addressLayout.setVisibility(View.VISIBLE);
            if(addressOptional){
                addressHeading.setText(addressHeading.getText());
            }else{
                addressHeading.setText(addressHeading.getText()+"*");
            }
            locationIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(geoData==null){
                        if(checkLocationPermission()){
                            fetchLocation();
                        }
                    }else{
                        showPlaceMap();
                    }
                }
            });
            // Resets the row to placeholder text in the hint color. Real addresses are shown in
            // black.
            addressText.setTextColor(activity.getResources().getColor(R.color.textHint));
            addressText.setText(AppUtils.translate(activity, activity.getResources().getString(R.string.address)));
        }else{
            addressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Gets one GPS fix for a stage action whose only field is geo, and sends the fix as that
     * stage's data. A location state of -1 requests permission with code 3 and registers this
     * dialog, so onPositionChanged(3) retries this method. States 0 and 2 only show an alert, and
     * any other state starts a high-accuracy provider.
     */
    private void requestLocation() {
        int state=AppUtils.getLocationState(activity);
        if(state==-1){
            addressLocationRequested=false;
            registerLocationListener();
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    3);
        }else if(state==0){
            AppUtils.showAlert(AppUtils.translate(activity,activity.getResources().getString(R.string.location_disabled)),activity);
        }else if(state==2){
            AppUtils.showAlert(AppUtils.translate(activity,activity.getResources().getString(R.string.GPS_battery_mode)),activity);
        }else{
            ManagerFactory mtManager = ManagerFactory.create(activity);
            ManagerFactory.ProviderHandle updateProvider = mtManager.createHandle(new GpsLocationProvider(activity));
            updateProvider.setPriority(LocationPriority.HIGH_ACCURACY);
            updateProvider.start(location -> {
                // Fixes are ignored while mock locations are enabled; the provider is stopped
                // either way.
                if(!LocationUtils.isMockLocationEnabled(activity)) {
                    if (location != null) {
                        // Runs on the UI thread because onProgress(8) changes the loader view.
                        activity.runOnUiThread(() -> {
                            // Reuses the StageData that buildTaskButtons put in slot 8, whose
                            // tmpId is the geo field's id. The value stored under that id is the
                            // Gson JSON of a Geo built from the fix's latitude and longitude.
                            StageData data=(StageData) stageDataMap.get(8);
                            Map<String, String> formData = new HashMap<>();
                            Geo fieldData=new Geo(location.getLatitude(), location.getLongitude());
                            formData.put(data.getTmpId(), String.valueOf(new Gson().toJson(fieldData)));
                            data.setData(formData);
                            stageDataMap.put(8, data);
                            onProgress(8);
                        });
                    } else {
                        AppUtils.dismissProgress(activity);
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(activity, activity.getResources().getString(R.string.no_location_found)), Toast.LENGTH_SHORT);
                    }
                } else {
                    AppUtils.dismissProgress(activity);
                }
                updateProvider.stop();
            });
        }
    }
    /**
     * Shows a blocking progress, arms a 20-second timeout and starts a high-accuracy provider. The
     * first fix cancels the timeout and opens the place map centred there, with no address yet.
     */
    private void fetchLocation() {
        AppUtils.showProgress(AppUtils.translate(activity,activity.getResources().getString(R.string.fetching_location)),false,activity);
        // Removing a pending timeout before posting keeps only one armed when the icon is tapped
        // twice.
        handler.removeCallbacks(locationTimeout);
        handler.postDelayed(locationTimeout, 20000L);
        ManagerFactory mtManager = ManagerFactory.create(activity);
        ManagerFactory.ProviderHandle updateProvider = mtManager.createHandle(new GpsLocationProvider(activity));
        updateProvider.setPriority(LocationPriority.HIGH_ACCURACY);
        fetchProvider=updateProvider;
        updateProvider.start(new LocationChangeListener() {
            @Override
            public void onLocationChanged(Location location) {
                AppUtils.dismissProgress(activity);
                handler.removeCallbacks(locationTimeout);
                // A fix from a mock provider is dropped without any message. The progress is
                // already closed and the provider is still stopped below.
                if(!LocationUtils.isFromMockProvider(location)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This dialog, which implements PlaceRequestCallback, is handed to the
                            // map together with the refresh callback field, which may be null.
                            PlaceSearchDialog dialog = PlaceSearchDialog.getInstance(new GeoData(location.getLatitude(), location.getLongitude(), null), self, 2, callback, null, true);
                            if (!dialog.isAdded()) {
                                dialog.show(activity.getSupportFragmentManager(), "place_map");
                            }
                        }
                    });
                }
                // Stopped after the first result, so a single tap opens at most one map.
                updateProvider.stop();
            }
        });
    }
    /**
     * Lets the host put a number into the mobile field. validateAndSave applies no check to it.
     */
    public void setMobile( String number){
        mobileEdit.setText(number);
    }
    /**
     * Reopens the map at the stored place. The isAdded check keeps an instance that is already
     * attached from being shown again.
     */
    private void showPlaceMap() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlaceSearchDialog dialog = PlaceSearchDialog.getInstance(geoData, self, 2, callback, null, true);
                if (!dialog.isAdded()) {
                    dialog.show(activity.getSupportFragmentManager(), "place_map");
                }
            }
        });
    }

    /**
     * Copies a loaded record into the fixed fields, leaving a field as it is when its value is
     * empty. A server thumbnail is stored as the selected image's URL with no URI or path, so
     * saving reuses it without an upload.
     */
    private void fillCustomerFields(CustomerGetResponse tagDataResponse) {
        if(AppUtils.isNotEmpty(tagDataResponse.getEmail()))
            emailEdit.setText(tagDataResponse.getEmail());
        if(AppUtils.isNotEmpty(tagDataResponse.getName()))
            nameEdit.setText(tagDataResponse.getName());
        if(AppUtils.isNotEmpty(tagDataResponse.getMobile()))
            mobileEdit.setText(tagDataResponse.getMobile());
        if(AppUtils.isNotEmpty(tagDataResponse.getThumb())){
            RequestCreator creator=Picasso.with(activity).load(tagDataResponse.getThumb());
            creator.fit();
            creator.centerCrop();
            creator.transform(new RoundedBitmapTransformation(300, 1));
            creator.into(profileImage);
            if(selectedImage==null){
                selectedImage=new MulImageData();
            }
            selectedImage.setUrl(tagDataResponse.getThumb());
            selectedImage.setUri(null);
            selectedImage.setPath(null);
            selectedImage.setSuccess(true);
        }
        // When isEdit is false the record is read-only: the inputs are disabled, the photo area
        // and done icon are hidden, and the address is shown when present.
        if(!tagDataResponse.isEdit()){
            if(tagDataResponse.getAddress()!=null){
                addressLayout.setVisibility(View.VISIBLE);
                if(addressOptional){
                    addressHeading.setText(addressHeading.getText());
                }else if(!addressHeading.getText().toString().endsWith("*")){
                    addressHeading.setText(addressHeading.getText()+"*");
                }
                addressText.setText(tagDataResponse.getAddress());
                addressText.setTextColor(activity.getResources().getColor(R.color.black));
            }
            emailEdit.setEnabled(false);
            nameEdit.setEnabled(false);
            mobileEdit.setEnabled(false);
            cameraLayout.setVisibility(View.GONE);
            cameraLayout.setOnClickListener(null);
            findViewById(R.id.iv_done).setVisibility(View.GONE);
        }else {
            findViewById(R.id.iv_done).setVisibility(View.VISIBLE);
            // Address editing is offered to managers, or when the record allows employee geo
            // updates. geoData is set only when both coordinates exist, so a record without them
            // still needs a place picked before a save that requires an address.
            if(app.getUserInfo().isManager()||tagDataResponse.isEmpGeoUpdate()) {
                if (tagDataResponse.getLat() != null && tagDataResponse.getLng() != null) {
                    geoData = new GeoData(tagDataResponse.getLat(), tagDataResponse.getLng(), tagDataResponse.getAddress());
                }
                addressEnabled = true;
                // Inside this branch one of the two conditions holds, so the argument is always
                // true and no asterisk is added here.
                setAddressEditable(!app.getUserInfo().isManager() && !tagDataResponse.isEmpGeoUpdate() ? false : true);

                addressText.setText(tagDataResponse.getAddress());
                addressText.setTextColor(activity.getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Returns true only when the location state is not -1, 0 or 2. On -1 it sets
     * addressLocationRequested, makes this dialog the host's position callback and requests
     * permission with code 3, so onPositionChanged resumes fetchLocation after the user answers.
     * On 0 or 2 it shows an alert and returns false.
     */
    private boolean checkLocationPermission() {
        int state=AppUtils.getLocationState(activity);
        boolean isPermissionNeeded=false;
        if(state==-1){
            addressLocationRequested=true;
            if(activity instanceof BaseActivity){
                ((BaseActivity)activity).positionCallback=this;
            }else if(activity instanceof CustomerDetailActivity){
                ((CustomerDetailActivity)activity).presenter=this;
            }
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        }else if(state==0){
            AppUtils.showAlert(AppUtils.translate(activity,activity.getResources().getString(R.string.location_disabled)),activity);
        }else if(state==2){
            AppUtils.showAlert(AppUtils.translate(activity,activity.getResources().getString(R.string.GPS_battery_mode)),activity);
        }else{
            isPermissionNeeded=true;
        }
        return isPermissionNeeded;
    }

    /**
     * Shows the host's own upload indicator for the three known activity types. Any other host
     * gets none.
     */
    private void showProgress() {
        if(activity instanceof BaseActivity){
            ((BaseActivity)activity).showUploadDialog();
        }else if(activity instanceof CustomerDetailActivity){
            ((CustomerDetailActivity)activity).showLoading();
        }else if(activity instanceof LeadDetailActivity){
            ((LeadDetailActivity)activity).showLoading();
        }
    }
    /**
     * Counterpart of showProgress, for the same three activity types.
     */
    private void hideProgress() {
        if(activity instanceof BaseActivity){
            ((BaseActivity)activity).dismissUploadDialog();
        }else if(activity instanceof CustomerDetailActivity){
            ((CustomerDetailActivity)activity).hideLoading();
        }else if(activity instanceof LeadDetailActivity){
            ((LeadDetailActivity)activity).hideLoading();
        }
    }
    /**
     * Fires 20 seconds after fetchLocation unless a fix cancelled it. It closes the progress,
     * stops the stored provider and asks the user to try again.
     */
    Runnable locationTimeout=new Runnable() {
        @Override
        public void run() {
            try {
                AppUtils.dismissProgress(activity);
                if(fetchProvider!=null){
                    fetchProvider.stop();
                }
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(activity, activity.getResources().getString(R.string.no_location_found))+ " " + AppUtils.translate(activity, activity.getResources().getString(R.string.try_again)), Toast.LENGTH_SHORT);
            }finally {
                handler.removeCallbacks(locationTimeout);
            }
        }
    };

    /**
     * Hands control to the form renderer built in onResponse. Before a form has loaded, formView
     * is null and nothing happens.
     */
    private void reloadForm() {
        if(formView != null) {
            formView.submit();
        }
    }

    /**
     * Runs the dynamic form's own validation first, and on failure goes no further. When valid,
     * the flow continues either directly through the renderer or after a fresh location request to
     * the host.
     */
    private void proceedWithForm() {
        Map<String, String> formData = new LinkedHashMap<>();
        boolean validation=true;
        if(formView != null) {
            if (!formView.validate()) {
                validation=false;
            }
        }
        if(validation) {
            // An existing record (openMode 1) or a dialog with an address row skips the fresh fix,
            // so coordinates come only from geoData, if any. Otherwise the host is asked for a
            // fix, which returns in onLocationNamed.
            if (openMode == 1 || addressEnabled) {
                reloadForm();
            } else {
                if(activity instanceof BaseActivity) {
                    ((BaseActivity) activity).ensureLocationAndCapture(self, null, null, false, null, false);
                }else if (activity instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) activity).requestLocation(self, null, null, false, null);
                }
            }
        }
    }

    /**
     * Routes the host's permission result to onPositionChanged without setting
     * addressLocationRequested, which sends it on to requestLocation.
     */
    private void registerLocationListener() {
        if(activity instanceof BaseActivity) {
            ((BaseActivity) activity).positionCallback = self;
        }else if (activity instanceof CustomerDetailActivity) {
            ((CustomerDetailActivity) activity).presenter = self;
        }
    }

    /**
     * Called back after a permission result. Source 3 resumes the address lookup when
     * checkLocationPermission asked, otherwise the stage-location flow; source 1 repeats the activity location
     * request used when saving.
     */
    @Override
    public void onPositionChanged(int requestSource) {
        if (requestSource == 3) {
            if (addressLocationRequested) {
                // Cleared before rechecking, so that a later permission result for a stage action
                // is not taken for an address request.
                addressLocationRequested = false;
                if (checkLocationPermission()) {
                    fetchLocation();
                }
            } else {
                requestLocation();
            }
        } else if (requestSource == 1) {
            // Repeats the same host location request that proceedWithForm makes.
            if(activity instanceof BaseActivity) {
                ((BaseActivity) activity).ensureLocationAndCapture(self, null, null, false, null, false);
            }else if (activity instanceof CustomerDetailActivity) {
                ((CustomerDetailActivity) activity).requestLocation(self, null, null, false, null);
            }
        }
    }

    /**
     * Checks in order that a place is chosen when the address is required, that the name is not
     * empty, and that a non-empty email passes the EmailValidator; mobile is not checked here. For
     * example, with addressEnabled true, addressOptional false and no place picked, the location
     * toast shows even when every field is filled.
     */
    private void validateAndSave() {
        if( !addressEnabled || geoData!=null || addressOptional ) {
            if (!nameEdit.getText().toString().isEmpty()) {
                if (!emailEdit.getText().toString().isEmpty()) {
                    if (emailEdit.isValid()) {
                        proceedWithForm();
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(activity, activity.getResources().getString(R.string.valid_email)), Toast.LENGTH_SHORT);
                    }
                } else {
                    proceedWithForm();
                }
            } else {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(activity, activity.getResources().getString(R.string.valid_empty_company)), Toast.LENGTH_SHORT);
            }
        }else {
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(activity, activity.getResources().getString(R.string.no_location_found)), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Picks the final call. In check-in mode the created record is wrapped, as a lead or customer
     * by type, in a check-in request with its coordinates and sent as code 3. Otherwise openMode 1
     * updates (5), and a create goes to createLead (6) for any non-CUSTOMER type, or else to
     * createCustomer (1).
     */
    private void proceedToSave() {
        if(resultListener!=null&&empRequest!=null) {
            checkInRequest=new CheckInCustomerRequest();
            if(type!=null && !type.equalsIgnoreCase("CUSTOMER")){
                checkInRequest.setLeadCreateRequest(empRequest);
            }else {
                checkInRequest.setCustomerCreateRequest(empRequest);
            }
            checkInRequest.setLat(empRequest.getLat());
            checkInRequest.setLng(empRequest.getLng());
            onProgress(3);
        }else{
            if(openMode != 1) {
                if(type!=null && !type.equalsIgnoreCase("CUSTOMER")){
                    onProgress(6);
                }else {
                    onProgress(1);
                }
            }else{
                onProgress(5);
            }
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo request, int destination) {
        hideProgress();
        loader.setVisibility(View.GONE);
        switch (destination) {
            // Create and update results refresh the caller and close the dialog. Setting self to
            // null makes later clicks and a pending check-in do nothing.
            case 1:
            case 5:
            case 6:
                if(AppUtils.isValidResponse(self, self, request, response, null, true, destination)) {
                    if(callback!=null){
                        callback.onRefresh();
                    }
                    if(self!=null&&self.isShowing()){
                        self.dismiss();
                        self=null;
                    }
                }
                break;
            // Blank form definition. It is editable only when the user may create this type, so a
            // type other than CUSTOMER or LEADS builds it read-only.
            case 0:
                if(AppUtils.isResponseOk(self, self, request, response, null, destination)) {
                    FormDetailResponse formDetailResponse=(FormDetailResponse)response;
                    tagsLayout.removeAllViews();
                    formView = new FormFieldRenderer(activity);
                    boolean edit=false;
                    if(type!=null && !type.equalsIgnoreCase("CUSTOMER")){
                        if(type.equalsIgnoreCase("LEADS")){
                            edit=app.getUserInfo().isCreateLead();
                        }
                    }else {
                        edit = app.getUserInfo().isCreateCustomer();
                    }
                    tagsLayout.addView(formView.buildViewWithoutKey(formDetailResponse.getData(), edit,null,null, self));
                    rootScroll.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the new views are laid out and
                    // ll_container has its final top.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            rootScroll.scrollTo(0, findViewById(R.id.ll_container).getTop());
                        }
                    });
                }
                break;
            // Record loads and stage updates are all read as a CustomerGetResponse. The form is
            // rebuilt from its tag data, the fixed fields are refilled and the stage buttons
            // rebuilt, so a stage change refreshes the whole view. Unlike the blank form, every
            // non-LEADS type here uses the customer create permission.
            case 4:
            case 7:
            case 8:
                loader.setVisibility(View.GONE);
                if(AppUtils.isValidResponse(self, self, request, response, null, true, destination)) {
                    CustomerGetResponse tagDataResponse=(CustomerGetResponse)response;
                    tagsLayout.removeAllViews();
                    formView = new FormFieldRenderer(activity);
                    tagsLayout.addView(formView.buildViewWithoutKey(tagDataResponse.getTagData(), (type!=null && type.equalsIgnoreCase("LEADS")) ? app.getUserInfo().isCreateLead() : app.getUserInfo().isCreateCustomer(),null,null, this));
                    rootScroll.setVisibility(View.VISIBLE);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            rootScroll.scrollTo(0, findViewById(R.id.ll_container).getTop());
                        }
                    });
                    fillCustomerFields(tagDataResponse);
                    buildTaskButtons(tagDataResponse.getAction(),referStatusLayout);
                }
                break;
            // Check-in result: the User is passed back to the caller before the dialog closes.
            case 3:
                if(AppUtils.isValidResponse(self, self, request, response, null, true, destination)) {
                    User user = (User) response;
                    if (resultListener != null) {
                        resultListener.onUserLoaded(user);
                    }
                    if (self != null && self.isShowing()) {
                        self.dismiss();
                        self = null;
                    }
                }
                break;
        }
    }

    /**
     * Adds one button per stage action from the loaded record. A null or empty list hides the row.
     */
    private void buildTaskButtons(List<KeyValue> stages, LinearLayout assignedStageList) {
        if(stages!=null && !stages.isEmpty()) {
            assignedStageList.removeAllViews();
            assignedStageList.setVisibility(View.VISIBLE);
            assignedStageList.setBackgroundColor(Color.WHITE);
            for (KeyValue stage : stages) {
                View btnLayout = LayoutInflater.from(activity).inflate(R.layout.item_stage_task, null);
                FontButton followTitle = btnLayout.findViewById(R.id.tv_title);
                followTitle.setText(stage.getValue());
                // A colored action gets a fill and a 3-pixel stroke in that color. Corner radii
                // are given as x/y pairs for top-left, top-right, bottom-right and bottom-left, so
                // {8,8,8,8,0,0,0,0} rounds only the top two corners. The disabled and enabled
                // states use identical shapes.
                if(AppUtils.isNotEmpty(stage.getColor())) {
                    followTitle.setTextColor(TrackApplication.buttonTextColor);
                    GradientDrawable regularShape = new GradientDrawable();
                    regularShape.setShape(GradientDrawable.RECTANGLE);
                    regularShape.setCornerRadii(new float[]{8, 8, 8, 8, 0, 0, 0, 0});
                    regularShape.setColor(Color.parseColor(stage.getColor()));
                    regularShape.setStroke(3, Color.parseColor(stage.getColor()));
                    GradientDrawable pressedShape = new GradientDrawable();
                    pressedShape.setShape(GradientDrawable.RECTANGLE);
                    pressedShape.setCornerRadii(new float[]{8, 8, 8, 8, 0, 0, 0, 0});
                    pressedShape.setColor(Color.parseColor(stage.getColor()));
                    pressedShape.setStroke(3, Color.parseColor(stage.getColor()));
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, pressedShape);
                    stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, regularShape);
                    followTitle.setBackgroundDrawable(stateListDrawable);
                }
                // Weight 1.0 on every button gives each an equal share of the row's free space.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                followTitle.setOnClickListener(view -> {
                    // A tap has three outcomes, and each stores its StageData in slot 8 for
                    // onProgress(8). An action with no fields sends the stage change at once, and
                    // a single field of type exactly geo takes its value from a GPS fix in
                    // requestLocation. Any other set of fields opens a FormDialog whose answers
                    // become the stage data.
                    if(stage.getData()!=null && !stage.getData().isEmpty()){
                        if(stage.getData().size()==1&&stage.getData().get(0).getType().equals("geo")){
                            StageData data=new StageData();
                            data.setStageId(stage.getKey());
                            data.setTaskId(taskId);
                            data.setTmpId(stage.getData().get(0).getId());
                            stageDataMap.put(8,data);
                            AppUtils.showProgress(AppUtils.translate(activity,activity.getResources().getString(R.string.please_wait)),false,activity);
                            requestLocation();
                        }else {
                            // The date is passed as null, and the callback uses only the answer
                            // map, ignoring its location argument.
                            showFormDialog(stage.getData(), null, stage.getFormTitle(), stage.getValue(), (up, location, map) -> {
                                StageData data = new StageData();
                                data.setStageId(stage.getKey());
                                data.setData(map);
                                data.setTaskId(taskId);
                                stageDataMap.put(8, data);
                                onProgress(8);
                            });
                        }
                    }else{
                        StageData data=new StageData();
                        data.setStageId(stage.getKey());
                        data.setTaskId(taskId);
                        stageDataMap.put(8,data);
                        onProgress(8);
                    }
                });
                assignedStageList.addView(btnLayout, params);
            }
        }else{
            assignedStageList.setVisibility(View.GONE);
        }
    }

    /**
     * A stage form still showing is closed first, so only one is open at a time.
     */
    private void showFormDialog(List<FormDetails> data, String date, String title, String header, FollowUpSaveCallback callback) {
        if(taskDialog!=null&&taskDialog.isShowing()){
            taskDialog.dismiss();
            taskDialog=null;
        }
        taskDialog=new FormDialog(activity,data,date,title,header,callback);
        taskDialog.show();
    }

    @Override
    public void onProgress(int requestCode) {
        switch (requestCode) {
            case 0:
            {
                loader.setVisibility(View.VISIBLE);
                if (type != null && !type.equalsIgnoreCase("CUSTOMER")) {
                    ApiCaller.getInstance().getFormDetails(self, app.getUserInfo(), "EMP_LEADS", requestCode);
                } else {
                    ApiCaller.getInstance().getFormDetails(self, app.getUserInfo(), "EMP_CUSTOMER", requestCode);
                }
            }
                break;
            case 1:
                ApiCaller.getInstance().createCustomer(self, empRequest, app.getUserInfo(), requestCode);
                break;
            case 4: {
                loader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().getCustomer(self, app.getUserInfo(), taskId, requestCode);
            }
            break;
            case 3:
                // The dialog may already have closed after an earlier success. In that case only
                // the host progress is removed.
                if(self!=null) {
                    ApiCaller.getInstance().checkIn(self, checkInRequest, app.getUserInfo(), requestCode);
                }else {
                    hideProgress();
                }
                break;
            case 5:
                if (type != null && !type.equalsIgnoreCase("CUSTOMER")) {
                    ApiCaller.getInstance().updateLead(self, empRequest, app.getUserInfo(), taskId, requestCode);
                } else {
                    ApiCaller.getInstance().updateCustomer(self, empRequest, app.getUserInfo(), taskId, requestCode);
                }
                break;
            case 6:
                ApiCaller.getInstance().createLead(self, empRequest, app.getUserInfo(), requestCode);
                break;
            case 7:
            {
                loader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().getLead(self, app.getUserInfo(), taskId, requestCode);
            }
            break;
            case 8:
                SharedFlags.enabled = false;
                loader.setVisibility(View.VISIBLE);
                // Sends whichever StageData the most recent stage action stored. The shared
                // enabled flag is cleared before the request goes out.
                ApiCaller.getInstance().updateStage(self,app.getUserInfo(),(StageData)stageDataMap.get(requestCode),requestCode);
                break;
        }
    }

    /**
     * Outside check-in mode the image goes through AppUtils.convertBitmap, and the string it
     * delivers becomes the image URL, so saving sends it as thumb with no upload. The preview
     * shows a copy saved to the gallery. In check-in mode a scaled copy becomes an image with only
     * a URI, which onFollowUpLocated uploads first. If scaling returns null, the preview and
     * selection keep what onImageUriCaptured set.
     */
    private void setProfileImage(Uri uri) {
        if(resultListener==null) {
            Bitmap bitmap = ImageUtils.loadBitmap(uri, activity);
            AppUtils.convertBitmap(bitmap, new StringSelectionCallback() {
                @Override
                public void onStringChosen(String value) {
                    if(selectedImage==null){
                        selectedImage=new MulImageData();
                    }
                    selectedImage.setUrl(value);
                    selectedImage.setUri(null);
                    selectedImage.setPath(null);
                    selectedImage.setSuccess(true);
                }
            });
            RequestCreator creator=Picasso.with(activity).load(ImageUtils.saveBitmapToGallery(activity, bitmap));
            creator.fit();
            creator.centerCrop();
            creator.transform(new RoundedBitmapTransformation(300, 1));
            creator.into(profileImage);
        }else {
            Uri capturedImageUri = ImageUtils.saveScaledImage(uri, activity);
            if (capturedImageUri == null) {
                return;
            }
            selectedImage = new MulImageData(capturedImageUri, ImageUtils.getLastPhotoPath(), null, false, "IMAGE");
            RequestCreator creator = Picasso.with(activity).load(capturedImageUri);
            creator.fit();
            creator.centerCrop();
            creator.transform(new RoundedBitmapTransformation(300, 1));
            creator.into(profileImage);
        }
    }

    @Override
    public void onPlaceRequested(PlaceRequest request) {
        addressText.setText(request.getAddress());
        addressText.setTextColor(activity.getResources().getColor(R.color.black));
        geoData=new GeoData(request.getLat(),request.getLng(),request.getAddress());
    }

    @Override
    public void onLocationNamed(Location location, String address, Integer actionId) {
        if (location != null) {
            this.currentLocation = location;
            reloadForm();
        } else {
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.translate(activity, activity.getResources().getString(R.string.no_location_found)), Toast.LENGTH_SHORT);
        }
    }
    @Override
    public void onImageAdded(MulImageData data) {
        selectedImage=data;
        if(data.getUrl()!=null){
            empRequest.setThumb(data.getUrl());
            proceedToSave();
        }else {
            if (data.getPath() != null || data.getUri() != null) {
                ImageUtils.attachFile(activity, self, data, "customer");
            }
        }
    }
    @Override
    public void onImageRemoved(MulImageData data) {
        hideProgress();
        if(uploadRetryDialog!=null){
            uploadRetryDialog.dismiss();
            uploadRetryDialog=null;
        }
        ResultListener listener = new ResultListener() {
            @Override
            public void onStop() {
                if(data!=null&&data.getUri()!=null){
                    showProgress();
                    ImageUtils.attachFile(activity, self, data, "customer");
                }
            }
            @Override
            public void onStart() {
            }
        };
        uploadRetryDialog =ConfirmDialog.createConfirmWithLabel(listener, AppUtils.translate(activity, activity.getResources().getString(R.string.uploading_failed)), AppUtils.translate(activity, activity.getResources().getString(R.string.uploading_again)),AppUtils.translate(activity, activity.getResources().getString(R.string.retry)));
        uploadRetryDialog.show(activity.getSupportFragmentManager(),AppUtils.translate(activity, activity.getResources().getString(R.string.confirm)));

    }

    /**
     * Picks, crops and intent-based captures are ignored here. A photo enters only through
     * onImageUriCaptured or onImageAdded.
     */
    @Override
    public void onImagePicked(MulImageData data, Intent cropIntent) {

    }

    @Override
    public void onImageUriPicked(MulImageData data, Uri uri) {

    }

    @Override
    public void onImageCaptured(MulImageData data, Intent cropIntent) {

    }

    @Override
    public void onImageCropped(MulImageData data, Intent cropIntent) {

    }

    @Override
    public void onImageUriCaptured(MulImageData data, Uri uri) {
        selectedImage=data;
        setProfileImage(uri);

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onLocationChosen(String id, Geo geo) {

    }

    @Override
    public void onRetry(int destinationType) {

    }
    @Override
    public boolean isReady() {
        return true;
    }
    @Override
    public void onCancel() {

    }

    @Override
    public void onFollowUpLocated(FollowUp followUp, Location location) {
        if(activity instanceof BaseActivity){
            ((BaseActivity)activity).showUploadDialog();
        }else if(activity instanceof CustomerDetailActivity){
            ((CustomerDetailActivity)activity).showLoading();
        }
        empRequest=new EmpCustomerRequest();
        empRequest.setName(nameEdit.getText().toString().trim());
        if(currentLocation!=null) {
            empRequest.setLat(currentLocation.getLatitude());
            empRequest.setLng(currentLocation.getLongitude());
        }else if(addressEnabled&&geoData!=null){
            empRequest.setLat(geoData.getLat());
            empRequest.setLng(geoData.getLng());
            empRequest.setAddress(geoData.getAddress());
        }
        if(!mobileEdit.getText().toString().isEmpty()) {
            empRequest.setMobile(mobileEdit.getText().toString().trim());
        }
        if(!emailEdit.getText().toString().isEmpty()) {
            empRequest.setEmail(emailEdit.getText().toString().trim());
        }
        // formView must exist here; it is built when the form or record response arrives.
        empRequest.setTags(formView.getSerializedValues());
        if(selectedImage!=null){
            if(selectedImage.getUrl()!=null){
                empRequest.setThumb(selectedImage.getUrl());
                proceedToSave();
            }else{
                if(selectedImage.getPath()!=null||selectedImage.getUri()!=null){
                    ImageUtils.attachFile(activity, self, selectedImage, "customer");
                }
            }

        }else{
            proceedToSave();
        }
    }
}
