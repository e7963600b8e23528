/*
 * Process-wide singleton holding one Toast, created once on the application context; each call
 * replaces its text and duration and shows it again, so messages reuse the same Toast object.
 */
package com.melromex.views;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private Toast toast;
    private static ToastHelper instance;
    private ToastHelper(Context context) {
        toast=Toast.makeText(context, "DemoApp", Toast.LENGTH_SHORT);
    }

    public static ToastHelper getInstance(Context context) {
        if(instance==null){
            // The application context is used so the cached instance does not hold on to the
            // calling Activity.
            instance= new ToastHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void showWithDuration(String msg, int duration) {
        toast.setDuration(duration);
        toast.setText(msg);
        toast.show();
    }
    public void show(String msg) {
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setText(msg);
        toast.show();
    }
}
