/*
 * Shows white-listed call log numbers in a list and lets the user pick several of them. Each row
 * shows a thumbnail when one exists. Otherwise it shows a letter badge taken from a contact name
 * looked up by number, or "#" when no name is found. A long press on any row toggles one selection
 * mode shared by all rows, tells the owning WhiteListFragment and redraws; while the mode is on, a
 * tap adds or removes that row's number from the selected set. The mode flag and the set are the
 * adapter's mutable state, and notifyDataSetChanged after each change keeps the row check icons in
 * step with them.
 */
package com.melromex.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melromex.fragment.calls.WhiteListFragment;
import com.melromex.helper.PermissionUtils;
import com.melromex.response.CallLogWhiteListApp;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallLogWhiteListAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes the caller makes to this list show after the next
     * notifyDataSetChanged.
     */
    private final List<CallLogWhiteListApp> items;
    private Activity activity;
    private WhiteListFragment listener;
    private boolean selectionMode = false;
    /**
     * Selection is keyed by number text, so two rows with the same number are selected or cleared
     * together.
     */
    private Set<String> selectedNumbers = new HashSet<>();

    public CallLogWhiteListAdapter(List<CallLogWhiteListApp> items, Activity activity, WhiteListFragment listener) {
        this.items = items;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CallLogWhiteListApp getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns the adapter's own set rather than a copy, so callers see later taps and later
     * clears.
     */
    public Set<String> getSelectedNumbers() {
        return selectedNumbers;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        CallLogWhiteListApp item = getItem(i);
        CallLogViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_call_whitelist, viewGroup, false);
            viewHolder = new CallLogViewHolder(view);
            view.setTag(viewHolder);

        } else {
            viewHolder = (CallLogViewHolder) view.getTag();
        }

        // The number goes into durationView. numberView is cleared here and filled only when a
        // contact name is found.
        viewHolder.durationView.setText(item.getNumber());
        viewHolder.numberView.setText("");
        viewHolder.typeView.setVisibility(View.GONE);

        // Cancels any image load still running for a recycled view, so a late thumbnail from an
        // earlier row cannot land on this one.
        com.squareup.picasso.Picasso.with(activity).cancelRequest(viewHolder.icon);
        if (item.getThumb() != null){
            com.squareup.picasso.Picasso.with(activity).load(item.getThumb()).into(viewHolder.icon);
            viewHolder.iconData.setVisibility(View.GONE);
            viewHolder.icon.setVisibility(View.VISIBLE);
        } else {

            if (item.getNumber() != null){

                // Runs a contacts query on every bind of a row that has no thumbnail, on the same
                // thread that calls getView.
                String name = findContactName(item.getNumber(), viewGroup.getContext());

                if (name == null){
                    viewHolder.icon.setImageResource(R.drawable.circle);
                    viewHolder.iconData.setVisibility(View.VISIBLE);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                    viewHolder.iconData.setText("#");
                } else {
                    viewHolder.icon.setImageResource(R.drawable.circle);
                    viewHolder.iconData.setVisibility(View.VISIBLE);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                    // The badge takes the first character of the contact name, e.g. "Sales Desk"
                    // gives "S", and the full name goes into numberView.
                    viewHolder.iconData.setText(name.substring(0,1));
                    viewHolder.numberView.setText(name);
                }

            } else {
                // A row with neither a thumbnail nor a number shows no icon at all.
                viewHolder.icon.setVisibility(View.GONE);
                viewHolder.iconData.setVisibility(View.GONE);
            }
        }

        if (selectionMode) {
            viewHolder.rightIcon.setVisibility(View.VISIBLE);
            if (selectedNumbers.contains(item.getNumber())) {
                viewHolder.rightIcon.setImageResource(R.drawable.selected_whitelist);
            } else {
                viewHolder.rightIcon.setImageResource(R.drawable.unselected);
            }
        } else {
            viewHolder.rightIcon.setVisibility(View.GONE);
        }

        // Listeners are set again on each bind because a recycled view still holds the listener of
        // the row it last showed; the new one captures this row's item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    if (selectedNumbers.contains(item.getNumber())) {
                        selectedNumbers.remove(item.getNumber());
                    } else {
                        selectedNumbers.add(item.getNumber());
                    }
                    notifyDataSetChanged();
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Turning the mode off also empties the selection, so reopening it starts with no
                // rows picked; turning it on leaves the set as it is.
                selectionMode = !selectionMode;
                if (!selectionMode) {
                    selectedNumbers.clear();
                }
                // The fragment hears of the new mode before the redraw, so it can update its own
                // controls to match.
                listener.setSelectionMode(selectionMode);
                notifyDataSetChanged();
                return false;
            }
        });

        return view;
    }

    /**
     * Leaves the mode off and the set empty without calling back to the fragment, unlike the long
     * press.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedNumbers.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the display name of the first contact whose number matches phone through
     * PhoneLookup. It returns null when nothing matches, when the cursor is null, or when the
     * permission check takes the empty branch.
     */
    private String findContactName(String phone, Context context) {
        Uri uri = null;
        String name = null;
        // the lookup is skipped while the required permission is denied
        if(PermissionUtils.isMarshmallowOrLater() && PermissionUtils.getDeniedPermissions((new ArrayList<>(
                Arrays.asList(12))),context).length>0){
        }else{
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            String[] projection = new String[]{ContactsContract.Data.DISPLAY_NAME};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name =       cursor.getString(0);
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Holds the row's child views, found once at inflation and kept in the view's tag so later
     * binds skip findViewById.
     */
    public class CallLogViewHolder {

        ImageView icon;
        TextView numberView;
        TextView durationView;
        ImageView typeView;
        ImageView rightIcon;
        TextView iconData;

        public CallLogViewHolder(View view){
            icon = (ImageView)view.findViewById(R.id.iv_icon);
            numberView = (TextView)view.findViewById(R.id.tv_number);
            durationView = (TextView)view.findViewById(R.id.tv_duration);
            typeView = (ImageView)view.findViewById(R.id.iv_type);
            rightIcon = (ImageView) view.findViewById(R.id.iv_right_icon);
            iconData = (TextView) view.findViewById(R.id.tv_icon_data);
        }
    }
}
