/*
 * Shows a spinning loader with a seconds countdown while it asks a LocationProvider for a fix,
 * then hands the result to a LocationCallback. onCreate starts a provider through ManagerFactory,
 * plus the countdown Runnable on a Handler and the rotation. locationListener accepts a fix only
 * when mock locations are off, the fix is not from a mock provider and its accuracy is within
 * accuracyLimit. Too coarse fixes loosen the limit and start a new provider; running out of time
 * reports null. Both exits go through finishWithLocation or finishDialog, which stop the
 * countdown, animation and provider, set finished and dismiss.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.melromex.ManagerFactory;
import com.melromex.LocationChangeListener;
import com.melromex.api.listener.ResultListener;
import com.melromex.callbacks.LocationNamedCallback;
import com.melromex.commons.TrackApplication;
import com.melromex.commons.AppUtils;
import com.melromex.helper.LocationUtils;
import com.melromex.location.LocationProvider;
import com.melromex.location.config.LocationPriority;
import com.melromex.location.provider.GpsLocationProvider;
import com.melromex.location.provider.NetworkLocationProvider;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

public class LocationDialog extends Dialog {

    /**
     * When true, createProvider always picks NetworkLocationProvider; otherwise GPS is used until
     * retryCount reaches 4.
     */
    private final boolean preferNetwork;
    private  LocationDialog self;
    private String title;
    private LocationCallback resultReceiver;
    private LocationNamedCallback locationSource;
    /**
     * Passed unchanged to onLocationReady; it does not set the countdown length.
     */
    private Integer timeoutLimit;
    /**
     * Largest accepted accuracy radius, read from app config and raised by half on each too coarse
     * fix.
     */
    private int accuracyLimit;
    /**
     * Together with shortTimeout this picks the countdown: 60 s when longTimeout, else 5 s when
     * shortTimeout, else 30 s.
     */
    private final boolean longTimeout;
    private boolean shortTimeout;
    /**
     * Remaining seconds shown in countdownText; the dialog reports null when this reaches zero.
     */
    private int secondsLeft;

    /**
     * UI Components
     */
    private ImageView loaderImage;
    private RotateAnimation rotateAnimation;
    private FontTextView countdownText;

    private TrackApplication app;
    private FragmentActivity activity;

    private ManagerFactory locationService;
    /**
     * Handle of the running request; attachProvider stops it before replacing it, so only one
     * request runs at a time.
     */
    private ManagerFactory.ProviderHandle locationRequest;

    /**
     * Set once a result or cancel is handled; retryLocation checks it so no new provider starts
     * after that.
     */
    private boolean finished;
    private String tag;
    /**
     * Counts provider restarts from both the countdown and retryLocation; at 4 or more
     * createProvider switches to the network provider.
     */
    private int retryCount = 0;

    public LocationDialog(Context context, LocationCallback receiver, LocationNamedCallback source,
                          String readableTitle, Integer handler_ms, boolean shortTimeout, String tag, boolean longTimeout, boolean preferNetwork) {
        super(context);
        self = this;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Set Defaults.
        activity = (FragmentActivity) context;
        // The context must be a FragmentActivity and its application a TrackApplication, or these
        // casts throw ClassCastException.
        app = (TrackApplication) activity.getApplication();
        accuracyLimit = app.getConfig().getAccuracy();
        // Get Params.
        resultReceiver = receiver;
        title = readableTitle;
        locationSource = source;
        timeoutLimit = handler_ms;
        this.longTimeout = longTimeout;
        this.preferNetwork = preferNetwork;
        this.shortTimeout = shortTimeout;
        // Must run after both timeout flags are assigned, since initCountdown reads them.
        initCountdown();

        this.tag = tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_location);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        locationService = ManagerFactory.create(activity);
        // The provider starts before the views are bound; locationListener is a field initializer
        // and so already exists at this point.
        attachProvider(createProvider(preferNetwork));
        RelativeLayout layout = findViewById(R.id.rl_header);
        loaderImage = findViewById(R.id.iv_loader);
        FontTextView labelText = findViewById(R.id.tv_heading);
        ImageView locationImg = findViewById(R.id.iv_circle);
        countdownText = findViewById(R.id.tv_time_count);
        FontTextView perText = findViewById( R.id.tv_second);
        loaderImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.loader));
        // The rotation pivots on the image's center, half of its width and height.
        rotateAnimation = new RotateAnimation(
                0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        layout.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        // isBg chooses the header background color for all tinted views, otherwise the slider
        // color; Color.parseColor throws IllegalArgumentException on an unparseable string.
        if(app.getConfig().getUi().isBg()) {
            loaderImage.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            labelText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            locationImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            countdownText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            perText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            loaderImage.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            labelText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            locationImg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            countdownText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            perText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));

        }
        // STart countdown.
        countdownText.setText(String.valueOf(secondsLeft));
        // The full count is shown first, and the first tick runs at once and decrements it; e.g.
        // 30 appears, then 29.
        startCountdown();
        startRotation();

        // Every dismissal, including the one in finishWithLocation, runs finishDialog to stop the
        // timer, animation and provider.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishDialog();
            }
        });
        finished = false;

    }

    private void startRotation() {
        if (rotateAnimation != null) {
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            loaderImage.startAnimation(rotateAnimation);
        }
    }

    private void stopCountdown() {
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
        }
    }

    private void startCountdown() {
        handler.post(countdownTask);
    }
    /**
     * Declared after the methods but set with the other field initializers before the constructor
     * body runs, so startCountdown finds it; new Handler() binds to the looper of the thread that
     * builds the dialog.
     */
    private Handler handler = new Handler();

    /**
     * Each run lowers secondsLeft by one and either reposts itself a second later or, at zero,
     * reports null. With longTimeout, the run that first sees a value below 30 (60 becomes 29
     * about 30 s in) starts one fresh provider and bumps retryCount, so this happens only once.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
           try {
               secondsLeft--;
               countdownText.setText(String.valueOf(secondsLeft));
               // On a long timeout, request a fresh provider once the countdown passes the half-way mark.
               if(secondsLeft < 30){
                   if(longTimeout && retryCount == 0){
                       retryCount++;
                       attachProvider(createProvider(preferNetwork));
                   }
               }
           }finally {
               if (secondsLeft > 0) {
                   handler.removeCallbacks(countdownTask);
                   handler.postDelayed(countdownTask, 1000);
               } else {
                   finishWithLocation(null);
               }
           }


        }
    };

    /**
     * Sets the starting count; finishDialog also calls it to restore that value.
     */
    private void initCountdown() {
        if (longTimeout) {
            secondsLeft = 60;
        } else {
            if (shortTimeout) {
                secondsLeft = 5;
            } else {
                secondsLeft = 30;
            }
        }
    }


    /**
     * Posts the restart instead of running it inline, so it happens after the current location
     * callback returns; nothing is posted once finished is set.
     */
    private void retryLocation() {
        if (!finished) {
            new Handler().post(new Runnable() {
                public void run() {
                    retryCount++;
                    attachProvider(createProvider(preferNetwork));
                }
            });
        }
    }

    private void stopRotation() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation.reset();
        }
    }

    /**
     * GPS while retryCount is 0 to 3 and network is not preferred; e.g. the fourth restart raises
     * retryCount to 4, and from then on NetworkLocationProvider is used.
     */
    private LocationProvider createProvider(boolean preferNetwork) {
        LocationProvider provider;
        if(retryCount < 4 && !preferNetwork){
            provider = new GpsLocationProvider(getContext());
        }else {
            provider = new NetworkLocationProvider();
        }

        return provider;
    }

    private void attachProvider(LocationProvider provider) {
        if (locationRequest != null) {
            locationRequest.stop();
        }
        // Every provider is requested with HIGH_ACCURACY and reports to locationListener.
        locationRequest = locationService.createHandle(provider, LocationPriority.HIGH_ACCURACY);
        locationRequest.start(this.locationListener);
    }








    /**
     * Location callbacks
     */
    private final LocationChangeListener locationListener = new LocationChangeListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            // Mock checks come before accuracy. With mock locations enabled on the device, the
            // request stops and a dialog sends the user to developer settings. A fix from a mock
            // provider stops the request and a dialog dismisses this one.
            if(!LocationUtils.isMockLocationEnabled(activity)){
                if(!LocationUtils.isFromMockProvider(newLocation)){
                    // Accuracy is in meters. A fix within the limit is reported; otherwise the
                    // limit grows by half, rounded, and a new provider starts; e.g. 20 becomes 30,
                    // then 45, then 68 (67.5 rounded).
                    if(newLocation.getAccuracy() <= accuracyLimit) {
                        finishWithLocation(newLocation);
                    } else {
                        // Relax the accuracy limit and try again.
                        accuracyLimit = Math.round(accuracyLimit * 1.5f);
                        retryLocation();
                    }
                }else {
                    locationRequest.stop();

                    ConfirmDialog confirmDialog = ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {
                            // Dismissing runs finishDialog through the dismiss listener; no
                            // location is reported on this path.
                            self.dismiss();

                        }
                    }, AppUtils.getLabel(activity, activity.getResources().getString(R.string.are_sure)),"Please don't use fake location",null);
                    confirmDialog.show(activity.getSupportFragmentManager(), AppUtils.getLabel(activity,activity.getResources().getString(R.string.confirm)));
                }

            }else {
                locationRequest.stop();

                ConfirmDialog confirmDialog = ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {
                        activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                        // This path reports nothing to resultReceiver.
                        finishDialog();

                    }
                }, AppUtils.getLabel(activity, "Ok"),"Please disable Mock Location",null);
                confirmDialog.show(activity.getSupportFragmentManager(), AppUtils.getLabel(activity, activity.getResources().getString(R.string.confirm)));
            }
        }
    };

    /**
     * Ends without a result: resets the count, stops the timer, rotation and provider, marks
     * finished and dismisses.
     */
    public void finishDialog(){
        initCountdown();
        stopCountdown();
        stopRotation();
        locationRequest.stop();
        finished = true;
        dismiss();
    }

    /**
     * Stops the countdown and animation before calling back, so no later tick can report a second
     * time; location is null on timeout. The final dismiss also runs finishDialog through the
     * dismiss listener.
     */
    private void finishWithLocation(Location location) {
        stopCountdown();
        stopRotation();
        resultReceiver.onLocationReady(location, locationSource, title, timeoutLimit, tag, longTimeout);
        locationRequest.stop();
        finished = true;
        dismiss();
    }
}
