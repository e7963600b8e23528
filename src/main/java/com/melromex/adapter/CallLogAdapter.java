/*
 * Backs a list of call log entries with sticky headers: each CallLogListApp becomes one row built
 * from the item_call_logs layout, and rows whose group strings are equal share one header. getView
 * fills a recycled row through CallLogViewHolder and loads icons and thumbnails with Picasso. When
 * an entry has neither a thumbnail nor a name, getView looks the number up in the device contacts
 * through lookupContactName. Tapping a row opens the dialer with the entry's number, and tapping
 * the delete icon passes the entry's id to the MessageSink.
 */
package com.melromex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melromex.helper.PermissionUtils;
import com.melromex.network.listener.MessageSink;
import com.melromex.response.CallLogListApp;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CallLogAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * The constructor stores this list as given, without copying it; getCount, getItem and both
     * header methods read it directly.
     */
    private final List<CallLogListApp> calls;
    private Activity activity;
    private MessageSink listener;

    public CallLogAdapter(List<CallLogListApp> contacts, Activity context, MessageSink listener) {
        this.calls = contacts;
        this.activity = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return calls.size();
    }

    @Override
    public CallLogListApp getItem(int position) {
        return calls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the group string's hashCode, so rows with equal group strings get the
        // same id and sit under one header. Every row with no group shares id 0.
        if (calls != null && calls.get(position).getGroup() != null)
            return calls.get(position).getGroup().hashCode();
        else
            return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CallLogListApp item = getItem(position);

        // ViewHolder pattern
        CallLogViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_logs, parent, false);
            holder = new CallLogViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CallLogViewHolder) convertView.getTag();
        }

        // The contact name is shown in preference to the raw number. The number-only branch
        // further down may later overwrite this with a name found in the contacts.
        holder.numberView.setText(item.getName() != null ? item.getName() : item.getNumber());
        // Time and duration share one view, joined by three spaces. For example, time "10:05" and
        // duration "2m" give "10:05   2m".
        String time = item.getTime() + "   " + item.getDuration();

        holder.durationView.setText(time);


        // Each optional icon is set to GONE when absent, so a recycled row neither keeps the
        // previous item's icon nor reserves space for it.
        if (item.getIcon() != null) {
            holder.typeView.setVisibility(View.VISIBLE);
            Picasso.with(activity).load(item.getIcon()).into(holder.typeView);
        } else {
            holder.typeView.setVisibility(View.GONE);
        }

        if (item.getrIcon() != null) {
            holder.rightIconView.setVisibility(View.VISIBLE);
            Picasso.with(activity).load(item.getrIcon()).into(holder.rightIconView);
        } else {
            holder.rightIconView.setVisibility(View.GONE);
        }

        // The delete icon is shown, tinted black, only for deletable entries. Its listener is
        // rebound on every bind, so a click always carries the id of the item the row shows now.
        if (item.isDelete()) {
            int color = Color.parseColor("#000000");
            holder.deleteView.setColorFilter(color);
            holder.deleteView.setVisibility(View.VISIBLE);

            holder.deleteView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.show(item.getId());
                }
            });
        } else {
            holder.deleteView.setVisibility(View.GONE);
        }

        // Cancelling first stops a thumbnail request made for this view's previous item from
        // landing in the row after it has been rebound.
        Picasso.with(activity).cancelRequest(holder.iconView);
        // The avatar is chosen in this order: the thumbnail image; else a circle with the name's
        // first letter; else a contacts lookup on the number; else no avatar at all.
        if (item.getThumb() != null) {
            Picasso.with(activity).load(item.getThumb()).into(holder.iconView);
            holder.iconDataView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
        } else if (item.getName() != null) {
            holder.iconView.setImageResource(R.drawable.circle);
            holder.iconDataView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconDataView.setText(item.getName().substring(0, 1));
        } else if (item.getNumber() != null) {
            // A contacts query runs on each bind of a row that has only a number. A match replaces
            // the shown number with the contact's name and puts its first letter in the circle; no
            // match puts "#" there.
            String name = lookupContactName(item.getNumber(), parent.getContext());

            if (name == null) {
                holder.iconView.setImageResource(R.drawable.circle);
                holder.iconDataView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconDataView.setText("#");
            } else {
                holder.iconView.setImageResource(R.drawable.circle);
                holder.iconDataView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconDataView.setText(name.substring(0, 1));
                holder.numberView.setText(name);
            }

        } else {
            holder.iconView.setVisibility(View.GONE);
            holder.iconDataView.setVisibility(View.GONE);
        }

        // Set the OnClickListener for the entire view
        convertView.setOnClickListener(v -> {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call
            // itself. The listener is set on every bind, so it captures the current item.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.getNumber()));
            activity.startActivity(callIntent);

        });

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Headers are recycled the same way as rows: a holder is created and tagged only when a
        // header view is inflated.
        CallLogHeaderHolder holder;
        if (convertView == null) {
            holder = new CallLogHeaderHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_logs_sticky_header, parent, false);
            holder.headerTitle = convertView.findViewById(R.id.header_title);
            convertView.setTag(holder);
        } else {
            holder = (CallLogHeaderHolder) convertView.getTag();
        }
        // A row with no group gets an empty header title.
        if (calls != null && calls.get(position).getGroup() != null) {
            holder.headerTitle.setText(calls.get(position).getGroup());
        } else {
            holder.headerTitle.setText("");
        }
        return convertView;
    }

    /**
     * Caches the row's child views, so findViewById runs only when a row is first inflated, not on
     * each rebind.
     */
    public class CallLogViewHolder {
        ImageView iconView, typeView, rightIconView, deleteView;
        FontTextView numberView, durationView, iconDataView;

        public CallLogViewHolder(View view) {
            iconView = view.findViewById(R.id.iv_icon);
            numberView = view.findViewById(R.id.tv_number);
            durationView = view.findViewById(R.id.tv_duration);
            typeView = view.findViewById(R.id.iv_type);
            rightIconView = view.findViewById(R.id.iv_right_icon);
            deleteView = view.findViewById(R.id.iv_delete);
            iconDataView = view.findViewById(R.id.tv_icon_data);
        }
    }

    public class CallLogHeaderHolder {
        public TextView headerTitle;
    }

    /**
     * Returns the display name of the first contact matching the number. It returns null when the
     * permission check fails, the resolver returns no cursor, or no row matches.
     */
    private String lookupContactName(String phoneNumber, Context context) {
        String name = null;
        // Contacts are only queried when none of the requested permissions is denied
        boolean isPerGranted = !(PermissionUtils.isMarshmallowOrLater().booleanValue()
                && PermissionUtils.getDeniedPermissions(new ArrayList(Arrays.asList(new Integer[]{Integer.valueOf(12)})), context).length > 0);
        // Before Marshmallow the query always runs. From Marshmallow on, it runs only when
        // PermissionUtils reports none of the requested permission codes as denied.
        if (isPerGranted) {
            // The number is URI-encoded so characters such as '+' stay inside the path segment.
            // Only the display name column is fetched, which is why column 0 is read below.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        return name;
    }
}
