/*
 * Shows a full-screen form for naming a place and filling in dynamic tag fields before the place
 * is saved. On create it sends request 0 for the PLACE tag definitions and shows a spinner. When
 * they arrive, TagFormBuilder fills the tag container and the done button appears. Done validates
 * the name and tags and copies them into the supplied PlaceRequest. It then either posts the place
 * as request 1 or passes it straight to the callback. Both requests finish in onResponse, which
 * branches on the request id.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melromex.callbacks.PlaceRequestCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.TagFormBuilder;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.PlaceRequest;
import com.melromex.response.GenericResponse;
import com.melromex.response.TagResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.LinkedHashMap;

public class AddPlaceDialog extends FullScreenDialog implements UploadView {
    /**
     * Used by the listeners and API calls to refer to the dialog; cleared after a successful
     * server save dismisses it.
     */
    private AddPlaceDialog selfDialog = this;
    private FragmentActivity activity;
    private PlaceRequestCallback placeCallback;
    private RefreshCallback completionCallback;
    private RefreshCallback cancelCallback;
    private ImageView doneButton;
    private PlaceRequest placeRequest;
    private FontEditTextView nameInput;
    private ScrollView scrollView;
    private LinearLayout tagContainer;
    private ProgressBar progressBar;
    private int mode;               // 1 -> save through the API, otherwise hand the place to the callback
    private TrackApplication app;
    private TagFormBuilder tagBuilder;

    public AddPlaceDialog(Context context, PlaceRequestCallback placeCallback, PlaceRequest placeRequest, int mode, RefreshCallback cancelCallback, RefreshCallback completionCallback) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The context must be a FragmentActivity whose application is a TrackApplication, or these
        // casts throw.
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) this.activity.getApplication();
        this.placeRequest = placeRequest;
        this.placeCallback = placeCallback;
        this.mode = mode;
        this.cancelCallback = cancelCallback;
        this.completionCallback = completionCallback;
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_address);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        AppUtils.setupDialog(selfDialog);
        View headerView = findViewById(R.id.header_layout);
        ImageView backButton = findViewById(R.id.btnHome);
        doneButton = findViewById(R.id.iv_done);

        // Done stays hidden until request 0 succeeds, so a save cannot start before the tag form
        // has been built.
        doneButton.setVisibility(View.GONE);

        TextView headerTV = findViewById(R.id.tv_header_title);
        headerTV.setText(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.add_place)));

        tagContainer = findViewById(R.id.ll_tag_view);

        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfDialog.dismiss();
            }
        });

        scrollView = findViewById(R.id.sv_container);
        nameInput = findViewById(R.id.et_add_place_name);

        TextView addressView = findViewById(R.id.tv_address);
        // The address line shows only when a request with a non-empty address was passed in.
        if (placeRequest != null && AppUtils.isNotEmpty(placeRequest.getAddress())) {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(placeRequest.getAddress());

        } else {
            addressView.setVisibility(View.GONE);

        }
        FontTextView fontTextView = findViewById(R.id.tv_place_heading);
        fontTextView.setText(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.place_name)) + "*");
        progressBar = findViewById(R.id.pb_loader);
        // Starts the tag fetch as soon as the layout exists. progressBar must already be assigned,
        // because onProgress uses it.
        onProgress(0);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePlace();
            }
        });

        // Both branches check for a null config; with no config the header keeps its default
        // styling.
        if (app.getAppConfig() != null && app.getAppConfig().getUi().isBg()) {
            AppUtils.setBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), headerView);
            backButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            doneButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), headerTV);
            nameInput.setBackground(AppUtils.getBorderDrawable(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        } else if (app.getAppConfig() != null) {
            AppUtils.setBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), headerView);
            backButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            doneButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), headerTV);
            nameInput.setBackground(AppUtils.getBorderDrawable(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        }
    }

    private void savePlace() {
        // If either the callback or the request is missing, done does nothing, even in mode 1
        // where the callback is never invoked.
        if (placeCallback != null && placeRequest != null) {
            if (nameInput.getText().toString().trim().isEmpty()) {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.pl_select_place_name)), Toast.LENGTH_SHORT);
                return;
            }
            // A LinkedHashMap keeps insertion order. The same map instance is passed to validate
            // and then stored as the request's tags.
            LinkedHashMap<String, String> tagValueMap = new LinkedHashMap<>();
            // If the tag form was never built, validation is skipped and an empty tag map is
            // saved.
            if (tagBuilder != null && !tagBuilder.validate(tagValueMap)) {
                return;
            }
            // The title is stored untrimmed, although the emptiness check above trims it.
            placeRequest.setTitle(nameInput.getText().toString());
            placeRequest.setTags(tagValueMap);
            // In mode 1 the dialog stays open while request 1 runs, and onResponse finishes the
            // flow. Any other mode completes here: callback, completion refresh, then dismiss.
            if (mode == 1) {
                onProgress(1);
            } else {
                placeCallback.onPlaceRequested(placeRequest);
                if (completionCallback != null) {
                    completionCallback.onRefresh();
                }
                dismiss();
            }

        }
    }


    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onProgress(int requestId) {
        // The request id selects the step. Id 0 fetches PLACE tags with the inline spinner. Id 1
        // posts the place behind a blocking progress dialog. Other ids do nothing.
        switch (requestId) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().getTags(selfDialog, app.getConfig(), "PLACE", requestId);
                break;

            case 1:
                // SharedFlags.enabled is cleared while the save runs; nothing in this dialog sets
                // it back.
                SharedFlags.enabled = false;
                AppUtils.showProgressDialog(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.loading)), false, activity);
                ApiCaller.getInstance().addPlace(selfDialog, placeRequest, app.getConfig(), requestId);
                break;
        }
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestId) {
        // Both loaders are cleared before the response is checked, so a failed response does not
        // leave a spinner showing.
        progressBar.setVisibility(View.GONE);
        AppUtils.hideProgressDialog(this.activity);
        // The per-request steps run only when checkResponse returns true.
        if (AppUtils.checkResponse(selfDialog, this, requestInfo, response, null, requestId)) {
            switch (requestId) {
                case 0:
                    // This cast assumes request 0 always yields a TagResponse.
                    TagResponse tagResponse = (TagResponse) response;
                    doneButton.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);
                    TagFormBuilder tagBuilder = new TagFormBuilder(activity);
                    // tagContainer is passed for both view arguments, with the final flag false.
                    tagBuilder.addTagViews(tagResponse.getData(), tagContainer, tagContainer, false);
                    // The builder goes into the field only after its views are added, so savePlace
                    // never sees a half-built form.
                    this.tagBuilder = tagBuilder;
                    break;

                case 1:
                    // After a server save, the completion callback fires first, then the cancel
                    // callback, and then the dialog is dismissed.
                    if (completionCallback != null) {
                        completionCallback.onRefresh();
                    }

                    if (cancelCallback != null) {
                        cancelCallback.onRefresh();
                    }

                    // The null check stops a second response from dismissing again after the
                    // reference has been cleared.
                    if (selfDialog != null && selfDialog.isShowing()) {
                        this.selfDialog.dismiss();
                        this.selfDialog = null;
                    }
                    break;
            }
        }
    }

    @Override
    public void onRetry(int requestId) {

    }
}
