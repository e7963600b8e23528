/*
 * Receives a push broadcast and, unless it is a chatDetail push, clears the app's notifications
 * and shows the push in a PushDialog, replacing a dialog this receiver showed before.
 */
package com.melromex.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.melromex.model.Push;

public class PushReceiver extends BroadcastReceiver {

    /**
     * Only a dialog created earlier by this same receiver instance is dismissed before the new one
     * is shown.
     */
    PushDialog dialog = null;
    PushCallback listener;

    private void cancelNotifications(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
        } catch (Exception e) {
            // do nothing
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final Push push = new Push(intent);
        // chat pushes are left to the system
        if (push.getPushType() != null && push.getPushType().equalsIgnoreCase("chatDetail")) {
            return;
        }else{
            // cancelAll removes every notification this app posted, including the one for this
            // push; failures are swallowed.
            cancelNotifications(context);
        }

        // Defaults to showing the dialog; if reading or converting getIa throws, it stays true.
        boolean ia = true;
        try {
            ia = Boolean.valueOf(push.getIa());
        } catch (Exception e) {

        }

        if (ia) {

            // May be null, in which case PushDialog hides its image; icon resource 0 gives the
            // title icon no background.
            Bitmap icon = (Bitmap) intent.getParcelableExtra(Push.IMAGE_LARGE_BITMAP);

            if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
            }

            dialog = new PushDialog(context, push, 0, icon, listener);
            dialog.show();
        }

    }

}
