/*
 * Shows a full-screen dialog that renders a list of form fields through FormFieldRenderer and
 * collects the values entered. Two constructors bind the renderer to a form key and its stored
 * draft map, and they report to a FollowUpSaveCallback. The third uses no key and an empty map,
 * and instead saves through the API with a request type and an entity type. Submit validates and
 * calls the renderer's submit. onFollowUpLocated, on the callback interface this dialog implements
 * and passes to the renderer, then either hands the values to the listener or sends them as
 * request 0. onResponse closes the dialog after a valid save.
 */
package com.melromex.dialog;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.FollowUpSaveCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.FollowUp;
import com.melromex.model.FormDetails;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormDialog extends FullScreenDialog implements View.OnClickListener, FollowUpLocationCallback, UploadView {

    private FragmentActivity activity;
    private FormDialog selfDialog;
    private String title;
    private FollowUpSaveCallback listener;
    private TrackApplication app;
    private FormFieldRenderer formHelper;
    private List<FormDetails> formDetails;
    private String headerTitle;
    private String buttonText;
    private String requestType;
    private String entityType;
    private Boolean showButtons;
    /**
     * Request bodies keyed by request id, because onProgress receives only the id. This class
     * writes only key 0.
     */
    private Map<Integer, Object> paramMap = new HashMap<>();

    private ProgressBar progressBar;

    public FormDialog(Context context, List<FormDetails> formDetails, String formKey, String title, String headerTitle, FollowUpSaveCallback listener) {
        super(context, R.style.full_screen_without_status_bar);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        AppUtils.setupDialog(this);

        this.selfDialog = this;

        this.formDetails = formDetails;
        this.title = title;
        this.listener = listener;
        this.headerTitle = headerTitle;
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) this.activity.getApplication();
        // The feature is requested in the constructor, ahead of setContentView in onCreate, which
        // is the order Android requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The renderer is seeded with whatever the local store holds under formKey. The listener
        // constructors both do this; the API constructor passes an empty map instead.
        formHelper = new FormFieldRenderer(activity, formKey, app.localStore.getDraftMap(formKey));
    }


    public FormDialog(Context context, List<FormDetails> formDetails, String formKey, String title, String headerTitle, FollowUpSaveCallback listener, String buttonText) {
        super(context, R.style.full_screen_without_status_bar);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        AppUtils.setupDialog(this);

        this.selfDialog = this;

        this.formDetails = formDetails;
        this.title = title;
        this.headerTitle = headerTitle;
        this.listener = listener;
        this.buttonText = buttonText;
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) this.activity.getApplication();
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        formHelper = new FormFieldRenderer(activity, formKey, app.localStore.getDraftMap(formKey));
    }


    public FormDialog(Context context, List<FormDetails> formDetails, String headerTitle, String requestType, String entityType, String buttonText, boolean showButtons) {
        super(context, R.style.full_screen_without_status_bar);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        AppUtils.setupDialog(this);

        this.selfDialog = this;

        this.formDetails = formDetails;
        this.headerTitle = headerTitle;
        this.buttonText = buttonText;
        this.requestType = requestType;
        this.entityType = entityType;
        this.showButtons = showButtons;
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) this.activity.getApplication();
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // No form key and an empty map. listener stays null here, so onFollowUpLocated takes the
        // API path whenever requestType is set.
        formHelper = new FormFieldRenderer(activity, null, new HashMap());
    }

    @Override
    public boolean isReady() {
        // Reports ready only while the dialog is showing.
        return selfDialog.isShowing();
    }

    @Override
    public void onProgress(int requestId) {
        progressBar.setVisibility(View.VISIBLE);
        // The body is looked up by id and cast to a raw Map. For id 0 it holds the serialized
        // values stored in onFollowUpLocated.
        ApiCaller.getInstance().saveForm(selfDialog, app.getConfig(), requestType, (Map) paramMap.get(requestId), requestId, entityType);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestId) {
        progressBar.setVisibility(View.GONE);
        // Only request 0 is handled. A null or invalid response just hides the spinner and leaves
        // the dialog open.
        if (response != null && requestId == 0 && AppUtils.isResponseValid(selfDialog, selfDialog, requestInfo, response, null, true, requestId)) {
            SharedFlags.enabled = true;
            if (selfDialog != null && selfDialog.isShowing()) {
                selfDialog.dismiss();
            }
        }
    }

    @Override
    public void onRetry(int requestId) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                selfDialog.dismiss();
                break;

            case R.id.btn_update:
                submitForm();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_form);

        LinearLayout formLayout = findViewById(R.id.ll_form_details);

        progressBar = findViewById(R.id.pb_loader);

        FontBoldTextView titleView = findViewById(R.id.tv_form_title);
        if (AppUtils.isNotEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        FontButton followUpButton = findViewById(R.id.btn_update);

        if (AppUtils.isNotEmpty(buttonText)) {
            followUpButton.setText(buttonText);
        }

        ImageView backButton = findViewById(R.id.btnHome);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        followUpButton.setOnClickListener(this);

        View headerView = findViewById(R.id.header_layout);
        TextView headerTV = findViewById(R.id.tv_header_title);

        if (AppUtils.isNotEmpty(headerTitle)) {
            headerTV.setText(headerTitle);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfDialog.dismiss();
            }
        });

        // showButtons stays null in the two listener constructors, so the renderer is told to show
        // buttons; the literal "task" and this dialog go along with the fields.
        formLayout.addView(formHelper.buildViewWithoutKey(formDetails, showButtons != null ? showButtons : true, null, "task", selfDialog));

        // The header colours swap roles on isBg. With it set, the header takes bg and the icon and
        // title take slider; otherwise the two are reversed.
        if (app.getAppConfig().getUi().isBg()) {
            backButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), headerView);
            AppUtils.setTextColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), headerTV);
        } else {
            backButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), headerView);
            AppUtils.setTextColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), headerTV);
        }

        // Only an explicit false hides both buttons; null keeps them visible.
        if (showButtons != null && !showButtons) {
            followUpButton.setVisibility(View.GONE);
            findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        }
    }

    // lets the host screen hide its own loading state
    private void notifyHostActivity() {
        // The checks run in order and only the first match is called; an activity of none of these
        // types gets no call.
        if (activity instanceof BaseActivity)
            ((BaseActivity) activity).dismissUploadDialog();
        else if (activity instanceof CustomerDetailActivity)
            ((CustomerDetailActivity) activity).hideLoading();
        else if (activity instanceof LeadDetailActivity)
            ((LeadDetailActivity) activity).hideLoading();
        else if (activity instanceof WorkflowEntityDetailActivity)
            ((WorkflowEntityDetailActivity) activity).hideLoading();
    }

    private void submitForm() {
        // If the renderer is missing or validation fails, nothing happens, and the host is not
        // notified.
        if (formHelper != null && formHelper.validate()) {
            notifyHostActivity();
            formHelper.submit();
        }
    }

    @Override
    public void onFollowUpLocated(FollowUp followUp, Location location) {
        // The host's loading state and the progress dialog are cleared here as well, since the
        // submit completes at this point.
        notifyHostActivity();

        AppUtils.hideProgressDialog(this.activity);

        // The listener path takes priority. The API path needs a null listener and a non-null
        // requestType; with neither, the dialog stays open.
        if (listener != null) {
            listener.onFollowUpSaved(followUp, location, this.formHelper.getSerializedValues());
            selfDialog.dismiss();
        } else if (requestType != null) {
            paramMap.put(0, formHelper.getSerializedValues());
            onProgress(0);
        }
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }
}
