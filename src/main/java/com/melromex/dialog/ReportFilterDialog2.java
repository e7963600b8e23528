/*
 * Shows a full-screen list of ReportSelectFilter entries that the user toggles on and off, and on
 * the done icon passes the selected ones, with the caller's tag, to a ReportFilterListener. The
 * constructor copies the incoming list, but the entries stay the caller's own objects, so toggles
 * made through the inner adapter change their selected flag directly. The back icon only
 * dismisses; done gathers the flagged entries in list order.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.melromex.BaseActivity;
import com.melromex.commons.TrackApplication;
import com.melromex.network.listener.ReportFilterListener;
import com.melromex.model.ReportSelectFilter;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class ReportFilterDialog2 extends Dialog {
    private ReportFilterDialog2 self;
    private List<ReportSelectFilter> filters;
    private TrackApplication app;
    private ReportFilterListener listener;
    private BaseActivity activity;
    /**
     * Rebuilt on each done press, so it holds only the filters selected at that moment.
     */
    List<ReportSelectFilter> selectedFilters;
    private String tag;
    public ReportFilterDialog2(Context context, List<ReportSelectFilter> calendarFilters, ReportFilterListener listener, String tag) {
        // The full_screen_dialog style is passed to the Dialog constructor, and window features
        // are requested here before any content is set.
        super(context, R.style.full_screen_dialog);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        selectedFilters = new ArrayList<>();
        self = this;
        // The context must be a BaseActivity whose application is a TrackApplication, or these
        // casts throw ClassCastException.
        activity=(BaseActivity)context;
        app = (TrackApplication)activity.getApplication();
        filters = new ArrayList<ReportSelectFilter>();
        // calendarFilters must not be null, since ArrayList.addAll throws NullPointerException on
        // a null collection.
        filters.addAll(calendarFilters);
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_report_filter_list);
        // Stretches the window over the whole screen; FILL_PARENT is the older name for
        // MATCH_PARENT.
        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        ListView calendarList = findViewById(R.id.lv_session);
        ReportFilterAdapter adapter = new ReportFilterAdapter();
        calendarList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        ImageView back = findViewById(R.id.iv_back);
        ImageView done = findViewById(R.id.iv_done);

        // isBg selects the header background color for the icons, otherwise the slider color.
        if(app.getConfig().getUi().isBg()) {
            back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            done.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            back.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            done.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFilters = new ArrayList<>();
                // Without a listener nothing is collected and the dialog stays open.
                if(listener !=null) {
                    for (ReportSelectFilter defaultCalFilter : filters) {
                        if(defaultCalFilter.isSelected()) {
                            selectedFilters.add(defaultCalFilter);
                        }
                    }
                    listener.onReportFiltersChanged(tag,selectedFilters);
                    self.dismiss();
                }
            }
        });
    }


    /**
     * Binds each filter to a row with its name and a check icon; tapping a row flips that filter's
     * selected flag and redraws the list.
     */
    private class ReportFilterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filters.size();
        }

        @Override
        public ReportSelectFilter getItem(int position) {
            return filters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reassigned on every getView call, so it points only at the views of the row being bound.
         */
        ViewHolder holder = new ViewHolder();
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ReportSelectFilter filter = getItem(position);
            // Rows are inflated once and then reused; the holder stored in the tag saves repeated
            // findViewById calls.
            if(convertView == null){
                convertView = activity.getLayoutInflater().inflate(R.layout.emp_session_spn_item, null);
                holder = new ViewHolder();
                holder.label = convertView.findViewById(R.id.tv_calendar);
                holder.checkIcon = convertView.findViewById(R.id.iv_selected);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.label.setText(filter.getName());
            if(filter.isSelected()){
                holder.checkIcon.setVisibility(View.VISIBLE);
            }else {
                // INVISIBLE keeps the icon's space, so labels stay aligned whether or not a row is
                // checked.
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
            if(app.getConfig().getUi().isBg()){
                holder.checkIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            } else {
                holder.checkIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            // Set on every bind so a reused row toggles the filter it currently shows;
            // notifyDataSetChanged then redraws the check icons.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(filter.isSelected()){
                        filter.setSelected(false);
                    }else {
                        filter.setSelected(true);
                    }
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
        class ViewHolder{
            FontTextView label;
            ImageView checkIcon;
        }
    }
}
