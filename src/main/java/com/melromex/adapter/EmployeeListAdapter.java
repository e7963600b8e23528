/*
 * Backs a filterable list of employees. Each row shows a name and a rounded thumbnail, and a tap
 * passes that row's employee to the supplied callback. allEmployees keeps the full list given at
 * construction, while employees is what the rows display. The filter searches the full list by
 * name, swaps in the matches as the displayed list, then notifies the view. Rows are recycled
 * through a view holder stored in each view's tag.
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

import com.melromex.callbacks.ObjectCallback;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.EmployeeListResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class EmployeeListAdapter extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * This is the displayed list. It starts as the same object as allEmployees and is replaced by
     * a new list each time filter results are published.
     */
    private List<EmployeeListResponse> employees;
    /**
     * Every filter pass searches this full list, so widening the query again brings back employees
     * that an earlier query hid.
     */
    private List<EmployeeListResponse> allEmployees;
    private ObjectCallback clickListener;
    /**
     * The same filter instance is returned by every call to getFilter.
     */
    private EmployeeFilter filter = new EmployeeFilter();


    public EmployeeListAdapter(Context context, List<EmployeeListResponse> employees, ObjectCallback objectCallback) {
        this.context = context;
        this.employees = employees;
        this.allEmployees = employees;
        this.clickListener = objectCallback;
    }


    @Override
    public int getCount() {
        return employees.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EmployeeListResponse employeeListResponse = getItem(position);

        EmployeeViewHolder holder;
        // Only a new row inflates the layout and creates a holder; a recycled row reuses the
        // holder stored as its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_employee_list, parent, false);
            holder = new EmployeeViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (EmployeeViewHolder) convertView.getTag();
        }

        holder.name.setText(employeeListResponse.getName());
        // With a thumbnail URL, the image is fitted, center-cropped, rounded and shows the default
        // user drawable while loading. Without one, the default drawable is loaded directly, which
        // also replaces any picture left on a recycled row.
        if (employeeListResponse.getThumb() != null) {
            com.squareup.picasso.RequestCreator picasso = com.squareup.picasso.Picasso.with(context).load(employeeListResponse.getThumb());
            picasso.fit();
            picasso.centerCrop();
            picasso.transform(new RoundedBitmapTransformation(300, 1));
            picasso.placeholder(context.getResources().getDrawable(R.drawable.default_user));
            picasso.into(holder.thumb);
        } else {
            com.squareup.picasso.Picasso.with(context).load(R.drawable.default_user).into(holder.thumb);
        }

        // The listener is set again on every bind, so a recycled row reports the employee it now
        // shows.
        convertView.setOnClickListener(v -> clickListener.onObjectResult(employeeListResponse));

        return convertView;
    }


    @Override
    public EmployeeListResponse getItem(final int position) {
        return employees.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    private class EmployeeViewHolder {
        FontTextView name;
        ImageView thumb;

        EmployeeViewHolder(View convertView) {
            name = convertView.findViewById(R.id.tv_employee_name);
            thumb = convertView.findViewById(R.id.iv_thumb);
        }
    }


    private class EmployeeFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching is a case-insensitive substring test. The query "an" keeps "Anita" and
            // "Jordan" but drops "Mike", and an empty query keeps everyone.
            String query = constraint.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            final List<EmployeeListResponse> list = allEmployees;
            final int count = list.size();

            // A fresh list is built on each pass, so allEmployees itself is never changed by
            // filtering.
            final ArrayList<EmployeeListResponse> nlist = new ArrayList<>(count);
            if (count > 0) {
                EmployeeListResponse employee;
                for (int i = 0; i < count; i++) {
                    employee = list.get(i);
                    if (employee.getName().toLowerCase().contains(query)) {
                        nlist.add(employee);
                    }
                }
            }
            filterResults.values = nlist;
            filterResults.count = nlist.size();
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Once the displayed list is replaced, getCount and getItem reflect the filtered
            // result when notifyDataSetChanged redraws the list.
            employees = (ArrayList<EmployeeListResponse>) results.values;
            notifyDataSetChanged();
        }
    }
}
