/*
 * Shows the values of an insertion-ordered string map as spinner rows, mapping a row position to a
 * value through a key array captured at construction. The first entry is drawn in the hint colour
 * and the rest in black, at a fixed text size of 15. The closed view always carries a down arrow
 * on the right, and the dropdown rows get a white background.
 */
package com.melromex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.LinkedHashMap;

public class MapSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context context;
    /**
     * The empty default map is replaced by the constructor's argument.
     */
    private LinkedHashMap<String, String> valuesByKey = new LinkedHashMap<String, String>();
    private String[] keys;

    public MapSpinnerAdapter(LinkedHashMap<String, String> valuesByKey, Context context) {
        this.valuesByKey = valuesByKey;
        // Copies the keys in the map's insertion order, so position n is the n-th inserted key.
        this.keys = valuesByKey.keySet().toArray(new String[valuesByKey.size()]);
        this.context = context;
    }

    @Override
    public int getCount() {

        return valuesByKey.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        String key = keys[position];
        // Values must be non-null, since toString is called on the looked-up value.
        String value = getItem(position).toString();

        FontTextView view = new FontTextView(context);
        // Both views pad all four sides by activity_vertical_margin, truncated from float pixels
        // to int.
        view.setPadding((int)context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int)context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int)context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int)context.getResources().getDimension(R.dimen.activity_vertical_margin));
        view.setTextSize(15);
        view.setGravity(Gravity.LEFT);
        view.setText(value);
        // the first entry acts as the hint
        if(position == 0){
            view.setTextColor(this.context.getResources().getColor(R.color.textHint));
        }else{
            view.setTextColor(Color.BLACK);
        }

        view.setBackgroundColor(this.context.getResources().getColor(R.color.white));

        return view;
    }

    @Override
    public Object getItem(int position) {
        // Example: for a map inserted as k0→Choose then k1→Apple, position 1 gives keys[1] = k1
        // and returns Apple.
        return valuesByKey.get(keys[position]);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position; keys are not used as ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String key = keys[position];
        String value = getItem(position).toString();

        FontTextView view = new FontTextView(context);
        view.setGravity(Gravity.LEFT);
        view.setPadding((int)context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int)context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int)context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int)context.getResources().getDimension(R.dimen.activity_vertical_margin));
        view.setTextSize(15);
        // Unlike the dropdown rows, the collapsed view always shows the arrow on its right side.
        view.setCompoundDrawablesWithIntrinsicBounds (0,0, R.drawable.down_circuler_arrow,0);
        view.setText(value);
        // Same rule as the dropdown: row 0 is the hint entry.
        if(position == 0){
            view.setTextColor(this.context.getResources().getColor(R.color.textHint));
        }else{
            view.setTextColor(Color.BLACK);
        }

        return view;
    }
}
