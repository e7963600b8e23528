/*
 * Shows the report subtypes from the app's stored reports config as a list, without making a
 * network request of its own. loadData goes straight to updateReports, which swaps in the config's
 * subtype list and tells the adapter to redraw. initViews creates the adapter and finds the error
 * layout, so it has to run before updateReports uses them. The adapter reads the fragment's
 * reportSubTypes field on every call, so replacing that reference is enough for the list to show
 * new data. The upload callbacks are left empty.
 */
package com.melromex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.commons.RequestInfo;
import com.melromex.model.ReportSubType;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class ReportListFragment extends BaseFragment implements UploadView {
    /**
     * Starts empty, so getCount returns 0 until updateReports replaces this reference with the
     * config's list.
     */
    private List<ReportSubType> reportSubTypes = new ArrayList<>();
    private RelativeLayout errorLayout;
    private ReportsAdapter adapter;

    private void updateReports() {
        // Reassigns the reference that the adapter reads; notifyDataSetChanged right after makes
        // the ListView query getCount and getView again against the new list.
        reportSubTypes = app.getReportsConfig().getSubType();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);

    }

    public static BaseFragment newInstance() {
        return new ReportListFragment();
    }

    @Override
    public void initViews() {
        // Pull-to-refresh is switched off and the loader hidden, because loading here is only the
        // synchronous read of the stored config in updateReports.
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) this.findView(R.id.swipe_refresh_layout);
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(false);
        ListView lvReports = (ListView) this.findView(R.id.lv_reports);
        ProgressBar pbLoader = (ProgressBar) this.findView(R.id.pb_loader);
        pbLoader.setVisibility(View.GONE);
        errorLayout = (RelativeLayout) this.findView(R.id.error_layout);
        FontTextView errorMessage = (FontTextView) this.findView(R.id.error_message);
        adapter = new ReportsAdapter();
        lvReports.setAdapter(adapter);

    }


    @Override
    protected void loadData() {
    updateReports();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_report_list, container, false);

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onProgress(int requestCode) {

    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int requestCode) {
    }


    @Override
    public void onStop2() {

    }

    public class ReportsAdapter extends BaseAdapter {

        /**
         * Reassigned on each getView call, so it only holds the holder of the row bound most
         * recently; each row's own holder is kept in that view's tag.
         */
        ViewHolder holder = new ViewHolder();

        @Override
        public int getCount() {
            return reportSubTypes.size();
        }

        @Override
        public ReportSubType getItem(int position) {
            return reportSubTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so an item's id changes whenever the list contents
            // shift.
            return position;
        }

        class ViewHolder {
            FontBoldTextView title;
            ImageView editIcon;
            ImageView deleteIcon;
            LinearLayout middleContainer;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {

            final ReportSubType reportSubType = getItem(i);

            // A new row is inflated and its child views looked up once, then the holder is stored
            // in the row's tag so that recycled rows skip the findViewById calls.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.reports_item, null);
                holder = new ViewHolder();
                holder.title = (FontBoldTextView) convertView.findViewById(R.id.tv_title);
                holder.editIcon = (ImageView) convertView.findViewById(R.id.iv_edit);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
                holder.middleContainer = (LinearLayout) convertView.findViewById(R.id.ll_middle_container);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(reportSubType.getName());
            // Edit and delete icons are hidden on every bind, so rows in this list show only a
            // title and an optional description.
            holder.editIcon.setVisibility(View.GONE);
            holder.deleteIcon.setVisibility(View.GONE);
            holder.middleContainer.setOnClickListener(view -> {
            });


            // The container is cleared on every bind, so a recycled row bound to an item with a
            // null description shows none.
            holder.middleContainer.removeAllViews();
            if (reportSubType.getDesc() != null) {
                View view = LayoutInflater.from(activity).inflate(R.layout.report_list_sub_items, null);
                FontTextView tvDot = (FontTextView) view.findViewById(R.id.tv_dot);
                FontTextView key = (FontTextView) view.findViewById(R.id.tv_key);
                FontTextView value = (FontTextView) view.findViewById(R.id.tv_value);
                // Only the key field of the sub-item layout is used: the description goes there,
                // and the value and dot are hidden.
                key.setText(reportSubType.getDesc());
                value.setVisibility(View.GONE);
                tvDot.setVisibility(View.GONE);
                holder.middleContainer.addView(view);
            }

            return convertView;
        }
    }
}
