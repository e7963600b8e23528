/*
 * Shows a full-screen picker that lists string options with check icons and lets the user toggle
 * any number of them. The constructor seeds the selection from the list stored under the key in
 * extraData. The inner adapter reads and changes that selection as rows are tapped, and done
 * returns it with the key and extraData to the StringListCallback. When there are no options, an
 * error layout replaces the list.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melromex.callbacks.StringListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FormMultiSelectDialog extends Dialog {

    private FragmentActivity activity;
    /**
     * The constructor overwrites this with its argument, which may be null; onCreate checks for
     * null before it attaches the adapter.
     */
    private List<String> items = new ArrayList<>();
    /**
     * The adapter changes this list in place, and done passes the same list instance to the
     * callback.
     */
    private List<String> selectedItems = new ArrayList<>();
    private StringListCallback selectionCallback;
    private FormMultiSelectDialog selfDialog = this;
    private TrackApplication app;
    private LinkedHashMap<String, Object> extraData;
    private String dataKey;

    public FormMultiSelectDialog(Context context, List<String> items, LinkedHashMap<String, Object> extraData, StringListCallback selectionCallback, String key) {
        super(context, R.style.full_screen_without_status_bar);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.activity = (FragmentActivity) context;
        this.app = (TrackApplication) this.activity.getApplication();
        this.items = items;
        this.selectionCallback = selectionCallback;
        selectedItems = new ArrayList<>();

        // pre-select the values already stored under this key
        if (extraData != null && key != null && extraData.get(key) != null) {
            // The stored value must be a List; its elements are treated as strings.
            List<String> selectedItem = (List<String>) extraData.get(key);
            // addAll copies the stored entries, so later toggles change selectedItems but leave
            // the list inside extraData untouched.
            if (selectedItem != null && !selectedItem.isEmpty()) selectedItems.addAll(selectedItem);

        }

        this.extraData = extraData;
        this.dataKey = key;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_form_mul_data);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        AppUtils.setupDialog(selfDialog);
        View headerView = findViewById(R.id.header_layout);

        ImageView backButton = findViewById(R.id.btnHome);
        ImageView doneButton = findViewById(R.id.iv_done);

        TextView headerTV = findViewById(R.id.tv_header_title);
        headerTV.setText(AppUtils.getLocalizedString(activity, activity.getResources().getString(R.string.sl_element)));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfDialog.dismiss();
            }
        });

        View errorView = findViewById(R.id.error_layout);
        errorView.setVisibility(View.GONE);
        TextView errorMessageView = findViewById(R.id.error_message);
        errorMessageView.setTextColor(TrackApplication.textColor);

        ProgressBar progressBar = findViewById(R.id.pb_loader);
        ListView dataListView = findViewById(R.id.lv_data);


        // Done is made visible only when there are options; in the empty case its visibility is
        // left to the layout.
        if (items != null && items.size() > 0) {
            doneButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            dataListView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            dataListView.setAdapter(new MultiSelectAdapter());
        } else {
            progressBar.setVisibility(View.GONE);
            dataListView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a callback, done neither reports the selection nor closes the dialog.
                if (selectionCallback != null) {
                    selectionCallback.onStringListSelected(selectedItems, dataKey, extraData);
                    dismiss();
                }
            }
        });

        // The header colours swap roles on isBg. With it set, the header takes bg and the icons
        // and title take slider; otherwise the two are reversed.
        if (app.getAppConfig().getUi().isBg()) {
            doneButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            backButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), headerView);
            AppUtils.setTextColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), headerTV);
        } else {
            backButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setBackgroundColor(app.getAppConfig().getUi().getColors().getHeader().getSlider(), headerView);
            AppUtils.setTextColor(app.getAppConfig().getUi().getColors().getHeader().getBg(), headerTV);
            doneButton.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        }
    }

    public class MultiSelectAdapter extends BaseAdapter {
        /**
         * Each getView call overwrites this field, so it refers to the row bound last; the click
         * listener captures only the item string, not the holder.
         */
        ItemViewHolder holder = new ItemViewHolder();

        public int getCount() {
            return items.size();
        }

        public String getItem(int paramInt) {
            return FormMultiSelectDialog.this.items.get(paramInt);
        }

        public long getItemId(int paramInt) {
            return paramInt;
        }

        /**
         * A recycled view reuses the holder stored in its tag. A new row is inflated without a
         * parent and gets a fresh holder.
         */
        public View getView(int position, View view, ViewGroup parent) {
            final String feedbackType = getItem(position);
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.filter_items, null);
                this.holder = new ItemViewHolder();
                this.holder.container = view.findViewById(R.id.rl_container);
                this.holder.titleView = view.findViewById(R.id.tv_title);
                this.holder.iconView = view.findViewById(R.id.iv_selected);
                view.setTag(this.holder);
            } else
                this.holder = (ItemViewHolder) view.getTag();

            this.holder.titleView.setText(feedbackType);
            // A row shows the selected icon only if its string is in selectedItems. contains uses
            // String.equals, so duplicate option strings share one state.
            if (selectedItems != null && selectedItems.size() > 0) {
                if (selectedItems.contains(feedbackType)) {
                    this.holder.iconView.setImageDrawable(FormMultiSelectDialog.this.activity.getResources().getDrawable(R.drawable.selected));
                } else {
                    this.holder.iconView.setImageDrawable(FormMultiSelectDialog.this.activity.getResources().getDrawable(R.drawable.checkbox_unselector));
                }
            } else {
                this.holder.iconView.setImageDrawable(FormMultiSelectDialog.this.activity.getResources().getDrawable(R.drawable.checkbox_unselector));
            }

            this.holder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap toggles the string: remove drops its first occurrence if present, and
                    // otherwise it is added. An empty selection always takes the add branch.
                    if (selectedItems != null && selectedItems.size() > 0) {
                        if (FormMultiSelectDialog.this.selectedItems.contains(feedbackType)) {
                            FormMultiSelectDialog.this.selectedItems.remove(feedbackType);
                        } else {
                            FormMultiSelectDialog.this.selectedItems.add(feedbackType);
                        }
                    } else {
                        FormMultiSelectDialog.this.selectedItems.add(feedbackType);
                    }
                    // Rebinding the visible rows makes their icons match the changed selection.
                    MultiSelectAdapter.this.notifyDataSetChanged();
                }
            });
            return view;
        }

        class ItemViewHolder {
            RelativeLayout container;
            FontTextView titleView;
            ImageView iconView;

            ItemViewHolder() {
            }
        }
    }
}
