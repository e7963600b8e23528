/*
 * Supplies spinner rows whose text comes from a list of mixed objects, with dropDownType choosing
 * how each item is turned into a label. getView builds the collapsed spinner face and
 * getDropDownView builds each open-list row, and both get their text from getLabel. Row 0 is drawn
 * in the hint colour and every other row in black, so the first item works as a placeholder
 * prompt. Every call builds a new FontTextView and ignores convertView.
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

import com.melromex.commons.AppUtils;
import com.melromex.model.KeyValueModel;
import com.melromex.model.LeaveType;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.List;

/**
 * items, context and dropDownType are set once in the constructor, and getLabel reads them on
 * every bind.
 */
public class DropDownAdapter extends BaseAdapter implements SpinnerAdapter {

  private List<Object> items;
  private Context context;
  private String dropDownType;

  public DropDownAdapter(Context context, List<Object> items, String dropDownType) {
    this.items = items;
    this.context = context;
    this.dropDownType = dropDownType;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // convertView is not reused, so each open-list row is a fresh view.
    TextView view = new FontTextView(context);

    // The same dimension is applied to all four sides; the int cast drops the fraction, so 16.8px
    // becomes 16.
    view.setPadding(
            (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
            (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
            (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
            (int) context.getResources().getDimension(R.dimen.activity_vertical_margin));
    view.setTextSize(15f);
    view.setGravity(Gravity.LEFT);
    view.setText(getLabel(position));

    // Position 0 is treated as a hint, whatever item sits there.
    if (position == 0) {
      view.setTextColor(context.getResources().getColor(R.color.textHint));
    } else {
      view.setTextColor(Color.BLACK);
    }

    view.setBackgroundColor(context.getResources().getColor(R.color.white));

    return view;
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is the position, so ids are not stable if the list is reordered.
    return position;
  }

  @Override
  public View getView(int position, final View convertView, final ViewGroup parent) {
    // The collapsed view has no padding or background and relies on the spinner's own frame.
    TextView view = new FontTextView(context);
    view.setGravity(Gravity.LEFT);
    view.setTextSize(15f);
    view.setText(getLabel(position));

    if (position == 0) {
      view.setTextColor(context.getResources().getColor(R.color.textHint));
    } else {
      view.setTextColor(Color.BLACK);
    }

    return view;
  }

  /**
   * Each item must match the class its type expects, or the cast throws ClassCastException.
   * Example: with "DROP_DOWN_APPLY_LEAVE" a String in items fails, while with "TAG_CLASS" a String
   * is returned as-is.
   */
  private String getLabel(int position) {
    // An empty or unknown type gives null, which a TextView shows as empty text.
    if (AppUtils.isNotEmpty(dropDownType)) {
      switch (dropDownType) {
        case "TAG_CLASS":
          return (String) items.get(position);
        case "DROP_DOWN_APPLY_LEAVE":
          return ((LeaveType) items.get(position)).getName();
        case "DROP_DOWN_FORM_LIST":
        case "DROP_DOWN_MANPOWER_BLOOD_G":
        case "DROP_DOWN_TAGS":
          return (String) items.get(position);
        case "DROP_DOWN_MAN_GENDER":
          // KeyValueModel shows its value rather than its key.
          return ((KeyValueModel) items.get(position)).getValue();
        default:
          return null;
      }
    }
    return null;
  }
}
