/*
 * Lists contacts for picking and narrows them by name as the user types. Two list fields share
 * state: allContacts keeps the full list given at construction, while contacts holds what is shown
 * and is replaced by the filter. Each filter pass builds a new list from allContacts and publishes
 * it into contacts before a redraw, so every search starts from the full set rather than from the
 * last result. A tap on a row hands that contact to the callback when one is set.
 */
package com.melromex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.melromex.response.OTPContact;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter2 extends BaseAdapter implements Filterable {
    private List<OTPContact> contacts;
    /**
     * Starts as the same list object as contacts; only contacts is ever replaced, so this keeps
     * the unfiltered source.
     */
    private List<OTPContact> allContacts;
    private Context context;
    private com.melromex.callbacks.OtpContactCallback listener;
    private ContactFilter filter = new ContactFilter();

    public ContactListAdapter2(Context context, List<OTPContact> contacts, com.melromex.callbacks.OtpContactCallback listener) {
        this.context = context;
        this.contacts = contacts;
        this.listener = listener;
        this.allContacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public OTPContact getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final OTPContact contact = getItem(i);
        ContactViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_contact_list, viewGroup, false);
            viewHolder = new ContactViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ContactViewHolder) view.getTag();
        }

        viewHolder.nameView.setText(contact.getName());
        // Shows country code, a space and the number, e.g. "+1" and "5550100" give "+1 5550100".
        // With no code only the number is shown, and with no number the text is empty even when a
        // code exists.
        viewHolder.numberView.setText(contact.getNumber() == null ? "" : (contact.getCountryCode() == null ? "" : (contact.getCountryCode()+" ")) + contact.getNumber());
        // Every row gets the same default avatar; no per-contact image is loaded.
        com.squareup.picasso.Picasso.with(context).load(R.drawable.default_user).into(viewHolder.avatarView);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onOtpContact(contact);
                }
            }
        });

        return view;
    }

    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test on the name, so "de" matches "Front
            // Desk"; an empty constraint matches every contact that has a name.
            String filterSeq = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            List<OTPContact> copyList = allContacts;
            int count = copyList.size();
            final ArrayList<OTPContact> nlist = new ArrayList<>(
                    count);
            OTPContact filterableString ;
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    filterableString = copyList.get(i);
                    // Contacts with a null name never match, so they drop out of any filtered
                    // result, even an empty search.
                    if (filterableString.getName() != null && filterableString.getName().toLowerCase().contains(filterSeq)) {
                        nlist.add(filterableString);
                    }
                }
            }
            result.values = nlist;
            result.count = nlist.size();

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Replaces the shown list with the new result; getCount and getItem read from it on
            // the next redraw.
            contacts = (ArrayList<OTPContact>) results.values;
            notifyDataSetChanged();
        }

    }

    private class ContactViewHolder {
        FontTextView nameView, numberView;
        ImageView avatarView;

        ContactViewHolder(View view) {
            nameView = (FontTextView) view.findViewById(R.id.tv_employee_name);
            numberView = (FontTextView) view.findViewById(R.id.tv_number);
            avatarView = (ImageView) view.findViewById(R.id.iv_thumb);
        }
    }
}
