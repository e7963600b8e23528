/*
 * Renders feed entries as list rows. Each row shows either a remote thumbnail or a colored
 * initials badge, along with the entry's detail text, a friendly date, a formatted timestamp and
 * an optional check-in icon. getView binds the visible fields and passes the icon to
 * bindCheckInIcon. That method picks a map pin or a history icon from the entry's form data. Taps
 * on the icon call into the hosting TeamDetailActivity, and the history icon is tinted with header
 * colors from the application's config.
 */
package com.melromex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.melromex.TeamDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.Feed;
import com.melromex.model.FormDetails;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FeedListAdapter extends BaseAdapter implements ListAdapter {

    /**
     * The application object is read for UI config when the history icon is tinted.
     */
    TrackApplication app;
    private List<Feed> feeds;
    private Context context;

    public FeedListAdapter(List<Feed> feeds, Context context) {
        this.feeds = feeds;
        this.app = (TrackApplication) context.getApplicationContext();
        this.context = context;
    }

    @Override
    public int getCount() {
        return feeds.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Feed feed = getItem(position);

        FeedViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.feeds_items, parent, false);
            holder = new FeedViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FeedViewHolder) convertView.getTag();
        }

        // A thumbnail hides the initials badge; with no thumbnail the badge is shown instead and
        // built from the title and color.
        if(feed.getThumb() != null) {
            holder.feedIcon.setVisibility(View.VISIBLE);
            holder.employeeIcon.setVisibility(View.GONE);
            com.squareup.picasso.RequestCreator picasso = com.squareup.picasso.Picasso.with(context).load(feed.getThumb());
            picasso.fit();
            picasso.centerCrop();
            picasso.placeholder(R.drawable.user);
            picasso.transform(new RoundedBitmapTransformation(300, 1));
            picasso.into(holder.feedIcon);
        } else {
            holder.feedIcon.setVisibility(View.GONE);
            holder.employeeIcon.setVisibility(View.VISIBLE);
            // The badge text is set only when both the title and its initials are non-null.
            if(feed.getTitle() != null) {
                String name = AppUtils.getInitials(feed.getTitle());
                if(name != null) {
                    holder.employeeTitle.setText(name.toUpperCase());
                }
            }

            if (feed.getColor() != null) {
                // Dark badge colors get white initials and light ones black, so the text contrasts
                // with its background. The same parsed color also tints the circle.
                if (AppUtils.isDarkColor(Color.parseColor(feed.getColor()))) {
                    holder.employeeTitle.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    holder.employeeTitle.setTextColor(context.getResources().getColor(R.color.black));
                }
                holder.circle.setColorFilter(Color.parseColor(feed.getColor()));
            }
        }

        holder.title.setText(feed.getDetail());
        if(feed.getFriendlyDate() != null) {
            holder.friendlyDate.setText(feed.getFriendlyDate());
        }

        if(feed.getDateTime() != null) {
            // The raw date-time is parsed by AppUtils and shown as year-month-day and 24-hour
            // hours:minutes with English digits. Nothing is written when parsing returns null.
            Calendar calendar = AppUtils.parseDateTime(feed.getDateTime());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            if(calendar != null) {
                holder.actualDate.setText(sdf.format(calendar.getTime()));
            }
        }

        bindCheckInIcon(feed.getFormData(), holder.checkInIcon);

        return convertView;

    }

    /**
     * Shows, hides and wires the check-in icon for one row. No form data hides it. A single geo
     * entry shows a pin that opens that location's map. Anything else shows a tinted history icon
     * that opens the form details.
     */
    private void bindCheckInIcon(final List<FormDetails> formData, ImageView checkInIcon) {
        // Null and empty form data are treated the same way.
        if(formData == null || formData.isEmpty()) {
            checkInIcon.setVisibility(View.GONE);
            return;
        }

        checkInIcon.setVisibility(View.VISIBLE);
        // A pin is used only for exactly one entry of type geo. Two geo entries, or one entry of
        // another type, take the history branch.
        if(formData.size() == 1 && formData.get(0).getType().equals("geo")) {
            checkInIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.place_pointer));
            // The tint is cleared because a recycled view may still carry the history icon's color
            // filter.
            checkInIcon.clearColorFilter();
            checkInIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An entry with no geo data makes the tap do nothing.
                    if(formData.get(0).getGeoData() == null) {
                        return;
                    }

                    // Only a TeamDetailActivity host can show the map; in any other context the
                    // tap is ignored.
                    if(context instanceof TeamDetailActivity) {
                        ((TeamDetailActivity) context).showMap(formData.get(0).getGeoData());
                    }
                }
            });
        } else {
            // The tint follows the app config: the header background color when the UI bg flag is
            // set, otherwise the header slider color.
            if(app.getAppConfig().getUi().isBg()) {
                checkInIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            } else {
                checkInIcon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            }
            checkInIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_history));
            checkInIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with the map, the details open only when the host is a
                    // TeamDetailActivity, and the whole form list is passed.
                    if(context instanceof TeamDetailActivity) {
                        ((TeamDetailActivity) context).showFormDetails(formData, "Checked In", 1);
                    }
                }
            });
        }
    }

    @Override
    public Feed getItem(final int position) {
        return feeds.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    private class FeedViewHolder {
        FontTextView actualDate;
        FontTextView friendlyDate;
        ImageView feedIcon;
        FontTextView title;
        RelativeLayout employeeIcon;
        ImageView circle;
        FontTextView employeeTitle;
        ImageView checkInIcon;

        /**
         * Each child view is looked up once per inflated row, so later binds reuse these
         * references.
         */
        FeedViewHolder(View convertView) {
            this.actualDate = convertView.findViewById(R.id.tv_actual_date);
            this.friendlyDate = convertView.findViewById(R.id.fr_date);
            this.feedIcon = convertView.findViewById(R.id.iv_feed_icon);
            this.title = convertView.findViewById(R.id.tv_title);

            this.employeeIcon = convertView.findViewById(R.id.rl_employee_icon);
            this.circle = convertView.findViewById(R.id.iv_circle);
            this.employeeTitle = convertView.findViewById(R.id.tv_employee_title);

            this.checkInIcon = convertView.findViewById(R.id.iv_check_in_details);
        }
    }

}
