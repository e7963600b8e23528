/*
 * Base activity for screens that start a call action and show its outcome. Subclasses supply the
 * loading UI, the customer, the screen title and a handler for contacts that have no number. A
 * CallInitiateResponse passed to handleCallResponse opens either a contact picker dialog, when it
 * lists contacts, or a plain info dialog with the call message. The picker dialog is kept in one
 * field and reused across calls. showCallMessage dismisses the picker before showing its own
 * message.
 */
package com.melromex;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melromex.adapter.ContactListAdapter;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.response.CallInitiateResponse;
import com.melromex.response.ContactResponse;
import com.melromex.response.CustomerGetResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.ProgressHost;

import java.util.List;

public abstract class CallBaseActivity extends AppCompatActivity implements ProgressHost {

    public PositionCallback presenter;
    protected ImageView imageView;
    /**
     * Contact picker dialog. It stays null until the first showContactDialog call, then is kept
     * and reused for later calls.
     */
    private Dialog dialog;

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract CustomerGetResponse getCustomer();

    /**
     * Only read in showContactDialog, which falls back to black text when this is null.
     */
    protected TrackApplication application;

    public abstract String getScreenTitle();

    public abstract void onContactClicked(ContactResponse contactResponse);

    public abstract void onViewStateChanged(boolean isLocationEnabled, boolean isGPSEnabled, ImagePickCallback pickCallback);

    protected void showCallMessage(GenericResponse response) {
        // Closes any contact picker first, so the message does not sit on top of it.
        if (dialog != null)
            dialog.dismiss();
        // The local variable shadows the picker field. The cast requires a CallInitiateResponse;
        // any other GenericResponse throws ClassCastException.
        ConfirmDialog dialog = ConfirmDialog.createInfo(
                "Call Action",
                ((CallInitiateResponse) response).getCallMsg(),
                "Close");
        dialog.show(getSupportFragmentManager(),
                AppUtils.resolveTitle(this, getResources().getString(R.string.confirm)));
    }

    protected void handleCallResponse(GenericResponse response) {
        CallInitiateResponse resp = (CallInitiateResponse) response;
        // getContact() must not be null. An empty list means there is no one to pick, so the call
        // message is shown as a plain info dialog instead.
        if (!resp.getContact().isEmpty()) {
            showContactDialog(resp.getContact(), resp.getCallMsg());
        } else {
            ConfirmDialog dialog = ConfirmDialog.createInfo(
                    "Call Action",
                    resp.getCallMsg(),
                    "Close");
            dialog.show(getSupportFragmentManager(),
                    AppUtils.resolveTitle(this, getResources().getString(R.string.confirm)));
        }
    }


    protected void showContactDialog(List<ContactResponse> responses, String title) {
        // If a picker is already on screen it is left as is, and the new list and title are
        // dropped.
        if (dialog != null && dialog.isShowing())
            return;
        if (dialog == null) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Content is set again on each call, so the views, listeners and adapter are rebuilt for
        // the new list even when the dialog object is reused.
        dialog.setContentView(R.layout.dialog_call);
        dialog.show();
        // Attributes are copied and changed after show(), which stretches the dialog to full width
        // while its height fits the list.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        FontTextView cancel = dialog.findViewById(R.id.tv_cancel);
        FontTextView titleTv = dialog.findViewById(R.id.tv_title);
        cancel.setOnClickListener(view -> dialog.dismiss());

        // Text turns white when the app config marks the UI as having a background, and black
        // otherwise, including when no application is set.
        if (application != null && application.getConfig().getUi().isBg()) {
            cancel.setTextColor(Color.WHITE);
            titleTv.setTextColor(Color.WHITE);
        } else {
            cancel.setTextColor(Color.BLACK);
            titleTv.setTextColor(Color.BLACK);
        }

        titleTv.setText(title);
        ListView listView = dialog.findViewById(R.id.lv_contacts);
        listView.setAdapter(new ContactListAdapter(this, responses, response -> {
            // A contact with a number opens the phone dialer. A contact without one is passed to
            // the subclass through onContactClicked.
            if (response.getNumber() != null) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + response.getNumber()));
                startActivity(intent);
            } else {
                onContactClicked(response);
            }
        }));
    }
}
