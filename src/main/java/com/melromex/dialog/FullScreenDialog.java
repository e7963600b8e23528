/*
 * Base dialog for full-screen screens; it keeps the TrackApplication in the protected app field
 * for subclasses and can show or hide a shared connection-error panel. Of the three constructors,
 * only the (Context, boolean) one applies the full-screen style, sets a match-parent window and
 * runs AppUtils.configureDialog. The other two pass their arguments straight to Dialog.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.trackwick.R;

public class FullScreenDialog extends Dialog {

    private Context context;
    protected TrackApplication app;

    public FullScreenDialog(Context context, boolean hasSafeArea) {
        super(context, R.style.full_screen_without_status_bar);
        this.context = context;
        // The application context must be a TrackApplication, or this cast throws
        // ClassCastException.
        app = (TrackApplication) context.getApplicationContext();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.configureDialog(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Does nothing when the current content view lacks connect_error_layout; otherwise it tints
     * the wifi icon with the header background or slider colour, chosen by the isBg flag, and
     * shows the panel.
     */
    public void showConnectError() {
        View errorLayout = findViewById(R.id.connect_error_layout);
        if (errorLayout != null) {
            ImageView iv_wifi_error = (ImageView) errorLayout.findViewById(R.id.iv_wifi_error);
            if (app != null) {
                if (app.getConfig().getUi().isBg())
                    iv_wifi_error.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                else
                    iv_wifi_error.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideConnectError() {
        View errorLayout = findViewById(R.id.connect_error_layout);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    public FullScreenDialog(Context context) {
        super(context);
        this.context = context;
        app = (TrackApplication) context.getApplicationContext();
    }

    public FullScreenDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        app = (TrackApplication) context.getApplicationContext();
    }
}
