/*
 * Shows a full-screen dialog that renders one form's fields through a FormFieldRenderer and saves
 * what the user enters. The constructor copies the field list and keeps the renderer, form
 * details, editable flag and optional submission id. onCreate builds the header, asks the renderer
 * for the field view, and wires the submit icon to the renderer's saveEntries. After a successful
 * save the dialog tells the hosting activity to hide its loading or upload indicator and then
 * closes. Header colours come from the application's UI config, with the two header colours
 * swapped according to its bg flag.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.TeamDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.FormDetails;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FormTableDialog extends Dialog {

    private FragmentActivity activity;
    private TrackApplication app;
    private List<FormDetails> formList;
    private String submissionId;
    private boolean editable;
    private FormDetails formDetails;

    private FormFieldRenderer formHelper;

    public FormTableDialog(Context context, List<FormDetails> formList, FormDetails formDetails, boolean editable, FormFieldRenderer formFieldView, String submissionId) {
        // The framework requires requestFeature to be called before any content is set, so the
        // no-title feature is requested here in the constructor rather than in onCreate.
        super(context, R.style.full_screen_without_status_bar);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The context must be a FragmentActivity whose application is a TrackApplication; any
        // other context fails here with a ClassCastException.
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) activity.getApplication();
        this.formHelper = formFieldView;
        // The caller's list is copied into a new ArrayList, so adding or removing entries in the
        // caller's list afterwards does not change what this dialog renders and saves; the
        // FormDetails elements themselves are shared.
        this.formList = new ArrayList<>();
        this.formList.addAll(formList);
        this.submissionId = submissionId;
        this.formDetails = formDetails;
        this.editable = editable;
    }

    /**
     * Checks the host's type in a fixed order and calls only the first matching one; a host of any
     * other type is left as it is.
     */
    private void refreshParentActivity(){
        if(activity instanceof BaseActivity)
            ((BaseActivity)activity).dismissUploadDialog();
        else if(activity instanceof CustomerDetailActivity)
            ((CustomerDetailActivity)activity).hideLoading();
        else if(activity instanceof TeamDetailActivity)
            ((TeamDetailActivity)activity).dismissUploadDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.dialog_form_table);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        AppUtils.setupDialog(this);

        RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.rl_header);
        ImageView closeImg = (ImageView)findViewById(R.id.iv_dismiss);
        ImageView submitImg = (ImageView)findViewById(R.id.iv_submit);
        closeImg.setOnClickListener(view -> dismiss());
        FontBoldTextView headerTitle = (FontBoldTextView)findViewById(R.id.tv_header_title);
        headerTitle.setText(formDetails.getTitle());

        // In read-only mode the submit icon is removed from the layout, so its click listener
        // below can never fire.
        if(!editable){
            submitImg.setVisibility(View.GONE);
        }

        submitImg.setOnClickListener(view -> {

            // The generated id is stored back into the field, so if saveEntries fails and the user
            // taps again, the same id is reused instead of creating a new one.
            if(submissionId == null)
                submissionId = UUID.randomUUID().toString();

            if(formHelper != null) {
                // When saveEntries returns false the dialog stays open so the user can correct the
                // entries.
                if (formHelper.saveEntries(formList, submissionId, formDetails.getId(), editable)) {
                    refreshParentActivity();
                    dismiss();
                }
            }
        });

        LinearLayout detailsLayout = (LinearLayout)findViewById(R.id.ll_details);

        // Any earlier views are cleared so that only one rendered form is shown; unlike the submit
        // handler, this call needs formHelper to be non-null.
        detailsLayout.removeAllViews();
        detailsLayout.addView(formHelper.buildConditionalView(formList,editable,formDetails.getId()));

        // With bg set, the icons and title take the slider colour on a header filled with the bg
        // colour; otherwise the two colours trade places. Color.parseColor throws
        // IllegalArgumentException if a colour string cannot be parsed.
        if(app.getConfig().getUi().isBg()){
            closeImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            submitImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerTitle);
        }else{
            closeImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            submitImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerTitle);
        }
    }

}
