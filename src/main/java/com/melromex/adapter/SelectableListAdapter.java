/*
 * Shows a searchable list of KeyValue entries, with single or multi selection reported through
 * KeyValueCallback. filteredItems always holds the complete list, while items holds the rows
 * currently shown; ValueFilter rebuilds items from filteredItems and publishes it. Clicks change
 * the selected and actioned flags on the shared KeyValue objects, then call notifyDataSetChanged
 * to redraw. Rows are filled only when mode is 0.
 */
package com.melromex.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.melromex.callbacks.KeyValueCallback;
import com.melromex.callbacks.PositionSelectCallback;
import com.melromex.commons.TrackApplication;
import com.melromex.model.KeyValue;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class SelectableListAdapter extends BaseAdapter implements Filterable {

    /**
     * One field is shared by all rows and overwritten on each getView; it is only valid for the
     * row being bound.
     */
    ItemHolder holder = new ItemHolder();
    private Activity activity;
    /**
     * items is the visible subset and filteredItems is the full list; both start as the same list
     * object.
     */
    private List<KeyValue> items, filteredItems;
    private KeyValueCallback listener;
    private PositionSelectCallback callback;
    /**
     * Any value other than 0 leaves item null, so rows are drawn empty and get no click handler.
     */
    private int mode;
    private boolean multiSelect;
    private ValueFilter filter = new ValueFilter();
    private TrackApplication app;

    public SelectableListAdapter(Activity activity, List<KeyValue> items, KeyValueCallback listener,
                                 int mode, PositionSelectCallback callback, boolean multiSelect) {
        this.activity = activity;
        this.items = items;
        this.filteredItems = items;
        this.listener = listener;
        this.mode = mode;
        this.multiSelect = multiSelect;
        this.callback = callback;
        app = (TrackApplication) activity.getApplication();
    }

    @Override
    public int getCount() {
        // The count follows the visible subset, so it drops as the filter narrows.
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KeyValue item = null;

        if (mode == 0) item = (KeyValue) getItem(position);

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.value_item, null);

            holder = new ItemHolder();
            holder.title = (FontTextView) convertView.findViewById(R.id.tv_title);
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_title);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        if (item != null) {
            holder.title.setText(item.getValue());

            if (item.isSelected()) {
                // Selected text uses the header background colour when the UI config says isBg,
                // and the slider colour otherwise. Either string goes through parseColor and must
                // be a valid colour.
                if (app.getConfig().getUi().isBg()) {
                    holder.title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                } else {
                    holder.title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }
                holder.container.setBackgroundColor(activity.getResources().getColor(R.color.textHint));
            } else {
                holder.title.setTextColor(Color.BLACK);
                holder.container.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }

            final KeyValue finalItem = item;

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (multiSelect) {
                        // Multi-select toggles the item and marks it actioned. Actioned is never
                        // reset here, so an item toggled off stays in the reported list with
                        // selected false.
                        finalItem.setSelected(!finalItem.isSelected());
                        finalItem.setActioned(true);

                        // getActionedItems scans the full list, so the report includes actioned
                        // items hidden by the current filter.
                        if (listener != null) listener.onKeyValuesSelected(getActionedItems());
                    } else {
                        // Single select clears every item in the full list, including ones hidden
                        // by the filter, so only the new one stays selected.
                        for (KeyValue value : filteredItems) {
                            value.setSelected(false);
                        }

                        finalItem.setSelected(true);

                        if (listener != null) listener.onKeyValueSelected(finalItem);
                    }

                    // A redraw is needed because clicks change flags on the objects, not the list
                    // structure.
                    notifyDataSetChanged();
                }

            });
        }
        return convertView;
    }

    /**
     * Both references point at the new list, which drops any filter result. No notify is sent
     * here, so the view redraws only on the next notifyDataSetChanged.
     */
    public void setItems(List<KeyValue> items) {
        this.items = items;
        this.filteredItems = items;
    }

    /**
     * Returns the actioned items in full-list order.
     */
    private List<KeyValue> getActionedItems() {
        List<KeyValue> actioned = new ArrayList<>();

        for (KeyValue value : filteredItems) {
            if (value.isActioned()) actioned.add(value);
        }
        return actioned;
    }

    class ItemHolder {
        FontTextView title;
        LinearLayout container;
    }


    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The match is a case-insensitive substring test. Example: "an" matches "Daniel" and
            // "ANNA". An empty constraint matches every item.
            final String filterPattern = constraint.toString().toLowerCase();
            final FilterResults results = new FilterResults();

            // Filtering always starts from the full list, so going from "an" back to "a" widens
            // the results again.
            final List<KeyValue> list = filteredItems;

            final int count = list.size();
            final ArrayList<KeyValue> nList = new ArrayList<>(count);

            KeyValue filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.getValue().toLowerCase().contains(filterPattern)) {
                    nList.add(filterableString);
                }
            }
            results.values = nList;
            results.count = nList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; swapping items changes what getCount and getItem return.
            items = (ArrayList<KeyValue>) results.values;
            notifyDataSetChanged();

            // The callback receives the number of visible matches. Example: 3 hits gives
            // onPositionSelected(3).
            if (callback != null) callback.onPositionSelected(items.size());
        }
    }

}
