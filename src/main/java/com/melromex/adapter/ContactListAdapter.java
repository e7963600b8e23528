/*
 * Shows a plain list of ContactResponse entries, one item_contact_list row each, and reports a
 * tapped entry through ContactResponseCallback. getView recycles rows through ContactViewHolder,
 * sets the name and an optional number, and always shows the default user image.
 */
package com.melromex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.melromex.callbacks.ContactResponseCallback;
import com.melromex.response.ContactResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.List;

public class ContactListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor stores this list without copying it; getCount and getItem read it directly.
     */
    private List<ContactResponse> contacts;
    private ContactResponseCallback listener;

    public ContactListAdapter(Context context, List<ContactResponse> contacts, ContactResponseCallback listener) {
        this.context = context;
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public ContactResponse getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactResponse item = getItem(position);

        // ViewHolder pattern
        ContactViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_list, parent, false);
            holder = new ContactViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        holder.nameView.setText(item.getName());

        // The number line is hidden when there is no number. Otherwise a country code, when
        // present, is prefixed with a space: for example, code "44" and number "12345" give "44
        // 12345".
        if (item.getNumber() != null) {
            holder.numberView.setVisibility(View.VISIBLE);
            String number = (item.getCountryCode() != null ? item.getCountryCode() + " " : "") + item.getNumber();
            holder.numberView.setText(number);
        } else {
            holder.numberView.setVisibility(View.GONE);
        }

        // Every row loads the same bundled drawable; no per-contact photo is used.
        Picasso.with(context).load(R.drawable.default_user).into(holder.thumbView);

        // Set the OnClickListener for the entire view
        convertView.setOnClickListener(v -> {
            // The listener is set on each bind, so a recycled row reports its current item. With a
            // null callback, taps do nothing.
            if (listener != null) {
                listener.onContactResponse(item);
            }
        });
        return convertView;
    }

    /**
     * Holds the row's views, which are found once when the row is inflated.
     */
    private class ContactViewHolder {
        FontTextView nameView;
        FontTextView numberView;
        ImageView thumbView;

        ContactViewHolder(View view) {
            nameView = view.findViewById(R.id.tv_employee_name);
            numberView = view.findViewById(R.id.tv_number);
            thumbView = view.findViewById(R.id.iv_thumb);
        }
    }

}
