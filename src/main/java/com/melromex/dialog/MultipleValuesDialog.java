/*
 * Full-screen dialog for picking any number of KeyValue entries from a searchable list and handing
 * the picked ones to a ListSelectListener. The constructor copies the values into allValues and
 * filteredValues, clears each entry's selected flag and keeps the preselected keys. onCreate then
 * marks the entries whose key matches and builds the list. Both lists hold the same KeyValue
 * objects, so toggling a row through the adapter changes the entry seen in allValues. Typing runs
 * the adapter's filter, which rebuilds filteredValues from allValues. The done button reports the
 * selected entries from allValues, so selections hidden by a search are still returned.
 */
package com.melromex.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melromex.BaseActivity;
import com.melromex.commons.TrackApplication;
import com.melromex.commons.AppUtils;
import com.melromex.network.listener.ListSelectListener;
import com.melromex.model.KeyValue;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class MultipleValuesDialog extends FullScreenDialog {
    private BaseActivity activity;
    private TrackApplication app;
    /**
     * Full list in its original order; the filter reads from it and done scans it, and it is never
     * reassigned after construction.
     */
    private List<KeyValue> allValues;
    /**
     * Rows the adapter shows; it starts with every value and is replaced by each filter result, so
     * it is always some subset of allValues in the same order.
     */
    private List<KeyValue> filteredValues;
    private ListSelectListener listener;
    private FontEditTextView searchField;

    /**
     * Keys to preselect, copied from semifinal; onCreate reads them once, comparing with equals,
     * so matching is case-sensitive.
     */
    private List<String> selectedKeys;
    private View errorLayout;
    private TextView errorText;
    private ValueListAdapter adapter;

    private MultipleValuesDialog self = this;
    /**
     * Its value becomes the title and its key is passed back with the result; onCreate and the
     * done button both read it, so it must not be null.
     */
    private KeyValue selectedValue;

    /**
     * context must be a BaseActivity; values or semifinal may be null or empty, which leaves the
     * list empty or nothing preselected.
     */
    public MultipleValuesDialog(Context context, List<KeyValue> values, List<String> semifinal, ListSelectListener listener, KeyValue selectedValue) {
        super(context);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity = (BaseActivity) context;
        app = (TrackApplication) activity.getApplication();
        filteredValues = new ArrayList<>();

        allValues = new ArrayList<KeyValue>();
        selectedKeys = new ArrayList<String>();
        if (values != null && !values.isEmpty()) {
            for (KeyValue keyValue : values) {
                // Clears any selected flag already on these passed-in objects, so only the keys in
                // semifinal decide what starts selected.
                keyValue.setSelected(false);
            }
            filteredValues.addAll(values);
            allValues.addAll(values);
        }


        if (semifinal != null && !semifinal.isEmpty()) {
            selectedKeys.addAll(semifinal);
        }
        this.listener = listener;
        this.selectedValue = selectedValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.dialog_multiple_values);
        RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.rl_search);
        searchField = (FontEditTextView) findViewById(R.id.et_search);

        ImageView back = (ImageView) findViewById(R.id.iv_back_btn);
        back.setVisibility(View.VISIBLE);
        back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        findViewById(R.id.btnHome).setVisibility(View.GONE);
        ImageView search = (ImageView) findViewById(R.id.search);
        ImageView reset = (ImageView) findViewById(R.id.reset);

        View headerLayout = findViewById(R.id.header_layout);
        ImageView home = (ImageView) findViewById(R.id.btnHome);
        ImageView done = (ImageView) findViewById(R.id.iv_done);
        done.setVisibility(View.VISIBLE);
        AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);

        TextView title = (TextView) findViewById(com.facebook.stetho.R.id.title);
        title.setText(selectedValue.getValue());
        AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getTitle(), title);
        findViewById(R.id.header_home_logo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });

        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.GONE);
        errorText = (TextView) findViewById(R.id.error_message);
        errorText.setTextColor(TrackApplication.errorTextColor);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_loader);
        progressBar.setVisibility(View.GONE);

        ListView msListView = (ListView) findViewById(R.id.lv_list);
        // mark the values whose keys were passed in as selected
        if (selectedKeys != null && !selectedKeys.isEmpty() && !filteredValues.isEmpty()) {
            // Each key marks at most the first entry with an equal key, and a key with no match is
            // ignored; for keys ["b"] over entries a, b, b only the first b is marked.
            for (String key : selectedKeys) {
                for (KeyValue keyValue : filteredValues) {
                    if (key.equals(keyValue.getKey())) {
                        keyValue.setSelected(true);
                        break;
                    }
                }
            }
        }
        // With no entries no adapter is created, the search bar is hidden and the no-data message
        // is shown instead of the list.
        if (filteredValues != null && !filteredValues.isEmpty()) {
            msListView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            adapter = new ValueListAdapter();
            msListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            msListView.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            showError(AppUtils.localize(activity, activity.getResources().getString(R.string.no_data_found)));
        }
        done.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        home.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        if (app.getConfig().getUi().isBg())
            searchField.setBackground(AppUtils.createInputBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
        else
            searchField.setBackground(AppUtils.createInputBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));

        // on click of done button, the selected values are passed to the listener
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a listener the click does nothing and the dialog stays open.
                if (listener != null) {
                    List<KeyValue> vals = new ArrayList<KeyValue>();
                    // Scans allValues rather than the visible rows, so entries picked before a
                    // search narrowed the list are still returned, in their original order.
                    for (KeyValue keyValue : allValues) {
                        if (keyValue.isSelected())
                            vals.add(keyValue);
                    }
                    // The picked entries, possibly an empty list, go out together with the key of
                    // selectedValue.
                    listener.onListSelected(vals, selectedValue.getKey());
                    dismiss();
                }
            }
        });


        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }


            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Filter runs the matching off the UI thread, so the list updates after this
                // returns; an empty string matches every entry and restores the full list.
                adapter.getFilter().filter(s.toString());
                // The search icon shows only while the field is empty and the reset icon only
                // while it has text.
                if (s.length() == 0) {
                    reset.setVisibility(View.GONE);
                    search.setVisibility(View.VISIBLE);
                } else {
                    reset.setVisibility(View.VISIBLE);
                    search.setVisibility(View.GONE);
                }

            }
        });


        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which refilters to the full list and
                // swaps the icons back.
                searchField.setText("");
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            }
        });


        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // hide the keyboard when the done action of the search field is pressed
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other actions return false so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Only shows the message; callers hide errorLayout themselves when rows exist.
     */
    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    /**
     * Adapter over filteredValues whose rows toggle selection in place on the shared KeyValue
     * objects.
     */
    public class ValueListAdapter extends BaseAdapter implements Filterable {

        /**
         * Reassigned on every getView call, so it carries no state from one row to the next.
         */
        ViewHolder holder = new ViewHolder();

        class ViewHolder {
            FontTextView titleView;
            RelativeLayout container;
            ImageView checkIcon;
        }


        @Override
        public int getCount() {
            return filteredValues.size();

        }


        private ValueFilter valueFilter = new ValueFilter();


        @Override
        public Filter getFilter() {
            return valueFilter;
        }


        private class ValueFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query and each entry's value are both lowercased, giving a case-insensitive
                // substring match; query "APP" matches values Apple and Pineapple but not Berry.
                constraint = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                // Each query starts again from allValues, so a new query does not depend on the
                // previous result.
                final List<KeyValue> list = allValues;
                int count = list.size();

                final List<KeyValue> nlist = new ArrayList<>(
                        count);

                String filterableString;
                for (int i = 0; i < count; i++) {
                    KeyValue filterableKeyvalopc = list.get(i);

                    filterableString = filterableKeyvalopc.getValue();

                    if (filterableString.toLowerCase().contains(constraint)) {

                        nlist.add(filterableKeyvalopc);
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
                return results;
            }


            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Called on the UI thread after performFiltering; swaps in the new rows and shows
                // the no-data message when nothing matched.
                filteredValues = (ArrayList<KeyValue>) results.values;
                notifyDataSetChanged();
                if (filteredValues.size() == 0) {
                    showError(AppUtils.localize(activity, activity.getResources().getString(R.string.no_data_found)));

                } else {
                    errorLayout.setVisibility(View.GONE);
                }
            }


        }

        @Override
        public KeyValue getItem(int position) {
            return filteredValues.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Ids are positions in the current filtered list, so the same entry can get a
            // different id after a search.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final KeyValue item = getItem(position);
            // Rows are recycled: a row is inflated and its views cached in its tag only when no
            // convertView is offered.
            if (convertView == null) {

                convertView = activity.getLayoutInflater().inflate(
                        R.layout.task_filter_items, null);
                holder = new ViewHolder();
                holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_container);
                holder.titleView = (FontTextView) convertView.findViewById(R.id.tv_title);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_selected);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.titleView.setText(item.getValue());
            // The icon is set on every bind because a recycled row may still show the previous
            // entry's state.
            if (item.isSelected()) {
                holder.checkIcon.setImageDrawable(activity.getResources()
                        .getDrawable(R.drawable.selected));
            } else {

                holder.checkIcon.setImageDrawable(activity.getResources()
                        .getDrawable(R.drawable.checkbox_unselector));
            }
            // The listener is replaced on every bind so it always refers to the entry now shown at
            // this position.
            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips the shared entry's flag, which done later reads through allValues;
                    // notifyDataSetChanged redraws the check icons.
                    if (!item.isSelected()) {
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

    }
}
