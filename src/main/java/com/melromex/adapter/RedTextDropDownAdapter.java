/*
 * Provides a filterable drop-down whose entries are Strings, LeaveType, Customer or TaskType
 * objects, with dropDownType deciding how each is cast and labelled. Each entry is drawn as a new
 * right-aligned red TextView rather than an inflated layout. The Filter searches a full copy of
 * the starting entries case-insensitively and replaces the adapter's contents with the matches. On
 * an empty result it leaves the list alone and passes dropDownType to the StringInputCallback.
 */
package com.melromex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.melromex.callbacks.StringInputCallback;
import com.melromex.commons.AppUtils;
import com.melromex.model.Customer;
import com.melromex.model.LeaveType;
import com.melromex.model.TaskType;

import java.util.ArrayList;
import java.util.List;

public class RedTextDropDownAdapter extends ArrayAdapter<Object> {

    private List<Object> items;
    private List<Object> allItems;
    private List<Object> filteredItems;
    private String dropDownType;
    private StringInputCallback filterListener;
    private Context context;

    public RedTextDropDownAdapter(Context context, int resource, int textViewResourceId,
                                  List<Object> items, String dropDownType, StringInputCallback filterListener) {
        super(context, resource, textViewResourceId, items);
        this.context = context;
        // This is the same list object handed to ArrayAdapter, so the clear() and add() calls in
        // publishResults change it, and getLabel reads the entries shown now.
        this.items = items;
        // An independent copy that every search runs against, so entries filtered out of the shown
        // list can return when the query widens.
        this.allItems = new ArrayList<>(items);
        this.filteredItems = new ArrayList<>();
        this.dropDownType = dropDownType;
        this.filterListener = filterListener;
    }

    @Override
    public Filter getFilter() {
        // Returns the single filter instance, which is shared across searches.
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call and convertView is never reused, so nothing
        // carries over from an earlier row. Gravity.END aligns the text to the end edge.
        TextView label = new TextView(context);

        label.setText(getLabel(position));
        label.setGravity(Gravity.END);
        label.setTextColor(Color.parseColor("#FF0000"));
        return label;
    }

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

    private Filter filter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Supplies the text shown once a suggestion is chosen, using the same field as
            // getLabel; a type not listed here yields null.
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

            // Each run starts a new result list rather than reusing the one returned last time.
            filteredItems = new ArrayList<>();
            FilterResults filterResults = new FilterResults();
            // The test is a case-insensitive substring check: typing "SICK" keeps a LeaveType
            // named "Sick leave". A dropDownType not listed below matches nothing.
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
                // A null constraint returns every starting entry, which restores the full list.
                filteredItems = allItems;
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Object> localFilteredItems = (ArrayList<Object>) results.values;
            // With matches, the shown entries are replaced by the results. With none, the list is
            // left unchanged and the callback receives dropDownType, so the caller can react to an
            // empty search.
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
