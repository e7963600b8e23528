/*
 * Shows a full-screen location confirmation dialog with two buttons and forwards the user's choice
 * to a single ResultListener supplied through newInstance. onCreateDialog removes the title and
 * sets the animation. onCreateView wires both buttons to this fragment's onClick and colours the
 * close button with the theme colour. onStart sizes the window to fill the screen each time the
 * dialog becomes visible.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melromex.api.listener.ResultListener;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.trackwick.R;
import com.melromex.views.FontButton;

public class LocationConfirmDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Optional; when it is null, both buttons just dismiss the dialog.
     */
    private ResultListener listener;

    public static LocationConfirmDialog newInstance(ResultListener confirmListener) {
        LocationConfirmDialog confirmDialog = new LocationConfirmDialog();
        confirmDialog.listener = confirmListener;
        return confirmDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This early setLayout can be overridden once the dialog is shown, so onStart applies the
        // full-screen size again.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TrackApplication application = (TrackApplication) getActivity().getApplication();
        // The title must be removed before content is created, so this runs here, before
        // onCreateView's layout is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_location_confirm, container, false);
        dialogView.setBackgroundColor(TrackApplication.backgroundColor);

        FontButton cancelBtn = (FontButton) dialogView.findViewById(R.id.btn_cancel);
        FontButton confirmBtn = (FontButton) dialogView.findViewById(R.id.btn_close);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);

        confirmBtn.setLocaleText(getContext().getResources().getString(R.string.confirm));
        confirmBtn.setLocaleText(getContext().getResources().getString(R.string.cancel));

        // The outline background and the text share TrackApplication.themeColor, so the button
        // follows the current theme.
        confirmBtn.setBackground(AppUtils.createOutlineBackground(TrackApplication.themeColor));
        confirmBtn.setTextColor(TrackApplication.themeColor);
        return dialogView;
    }

    @Override
    public void onClick(View v) {
        // The btn_cancel button reports onConfirm and then dismisses, while btn_close dismisses
        // first and then reports onCancel.
        switch (v.getId()) {
            case R.id.btn_cancel:
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
                break;
            case R.id.btn_close:
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
