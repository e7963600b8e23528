/*
 * Routes an opened push to a destination. onCreate builds a Push from the launching intent's
 * extras and dispatches on its action: it can forward to the application's main activity class,
 * close, open the app's store page, or draw a full-screen web view of the action value. The target
 * class comes from TrackApplication, so the application object must be a TrackApplication.
 * closeWithPush and onBackPressed follow one rule: when the push reports isOpen, the main activity
 * is started with the push values before this activity finishes. The web screen is built in code
 * from a tinted back icon, a title, a separator and a WebView, and its inner client shows and
 * hides a shared spinner.
 */
package com.melromex.push;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melromex.commons.TrackApplication;
import com.melromex.commons.AppUtils;
import com.melromex.model.Push;
import com.melromex.views.FontTextView;

public class PushActivity extends Activity {

    /**
     * Set to this in onCreate and used as the Context for every view built in showWebPage and for
     * loading the back icon.
     */
    private PushActivity activity;
    private Class<?> targetClass;
    /**
     * Screen density read once in onCreate; showWebPage passes it to AppUtils.toPixels for every
     * size and margin.
     */
    private float density;
    /**
     * Built from the launching intent in onCreate. It stays null when the intent carries no
     * extras, and the activity then finishes right away.
     */
    private Push push;
    /**
     * Created in showWebPage and shown or hidden by ProgressWebClient as pages start and finish
     * loading.
     */
    private ProgressBar progressBar;

    private void openStore() {

        final String appPackageName = getPackageName();
        // The market: scheme goes to an installed store app. When no activity can handle it,
        // startActivity throws ActivityNotFoundException and the same package is opened through
        // the web URL instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }

        // Finishing after the launch keeps this routing screen off the back stack.
        finish();
    }

    @Override
    public void onBackPressed() {
        // When the push asks to open the app, Back goes to the main activity with the push values
        // instead of just leaving. closeWithPush does the same but passes false as the second
        // argument to putValuesExtra.
        if (push.isOpen()) {
            Intent newIntent = new Intent(this, targetClass);
            push.putValuesExtra(newIntent, true);
            startActivity(newIntent);
            this.finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        TrackApplication application = (TrackApplication) getApplication();
        // The cast throws ClassCastException unless the app's Application class is a
        // TrackApplication. The returned class is the destination for every forwarding intent
        // here.
        targetClass = application.getMainActivityClass();

        density = getResources().getDisplayMetrics().density;
        if (getIntent() != null && getIntent().getExtras() != null) {
            push = new Push(getIntent());

            // With no action, the whole original extras bundle is forwarded under mx-ext, so the
            // main activity sees everything the push carried.
            if (push.getAction() == null) {
                Intent newIntent = new Intent(PushActivity.this, targetClass);
                newIntent.putExtra("mx-ext", getIntent().getExtras());
                startActivity(newIntent);
                this.finish();
            } else if (push.getAction().equals("l")) {
                closeWithPush();
            } else if (push.getAction().equals("w")) {
                showWebPage();
            } else if (push.getAction().equals("u")) {
                openStore();
            } else {
                Intent newIntent = new Intent(PushActivity.this, targetClass);
                newIntent.putExtra("mx-ext", push.getActionExt());
                startActivity(newIntent);
                this.finish();
            }


        } else {
            // Without extras there is nothing to route.
            this.finish();
        }


    }

    /**
     * Shared by the l action and the back icon on the web screen.
     */
    private void closeWithPush() {


        if (push.isOpen()) {
            Intent newIntent = new Intent(this, targetClass);
            push.putValuesExtra(newIntent, false);
            startActivity(newIntent);
        }

        this.finish();

    }

    private void showWebPage() {
        // top and sides pad the title bar; line is both the separator's height and its top margin.
        int top = AppUtils.toPixels(10, density);
        int sides = AppUtils.toPixels(20, density);
        int line = AppUtils.toPixels(1f, density);
        // Main layout
        final RelativeLayout mainLayout = new RelativeLayout(activity);
        AppUtils.applyStyle(push.getBackground(), mainLayout);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainParams);
        // Set after applyStyle, so the root ends up with a white background whatever background
        // applyStyle gave it.
        mainLayout.setBackgroundColor(Color.WHITE);
        // The root is set as content before its children exist; views added afterwards still
        // appear because they join this same tree.
        setContentView(mainLayout);

        // Main title
        final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        final RelativeLayout layoutTitle = new RelativeLayout(activity);
        layoutTitle.setPadding(sides, top, sides, top);
        // Ids are generated so that the RelativeLayout BELOW rules on the separator and the web
        // view can refer to these views.
        layoutTitle.setId(AppUtils.generateViewId());
        layoutTitle.setLayoutParams(titleParams);
        AppUtils.applyStyle(push.getBackground(), layoutTitle);
        ImageView image = new ImageView(activity);
        image.setId(AppUtils.generateViewId());
        // Tinted with the push's text color so the back arrow matches the title.
        tintBackIcon(image, push.getText(), "back.png");
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                AppUtils.toPixels(30, density),
                AppUtils.toPixels(30, density));
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutTitle.addView(image, imageParams);

        // Tapping the back icon behaves like the l action: it opens the main activity when isOpen,
        // then finishes.
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeWithPush();
            }
        });

        TextView textview = new FontTextView(activity);
        AppUtils.applyStyle(push.getText(), textview);
        textview.setGravity(Gravity.CENTER_HORIZONTAL);
        textview.setText(push.getTitle());
        // Long titles stay on one line rather than making the bar taller.
        textview.setSingleLine(true);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centered in the whole bar rather than placed to the right of the icon.
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        layoutTitle.addView(textview, textParams);
        mainLayout.addView(layoutTitle);

        // Main colored separator
        View line1View = new View(activity);
        line1View.setId(AppUtils.generateViewId());
        RelativeLayout.LayoutParams line1Params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, line);
        // applyStyle with the text style gives the separator its background. The setAlpha call
        // below needs that background, because a plain View returns null from getBackground().
        AppUtils.applyStyle(push.getText(), line1View);
        line1Params.setMargins(0, line, 0, 0);
        // 128 of 255 makes the separator roughly half transparent.
        line1View.getBackground().setAlpha(128);
        line1Params.addRule(RelativeLayout.BELOW, layoutTitle.getId());
        mainLayout.addView(line1View, line1Params);
        // web page
        final WebView webViewPage = new WebView(activity);
        RelativeLayout.LayoutParams webparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The web view fills everything below the separator.
        webparams.addRule(RelativeLayout.BELOW, line1View.getId());
        webViewPage.setLayoutParams(webparams);
        mainLayout.addView(webViewPage);
        progressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, so the spinner is centered over the page.
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        progressBar.setLayoutParams(progressParams);
        // Added after the web view so it is drawn on top of it.
        mainLayout.addView(progressBar);

        webViewPage.getSettings().setJavaScriptEnabled(true);
        webViewPage.getSettings().setBuiltInZoomControls(false);
        // The client shows the spinner while a page loads and keeps link taps inside this WebView.
        webViewPage.setWebViewClient(new ProgressWebClient());
        // The push's action value is loaded as the URL.
        webViewPage.loadUrl(push.getActionValue());
    }

    /**
     * Loads back.png and draws it into a same-size ARGB_8888 bitmap through an SRC_IN color
     * filter, then shows the result. SRC_IN keeps each pixel's alpha but replaces its color, so
     * the arrow's shape comes out in tintColor.
     */
    private void tintBackIcon(ImageView view, String tintColor, String icon) {
        final Bitmap original = AppUtils.loadBitmap("back.png", activity.getApplicationContext());
        Bitmap copy = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, so the
        // push's text value must be a color such as #FF0000, which gives a red arrow.
        final int color = Color.parseColor(tintColor);
        final ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        // The bitmap is handed to the view before it is drawn into; the drawing below fills this
        // same bitmap object.
        view.setImageBitmap(copy);
        final Canvas canvas = new Canvas(copy);
        canvas.drawBitmap(original, 0, 0, paint);
    }

    /**
     * As an inner class it reaches the activity's progressBar field; only the web screen's WebView
     * uses it.
     */
    private class ProgressWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Returning false lets the WebView load every link itself instead of passing it to another
         * app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

    }

}
