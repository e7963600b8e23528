/*
 * Dialog fragment that shows a message in a progress layout, can block cancelling, and notifies
 * the app's progressTracker when dismissed. newInstance stores the message and the cancelable flag
 * in the arguments. onCreateDialog reads them into fields before onCreateView puts the message on
 * screen.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melromex.commons.TrackApplication;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

public class ProgressDialogFragment extends DialogFragment {
    private String message;
    boolean cancelable;

    public static ProgressDialogFragment newInstance(String message,boolean cancelable) {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("cancel", cancelable);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        message = getArguments().getString("message");
        // When not cancelable, outside touches are ignored and the back key is consumed, so only
        // code can dismiss the dialog.
        cancelable=getArguments().getBoolean("cancel");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        dialog.setCancelable(cancelable);
        if(!cancelable)
        {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Consume the back key so the dialog stays open.
                        return true;
                    }
                    // Otherwise, do nothing else
                    else return false;
                }
            });
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // The tracker is notified only when a context is attached, and any exception is
            // swallowed so the dismissal finishes.
            if(getContext()!=null&&getContext().getApplicationContext()!=null)
            {
                ((TrackApplication)getContext().getApplicationContext()).progressTracker.onDialogDismissed();
            }

        } catch (Exception e) {

        }
    }



    /**
     * Adds the fragment with commitAllowingStateLoss inside try/catch. An IllegalStateException thrown
     * by the manager is swallowed, so the dialog is silently not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            // Adds the fragment directly and commits allowing state loss, so showing after the
            // activity saves its state does not throw.
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {

        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress, container, false);
        FontTextView messageLabel = (FontTextView) view.findViewById(R.id.message);
        // The message read in onCreateDialog may be null if newInstance was given null.
        messageLabel.setText(message);

        return view;
    }
}
