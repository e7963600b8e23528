/*
 * Backs a spinner with plain strings shown as padded FontTextViews for both the closed face and
 * the open rows. highlightFirst is always true from the constructor, so item 0 always takes the
 * hint colour as a prompt and all others are black. Each view is built fresh on every call.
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

import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.List;

public class StringSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private List<String> items;
	private Context context;
	/**
	 * Set to true in the constructor and never changed, so position 0 is always drawn as a hint.
	 */
	private boolean highlightFirst;

	public StringSpinnerAdapter(List<String> items, Context context) {
		this.items = items;
		this.context = context;
		this.highlightFirst = true;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every open-list row is a new view.
		TextView view = new FontTextView(context);

		view.setPadding(
				(int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
				(int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
				(int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
				(int) context.getResources().getDimension(R.dimen.activity_vertical_margin));
		view.setTextSize(15f);
		view.setGravity(Gravity.LEFT);
		// Strings are shown as-is; there is no per-type label mapping as in DropDownAdapter.
		view.setText(items.get(position));

		if ( position == 0 && highlightFirst) {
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
		view.setGravity(Gravity.LEFT);
		// Unlike the other spinner adapters here, the closed face is padded the same as the open
		// rows.
		view.setPadding(
				(int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
				(int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
				(int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
				(int) context.getResources().getDimension(R.dimen.activity_vertical_margin));
		view.setTextSize(15f);
		view.setText(items.get(position));

		if ( position == 0 && highlightFirst) {
			view.setTextColor(context.getResources().getColor(R.color.textHint));
		} else {
			view.setTextColor(Color.BLACK);
		}

		return view;
	}

}
