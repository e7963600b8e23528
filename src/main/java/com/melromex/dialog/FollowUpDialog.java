package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.melromex.BaseActivity;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.FollowUp;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontButton;

import java.util.ArrayList;

/**
 * Sets a follow-up (date and comment) on the record with the given id, under the given title, with
 * the form renderer's follow-up block. Saving checks the block, fetches the device location and hands
 * the follow-up and the location to the caller's callback, then closes.
 */
public class FollowUpDialog extends Dialog implements View.OnClickListener, FollowUpLocationCallback {

    private BaseActivity activity;
    private FollowUpLocationCallback callback;
    private String id;
    private String title;
    private FormFieldRenderer renderer;
    private FollowUpDialog self = this;

    /**
     * type names the kind of record the id belongs to; it is not needed here, as the callback, which
     * knows the record, gets only the follow-up and the location.
     */
    public FollowUpDialog(Context context, FollowUpLocationCallback callback, String id, String title, String type) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (BaseActivity) context;
        this.callback = callback;
        this.id = id;
        this.title = title;
        renderer = new FormFieldRenderer(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_check_in);
        FontBoldTextView header = findViewById(R.id.tv_header);
        FontButton saveButton = findViewById(R.id.btn_check_in);
        header.setText(title);
        saveButton.setText(title);
        saveButton.setOnClickListener(self);
        findViewById(R.id.iv_dismiss).setOnClickListener(self);
        LinearLayout details = findViewById(R.id.ll_details);
        details.removeAllViews();
        // No form fields: only the follow-up block, which an enabled FollowUp switches on. The id
        // keys the renderer's attachments, as a draft id does.
        details.addView(renderer.buildViewWithoutKey(new ArrayList<>(), true, new FollowUp(null, null, true), id, self));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_dismiss) {
            dismiss();
        } else if (v.getId() == R.id.btn_check_in) {
            // submit asks for a date when the follow-up is ticked, then reports through
            // onFollowUpLocated.
            if (renderer.validate()) {
                renderer.submit();
            }
        }
    }

    /**
     * The renderer's answer: the follow-up as set (null when left unticked), without a location.
     * The location is fetched next and both go to the callback.
     */
    @Override
    public void onFollowUpLocated(FollowUp followUp, Location ignored) {
        activity.dismissUploadDialog();
        activity.fetchLocationWithCheck(0, (none, location) -> {
            dismiss();
            callback.onFollowUpLocated(followUp, location);
        });
    }
}
