/*
 * A lazily created shared helper with two jobs. It turns a contact value into a dial, SMS or web
 * intent, and it shows an ActionFilterDialog listing values. The dialog field keeps at most one
 * such dialog open.
 */
package com.melromex.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melromex.dialog.ActionFilterDialog;
import com.melromex.model.KeyValue;

import java.util.List;

public class ContactActionHelper {

    private static ContactActionHelper instance;

    private ActionFilterDialog dialog;

    public static ContactActionHelper getInstance() {
        if (instance == null) {
            instance = new ContactActionHelper();
        }
        return instance;
    }

    /**
     * Action names are matched ignoring case, and any other action does nothing. CALL opens the
     * dialer with the number filled in rather than placing the call.
     */
    public void performAction(Context context, String action, KeyValue value) {

        if (action.equalsIgnoreCase("CALL")) {

            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + value.getValue()));
            context.startActivity(callIntent);

        } else if (action.equalsIgnoreCase("MSG")) {

            Intent msgIntent = new Intent(Intent.ACTION_VIEW);
            msgIntent.setData(Uri.parse("sms:" + value.getValue()));
            context.startActivity(msgIntent);

        } else if (action.equalsIgnoreCase("WEBLINK")) {

            Intent weblinkIntent = new Intent(Intent.ACTION_VIEW);
            weblinkIntent.setData(Uri.parse(value.getValue()));
            context.startActivity(weblinkIntent);
        }
    }

    public void showListDialog(Context context, String actionType, List<KeyValue> values, boolean isRemovable) {
        // An open dialog is dismissed before a new one is shown, so only one is ever open.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
            dialog = null;
        }
        final ActionFilterDialog shown = new ActionFilterDialog(context, actionType, values, isRemovable);
        dialog = shown;
        dialog.show();
        // The reference is dropped once the dialog window goes away (dismissed or its activity
        // destroyed), so the activity context is not held by this singleton.
        shown.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Comparing against this dialog stops a late detach of an older dialog from
                // clearing a newer one. If A is replaced by B and A detaches afterwards, dialog
                // still points to B.
                if (dialog == shown) {
                    dialog = null;
                }
            }
        });
    }

}
