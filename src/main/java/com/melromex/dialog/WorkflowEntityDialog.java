/*
 * Shows a full-screen form for a workflow entity and submits its values. `onCreate` calls
 * `onProgress` with `GET_WORKFLOW_DATA` when an `entityId` exists, otherwise with `GET_FORM`, and
 * `onProgress` issues the `ApiCaller` request with this dialog as the `UploadView`. `onResponse`
 * dispatches on the same request code: form replies rebuild a `FormFieldRenderer` into
 * `tagsLayout`. The done button validates the form and calls its `submit()`. `onFollowUpLocated`
 * serialises the form into a `WorkFlowEntityDataRequest` and sends it as `SUBMIT_WORKFLOW_DATA`,
 * and a valid reply triggers the listener's refresh.
 */
package com.melromex.dialog;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.FollowUp;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.WorkFlowEntityDataRequest;
import com.melromex.response.FormDetailResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Acts as click listener, network callback (`UploadView`) and `FollowUpLocationCallback` for the
 * form it renders.
 */
public class WorkflowEntityDialog extends FullScreenDialog implements View.OnClickListener, UploadView, FollowUpLocationCallback {

    // Request types passed to and returned from the API calls
    private static final int GET_WORKFLOW_DATA = 0;
    private static final int GET_FORM = 1;
    private static final int SUBMIT_WORKFLOW_DATA = 2;

    private WorkflowEntityDialog self;

    private LinearLayout tagsLayout;

    /**
     * The context must be a `FragmentActivity`. The progress helpers check its concrete type to
     * pick which loader to drive.
     */
    private FragmentActivity activity;
    private RefreshCallback listener;
    private ProgressBar progressBar;
    private ScrollView scrollView;

    private FormFieldRenderer formView;
    /**
     * Null means a new entity: only the empty form is fetched, and a successful save closes the
     * dialog.
     */
    private String entityId;
    private String title;
    private String entityType;
    /**
     * Built in `onFollowUpLocated` and read again in `onResponse` to decide whether to dismiss.
     */
    private WorkFlowEntityDataRequest request;

    private TrackApplication app;

    /**
     * `requestFeature` is called here, before `onCreate` sets content, as the window requires.
     */
    public WorkflowEntityDialog(Context context, RefreshCallback listener, String entityId, String entityType, String title) {
        super(context, true);

        new HashMap<>();
        self = this;

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) this.activity.getApplication();
        this.listener = listener;
        this.title = title;
        this.entityType = entityType;
        this.entityId = entityId;
    }

    /**
     * Reached only after validation passes, so `formView` is non-null here.
     */
    private void resetForm()
    {
        formView.submit();
    }

    /**
     * Type checks run in order and the first match wins, so a host that is a `BaseActivity` always
     * uses `dismissUploadDialog`. A host of none of these types gets no call.
     */
    private void hideActivityProgress()
    {
        if(activity instanceof BaseActivity){
            ((BaseActivity) activity).dismissUploadDialog();
        }else if(activity instanceof CustomerDetailActivity){
            ((CustomerDetailActivity) activity).hideLoading();
        }else if(activity instanceof LeadDetailActivity){
            ((LeadDetailActivity) activity).hideLoading();
        } else if(activity instanceof WorkflowEntityDetailActivity){
            ((WorkflowEntityDetailActivity) activity).hideLoading();
        }
    }

    /**
     * Mirrors `hideActivityProgress` with the same order of type checks.
     */
    private void showActivityProgress()
    {
        if(activity instanceof BaseActivity){
            ((BaseActivity) activity).showUploadDialog();
        }else if(activity instanceof CustomerDetailActivity){
            ((CustomerDetailActivity) activity).showLoading();
        }else if(activity instanceof LeadDetailActivity){
            ((LeadDetailActivity) activity).showLoading();
        }else if(activity instanceof WorkflowEntityDetailActivity){
            ((WorkflowEntityDetailActivity) activity).showLoading();
        }
    }

    /**
     * With no formView yet (form not loaded), validation is treated as failing and nothing is
     * submitted.
     */
    private void submitIfValid()
    {
        new LinkedHashMap<>();

        boolean validate = formView != null;
        if(formView != null){
            if(!formView.validate()){
                validate = false;
            }
        }

        if(validate){
            resetForm();
        }
    }

    /**
     * Both the done icon and the create button end up here.
     */
    private void submit()
    {
        submitIfValid();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The two ids share one path, so either view triggers validation and submission.
            case R.id.iv_done:
            case R.id.btn_create_check:
                if(self != null){
                    submit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.dialog_workflow_entity);

        // Forces the window to fill the screen after content is set.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        AppUtils.setupDialog(self);


        View headerLayout = findViewById(R.id.header_layout);
        TextView titleViewHeader = findViewById(R.id.tv_header_title);
        titleViewHeader.setText(title);

        ImageView homeBtn = findViewById(R.id.btnHome);
        ImageView doneBtn = findViewById(R.id.iv_done);
        doneBtn.setVisibility(View.VISIBLE);
        doneBtn.setOnClickListener(this);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });

        tagsLayout = findViewById(R.id.ll_tags);
        progressBar = findViewById(R.id.pb_loader);

        scrollView = findViewById(R.id.sv_root);

        // Header colours swap roles on `isBg()`, the same way as in the filter dialog.
        if (this.app.getAppConfig().getUi().isBg()) {
            AppUtils.applyBackgroundColor(this.app.getAppConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            homeBtn.setColorFilter(Color.parseColor(this.app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            doneBtn.setColorFilter(Color.parseColor(this.app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.applyTextColor(this.app.getAppConfig().getUi().getColors().getHeader().getSlider(), titleViewHeader);
        }else{
            AppUtils.applyBackgroundColor(this.app.getAppConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            homeBtn.setColorFilter(Color.parseColor(this.app.getAppConfig().getUi().getColors().getHeader().getBg()));
            doneBtn.setColorFilter(Color.parseColor(this.app.getAppConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyTextColor(this.app.getAppConfig().getUi().getColors().getHeader().getBg(), titleViewHeader);
        }

        // An existing entity loads its saved data; a new one loads the blank form for
        // `entityType`.
        if(entityId != null){
            onProgress(GET_WORKFLOW_DATA);
        }else{
            onProgress(GET_FORM);
        }
    }

    @Override
    public void onFollowUpLocated(FollowUp followUp, Location location) {

        // Only `BaseActivity` and `CustomerDetailActivity` hosts get a loader at this point.
        if(activity instanceof BaseActivity){
            ((BaseActivity) activity).showUploadDialog();
        }else if(activity instanceof CustomerDetailActivity){
            ((CustomerDetailActivity) activity).showLoading();
        }

        request = new WorkFlowEntityDataRequest();
        // The id comes from `entityId`, so it is null for a new entity, which later makes
        // `onResponse` dismiss the dialog.
        request.setId(entityId);

        // Requires a rendered form, since the values are read from `formView`.
        request.setTags(formView.getSerializedValues());

        onProgress(SUBMIT_WORKFLOW_DATA);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Always returns true.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onRetry(int reqType) {

    }

    @Override
    public void onResponse(GenericResponse serviceResponse, RequestInfo requestInfo, int reqType) {

        // Both loaders are hidden for every reply, valid or not, before the request code is
        // examined.
        hideActivityProgress();
        progressBar.setVisibility(View.GONE);

        switch (reqType) {
            case GET_FORM:
            case GET_WORKFLOW_DATA:
                // The form is rebuilt only when `AppUtils.isValidResponse` returns true; otherwise
                // the previous content stays.
                if(AppUtils.isValidResponse(self, this.self, requestInfo, serviceResponse, null, reqType)){
                    FormDetailResponse response = (FormDetailResponse) serviceResponse;

                    // Old views are cleared so repeated loads do not stack forms.
                    tagsLayout.removeAllViews();

                    // A fresh renderer replaces `formView`, so later validation and serialisation
                    // read the form just built. It is handed this dialog (a
                    // `FollowUpLocationCallback`).
                    formView = new FormFieldRenderer(activity);
                    tagsLayout.addView(formView.buildViewWithoutKey(response.getData(), true,null,null, self));

                    scrollView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, when `ll_container`'s
                    // `getTop()` reflects its placed position.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, findViewById(R.id.ll_container).getTop());
                        }
                    });
                }
                break;
            case SUBMIT_WORKFLOW_DATA:

                if(AppUtils.isValidResponse(self, this.self, requestInfo, serviceResponse, null, reqType)){
                    // After a successful save, a new entity closes the dialog while an existing
                    // one stays open; the listener refreshes in both cases.
                    if(request.getId() == null){
                        this.dismiss();
                    }
                    if (null != listener) {
                        listener.onRefresh();
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void onProgress(int reqType) {

        // Only `GET_WORKFLOW_DATA` turns loaders on here. The submit loader is started in
        // `onFollowUpLocated`, and `GET_FORM` shows none. Replies come back to `onResponse` with
        // the same code.
        switch (reqType) {
            case GET_WORKFLOW_DATA:
                showActivityProgress();
                progressBar.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().getWorkflowEntityData(self, app.getEmployee(), GET_WORKFLOW_DATA, entityId);
                break;
            case SUBMIT_WORKFLOW_DATA:
                // The entity type travels with the request so the server call knows which kind of
                // entity is saved.
                ApiCaller.getInstance().submitWorkflowEntityData(self, app.getEmployee(), SUBMIT_WORKFLOW_DATA,
                    request, entityType);
                break;
            case GET_FORM:
                ApiCaller.getInstance().getWorkflowForm(self, app.getEmployee(), GET_FORM, entityType);
                break;
            default:
        }
    }
}
