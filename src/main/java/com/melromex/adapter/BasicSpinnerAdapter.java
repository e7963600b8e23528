/*
 * Shows a list of model objects as one-line text rows in a spinner. An integer item type chosen at
 * construction decides which model class each element is cast to and which of its getters supplies
 * the row text. getView builds the closed spinner's face and getDropDownView builds each open-list
 * row. Both build a fresh FontTextView on every call. Both colour position 0 with the hint colour,
 * unless black text is forced. For item type 11, a per-item selected flag also turns a row to the
 * hint colour.
 */
package com.melromex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.melromex.model.DocTypeSearch;
import com.melromex.model.FormFieldType;
import com.melromex.model.Interval;
import com.melromex.model.IntervalRange;
import com.melromex.model.KeyValue;
import com.melromex.model.LeaveHolidayFilter;
import com.melromex.model.Role;
import com.melromex.model.TagList;
import com.melromex.model.TicketStatus;
import com.melromex.model.UserRole;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.List;

/**
 * Row content comes from getItem, so the items list must hold objects of the class that matches
 * itemType at every position.
 */
public class BasicSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context context;
    /**
     * Default size passed to setTextSize in both views; the constructor always replaces it with
     * its argument.
     */
    private int textSize = 15;
    /**
     * Applied only to the closed view; dropdown rows are always left-aligned.
     */
    private int gravity = Gravity.LEFT;
    /**
     * When false, getView adds the down-arrow drawable on the right of the text.
     */
    private boolean hideArrow = false;
    /**
     * When true, position 0 loses its hint colour and is drawn black like the others, except in
     * the item type 11 branch, which recolours afterwards. This constructor never sets it, so it
     * stays false here.
     */
    private boolean forceBlackText = false;
    /**
     * Read only by getView to add padding; this constructor leaves it false.
     */
    private boolean paddingEnabled = false;
    private List<Object> items;
    // selects which model class the items hold
    private int itemType;

    /**
     * Sets the list, item type, arrow visibility, text size and gravity; forceBlackText and
     * paddingEnabled keep their field defaults.
     */
    public BasicSpinnerAdapter(List<Object> items, Context context, int itemType, boolean hideArrow,
                               int textSize, int gravity) {
        this.items = items;
        this.context = context;
        this.itemType = itemType;
        this.textSize = textSize;
        this.gravity = gravity;
        this.hideArrow = hideArrow;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Each call creates a new view instead of reusing convertView, so every dropdown row gets
        // a fresh set of padding, size, colour and text.
        FontTextView view = new FontTextView(context);
        // getDimension returns pixels as a float, and the int cast drops the fraction, so a margin
        // of 16.5px becomes 16px on all four sides.
        view.setPadding((int)context.getResources().getDimension(R.dimen.fab_margin),
                (int)context.getResources().getDimension(R.dimen.fab_margin),
                (int)context.getResources().getDimension(R.dimen.fab_margin),
                (int)context.getResources().getDimension(R.dimen.fab_margin));
        view.setTextSize(textSize);
        view.setGravity(Gravity.LEFT);

        // Position 0 is treated as the hint entry: it takes the hint colour and every later row
        // takes black. Forcing black text removes that difference.
        if(!forceBlackText){
            if(position == 0){
                view.setTextColor(this.context.getResources().getColor(R.color.textHint));
            }else{
                view.setTextColor(Color.BLACK);
            }
        }else{
            view.setTextColor(Color.BLACK);
        }


        // Dispatches on itemType: each branch casts the item and reads one text getter. A
        // mismatched element throws ClassCastException. Any itemType outside 0 to 11 leaves the
        // row without text.
        if (itemType == 0) {
            Role i = (Role) getItem(position);
            view.setText(i.getTitle());
        } else if (itemType == 1) {
            UserRole i = (UserRole) getItem(position);
            view.setText(i.getTitle());
        } else if (itemType == 2) {
            TicketStatus i = (TicketStatus) getItem(position);
            view.setText(i.getStatus());
        } else if (itemType == 3) {
            Interval i = (Interval) getItem(position);
            view.setText(i.getValue());
        } else if (itemType == 4) {
            IntervalRange i = (IntervalRange) getItem(position);
            view.setText(i.getValue());
        } else if (itemType == 5) {
            KeyValue i = (KeyValue) getItem(position);
            view.setText(i.getValue());
        } else if (itemType == 6) {
            String i = (String) getItem(position);
            view.setText(i);
        } else if (itemType == 7) {
            LeaveHolidayFilter i = (LeaveHolidayFilter) getItem(position);
            view.setText(i.getName());
        } else if (itemType == 8) {
            TagList i = (TagList) getItem(position);
            view.setText(i.getName());
        } else if (itemType == 9) {
            DocTypeSearch i = (DocTypeSearch) getItem(position);
            view.setText(i.getValue());
        }else if (itemType == 10) {
            FormFieldType i = (FormFieldType) getItem(position);
            view.setText(i.getValue());
        }
        else if (itemType == 11) {
        // Runs after the general colour rule, so it overrides it. A row is black only when it is
        // past position 0 and not selected. For example, position 2 with isSelected true gets the
        // hint colour, while position 2 unselected gets black.
        KeyValue i = (KeyValue) getItem(position);
        view.setText(i.getValue());
        if(!i.isSelected() && position != 0) {
            view.setTextColor(Color.BLACK);
        } else {
            view.setTextColor(this.context.getResources().getColor(R.color.textHint));
        }
    }

        // Gives dropdown rows an explicit white background; the closed view gets none.
        view.setBackgroundColor(this.context.getResources().getColor(R.color.white));


        return view;
    }

    @Override
    public Object getItem(int position) {
        // Passes the position straight to the list, so an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        FontTextView view = new FontTextView(context);
        // Unlike dropdown rows, the closed view uses the gravity passed to the constructor.
        view.setGravity(gravity);
        if(paddingEnabled) {
            view.setPadding((int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                    (int) context.getResources().getDimension(R.dimen.activity_vertical_margin));
        }
        view.setTextSize(textSize);
        if(!hideArrow) {
            // The four slots are left, top, right and bottom, so the arrow sits to the right of
            // the text, separated by the spinner_drawable_padding dimension.
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_circuler_arrow, 0);
            view.setCompoundDrawablePadding((int)context.getResources().getDimension(R.dimen.spinner_drawable_padding));

        }
        if(!forceBlackText){
            if(position == 0){
                view.setTextColor(this.context.getResources().getColor(R.color.textHint));
            }else{
                view.setTextColor(Color.BLACK);
            }
        }else{
            view.setTextColor(Color.BLACK);
        }
        // Uses the same itemType-to-getter mapping as the dropdown, so the closed spinner shows
        // the same text as the chosen row.
        if (itemType == 0) {
            Role i = (Role) getItem(position);
            view.setText(i.getTitle());
        } else if (itemType == 1) {
            UserRole i = (UserRole) getItem(position);
            view.setText(i.getTitle());
        } else if (itemType == 2) {
            TicketStatus i = (TicketStatus) getItem(position);
            view.setText(i.getStatus());
        } else if (itemType == 3) {
            Interval i = (Interval) getItem(position);
            view.setText(i.getValue());
        } else if (itemType == 4) {
            IntervalRange i = (IntervalRange) getItem(position);
            view.setText(i.getValue());
        } else if (itemType == 5) {
            KeyValue i = (KeyValue) getItem(position);
            view.setText(i.getValue());
        } else if (itemType == 6) {
            String i = (String) getItem(position);
            view.setText(i);
        } else if (itemType == 7) {
            LeaveHolidayFilter i = (LeaveHolidayFilter) getItem(position);
            view.setText(i.getName());
        } else if (itemType == 8) {
            TagList i = (TagList) getItem(position);
            view.setText(i.getName());
        } else if (itemType == 9) {
            DocTypeSearch i = (DocTypeSearch) getItem(position);
            view.setText(i.getValue());
        }else if (itemType == 10) {
            FormFieldType i = (FormFieldType) getItem(position);
            view.setText(i.getValue());
        }
        else if (itemType == 11) {
        KeyValue i = (KeyValue) getItem(position);
        view.setText(i.getValue());
        // Selected items and position 0 show in the hint colour even in the collapsed view.
        if(!i.isSelected() && position != 0) {
            view.setTextColor(Color.BLACK);
        } else {
            view.setTextColor(this.context.getResources().getColor(R.color.textHint));
        }
    }

        return view;
    }
}
