/*
 * Shows a check-in form whose fields FormFieldRenderer builds from the given FormDetails, and
 * sends the filled-in values to the server. onCreate renders the fields and passes this dialog to
 * the renderer as its callback. The check-in button validates the form and submits it through the
 * renderer. onFollowUpLocated builds a CheckInRequest from the configured check-in form id and the
 * renderer's serialized values, then calls onProgress(0), which sends it through ApiCaller with
 * this dialog as listener. onResponse closes the host's upload dialog and dismisses this dialog
 * when the reply is valid and non-null.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.TeamDetailActivity;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.FollowUp;
import com.melromex.model.FormDetails;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.CheckInRequest;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontButton;

import java.util.ArrayList;
import java.util.List;

public class CheckInDialog2 extends BaseDialog implements UploadView,
        View.OnClickListener, FollowUpLocationCallback {

    private FragmentActivity activity;
    private TrackApplication app;
    private CheckInDialog2 self;
    private List<FormDetails> formDetails = new ArrayList<>();
    private CheckInRequest checkInRequest;
    private FormFieldRenderer locationHelper;
    private String formName;
    /**
     * A mode of 1 hides the check-in button in onCreate, so this dialog then offers no way to
     * submit; any other value keeps the button.
     */
    private int mode = 0;

    public CheckInDialog2(Context context, List<FormDetails> formDetails,
                          String formName, int mode) {
        super(context);
        this.self = this;
        // The window feature is requested in the constructor because features must be requested
        // before content is set, which onCreate does later.
        this.getWindow().requestFeature(1);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The context must be a FragmentActivity whose application is a TrackApplication,
        // otherwise these casts throw ClassCastException.
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) this.activity.getApplication();
        this.formDetails = formDetails;
        this.formName = formName;
        this.mode = mode;
        this.locationHelper = new FormFieldRenderer(this.activity);
    }

    /**
     * Asks the host activity to close its upload dialog; a host of neither type is left untouched.
     */
    private void notifyHost() {
        if (this.activity instanceof BaseActivity) {
            ((BaseActivity) this.activity).dismissUploadDialog();
        } else if (this.activity instanceof TeamDetailActivity) {
            ((TeamDetailActivity) this.activity).dismissUploadDialog();
        }
    }

    @Override
    public void onResponse(GenericResponse genericResponse,
                           RequestInfo requestInfo, int identifier) {
        this.notifyHost();
        // The dialog stays open unless AppUtils accepts the response and the response is non-null.
        if (AppUtils.isValidResponse(this, requestInfo, genericResponse, null, identifier)) {
            if (genericResponse != null) {
                dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_dismiss:
                this.dismiss();
                break;
            case R.id.btn_check_in:
                if (this.locationHelper != null) {
                    // Nothing is submitted unless the renderer exists and its validation passes.
                    if (this.locationHelper.validate()) {
                        this.notifyHost();
                        this.locationHelper.submit();
                    }
                }
                break;

        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.dialog_check_in);
        LinearLayout detailsLayout = (LinearLayout) this.findViewById(R.id.ll_details);
        Button checkInButton = (FontButton) this.findViewById(R.id.btn_check_in);
        ImageView dismissButton = (ImageView) this.findViewById(R.id.iv_dismiss);
        checkInButton.setOnClickListener(this.self);
        dismissButton.setOnClickListener(this.self);
        FontBoldTextView header = (FontBoldTextView) this.findViewById(R.id.tv_header);
        // Without a form name, the header and button keep the text the layout gives them.
        if (AppUtils.isNotEmpty(this.formName)) {
            header.setText(this.formName + " " + AppUtils
                    .getLabel(activity, activity.getResources().getString(R.string.form)));
            checkInButton.setText(this.formName);
        }
        // The container is emptied first, so only the freshly built form is shown in it.
        detailsLayout.removeAllViews();
        detailsLayout.addView(this.locationHelper.buildViewWithoutKey(
                this.formDetails, true, null, "check/in",
                this.self));

        if (this.mode == 1) {
            checkInButton.setVisibility(View.GONE);
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        this.getWindow().setLayout(-1, -1);
    }

    @Override
    public void onProgress(int progress) {
        // The progress value is passed through as the request identifier that onResponse later
        // receives; checkInRequest stays null until onFollowUpLocated has run.
        ApiCaller.getInstance().checkIn(this, checkInRequest, this.app.getEmployee(), progress);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int retry) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onFollowUpLocated(FollowUp followUp, Location location) {
        this.checkInRequest = new CheckInRequest();
        // The form id comes from the employee's configured check-in form, not from the FormDetails
        // passed to the constructor.
        this.checkInRequest.setFormId(this.app.getConfig()
                .getEmployeeResponse().getCheckInForm().getId());
        // Data is set only when the serialized values are non-null and non-empty; otherwise the
        // request goes out with just the form id.
        if (this.locationHelper.getSerializedValues() != null
                && !this.locationHelper.getSerializedValues().isEmpty()) {
            this.checkInRequest.setData(this.locationHelper.getSerializedValues());
        }
        this.onProgress(0);
    }
}
