/*
 * Adapts a mixed list for a spinner, showing each item as plain text. itemType decides how an item
 * is read: the value of a KeyValueModel, Interval or IntervalRange, or the String itself. getView
 * builds the closed spinner's text and getDropDownView builds each row of the open list; both
 * create a new TextView on every call. When showHint is set, the first item is drawn in the hint
 * color as a placeholder. Flags passed to the longer constructor control padding and the trailing
 * arrow drawable.
 */
package com.melromex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.melromex.model.Interval;
import com.melromex.model.IntervalRange;
import com.melromex.model.KeyValueModel;
import com.melromex.trackwick.R;

import java.util.List;

public class GenericSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private List<Object> items;
    private Context context;
    /**
     * Every element of items must fit this type, because each row casts it. A value outside 0 to 3
     * leaves the text empty.
     */
    private int itemType;//0 for KeyValueModel, 1 for String, 2 for Interval, 3 for IntervalRange
    private boolean showHint = false;
    private boolean showArrow = false;
    private boolean compactPadding = false;

    /**
     * The short constructor leaves showArrow and compactPadding false, so the closed view gets
     * full padding and the arrow drawable.
     */
    public GenericSpinnerAdapter(List<Object> items, Context context, boolean showHint, int itemType) {
        this.items = items;
        this.context = context;
        this.itemType = itemType;
        this.showHint = showHint;
    }

    public GenericSpinnerAdapter(List<Object> items, Context context, boolean showHint, int itemType, boolean showArrow, boolean compactPadding) {
        this.items = items;
        this.context = context;
        this.itemType = itemType;
        this.showHint = showHint;
        this.showArrow = showArrow;
        this.compactPadding = compactPadding;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh label is built each time.
        TextView label = new TextView(context);
        // Drop-down rows always use the vertical margin on all four sides, whatever compactPadding
        // is set to.
        label.setPadding((int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) context.getResources().getDimension(R.dimen.activity_vertical_margin));
        label.setTextSize(15);
        label.setGravity(Gravity.LEFT);

        if (itemType == 0) {
            label.setText(((KeyValueModel) getItem(position)).getValue());
        } else if (itemType == 1) {
            label.setText((String) getItem(position));
        } else if (itemType == 2) {
            label.setText(((Interval) getItem(position)).getValue());
        } else if (itemType == 3) {
            label.setText(((IntervalRange) getItem(position)).getValue());
        }

        // With showHint, position 0 is greyed in both views. A list starting with "Select" shows
        // that entry in the hint color and the rest in black.
        if (position == 0 && showHint) {
            label.setTextColor(context.getResources().getColor(R.color.textHint));
        } else {
            label.setTextColor(Color.BLACK);
        }
        // Only drop-down rows get an explicit white background.
        label.setBackgroundColor(context.getResources().getColor(R.color.white));

        return label;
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
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.LEFT);
        // Setting compactPadding skips this call, so the TextView keeps its default padding.
        if(!compactPadding) {
            textView.setPadding((int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) context.getResources().getDimension(R.dimen.activity_vertical_margin));
        }
        textView.setTextSize(15);

        // The arrow is drawn at the end when showArrow is false, so passing true leaves it out.
        if(!showArrow) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_circuler_arrow, 0);
        }

        if (itemType == 0) {
            textView.setText(((KeyValueModel) getItem(position)).getValue());
        } else if (itemType == 1) {
            textView.setText((String) getItem(position));
        } else if (itemType == 2) {
            textView.setText(((Interval) getItem(position)).getValue());
        } else if (itemType == 3) {
            textView.setText(((IntervalRange) getItem(position)).getValue());
        }

        if (position == 0 && showHint) {
            textView.setTextColor(context.getResources().getColor(R.color.textHint));
        } else {
            textView.setTextColor(Color.BLACK);
        }

        return textView;
    }
}
