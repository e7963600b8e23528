/*
 * Supplies spinner rows from mixed objects in the same way as DropDownAdapter, with type choosing
 * how each item becomes a label in getLabel. The difference is that showHint decides whether row 0
 * gets the hint colour, so lists with no prompt entry can show their first item in black. The
 * collapsed face from getView is right-aligned at 14sp with no padding. Open-list rows from
 * getDropDownView are left-aligned at 15sp on a white, padded background.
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

public class DropDownFlagAdapter extends BaseAdapter implements SpinnerAdapter {

  private List<Object> items;
  private Context context;
  private String type;
  /**
   * When false, every row, including position 0, is drawn in black.
   */
  private boolean showHint;

  public DropDownFlagAdapter(Context context, List<Object> items, String type, boolean showHint) {
    this.items = items;
    this.context = context;
    this.type = type;
    this.showHint = showHint;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // convertView is ignored, so each open row is a new view.
    TextView view = new FontTextView(context);

    view.setPadding(
            (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
            (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
            (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
            (int) context.getResources().getDimension(R.dimen.activity_vertical_margin));
    view.setTextSize(15f);
    view.setGravity(Gravity.LEFT);
    view.setText(getLabel(position));

    // Both conditions are needed: with showHint false, item 0 is a normal selectable entry and is
    // coloured like the rest.
    if (position == 0 && showHint) {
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
    return position;
  }

  @Override
  public View getView(int position, final View convertView, final ViewGroup parent) {
    TextView view = new FontTextView(context);
    // The closed face is right-aligned and slightly smaller than the open rows (14sp against
    // 15sp).
    view.setGravity(Gravity.RIGHT);
    view.setTextSize(14f);
    view.setText(getLabel(position));

    if (position == 0 && showHint) {
      view.setTextColor(context.getResources().getColor(R.color.textHint));
    } else {
      view.setTextColor(Color.BLACK);
    }

    return view;
  }

  /**
   * Returns null for an empty or unknown type. Items must match the class their type expects, or
   * the cast throws ClassCastException.
   */
  private String getLabel(int position) {
    if (AppUtils.isNotEmpty(type)) {
      switch (type) {
        case "TAG_CLASS":
          return (String) items.get(position);
        case "DROP_DOWN_APPLY_LEAVE":
          return ((LeaveType) items.get(position)).getName();
        case "DROP_DOWN_FORM_LIST":
        case "DROP_DOWN_MANPOWER_BLOOD_G":
        case "DROP_DOWN_TAGS":
          return (String) items.get(position);
        case "DROP_DOWN_MAN_GENDER":
          // For gender lists the shown text is the model's value, not its key.
          return ((KeyValueModel) items.get(position)).getValue();
        default:
          return null;
      }
    }
    return null;
  }
}
