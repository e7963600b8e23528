/*
 * Shows one employee's record in a read-only, full-screen form, filled from a server request.
 * onCreate inflates the layout, colours the header from the app's UI config and calls
 * onProgress(0). onProgress shows the spinner and asks ApiCaller.getManpower for the record,
 * passing this dialog as the UploadView listener together with the current employee and
 * employeeId. The answer comes back through onResponse, which hides the spinner and checks it with
 * AppUtils.isValidResponse. On success, it reveals the scroll view and runs bindManpower, which
 * fills every field, shows or hides the optional checkbox rows, locks the inputs and builds the
 * tag rows.
 */
package com.melromex.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.helper.DateFormats;
import com.melromex.model.Tags;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.Manpower;
import com.melromex.trackwick.R;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.FontTextView;

import java.util.Calendar;
import java.util.List;

public class EmployeeDetailsDialog extends FullScreenDialog implements UploadView {

    private EmployeeDetailsDialog self = this;
    private FragmentActivity activity;
    /**
     * Id of the employee to show; it is passed unchanged to every getManpower request.
     */
    private String employeeId;

    private TrackApplication trackApplication;

    /**
     * progressBar and scrollView are looked up in onCreate, so onProgress and onResponse must not
     * run before it.
     */
    private ProgressBar progressBar;
    private ScrollView scrollView;

    /**
     * The window's keyboard mode and animation are set here, before onCreate runs. The context
     * must be a FragmentActivity, or the cast throws.
     */
    public EmployeeDetailsDialog(Context context, String employeeId) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        this.activity = (FragmentActivity) context;
        this.trackApplication = (TrackApplication) activity.getApplication();
        this.employeeId = employeeId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_employee);
        progressBar = findViewById(R.id.pb_loader);
        scrollView = findViewById(R.id.sv_root);

        View header2Colour = findViewById(R.id.header_layout);
        TextView headerText = findViewById(R.id.tv_header_title);
        headerText.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.employee_details)));
        ImageView backButton = findViewById(R.id.btnHome);
        backButton.setOnClickListener(view -> EmployeeDetailsDialog.this.self.dismiss());
        // isBg decides which of the two header colours fills the bar and which one tints the back
        // icon and title; the else branch swaps them. Color.parseColor throws
        // IllegalArgumentException if the configured string cannot be parsed.
        if (trackApplication.getConfig().getUi().isBg()) {
            AppUtils.setBackgroundColor(trackApplication.getConfig().getUi().getColors().getHeader().getBg(), header2Colour);
            backButton.setColorFilter(Color.parseColor(trackApplication.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(trackApplication.getConfig().getUi().getColors().getHeader().getSlider(), headerText);
        } else {
            AppUtils.setBackgroundColor(trackApplication.getConfig().getUi().getColors().getHeader().getSlider(), header2Colour);
            backButton.setColorFilter(Color.parseColor(trackApplication.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(trackApplication.getConfig().getUi().getColors().getHeader().getBg(), headerText);
        }

        // Starts the first load with percentage 0; the spinner stays up until onResponse arrives.
        onProgress(0);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int percentage) {
        // The spinner is hidden before the validity check, so both a failed and a successful
        // response take it down.
        progressBar.setVisibility(View.GONE);
        if (AppUtils.isValidResponse(this, self, requestInfo, response, null, true, percentage)) {
            // The cast assumes that a valid answer to the getManpower request is always a
            // Manpower.
            Manpower manpower = (Manpower) response;
            scrollView.setVisibility(View.VISIBLE);
            bindManpower(manpower);
        }
    }

    private void bindManpower(Manpower manpower) {

        ImageView eProfilePic = findViewById(R.id.iv_profile_pic);
        ImageView ivBoarder = findViewById(R.id.iv_boarder);
        AutoValidationEditText etName = findViewById(R.id.et_name);
        AutoValidationEditText etIdentifier = findViewById(R.id.et_identifier);

        FontTextView etAssignManager = findViewById(R.id.tv_emp_role);
        FontTextView etManager = findViewById(R.id.tv_emp_manager);

        FontTextView etGender = findViewById(R.id.tv_emp_gender);

        FontTextView etColor = findViewById(R.id.tv_color);
        FontTextView etdob = findViewById(R.id.tv_dob);

        RelativeLayout rlPlace = findViewById(R.id.rl_place);
        FontTextView etdoj = findViewById(R.id.tv_doj);

        AutoValidationEditText etEmail = findViewById(R.id.et_email);
        FontTextView etAddress = findViewById(R.id.tv_address);

        FontTextView etBloodGroup = findViewById(R.id.tv_emp_bgrp);
        FontTextView tvPlaceName = findViewById(R.id.tv_place_name);

        CheckBox cbAutoPunchOut = findViewById(R.id.cb_auto_punch_out);
        CheckBox cbManPower = findViewById(R.id.cb_manpower);
        CheckBox cbTracker = findViewById(R.id.cb_tracker);
        CheckBox cbTrckerVisibility = findViewById(R.id.cb_tracker_visibility);

        RelativeLayout rMenpower = findViewById(R.id.rl_manpower);
        RelativeLayout rlAutoPunch = findViewById(R.id.rl_auto_punch_out);
        RelativeLayout rlTracker = findViewById(R.id.rl_tracker);
        RelativeLayout rlTrckerVisibility = findViewById(R.id.rl_tracker_visibility);

        LinearLayout llTags = findViewById(R.id.ll_tags);
        // Every field and row below gets the same rounded background built from the same
        // arguments. The only exception is etColor, whose background is replaced further down when
        // the record has a colour.
        ivBoarder.setColorFilter(activity.getResources().getColor(R.color.caldroid_darker_gray));
        etName.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        etIdentifier.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        etAssignManager.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        etManager.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        etGender.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        etColor.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        etdob.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        rlPlace.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        etdoj.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        etEmail.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        etAddress.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        etBloodGroup.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        rMenpower.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        rlAutoPunch.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        rlTracker.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
        rlTrckerVisibility.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));


        // Without a thumbnail nothing is loaded into the picture view, and it gets no click
        // handler.
        if (manpower.getThumb() != null) {
            RequestCreator requestCreator = Picasso.with(activity)
                    .load(manpower.getThumb());
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.default_user));
            requestCreator.transform(new RoundedBitmapTransformation(300, 1));
            requestCreator.into(eProfilePic);

            // A tap opens ImageViewer with the thumbnail's URL in the "data" extra, using request
            // code 0.
            eProfilePic.setOnClickListener(v -> {
                Intent intent = new Intent(activity, ImageViewer.class);
                intent.putExtra("data", manpower.getThumb());
                activity.startActivityForResult(intent, 0);
            });
        }

        if (manpower.getHomeLocation() != null) {
            tvPlaceName.setText(manpower.getHomeLocation().getAddress());
        }
        etName.setText(manpower.getTitle());
        etIdentifier.setText(manpower.getNumber());
        if (manpower.getColor() != null) {
            // The record's colour is used for both arguments, so the swatch is drawn in one solid
            // colour. A colour string that cannot be parsed makes Color.parseColor throw.
            etColor.setBackground(AppUtils.createRoundedDrawable(Color.parseColor(manpower.getColor()), 8, 2, Color.parseColor(manpower.getColor())));
        }
        // Null or unreadable dates leave the layout's default text; both are shown in
        // DateFormats.dateFormat after conversion through a Calendar.
        Calendar born = AppUtils.toCalendar(manpower.getDob());
        if (born != null) {
            etdob.setText(DateFormats.dateFormat.format(born.getTimeInMillis()));
        }
        Calendar joined = AppUtils.toCalendar(manpower.getDoj());
        if (joined != null) {
            etdoj.setText(DateFormats.dateFormat.format(Long.valueOf(joined.getTimeInMillis())));
        }
        etAssignManager.setText(manpower.getRole());
        etGender.setText(manpower.getGender());
        etEmail.setText(manpower.getEmail());
        etAddress.setText(manpower.getAddr());
        etBloodGroup.setText(manpower.getBgrp());
        etManager.setText(manpower.getParentName());

        // These flags are nullable Booleans: null hides the whole row, while false still shows it
        // with the box unchecked. The same rule holds for the auto punch-out, tracker and
        // tracker-visibility rows below.
        if (manpower.getManpower() != null) {
            rMenpower.setVisibility(View.VISIBLE);
            cbManPower.setChecked(manpower.getManpower());
        } else {
            rMenpower.setVisibility(View.GONE);
        }


        if (manpower.getAutoPunchOutDisable() != null) {
            rlAutoPunch.setVisibility(View.VISIBLE);
            cbAutoPunchOut.setChecked(manpower.getAutoPunchOutDisable());
        } else {
            rlAutoPunch.setVisibility(View.GONE);
        }

        if (manpower.getTrack() != null) {
            rlTracker.setVisibility(View.VISIBLE);
            cbTracker.setChecked(manpower.getTrack());
        } else {
            rlTracker.setVisibility(View.GONE);
        }
        if (manpower.getControlTrack() != null) {
            rlTrckerVisibility.setVisibility(View.VISIBLE);
            cbTrckerVisibility.setChecked(manpower.getControlTrack());
        } else {
            rlTrckerVisibility.setVisibility(View.GONE);
        }

        // Disabling these views keeps the form read-only, so the checkboxes only show the server's
        // values and cannot be toggled.
        etName.setEnabled(false);
        etIdentifier.setEnabled(false);
        cbManPower.setEnabled(false);
        cbAutoPunchOut.setEnabled(false);
        cbTracker.setEnabled(false);
        cbTrckerVisibility.setEnabled(false);
        etEmail.setEnabled(false);

        // Tags are added last, after all fixed fields are filled.
        addTags(llTags, manpower.getTags());

    }

    private void addTags(LinearLayout llTags, List<Tags> tags) {
        // The container is cleared first, so binding again does not repeat rows from an earlier
        // call.
        llTags.removeAllViews();
        // A null or empty list hides the whole tags section.
        if (tags == null || tags.isEmpty()) {
            llTags.setVisibility(View.GONE);
        } else {
            llTags.setVisibility(View.VISIBLE);
            for (Tags tag : tags) {
                // Tags with a null value get no row. If every tag's value is null, the section
                // stays visible but empty.
                if (tag.getValue() != null) {
                    View vTextField = LayoutInflater.from(activity).inflate(R.layout.tag_text_field_view, null);
                    FontTextView tvName = vTextField.findViewById(R.id.tv_name);

                    AutoValidationEditText etName = vTextField.findViewById(R.id.et_name);

                    etName.setBackground(AppUtils.createRoundedDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray), 8, 2, Color.WHITE));
                    // Each row shows the tag's name as its label and its value in a disabled field
                    // with the same rounded background as the fixed fields.
                    etName.setText(tag.getValue());
                    etName.setEnabled(false);
                    tvName.setText(tag.getName());

                    llTags.addView(vTextField);
                }
            }
        }

    }

    @Override
    public void onRetry(int percentage) {

    }

    @Override
    public void onProgress(int percentage) {
        // Every call shows the spinner and sends a new request with the given percentage. It uses
        // self, so the result always comes back to this dialog's onResponse.
        progressBar.setVisibility(View.VISIBLE);
        ApiCaller.getInstance().getManpower(self, trackApplication.getEmployee(), employeeId, percentage);
    }

    @Override
    public boolean isReady() {
        // Always reports this view as ready to receive responses.
        return true;
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

}
