/*
 * A non-cancelable dialog that shows a push as a title bar with an icon, a separator, the message,
 * an optional image and up to two buttons, all built in code by buildLayout. onCreate removes the
 * window title, blocks Back and outside taps, then builds the layout. As a result, the only way
 * out is a button for which the push supplies a label. The go button starts PushActivity with the
 * push values, and that activity then handles the push's action; the cancel button just dismisses.
 * Text and button colors come from applying the push's text and button background styles through
 * AppUtils.
 */
package com.melromex.push;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melromex.commons.AppUtils;
import com.melromex.model.Push;
import com.melromex.views.FontTextView;

public class PushDialog extends Dialog implements View.OnClickListener {

    /**
     * Created only when the push has a go label. onClick compares the clicked view against it by
     * reference, so a null field simply never matches.
     */
    private Button goButton;
    private Button cancelButton;

    /**
     * Same object as this, used as the click listener for both buttons.
     */
    private PushDialog self = this;

    /**
     * Drawn as the title icon's background; 0 leaves the icon without one.
     */
    private final int iconResource;
    private final Push push;
    /**
     * Optional. When null, the image view is hidden and the buttons move up under the message.
     */
    private Bitmap image;

    private float density;
    private FontTextView titleView;

    /**
     * Only stores its inputs and reads density from the context's display metrics; no views exist
     * until onCreate calls buildLayout.
     */
    public PushDialog(Context context, Push push, int iconResource, Bitmap image,
                      PushCallback listener) {
        super(context);
        this.density = context.getResources().getDisplayMetrics().density;
        this.push = push;
        this.iconResource = iconResource;
        this.image = image;
    }


    /**
     * Builds the view tree top to bottom inside a ScrollView, so a long message or a tall image
     * can scroll. Each view that another view sits below gets a generated id for that BELOW rule.
     */
    private void buildLayout() {
        final ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        final RelativeLayout mainLayout = new RelativeLayout(getContext());
        final RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        AppUtils.applyStyle(push.getBackground(), mainLayout);
        scrollView.addView(mainLayout, mainParams);
        setContentView(scrollView);
        final RelativeLayout layoutTitle = new RelativeLayout(getContext());
        final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutTitle.setPadding(AppUtils.toPixels(10, density),
                AppUtils.toPixels(10, density),
                AppUtils.toPixels(10, density),
                AppUtils.toPixels(10, density));
        layoutTitle.setLayoutParams(titleParams);
        layoutTitle.setId(AppUtils.generateViewId());

        ImageView image = new ImageView(getContext());
        final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The icon's 3-unit right margin plus the title's 3-unit left margin leave a small gap
        // between icon and title.
        imageParams.setMargins(0, 0, AppUtils.toPixels(3, density), 0);
        image.setLayoutParams(imageParams);
        image.setId(AppUtils.generateViewId());
        image.setBackgroundResource(iconResource);
        // This rule is added after setLayoutParams and still applies, because the view keeps this
        // same params object.
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutTitle.addView(image);

        titleView = new FontTextView(getContext());
        final RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(AppUtils.toPixels(3, density), 0,
                AppUtils.toPixels(3, density), 0);
        // RIGHT_OF needs the icon's id, which is why the id was set before this rule.
        textParams.addRule(RelativeLayout.RIGHT_OF, image.getId());
        titleView.setId(AppUtils.generateViewId());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setText(push.getTitle());
        titleView.setLayoutParams(textParams);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        AppUtils.applyStyle(push.getText(), titleView);
        layoutTitle.addView(titleView);

        mainLayout.addView(layoutTitle);

        View line1View = new View(getContext());
        line1View.setId(AppUtils.generateViewId());
        RelativeLayout.LayoutParams line1Params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                AppUtils.toPixels(1f, density));
        AppUtils.applyStyle(push.getText(), line1View);
        // Alpha 128 of 255 gives the line half opacity. This needs applyStyle above to have given
        // the line a background, since getBackground() on a plain View returns null.
        line1View.getBackground().setAlpha(128);
        line1Params.addRule(RelativeLayout.BELOW, layoutTitle.getId());
        mainLayout.addView(line1View, line1Params);

        TextView messageView = new FontTextView(getContext());
        final RelativeLayout.LayoutParams titleMessageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleMessageParams.setMargins(AppUtils.toPixels(5, density),
                AppUtils.toPixels(5, density),
                AppUtils.toPixels(10, density),
                AppUtils.toPixels(5, density));
        messageView.setId(AppUtils.generateViewId());
        // Placed below the title bar, the same anchor as the separator. The 5-unit top margin
        // keeps the text clear of the 1-unit line.
        titleMessageParams.addRule(RelativeLayout.BELOW, layoutTitle.getId());
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setText(push.getMessage());
        messageView.setLayoutParams(titleMessageParams);
        AppUtils.applyStyle(push.getText(), messageView);
        mainLayout.addView(messageView);

        final ImageView imageView = new ImageView(getContext());
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // FIT_XY with adjustViewBounds and full width stretches the image across the dialog, while
        // the height follows the bitmap's aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        imageLayoutParams.setMargins(
                AppUtils.toPixels(5, density), AppUtils.toPixels(5, density),
                AppUtils.toPixels(5, density), AppUtils.toPixels(5, density));
        imageLayoutParams.addRule(RelativeLayout.BELOW, messageView.getId());
        imageView.setId(AppUtils.generateViewId());
        imageView.setLayoutParams(imageLayoutParams);
        mainLayout.addView(imageView);

        // A GONE view takes no space, and RelativeLayout resolves the segment's BELOW rule through
        // it to the message view.
        if (this.image == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(this.image);
            imageView.setVisibility(View.VISIBLE);
        }


        // segment is an empty horizontal row below the image. It only serves as the buttons'
        // anchor and adds its 5-unit bottom margin.
        final LinearLayout segment = new LinearLayout(getContext());
        segment.setId(AppUtils.generateViewId());
        segment.setOrientation(LinearLayout.HORIZONTAL);
        int segmentMargin = AppUtils.toPixels(5, density);

        RelativeLayout.LayoutParams segmentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        segmentParams.setMargins(0, 0, 0, segmentMargin);
        segmentParams.addRule(RelativeLayout.BELOW, imageView.getId());
        segment.setLayoutParams(segmentParams);

        LinearLayout buttonsLayout = new LinearLayout(getContext());
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams buttonsLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        buttonsLayoutParams.addRule(RelativeLayout.BELOW, segment.getId());
        buttonsLayoutParams.setMargins(0,
                AppUtils.toPixels(10, density),
                0,
                AppUtils.toPixels(10, density));
        buttonsLayout.setLayoutParams(buttonsLayoutParams);

        // Each button exists only if its label is not empty. With weight 1 each, two buttons split
        // the row evenly and a single one fills it.
        if (AppUtils.isNotEmpty(push.getGo())) {
            goButton = new Button(getContext());
            goButton.setText(push.getGo());
            goButton.setOnClickListener(self);
            AppUtils.applyStyle(push.getText(), goButton);
            AppUtils.applyStyle(push.getButtonBackground(), (View) goButton);
            LinearLayout.LayoutParams segmentWrapperParams = new LinearLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT, 1f);
            segmentWrapperParams.setMargins(AppUtils.toPixels(5, density),
                    AppUtils.toPixels(5, density),
                    AppUtils.toPixels(5, density),
                    AppUtils.toPixels(5, density));
            buttonsLayout.addView(goButton, segmentWrapperParams);
            goButton.setOnClickListener(self);

        }

        // Same pattern as the go button, with the cancel label and a generated id.
        if (AppUtils.isNotEmpty(push.getCancel())) {
            LinearLayout.LayoutParams segmentItemParam = new LinearLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT, 1f);
            segmentItemParam.setMargins(AppUtils.toPixels(5, density),
                    AppUtils.toPixels(5, density),
                    AppUtils.toPixels(5, density),
                    AppUtils.toPixels(5, density));
            cancelButton = new Button(getContext());
            cancelButton.setText(push.getCancel());
            cancelButton.setOnClickListener(self);
            cancelButton.setId(AppUtils.generateViewId());
            AppUtils.applyStyle(push.getText(), cancelButton);
            AppUtils.applyStyle(push.getButtonBackground(), (View) cancelButton);
            buttonsLayout.addView(cancelButton, segmentItemParam);
        }

        mainLayout.addView(segment);
        mainLayout.addView(buttonsLayout);

    }

    /**
     * Go hands the push to PushActivity through putValuesBroadcast with no bitmap, and
     * PushActivity then routes it by its action. Cancel only closes the dialog.
     */
    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            dismiss();
        } else if (v == goButton) {
            Intent newIntent = new Intent(getContext(), PushActivity.class);
            push.putValuesBroadcast(newIntent, null, false);
            getContext().startActivity(newIntent);
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before buildLayout, because requestWindowFeature has to run before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches no longer dismiss the dialog; only the buttons handled in
        // onClick do.
        this.setCancelable(false);

        buildLayout();
    }

}
