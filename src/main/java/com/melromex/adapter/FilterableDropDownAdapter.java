/*
 * Supplies a filterable drop-down whose entries may be Strings, LeaveType, Customer or TaskType
 * objects, with dropDownType deciding how each entry is cast and turned into text. The Filter
 * matches typed text case-insensitively against a full copy of the starting entries, then swaps
 * the matches into the ArrayAdapter. getView labels the shown entries through getLabel. When a
 * search finds nothing, the shown list stays as it was and the StringInputCallback receives the
 * dropDownType instead.
 */
package com.melromex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.melromex.callbacks.StringInputCallback;
import com.melromex.commons.AppUtils;
import com.melromex.model.Customer;
import com.melromex.model.LeaveType;
import com.melromex.model.TaskType;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class FilterableDropDownAdapter extends ArrayAdapter<Object> {

    private List<Object> items;
    private List<Object> allItems;
    private List<Object> filteredItems;
    /**
     * Picks the cast and the label field for every entry. All entries must be of the matching
     * type, because each branch casts without checking.
     */
    private String dropDownType;
    private StringInputCallback filterListener;
    private Context context;

    public FilterableDropDownAdapter(Context context, int resource, int textViewResourceId,
                                     List<Object> items, String dropDownType, StringInputCallback filterListener) {
        super(context, resource, textViewResourceId, items);
        this.context = context;
        // This is the same list object passed to ArrayAdapter, so the clear() and add() calls in
        // publishResults change it too. As a result, getLabel indexes whatever entries are shown
        // now.
        this.items = items;
        // A separate copy of the starting entries that every search runs against. Because of it,
        // narrowing and then widening the query brings back entries already removed from the shown
        // list.
        this.allItems = new ArrayList<>(items);
        this.filteredItems = new ArrayList<>();
        this.dropDownType = dropDownType;
        this.filterListener = filterListener;
    }

    @Override
    public Filter getFilter() {
        // Returns the single shared filter instance, so repeated searches reuse the same
        // filteredItems field.
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when none is recycled. A recycled view is kept as it is and only
        // restyled and relabelled.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(
                        R.layout.text_view, parent, false);
            }
        }

        FontTextView textView = (FontTextView) convertView.findViewById(R.id.tv_title);
        // Size and padding are reapplied on each bind. getDimension returns pixels as a float,
        // which is truncated to int here, and the same margin is used on all four sides.
        textView.setTextSize(15);
        textView.setPadding((int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) context.getResources().getDimension(R.dimen.activity_vertical_margin));

        textView.setText(getLabel(position));
        return convertView;
    }

    /**
     * "TAG_CLASS" items are Strings, labelled, searched and converted like the other String types.
     */
    private String getLabel(int position) {
        // A null or empty dropDownType, or a value not listed below, yields a null label.
        if (AppUtils.isNotEmpty(dropDownType)) {
            switch (dropDownType) {
                case "DROP_DOWN_FORM_LIST":
                case "DROP_DOWN_MANPOWER_BLOOD_G":
                case "TAG_CLASS":
                case "DROP_DOWN_TAGS":
                    return (String) items.get(position);
                case "DROP_DOWN_APPLY_LEAVE":
                    return ((LeaveType) items.get(position)).getName();
                case "DROP_DOWN_CUSTOMER":
                    return ((Customer) items.get(position)).getName();
                case "DROP_DOWN_TASK_TYPE": {
                    return ((TaskType) items.get(position)).getTitle();
                }
            }
        }
        return null;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the main thread, so
     * only publishResults changes the adapter's contents.
     */
    private Filter filter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Gives the text the input shows once a suggestion is picked, using the same per-type
            // field as getLabel. A type not listed here yields null.
            if (dropDownType.equals("DROP_DOWN_APPLY_LEAVE")) {
                return ((LeaveType) resultValue).getName();
            } else if (dropDownType.equals("DROP_DOWN_FORM_LIST")
                    || dropDownType.equals("DROP_DOWN_MANPOWER_BLOOD_G")
                    || dropDownType.equals("DROP_DOWN_TAGS")
                    || dropDownType.equals("TAG_CLASS")) {
                return (String) resultValue;
            } else if (dropDownType.equals("DROP_DOWN_CUSTOMER")) {
                return ((Customer) resultValue).getName();
            } else if (dropDownType.equals("DROP_DOWN_TASK_TYPE")) {
                return ((TaskType) resultValue).getTitle();
            }
            return null;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // A fresh list is created for each run, so results already passed to publishResults
            // are not changed by a later search.
            filteredItems = new ArrayList<>();
            FilterResults filterResults = new FilterResults();
            // Matching is a case-insensitive substring test: typing "ab" keeps "Cab" because "cab"
            // contains "ab". A dropDownType not listed below matches nothing, which gives a count
            // of 0.
            if (constraint != null) {
                for (Object item : allItems) {
                    if (dropDownType.equals("DROP_DOWN_APPLY_LEAVE")) {
                        if (((LeaveType) item).getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredItems.add(item);
                        }
                    } else if (dropDownType.equals("DROP_DOWN_FORM_LIST")
                            || dropDownType.equals("DROP_DOWN_MANPOWER_BLOOD_G")
                            || dropDownType.equals("DROP_DOWN_TAGS")
                            || dropDownType.equals("TAG_CLASS")) {
                        if (((String) item).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredItems.add(item);
                        }
                    } else if (dropDownType.equals("DROP_DOWN_CUSTOMER")) {
                        if (((Customer) item).getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredItems.add(item);
                        }
                    } else if (dropDownType.equals("DROP_DOWN_TASK_TYPE")) {
                        if (((TaskType) item).getTitle().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredItems.add(item);
                        }
                    }
                }
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
            } else {
                // With no constraint, every starting entry is returned, so clearing the query
                // restores the full list.
                filteredItems = allItems;
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Object> localFilteredItems = (ArrayList<Object>) results.values;
            // A search with no match keeps the current entries instead of emptying the list, and
            // tells the callback which drop-down found nothing. A search with matches replaces the
            // shown entries with the results, in the order of allItems.
            if (results.count > 0) {
                clear();
                for (Object item : localFilteredItems) {
                    add(item);
                    notifyDataSetChanged();
                }
            } else if (filterListener != null) {
                filterListener.onStringEntered(dropDownType);
            }
        }
    };

}
