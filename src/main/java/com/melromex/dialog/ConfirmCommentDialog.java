/*
 * Shows a confirmation dialog with a title, a message, an optional reference section and a comment
 * box, and reports the user's choice to whichever listener the chosen factory installed. A caller
 * builds it with one of the newInstance overloads, which fill the plain fields directly.
 * onCreateView reads those fields to set up the inflated layout. onClick then sends the two
 * buttons either to confirmAndDismiss or to a plain dismiss followed by the cancel callbacks. The
 * comment text is read from commentField when the button is clicked, so the view must already
 * exist before a button can fire.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melromex.api.listener.ErrorListener;
import com.melromex.api.listener.ResultListener;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

public class ConfirmCommentDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set only by the ErrorListener overloads; it receives the comment text on confirm and
     * onCancel on close.
     */
    private ErrorListener commentListener;
    /**
     * Set only by the first overload; on confirm it gets onStop and on close it gets onStart,
     * without any comment text.
     */
    private ResultListener confirmListener;
    private String title;
    private String message;
    private String cancelText;
    private boolean showReference;
    private FontEditTextView commentField;
    /**
     * When true, the comment box is shown from the start and the confirming button refuses an
     * empty comment. It stays false in the two shorter overloads.
     */
    private boolean commentMandatory;

    /**
     * This overload sets no comment listener, so any typed comment is never delivered;
     * showReference and commentMandatory stay false.
     */
    public static ConfirmCommentDialog newInstance(ResultListener confirmListener, String title, String message, String cancel) {
        ConfirmCommentDialog confirmDialog = new ConfirmCommentDialog();
        confirmDialog.confirmListener = confirmListener;
        confirmDialog.title = title;
        confirmDialog.message = message;
        confirmDialog.cancelText = cancel;
        return confirmDialog;
    }

    public static ConfirmCommentDialog newInstance(ErrorListener errorListener, String title, String message, String cancel, boolean showReference) {
        ConfirmCommentDialog confirmDialog = new ConfirmCommentDialog();
        confirmDialog.commentListener = errorListener;
        confirmDialog.title = title;
        confirmDialog.message = message;
        confirmDialog.cancelText = cancel;
        confirmDialog.showReference = showReference;
        return confirmDialog;
    }

    public static ConfirmCommentDialog newInstance(ErrorListener errorListener, String title, String message, String cancel, boolean showReference, boolean commentMandatory) {
        ConfirmCommentDialog confirmDialog = new ConfirmCommentDialog();
        confirmDialog.commentListener = errorListener;
        confirmDialog.title = title;
        confirmDialog.message = message;
        confirmDialog.cancelText = cancel;
        confirmDialog.showReference = showReference;
        confirmDialog.commentMandatory = commentMandatory;
        return confirmDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Hides the platform title bar because the layout supplies its own title view;
        // requestFeature must run before the dialog's content is set, which is why it happens here
        // rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_confirm_v2, container, false);
        dialogView.setBackgroundColor(TrackApplication.backgroundColor);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(this);
        // A null cancelText keeps whatever label the layout gives the button.
        if (cancelText != null) {
            cancelBtn.setText(cancelText);
        }
        Button closeBtn = (Button) dialogView.findViewById(R.id.btn_close);
        closeBtn.setBackground(AppUtils.createOutlineBackground(TrackApplication.themeColor));
        closeBtn.setTextColor(TrackApplication.themeColor);
        closeBtn.setOnClickListener(this);

        FontTextView actionMessageTxt = dialogView.findViewById(R.id.action_message);
        actionMessageTxt.setTextColor(Color.parseColor("#036DCE"));
        actionMessageTxt.setText("+ " + AppUtils.getLocalizedText(getContext(), getString(R.string.add_comment)));

        commentField = dialogView.findViewById(R.id.et_action_comment);
        commentField.setBackground(AppUtils.createRoundedBackground(Color.parseColor("#22283159"), 5, 3, -1));
        commentField.setHint(AppUtils.getLocalizedText(getContext(), getString(R.string.comment)));

        // Mandatory mode shows the field at once and turns the "+ add" prompt into a plain label
        // with no click handler.
        if (commentMandatory) {
            commentField.setVisibility(View.VISIBLE);
            actionMessageTxt.setText(AppUtils.getLocalizedText(getContext(), getString(R.string.comment)));
        } else {
            // Optional mode reveals the field on the first tap of the prompt and then removes the
            // handler, so later taps do nothing.
            actionMessageTxt.setOnClickListener(v -> {
                actionMessageTxt.setText(AppUtils.getLocalizedText(getContext(), getString(R.string.comment)));
                commentField.setVisibility(View.VISIBLE);
                actionMessageTxt.setOnClickListener(null);
            });
        }

        TextView tvTitle = dialogView.findViewById(com.facebook.stetho.R.id.title);
        tvTitle.setText(title);
        tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
        ((TextView) dialogView.findViewById(R.id.message)).setText(message);
        if (showReference) {
            dialogView.findViewById(R.id.ll_reff_action).setVisibility(View.VISIBLE);
        }
        return dialogView;
    }

    @Override
    public void onClick(View v) {
        // Here btn_cancel is the confirming button, labelled with cancelText, and btn_close is the
        // dismissing one.
        switch (v.getId()) {
            case R.id.btn_cancel:
                if (commentMandatory) {
                    // The toast path keeps the dialog open so the user can type and press again;
                    // AppUtils.isNotEmpty decides what counts as empty.
                    if (AppUtils.isNotEmpty(commentField.getText().toString())) {
                        confirmAndDismiss();
                    } else {
                        ToastHelper.getInstance(getContext()).showWithDuration("Comment is mandatory", Toast.LENGTH_SHORT);
                    }
                } else {
                    confirmAndDismiss();
                }
                break;
            case R.id.btn_close:
                // Dismisses first and then notifies; both listeners are checked because either
                // factory family may have built the dialog.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onStart();
                }
                if (commentListener != null) {
                    commentListener.onCancel();
                }
                break;
        }
    }

    /**
     * Notifies before dismissing, so commentField is still attached when its text is read. For
     * example, typing "late" and pressing confirm passes "late" to onConfirm, while an optional
     * dialog whose field was never revealed passes whatever text the hidden field holds.
     */
    private void confirmAndDismiss() {
        if (confirmListener != null) {
            confirmListener.onStop();
        }
        if (commentListener != null) {
            commentListener.onConfirm(commentField.getText().toString());
        }
        dismiss();
    }
}
