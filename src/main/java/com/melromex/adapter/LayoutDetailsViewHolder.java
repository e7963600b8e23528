/*
 * Caches the key, value and icon views of a layout_recycle_item row so LayoutDetailsAdapter can
 * fill them without repeated lookups. bindClick wires a tap on the whole row to the FlagCallback
 * with the given action and flag. The views are looked up once in the constructor.
 */
package com.melromex.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.callbacks.FlagCallback;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

public class LayoutDetailsViewHolder extends RecyclerView.ViewHolder {
  FontTextView keyView;
  FontTextView valueView;
  ImageView iconView;

  LayoutDetailsViewHolder(View v) {
    super(v);
    keyView = ((FontTextView) v.findViewById(R.id.tv_key));
    valueView = ((FontTextView) v.findViewById(R.id.tv_value));
    iconView = (ImageView) v.findViewById(R.id.iv_icon);
  }

  /**
   * Setting a new listener on every bind replaces the old one, so recycled rows never stack
   * clicks. listener must be non-null whenever action and flag are both set.
   */
  void bindClick(FlagCallback listener, String action, Boolean flag) {
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (action != null && flag != null) {
          listener.onFlagChanged(action, flag);
        }
      }
    });
  }
}
