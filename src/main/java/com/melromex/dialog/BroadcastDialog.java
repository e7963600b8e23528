/*
 * Full-screen dialog that fetches one broadcast by id and shows its title, description, creation
 * text, creator and thumbnail. onCreate binds the views and colours the toolbar and floating
 * button from the app config. It then calls onProgress(0), which shows the loader and asks
 * ApiCaller for the broadcast, with this dialog as the UploadView callback. onResponse hides the
 * loader and, when AppUtils.checkResponse accepts the reply, passes the BroadcastGetResponse to
 * showBroadcast. The hosting context must be a BaseActivity, since it is cast to one.
 */
package com.melromex.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.BaseActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.BroadcastGetResponse;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

public class BroadcastDialog extends FullScreenDialog implements UploadView {

    private BaseActivity activity;
    private AppBarLayout appBar;
    private ImageView iconView, centerIconView;
    private FontBoldTextView nameView;
    private FontTextView createdView, creatorView, descView;
    private FloatingActionButton chatButton;
    private TrackApplication trackApp;
    /**
     * Self-reference handed to AppUtils and ApiCaller; inside an anonymous listener, this would
     * name the listener instead of the dialog.
     */
    private BroadcastDialog dialog = this;
    private ProgressBar progressBar;
    /**
     * Header colour chosen in onCreate and reused by showBroadcast to tint the fallback icon.
     */
    private int color;
    private String broadcastId;

    public BroadcastDialog(Context context, String broadcastId) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (BaseActivity) context;
        trackApp = (TrackApplication) activity.getApplication();
        this.broadcastId = broadcastId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_broadcast);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.configureDialog(dialog);
        ImageView back = (ImageView) findViewById(R.id.iv_back);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        nameView = (FontBoldTextView) findViewById(R.id.tv_name);
        chatButton = (FloatingActionButton) findViewById(R.id.fab_chat);
        progressBar = (ProgressBar) findViewById(R.id.pb_loader);
        CollapsingToolbarLayout mToolLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        centerIconView = (ImageView) findViewById(R.id.iv_center_icon);
        descView = (FontTextView) findViewById(R.id.tv_desc);
        createdView = (FontTextView) findViewById(R.id.tv_created);
        creatorView = (FontTextView) findViewById(R.id.tv_creator);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The config's isBg flag selects the header background colour, otherwise the slider
        // colour; Color.parseColor throws IllegalArgumentException if the configured string is not
        // a valid colour.
        if (trackApp.getConfig().getUi().isBg())
            color = Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getBg());
        else
            color = Color.parseColor(trackApp.getConfig().getUi().getColors().getHeader().getSlider());

        mToolLayout.setBackgroundColor(color);
        chatButton.setBackgroundTintList(ColorStateList.valueOf(color));

        // Foreground elements turn white on a dark header and black on a light one so they stay
        // legible against it.
        if (AppUtils.isDarkColor(color)) {
            chatButton.setColorFilter(Color.WHITE);
            back.setColorFilter(Color.WHITE);
            nameView.setTextColor(Color.WHITE);
        } else {
            chatButton.setColorFilter(Color.BLACK);
            back.setColorFilter(Color.BLACK);
            nameView.setTextColor(Color.BLACK);
        }

        // The chat button only closes the dialog.
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The fetch starts only after every view is bound, since onResponse and showBroadcast
        // write into them.
        onProgress(0);
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int what) {
        progressBar.setVisibility(View.GONE);
        // checkResponse decides whether the reply is usable; the cast then assumes the
        // getBroadcast request yields a BroadcastGetResponse.
        if (AppUtils.checkResponse(dialog, this, requestInfo, response, activity, what)) {
            BroadcastGetResponse broadcastResponse = (BroadcastGetResponse) response;
            if (broadcastResponse != null)
                showBroadcast(broadcastResponse);
        }
    }

    /**
     * The floating button and app bar become visible only here, after an accepted reply.
     */
    private void showBroadcast(BroadcastGetResponse broadcast) {

        chatButton.setVisibility(View.VISIBLE);
        appBar.setVisibility(View.VISIBLE);

        // A thumbnail address selects the full image view, loaded through Picasso and scaled with
        // fit and centerCrop to fill it; without one, the centred group icon is shown, tinted to
        // contrast with the header colour.
        if (broadcast.getThumb() != null) {
            centerIconView.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);
            RequestCreator rq = Picasso.with(activity).load(broadcast.getThumb());
            rq.fit();
            rq.centerCrop();
            // This drawable is the placeholder shown until the image is loaded into
            // iconView.
            rq.placeholder(activity.getResources().getDrawable(R.drawable.ic_user_group));
            rq.into(iconView);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the thumbnail opens ImageViewer with the thumbnail address under the
                    // key data and the share flag set to true.
                    Intent i = new Intent(activity, ImageViewer.class);
                    i.putExtra("data", broadcast.getThumb());
                    i.putExtra("share", true);
                    activity.startActivity(i);
                }
            });
        } else {
            centerIconView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.GONE);
            if (AppUtils.isDarkColor(color))
                centerIconView.setColorFilter(Color.WHITE);
            else
                centerIconView.setColorFilter(Color.BLACK);
        }
        nameView.setText(broadcast.getTitle());
        descView.setText(broadcast.getDesc());
        createdView.setText(broadcast.getCreated());
        creatorView.setText(broadcast.getCreator());
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int what) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Each call shows the loader and issues a new getBroadcast request, passing the what code
     * through to ApiCaller.
     */
    @Override
    public void onProgress(int what) {
        progressBar.setVisibility(View.VISIBLE);
        ApiCaller.getInstance().getBroadcast(dialog, trackApp.getEmployee(), broadcastId, what);
    }
}
