/*
 * Shows a full-screen menu built from a list of key/value pairs, under a title and a close icon.
 * The constructor only stores its inputs; onCreate inflates the layout and calls addMenuItems to
 * add one text row per pair. The row whose key matches selectedKey is drawn in blue and all others
 * in black. Tapping a row passes its pair to the callback, if one was given, and then dismisses
 * the dialog; the close icon dismisses without any callback.
 */
package com.melromex.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melromex.callbacks.KeyValueModelCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.KeyValueModel;
import com.melromex.trackwick.R;

import java.util.List;

public class DynamicMenuDialog extends FullScreenDialog {

    private DynamicMenuDialog self = this;
    private FragmentActivity activity;
    private KeyValueModelCallback itemListener;
    private List<KeyValueModel> items;
    private String selectedKey,title;

    /**
     * The context must be a FragmentActivity, or the cast below throws ClassCastException.
     */
    public DynamicMenuDialog(Context context, KeyValueModelCallback itemListener, List<KeyValueModel> items, String title, String selectedKey) {
        super(context, true);
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) activity.getApplication();
        this.title = title;
        this.itemListener = itemListener;
        this.items = items;
        this.selectedKey = selectedKey;
    }

    private void addMenuItems(LinearLayout llItems) {
        for (KeyValueModel item : items) {
            TextView tvItem = new TextView(activity);
            tvItem.setText(item.getValue());
            // A null selectedKey matches no row, so every row stays black.
            if (item.getKey().equals(selectedKey)) {
                tvItem.setTextColor(Color.BLUE);
            } else {
                tvItem.setTextColor(Color.BLACK);
            }
            // The row keeps its own model as its tag, so the shared click handler reads the tapped
            // pair back from the view.
            tvItem.setTag(item);
            tvItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            int padding = AppUtils.dpToPx(10.0F, getContext().getResources().getDisplayMetrics().density);
            // Vertical padding is twice the horizontal padding, which makes the rows taller than
            // they are wide-padded.
            tvItem.setPadding(padding, padding * 2, padding, padding * 2);
            llItems.addView(tvItem);

            // The callback runs before dismiss, so the listener gets the pair while the dialog is
            // still showing.
            tvItem.setOnClickListener(v -> {
                if (itemListener != null) {
                    itemListener.onKeyValueModel((KeyValueModel) v.getTag());
                }
                self.dismiss();
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must contain iv_close, tv_dialog_menu_title and ll_container_item; otherwise
        // findViewById returns null and the calls that follow throw.
        setContentView(R.layout.dialog_menu_dynamic);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        ImageView ivClose = findViewById(R.id.iv_close);
        TextView tvTitle = findViewById(R.id.tv_dialog_menu_title);
        tvTitle.setText(title);
        ivClose.setOnClickListener(v -> self.dismiss());
        LinearLayout llItems = findViewById(R.id.ll_container_item);
        addMenuItems(llItems);
    }
}
