/*
 * Offers the user a retry when a location fix fails, or a picture option instead, and passes each
 * button tap on to the host activity. Which method is called depends on whether the host is a
 * BaseActivity or a CustomerDetailActivity. One constructor keeps a location callback and
 * transaction id. The other keeps only a camera-retry flag. onCreate colours the views from the
 * app config, then sets the message and the picture button's visibility from the employee's
 * location flag and from whether a callback was given.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

public class RetryLocationDialog extends Dialog {

    private TrackApplication app;
    private FragmentActivity host;
    private boolean isCameraRetry;

    private LocationNamedCallback location;
    private String transactionId;

    public RetryLocationDialog(Context context, LocationNamedCallback location, String transactionId) {
        super(context);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The context must be a FragmentActivity, or this cast throws ClassCastException.
        this.host = (FragmentActivity)context;
        this.app = (TrackApplication)host.getApplication();
        this.transactionId = transactionId;
        this.location = location;
    }

    public RetryLocationDialog(Context context, boolean isCameraRetry) {
        super(context);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // This constructor needs a BaseActivity context. transactionId and location stay null, so
        // a retry passes nulls on to the host.
        this.host = (BaseActivity)context;
        this.app = (TrackApplication)host.getApplication();
        this.transactionId = null;
        this.isCameraRetry = isCameraRetry;
        this.location = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_retry_location);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RelativeLayout header = (RelativeLayout)findViewById(R.id.rl_header);
        TextView message = (FontTextView)findViewById(R.id.tv_message);
        RelativeLayout btnRetry = (RelativeLayout)findViewById(R.id.rl_retry);

        TextView btnRetryText = (FontTextView)findViewById(R.id.tv_retry);
        RelativeLayout takePicture = (RelativeLayout)findViewById(R.id.rl_take_picture);
        // The picture button starts hidden. The checks at the end of onCreate set its final
        // visibility.
        takePicture.setVisibility(View.GONE);
        TextView tvTakePicture = (FontTextView)findViewById(R.id.tv_take_picture);
        // Color.parseColor throws IllegalArgumentException if the configured header colour string
        // cannot be parsed.
        header.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));

        // The ui bg flag picks which configured colour tints both buttons: the header background
        // colour when true, the slider colour when false.
        if(app.getConfig().getUi().isBg()){
            btnRetry.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            btnRetryText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            takePicture.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            tvTakePicture.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }else{
            btnRetry.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            btnRetryText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            takePicture.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            tvTakePicture.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BaseActivity is tested first, so that branch wins for a host of both types. For
                // a host of neither type, the tap only dismisses.
                if(host instanceof BaseActivity) {
                    ((BaseActivity) host).ensureLocationAndCapture(location, transactionId, null,
                            false, null, isCameraRetry);
                }else if(host instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) host).requestLocation(location, transactionId, null,
                            false, null);
                }
                // The dialog closes right after handing off the request, whether or not a host
                // method ran.
                dismiss();
            }
        });

        takePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture path passes a null location, so the host goes on without a fix.
                if(host instanceof BaseActivity) {
                    ((BaseActivity) host).handleStartPunch(null, false, isCameraRetry);

                }else if(host instanceof CustomerDetailActivity)  {
                    ((CustomerDetailActivity) host).resolveLocationOnly((Location) null, false);
                }
                dismiss();
            }
        });

        // getLocation returns a Boolean, which may be null. The null check comes first so that
        // unboxing cannot throw. A null or false value shows the picture option with the
        // take-a-picture message.
        if(app.getEmployee().getLocation()!=null && app.getEmployee().getLocation()){
            takePicture.setVisibility(View.GONE);
            message.setText(AppUtils.getDisplayText(host, host.getResources().getString(R.string.no_loc_retry)));
        }else{
            takePicture.setVisibility(View.VISIBLE);
            message.setText(AppUtils.getDisplayText(host, host.getResources().getString(R.string.take_a_picture)));
        }

        // A location callback overrides the choice above. For example, with the employee's
        // location flag false and a non-null callback, the picture button is first shown and then
        // hidden again, and the message becomes the retry text.
        if(this.location!=null) {
            takePicture.setVisibility(View.GONE);
            message.setText(AppUtils.getDisplayText(host, host.getResources().getString(R.string.no_loc_retry)));
        }
    }
}
