/*
 * Binds a list of LayoutDetails into RecyclerView rows showing a key, a value and an optional icon
 * loaded with Picasso. onCreateViewHolder inflates layout_recycle_item into a
 * LayoutDetailsViewHolder. onBindViewHolder fills it from the item at that position and then hands
 * the adapter-wide listener, action and flag to the holder's bindClick. Every row therefore
 * reports the same action and flag when tapped, whichever row it is.
 */
package com.melromex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.callbacks.FlagCallback;
import com.melromex.model.LayoutDetails;
import com.melromex.trackwick.R;

import java.util.List;

class LayoutDetailsAdapter extends RecyclerView.Adapter<LayoutDetailsViewHolder> {
  private List<LayoutDetails> items;
  private Context context;
  private FlagCallback listener;
  private String action;
  /**
   * A boxed Boolean that may be null; a null value disables row clicks in bindClick.
   */
  private Boolean flag;

  LayoutDetailsAdapter(Context context, List<LayoutDetails> items, FlagCallback listener,
                       String action, Boolean flag) {
    this.items = items;
    this.context = context;
    this.listener = listener;
    this.action = action;
    this.flag = flag;
  }

  @Override
  public void onBindViewHolder(LayoutDetailsViewHolder holder, final int position) {
    holder.keyView.setText(items.get(position).getKey());
    holder.valueView.setText(items.get(position).getValue());

    // A null icon hides the image entirely; GONE also removes its space from the layout.
    if (items.get(position).getIcon() != null) {
      RequestCreator creator =
          Picasso.with(context).load(items.get(position).getIcon());
      // fit() sizes the image to the ImageView's measured bounds, and centerCrop() fills them by
      // trimming the overflow.
      creator.fit();
      creator.centerCrop();
      creator.into((holder).iconView);
      // Tint is applied only when a colour is given; otherwise any previous filter is cleared.
      // Color.parseColor throws on a bad string.
      if (items.get(position).getColor() != null) {
        (holder).iconView.setColorFilter(Color.parseColor(items.get(position).getColor()));
      } else {
        (holder).iconView.clearColorFilter();
      }
      (holder).iconView.setVisibility(View.VISIBLE);
    } else {
      (holder).iconView.setVisibility(View.GONE);
    }
    (holder).bindClick(listener, action, flag);
  }

  @Override
  public LayoutDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // With a null parent, the layout_ attributes on the item root are not applied to the inflated
    // view.
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_recycle_item, null);
    return new LayoutDetailsViewHolder(v);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }
}
