/*
 * Shows one screenshot item in a full-screen dialog: its image, with rounded corners, under a
 * header coloured from the app config, followed by one card for each label section in its left and
 * bottom card lists. Tapping the image opens ImageViewer, the download icon hands the image URL to
 * an ACTION_VIEW intent, and the delete icon starts a confirmation dialog. When that confirmation
 * reports onStop, onProgress(0) shows a progress dialog and asks ApiCaller to delete the
 * screenshot, passing this dialog as the UploadView. The result comes back through onResponse,
 * which hides the progress dialog and hands the result to AppUtils.handleResponse.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.BaseActivity;
import com.melromex.api.listener.ResultListener;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.LabelData;
import com.melromex.response.LabelScreenShot;
import com.melromex.response.ScreenshotItem;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.List;

/**
 * Acts as the UploadView for the delete request, so ApiCaller reports the deletion back through
 * onResponse.
 */
public class ScreenshotDetailDialog extends FullScreenDialog implements UploadView {

    /**
     * Supplies the title, image URL, card lists, delete flag and id that the rest of the class
     * reads.
     */
    private ScreenshotItem screenshot;
    private TrackApplication app;
    /**
     * Holds the constructor's context cast to BaseActivity, and is used for inflating views,
     * starting activities, showing fragments and showing progress dialogs.
     */
    private com.melromex.BaseActivity activity;
    /**
     * Refers to this dialog; it is the dismiss target in the home-logo listener and the view
     * passed to ApiCaller and AppUtils.handleResponse.
     */
    private ScreenshotDetailDialog dialog;
    private LinearLayout dataContainer;

    /**
     * The context must be a BaseActivity whose application context is a TrackApplication, or one
     * of the casts throws ClassCastException.
     */
    public ScreenshotDetailDialog(Context context, ScreenshotItem screenshot) {
        super(context, true);
        // Android only accepts window features that are requested before content is set, and the
        // constructor runs before onCreate calls setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (BaseActivity) context;
        dialog = this;
        app = ((TrackApplication) activity.getApplicationContext());
        this.screenshot = screenshot;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {



        setContentView(R.layout.activity_detail_screenshot);

        dataContainer = findViewById(R.id.ll_data);
        ImageView back = findViewById(R.id.iv_back_btn);
        back.setVisibility(View.VISIBLE);
        ImageView btnDownload = findViewById(R.id.iv_download);
        ImageView btnDelete = findViewById(R.id.iv_delete);
        ImageView iv_screen_shot = findViewById(R.id.iv_screen_shot);
        findViewById(R.id.btnHome).setVisibility(View.GONE);
        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(screenshot.getTitle());
        btnDownload.setVisibility(View.VISIBLE);

        // The delete icon appears only when the item allows deletion; otherwise the delete flow
        // cannot be reached.
        if(screenshot.isDelete())
            btnDelete.setVisibility(View.VISIBLE);
        else
            btnDelete.setVisibility(View.GONE);

        View headerLayout = findViewById(R.id.header_layout);

        // fit() sizes the decoded image to the ImageView and centerCrop() fills it; the rounded
        // transformation is applied after that, and the placeholder shows while the image loads or
        // when the load fails.
        RequestCreator picasso = Picasso.with(activity).load(screenshot.getScreen());
        picasso.fit();
        picasso.centerCrop();
        int radius = 10;
        int margin = 5;
        picasso.transform(new RoundedBitmapTransformation(radius, margin));
        picasso.placeholder(R.drawable.placeholder_screenshot);
        picasso.into(iv_screen_shot);

        // This sets the header background before the theme branch; the isBg branch sets the same
        // value again, while the else branch replaces it with the slider colour.
        AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);

        View headerHomeLogo = findViewById(R.id.header_home_logo);
        View mainBody = findViewById(R.id.ll_main);
        mainBody.setBackgroundColor(Color.parseColor("#F4F6FA"));
        // With isBg the header takes the bg colour and the icons and title take the slider colour;
        // otherwise the two colours swap roles.
        if (app.getConfig().getUi().isBg()) {
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            btnDownload.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            btnDelete.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), tvTitle);
        } else {
            back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            btnDownload.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            btnDelete.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), tvTitle);
        }

        // The left-card sections are added before the bottom-card ones, so they appear above them
        // in dataContainer; a null or empty list adds nothing.
        if(screenshot!=null){
            if(( screenshot.getLeftCard() != null) && (! screenshot.getLeftCard().isEmpty())){
                addLabelSections(screenshot.getLeftCard());
            }

            if((screenshot.getBottomCard() != null) && (! screenshot.getBottomCard().isEmpty())){
                addLabelSections(screenshot.getBottomCard());
            }
        }

        headerHomeLogo.setOnClickListener((View view) ->{
            dialog.dismiss();
        });

        // The image URL is passed as the "data" extra, so ImageViewer loads the same image at full
        // size.
        iv_screen_shot.setOnClickListener((View v) -> {
            Intent intent = new Intent(activity, ImageViewer.class);
            intent.putExtra("data", screenshot.getScreen());
            activity.startActivity(intent);
        });

        btnDownload.setOnClickListener((View v) -> {
            openUrl(screenshot.getScreen());
        });

        btnDelete.setOnClickListener((View v) ->{
            showDeleteConfirmation();
        });

    }

    /**
     * Builds one inflated card per LabelScreenShot, with the card's label as its header. The
     * card's data items fill rows of cols cells. Each full row goes into the card's child
     * container as soon as it fills, and a final partial row is appended after the loop. Each card
     * is added to dataContainer in list order.
     */
    @SuppressLint("SetTextI18n")
    private void addLabelSections(List<LabelScreenShot> labelScreenShots) {
        for(LabelScreenShot item : labelScreenShots){

            View v = LayoutInflater.from(activity).inflate(R.layout.item_screenshot_detail, null);

            FontTextView tv_header = v.findViewById(R.id.tv_lable);

            LinearLayout ll_child = v.findViewById(R.id.ll_child_data);
            tv_header.setText(item.getLabel());

            LinearLayout ll_reff_horizontal = null;
            View horizantal = null;
            // A missing column count falls back to 2 cells per row, with cells sized by their
            // content instead of by equal weights.
            Integer cols = item.getColumn();
            // with a given column count the cells share the row width equally
            boolean isAutoFitWeight = false;
            if (cols != null) {
                isAutoFitWeight = true;
            }else {
                cols = 2;
            }
            // A fresh row view is inflated for the first item and again after each row fills, so
            // each row view receives at most cols cells.
            boolean isNewRow = true;
            int counter = 0;
            for (LabelData data :  item.getData()) {

                if(counter == 0 || isNewRow) {
                    horizantal = LayoutInflater.from(activity).inflate(R.layout.ll_reff_horizontal, null);
                    ll_reff_horizontal = horizantal.findViewById(R.id.ll_reff_horizontal);
                    isNewRow = false;
                }

                View child = null;
                // Types are matched ignoring case; any other type leaves child null, so that item
                // takes no cell and is not counted.
                if (data.getType().equalsIgnoreCase("PROGRESS_BAR")) {
                    child = LayoutInflater.from(activity).inflate(R.layout.item_layout_screenshot_progress, null);
                    FontTextView title = child.findViewById(R.id.tv_title);
                    FontTextView pct = child.findViewById(R.id.tv_pct);
                    SeekBar progress = child.findViewById(R.id.seekbar);

                    title.setText(data.getLabel());
                    // For example, a progress of 75 shows "75%" and moves the thumb to 75;
                    // disabling the SeekBar keeps it read-only.
                    pct.setText(data.getProgress()+"%");
                    progress.setProgress(data.getProgress());
                    // setProgressTintList exists only from API 21, so older devices keep the
                    // default tint; Color.parseColor throws IllegalArgumentException for a colour
                    // string it cannot parse.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        progress.setProgressTintList(ColorStateList.valueOf(Color.parseColor(data.getProgressColor())));
                    }
                    progress.setEnabled(false);
                } else if (data.getType().equalsIgnoreCase("TEXT")) {
                    child = LayoutInflater.from(activity).inflate(R.layout.item_layout_screenshot_text, null);

                    FontTextView title = child.findViewById(R.id.tv_title);
                    FontTextView tvValue = child.findViewById(R.id.tv_value);
                    FontTextView tv_unit = child.findViewById(R.id.tv_unit);

                    title.setText(data.getLabel());
                    tvValue.setText(data.getValue());
                    tv_unit.setText(data.getUnit());

                } else if (data.getType().equalsIgnoreCase("APP")) {
                    child = LayoutInflater.from(activity).inflate(R.layout.item_layout_screenshot_app, null);

                    FontTextView tv_label = child.findViewById(R.id.tv_label);
                    ProgressBar progressBar = child.findViewById(R.id.progressBar);
                    FontTextView pct = child.findViewById(R.id.tv_pct);
                    FontTextView title = child.findViewById(R.id.tv_title);
                    FontTextView tvValue = child.findViewById(R.id.tv_value);

                    ImageView ivIcon = child.findViewById(R.id.iv_icon);
                    FontTextView tv_unit = child.findViewById(R.id.tv_unit);

                    tv_label.setText(data.getLabel());
                    title.setText(data.getTitle());
                    tvValue.setText(data.getValue());
                    tv_unit.setText(data.getUnit());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(data.getProgressColor())));
                    }

                    pct.setText(data.getProgress()+"%");
                    progressBar.setProgress(data.getProgress());
                    progressBar.setEnabled(false);

                    // The app icon uses the same fit and centerCrop loading as the main image, but
                    // without the rounded transformation.
                    RequestCreator picasso = Picasso.with(activity).load(data.getIcon());
                    picasso.fit();
                    picasso.centerCrop();
                    picasso.placeholder(R.drawable.placeholder_screenshot);
                    picasso.into(ivIcon);
                }

                // Only cells that were actually built count toward filling a row.
                if(child!=null) {
                    if (isAutoFitWeight) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        params.weight = 1.0f;
                        params.setMargins(10, 10, 10, 10);
                        ll_reff_horizontal.addView(child, params);
                    } else {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        params.setMargins(10, 10, 10, 10);
                        ll_reff_horizontal.addView(child, params);
                    }
                    counter++;

                    // With cols 3 and 7 built cells, two full rows are added here and the seventh
                    // cell stays in an unattached row for the code after the loop.
                    if(ll_reff_horizontal.getChildCount()==cols) {
                        ll_child.addView(horizantal);
                        isNewRow = true;
                        horizantal = null;
                    }
                }
            }

            // A non-null row means the last row never filled. It can even be empty, when the only
            // items after a full row were of unknown type, and the child-count check then drops
            // it.
            if(horizantal!=null) {
                if(ll_reff_horizontal.getChildCount()>0) {
                    if (isAutoFitWeight) {
                        // With cols 3 and one real cell, diff is 2, so two empty weighted Views
                        // are added and the real cell keeps one third of the width instead of
                        // stretching across the row.
                        if (ll_reff_horizontal.getChildCount() != cols) {
                            int diff = cols - ll_reff_horizontal.getChildCount();
                            while (diff != 0) {

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                params.weight = 1.0f;
                                params.setMargins(10, 10, 10, 10);
                                ll_reff_horizontal.addView(new View(activity), params);
                                diff--;
                            }


                        }
                    }
                    ll_child.addView(horizantal);
                }
            }

            // The card is added even when none of its items produced a row, leaving only the
            // header.
            dataContainer.addView(v);
        }
    }

    /**
     * The confirmation's onStart does nothing; its onStop runs onProgress(0), which sends the
     * delete request. The fragment is shown on the activity's fragment manager, tagged with the
     * localized delete label.
     */
    private void showDeleteConfirmation() {
        DialogFragment fragment=ConfirmCommentDialog.newInstance(new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                onProgress(0);
            }
        }, "Delete This Screenshot?", "Are you sure you want to delete this screenshot",null);
        FragmentManager fm = activity.getSupportFragmentManager();
        fragment.show(fm, AppUtils.getLabel(activity,activity.getResources().getString(R.string.delete)));
    }

    /**
     * The progress dialog shown by onProgress is hidden before the response is handed on, so it
     * closes whatever result handleResponse takes.
     */
    @Override
    public void onResponse(GenericResponse gr, RequestInfo info, int code) {
        AppUtils.hideProgressDialog(activity);
        AppUtils.handleResponse(dialog, this, info, gr, activity, true, code);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the viewer open as its own task; if no installed app handles the
     * URI, startActivity throws ActivityNotFoundException.
     */
    private void openUrl(String link) {
        Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
        openURL.setData(Uri.parse(link));
        openURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(openURL);
    }

    /**
     * UploadView requires these callbacks; this dialog does no work in them.
     */
    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    /**
     * Shows a non-cancelable progress dialog, then sends the delete for this screenshot's id and
     * the current employee, with the literal "reason". The request code is passed on to ApiCaller,
     * and is 0 when called from the confirmation.
     */
    @Override
    public void onProgress(int code) {
        AppUtils.showProgressDialog(AppUtils.getLabel(activity,activity.getResources().getString(R.string.loading)), false, activity);
        ApiCaller.getInstance().deleteScreenshot(dialog, screenshot.getId(), "reason", app.getEmployee(), code);
    }

    @Override
    public void onRetry(int code) {

    }

    /**
     * Always reports ready, so nothing delays the request.
     */
    @Override
    public boolean isReady() {return true;}

}
