/*
 * Modal check-in form. The constructor stores a list of form fields, a header title, a button
 * label, a FormFieldRenderer and a FollowUpLocationCallback. onCreate then asks the renderer to
 * build the field views into the layout's details container. The check-in button calls the
 * renderer's validate and then submit, and it closes the dialog only when validation passes. The
 * dismiss icon closes the dialog without submitting. The renderer that builds the views is the
 * same instance later asked to validate and submit.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.FormDetails;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontButton;

import java.util.List;

public class CheckInDialog4 extends Dialog implements View.OnClickListener {

    private FragmentActivity activity;
    private CheckInDialog4 dialog;
    private String buttonText;
    private FormFieldRenderer checkInHelper;
    private FollowUpLocationCallback formViewBuilder;
    private String title;
    private List<FormDetails> formDetails;


    public CheckInDialog4(Context context,
                          FormFieldRenderer checkInHelper,
                          List<FormDetails> formDetails,
                          String title,
                          String buttonText,
                          FollowUpLocationCallback formViewBuilder) {

        super(context);
        // Wrap-content height is only the starting size; onStart resizes the window to fill the
        // screen each time the dialog starts.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog = this;
        // requestFeature must run before any content view is set; setContentView happens later in
        // onCreate, so calling it from the constructor keeps that order.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The context must be a FragmentActivity; any other Context makes this cast throw
        // ClassCastException.
        activity = (FragmentActivity) context;
        TrackApplication app = (TrackApplication) activity.getApplication();
        this.formDetails = formDetails;
        this.title = title;
        this.buttonText = buttonText;
        this.checkInHelper = checkInHelper;
        this.formViewBuilder = formViewBuilder;
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_dismiss) {
            dismiss();
        } else if (view.getId() == R.id.btn_check_in) {
            // With no renderer the check-in button does nothing, and an invalid form leaves the
            // dialog open so the user can correct it.
            if (checkInHelper != null) {
                boolean valid = checkInHelper.validate();
                if (valid) {
                    checkInHelper.submit();
                    dismiss();
                }
            }
        }
    }


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_check_in);

        LinearLayout container = findViewById(R.id.ll_details);
        FontButton checkInButton = findViewById(R.id.btn_check_in);
        ImageView dismissButton = findViewById(R.id.iv_dismiss);
        checkInButton.setOnClickListener(dialog);
        dismissButton.setOnClickListener(dialog);
        FontBoldTextView header_text_view = (FontBoldTextView) findViewById(R.id.tv_header);
        header_text_view.setText(title);
        checkInButton.setText(buttonText);
        // Clearing first leaves the renderer's view as the container's only child. The renderer is
        // used here without a null check, so it must be non-null by the time the dialog is shown.
        container.removeAllViews();
        View container_view = checkInHelper.buildViewWithoutKey(formDetails, true, null, "check/in", formViewBuilder);
        container.addView(container_view);
    }


    @Override
    public void onStart() {
        super.onStart();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }


}
