/*
 * Shows a title-less dialog that lists key/value pairs, one inflated row per item, and hands the
 * tapped row's item, together with the dialog's key name, to ContactActionHelper. The constructor
 * stores the inputs and styles the window, and onCreate builds the rows. The dismiss icon and the
 * cancel text both close the dialog.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.ContactActionHelper;
import com.melromex.model.KeyValue;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.List;

public class ActionFilterDialog extends Dialog {

    private List<KeyValue> items;
    private FragmentActivity activity;
    private String keyName;
    private boolean showKey;

    public ActionFilterDialog(Context context, String key, List<KeyValue> items, boolean showKey) {
        super(context);
        // The context must be a FragmentActivity or this cast throws; it is later used to inflate
        // rows and is passed to the action helper.
        this.activity = (FragmentActivity) context;
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        // The feature is requested here, before onCreate calls setContentView, because window
        // features must be requested before content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.keyName = key;
        this.items = items;
        this.showKey = showKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_action_filter);
        LinearLayout referralLayout = findViewById(R.id.ll_reff_list);

        View container = findViewById(R.id.ll_root);
        container.setBackground(AppUtils.getRoundedBackground(TrackApplication.themeColor, 15, 2, TrackApplication.themeColor));

        ImageView dismissView = findViewById(R.id.iv_dismiss);
        dismissView.setColorFilter(Color.parseColor("#080808"));

        findViewById(R.id.iv_dismiss).setOnClickListener(v -> dismiss());
        findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());

        // Rows are added in list order. An empty list leaves the container empty, but the dialog
        // still shows its close controls.
        for (KeyValue item : items) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.item_action_key, null);
            FontTextView dataKeyView = itemView.findViewById(R.id.tv_key);

            LinearLayout referralView = itemView.findViewById(R.id.ll_reff_layout);

            FontTextView dataValueView = itemView.findViewById(R.id.tv_value);

            // showKey only toggles the label's visibility; the key text is still set below.
            if (showKey) {
                dataKeyView.setVisibility(View.VISIBLE);
            } else {
                dataKeyView.setVisibility(View.GONE);
            }

            referralView.setBackground(AppUtils.getBorderDrawable("#080808"));
            dataValueView.setTextColor(Color.parseColor("#0086e6"));
            dataValueView.setText(item.getValue());
            dataKeyView.setText(item.getKey());

            // The lambda captures this iteration's item, so each row reports its own pair along
            // with the shared keyName.
            referralView.setOnClickListener(v -> ContactActionHelper.getInstance().performAction(activity, keyName, item));

            referralLayout.addView(itemView);
        }
    }
}
