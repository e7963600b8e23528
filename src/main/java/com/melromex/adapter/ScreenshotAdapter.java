/*
 * Shows screenshot entries in a sticky-header list, grouping rows under their group string.
 * getView binds a thumbnail, time, read-only progress bar and percentage through a cached
 * ScreenshotViewHolder. Tapping the thumbnail opens the full image in ImageViewer, and tapping the
 * row asks the hosting BaseActivity to show a detail dialog. getHeaderView and getHeaderId
 * together decide where headers appear and what they say, using the group value of each item.
 */
package com.melromex.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.BaseActivity;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.ImageViewer;
import com.melromex.response.ScreenshotItem;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ScreenshotAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final List<ScreenshotItem> items;
    /**
     * The constructor casts the context, so it must be a BaseActivity or construction throws
     * ClassCastException.
     */
    private BaseActivity activity;


    public ScreenshotAdapter(Context context, List<ScreenshotItem> items) {
        this.items = items;
        this.activity = (BaseActivity) context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ScreenshotItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScreenshotViewHolder viewHolder;
        ScreenshotItem item = getItem(position);
        // Standard holder reuse: views are looked up once per inflated row and recovered from the
        // tag afterwards.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.screenshot_item, parent, false);
            viewHolder = new ScreenshotViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ScreenshotViewHolder) convertView.getTag();
        }
        // The placeholder shows while Picasso loads, and also replaces a previous row's image when
        // the view is recycled.
        RequestCreator creator = Picasso.with(activity)
                .load(item.getThumb());
        creator.fit();
        creator.centerCrop();
        creator.placeholder(R.drawable.placeholder_screenshot);
        creator.into(viewHolder.thumbnail);

        viewHolder.timeText.setText(item.getTime());
        // setProgressTintList exists only from API 21, so older devices keep the default tint.
        // parseColor throws IllegalArgumentException on a malformed colour string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(item.getProgressColor())));
        }
        // Listeners are reassigned on every bind, so a recycled row always acts on the item it
        // currently shows.
        viewHolder.thumbnail.setOnClickListener((v) -> {
            Intent ii = new Intent(activity, ImageViewer.class);
            // The viewer receives the full-size screen value under the "data" key, while the list
            // itself shows only the thumbnail.
            ii.putExtra("data", item.getScreen());
            activity.startActivity(ii);
        });
        viewHolder.progressBar.setProgress(item.getProgress());
        // The SeekBar is disabled so it only displays progress and cannot be dragged.
        viewHolder.progressBar.setEnabled(false);
        // Example: progress 45 is shown as "45%".
        viewHolder.percentText.setText(item.getProgress() + "%");

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showScreenshotDetailDialog(item);
            }
        });

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        View view;
        if (items.get(position).getGroup() != null) {

            // A recycled view is reused only if it carries a HeaderHolder tag.
            if (convertView == null || !(convertView.getTag() instanceof HeaderHolder)) {
                holder = new HeaderHolder();
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screenshot_sticky_header_task, parent, false);
                holder.headerTitle = (FontBoldTextView) view.findViewById(R.id.header_title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HeaderHolder) convertView.getTag();
            }
            // headerTitle is null when the layout has no header_title view, and then the text is
            // left unset.
            if (holder != null && holder.headerTitle != null) {
                // The colour is read from a static field on TrackApplication each time, so it
                // picks up any change on the next bind.
                holder.headerTitle.setTextColor(TrackApplication.headerTextColor);
                String headerText = items.get(position).getGroup();
                holder.headerTitle.setText(headerText);
            }
            return view;
        }

        // A null-group placeholder is created fresh each time, so later header views may arrive
        // with a convertView that has no HeaderHolder tag. The tag check above inflates a real header then.
        return new View(parent.getContext());
    }

    @Override
    public long getHeaderId(int position) {
        // The sticky list puts consecutive rows that share an id under one header. Equal group
        // strings give equal hash codes, so adjacent rows from the same group share one title.
        // Every null group maps to 0.
        if (items.get(position).getGroup() != null) {
            return items.get(position).getGroup().hashCode();
        } else {
            return 0;
        }
    }

    public class HeaderHolder {
        public FontBoldTextView headerTitle;
    }

    /**
     * Holds the four child views of screenshot_item so getView skips findViewById after the first
     * inflate.
     */
    public class ScreenshotViewHolder {
        ImageView thumbnail;
        FontTextView timeText;
        SeekBar progressBar;
        FontTextView percentText;

        public ScreenshotViewHolder(View view) {
            thumbnail = (ImageView) view.findViewById(R.id.iv_screen_shot);
            timeText = (FontTextView) view.findViewById(R.id.tv_time);
            progressBar = (SeekBar) view.findViewById(R.id.seekbar);
            percentText = (FontTextView) view.findViewById(R.id.tv_pct);
        }

    }
}
