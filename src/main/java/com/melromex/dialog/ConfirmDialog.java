/*
 * Shows a title, a message with tappable phone numbers, and one or two buttons, reporting the tap
 * to an optional ResultListener. The static factories create the fragment and set its fields
 * directly. onCreateView reads those fields to set the button labels, the text and whether the
 * cancel button is visible. onClick dismisses the dialog and calls the listener, but not in the
 * same order for each button.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melromex.commons.TrackApplication;
import com.melromex.api.listener.ResultListener;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontButton;
import com.melromex.views.FontTextView;

public class ConfirmDialog extends DialogFragment implements View.OnClickListener {

    private String title;
    private String message;
    private String closeLabel;
    private String cancelLabel;
    private boolean hideCancelButton;
    private ResultListener listener;

    /**
     * Builds an info dialog. The cancel button is hidden, and since no listener is set, the close
     * button only dismisses.
     */
    public static ConfirmDialog createInfo(String title, String message, String closeLabel){
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.hideCancelButton = true;
        dialog.closeLabel=closeLabel;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Casting to TrackApplication throws ClassCastException if the host activity's application
        // is any other type.
        TrackApplication application = (TrackApplication)getActivity().getApplication();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_confirm, container, false);
        v.setBackgroundColor(TrackApplication.backgroundColor);

        Button cancelButton = (FontButton) v.findViewById(R.id.btn_cancel);
        Button closeButton = (FontButton) v.findViewById(R.id.btn_close);

        cancelButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // A null label leaves the button text that the layout defines. createConfirmWithLabel
        // relies on this for the close button.
        if(cancelLabel != null) cancelButton.setText(cancelLabel);
        if(closeLabel != null) closeButton.setText(closeLabel);

        FontBoldTextView titleView = (FontBoldTextView) v.findViewById(com.facebook.stetho.R.id.title);
        titleView.setText(title);

        TextView messageView = (FontTextView) v.findViewById(R.id.message);
        messageView.setText(message);
        // Linkify turns any phone numbers found in the message into links. Making the view
        // clickable, with clickable links, lets a tap on a number open the handler.
        messageView.setClickable(true);
        Linkify.addLinks(messageView, Linkify.PHONE_NUMBERS);
        messageView.setLinksClickable(true);

        if(hideCancelButton) {
            cancelButton.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Both buttons stay visible. The label argument becomes the cancel button's text, not the
     * close button's.
     */
    public static ConfirmDialog createConfirm(ResultListener listener, String title,
                                              String message, String label, String closeLabel){
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.listener = listener;
        dialog.title = title;
        dialog.message = message;
        dialog.cancelLabel = label;
        dialog.closeLabel = closeLabel;
        return dialog;
    }

    public static ConfirmDialog createConfirmWithLabel(ResultListener listener, String title,
                                                       String message, String label){
        return createConfirm(listener, title, message, label, null);
    }

    @Override
    public void onClick(View view) {
        // The close button dismisses first and then calls onStart. The cancel button calls onStop
        // first and then dismisses. With a null listener, both buttons only dismiss.
        switch (view.getId()) {
            case R.id.btn_close:
                this.dismiss();
                if(this.listener!=null) this.listener.onStart();
                break;
            case R.id.btn_cancel:
                if(this.listener!=null) this.listener.onStop();
                this.dismiss();
                break;
        }
    }
}
