/*
 * Shows one day's tracking summary. onProgress shows the loader and asks ApiCaller for the asset
 * timeline of the current employee on the date held in the activity's calendar. The result comes
 * back through the UploadView callback onResponse. A valid response refreshes the activity's date
 * header, then fills a row of equal-width header widgets and a vertical timeline of stops, each
 * stop with an optional date, address and info items. initViews must bind the view fields before
 * loadData or onResponse run, because the renderers write straight into them. Each renderer clears
 * its container first, so a repeated response replaces the content rather than appending to it.
 */
package com.melromex.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.helper.DateFormats;
import com.melromex.model.TrackWidget;
import com.melromex.model.TrackWidgetItem;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.TrackSummaryResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.List;

public class TrackSummaryFragment extends BaseFragment implements UploadView {

    /**
     * These four view fields stay null until initViews binds them from rootView.
     */
    private LinearLayout headerLayout;
    private LinearLayout timelineLayout;
    private ProgressBar progressBar;
    private FontTextView errorText;


    /**
     * The fragment takes no arguments; the employee and the date are read from app and activity
     * only when a request is made.
     */
    public static Fragment createInstance() {
        Fragment fragment = new TrackSummaryFragment();
        return fragment;
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Rebuilds the header row from scratch; a null or empty list leaves the row empty.
     */
    private void renderHeaderWidgets(List<TrackWidget> items) {
        headerLayout.removeAllViews();
        if (items == null || items.isEmpty()) {
            return;
        }
        for (final TrackWidget widget : items) {
            View view = LayoutInflater.from(activity).inflate(R.layout.track_summary_widget_item, null);
            TextView label = (FontTextView) view.findViewById(R.id.tv_label);
            TextView text = (FontTextView) view.findViewById(R.id.tv_text);
            LinearLayout container = view.findViewById(R.id.ll_container);
            label.setText(widget.getLabel());
            // Each color string must be accepted by Color.parseColor, for example "#FF5722"; any
            // other value makes parseColor throw IllegalArgumentException.
            label.setTextColor(Color.parseColor(widget.getLabelC()));
            text.setTextColor(Color.parseColor(widget.getTextColor()));
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label is always clickable, but a tap shows the hint only when
                    // AppUtils.isNotEmpty accepts it.
                    if (AppUtils.isNotEmpty(widget.getHint())) {
                        AppUtils.showHint(v, widget.getHint(), activity, app);
                    }
                }
            });
            container.setBackground(AppUtils.createRoundedBackground(Color.parseColor(widget.getTextColor()), 10, 4,
                    Color.parseColor(widget.getIconBgColor())));
            text.setText(widget.getValue());
            // Width 0 with weight 1 splits the row equally, so three widgets each get a third of
            // the header width.
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            headerLayout.addView(view, subParams);
        }
    }

    @Override
    public void initViews() {
        // Paints the root container with the dialog background color instead of whatever the
        // layout sets.
        findView(R.id.rl_container).setBackgroundColor(getResources().getColor(R.color.dialog_background));
        headerLayout = (LinearLayout) findView(R.id.ll_header_tab);
        timelineLayout = (LinearLayout) findView(R.id.ll_timeline);
        progressBar = (ProgressBar) findView(R.id.pb_loader);
        errorText = (FontTextView) findView(R.id.tv_error);
    }

    @Override
    protected void loadData() {
        // The first load goes through onProgress with 0, so it sends the same request that
        // onProgress sends.
        onProgress(0);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_track_summary, container, false);
    }

    /**
     * Rebuilds the timeline. With no items the list is hidden and the error text is shown, holding
     * the server's message when there is one and the layout's own text otherwise.
     */
    private void renderTimeline(List<TrackWidgetItem> items, String errorMessage) {
        timelineLayout.removeAllViews();
        if (items == null || items.isEmpty()) {
            timelineLayout.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            if (AppUtils.isNotEmpty(errorMessage)) {
                errorText.setText(errorMessage);
            }
            return;
        }
        timelineLayout.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        for (TrackWidgetItem item : items) {
            View view = LayoutInflater.from(activity).inflate(R.layout.track_summary_timeline_item, null);
            ImageView arrow = view.findViewById(R.id.iv_arrow);
            LinearLayout ll_box = view.findViewById(R.id.ll_box);
            TextView label = (FontTextView) view.findViewById(R.id.tv_label);
            TextView date = (FontTextView) view.findViewById(R.id.tv_date);
            LinearLayout ll_address = view.findViewById(R.id.ll_address);
            TextView address = (FontTextView) view.findViewById(R.id.tv_address);
            View view_divider = view.findViewById(R.id.view_divider);
            ImageView iv_dot = view.findViewById(R.id.iv_dot);
            ImageView iv_image = view.findViewById(R.id.iv_image);
            LinearLayout ll_info = view.findViewById(R.id.ll_info);

            // The divider and dot take the icon background color, while the arrow takes the box
            // color so it reads as part of the box.
            view_divider.setBackgroundColor(Color.parseColor(item.getIconBgColor()));
            iv_dot.setColorFilter(Color.parseColor(item.getIconBgColor()));
            arrow.setColorFilter(Color.parseColor(item.getBgColor()));

            ll_box.setBackground(AppUtils.createRoundedBackground(Color.parseColor(item.getBgColor()), 10, 0,
                    Color.parseColor(item.getBgColor())));

            // Picasso fills iv_image asynchronously and shows ic_marker until the icon arrives.
            RequestCreator creator = Picasso.with(activity).load(item.getIcon());
            creator.placeholder(getResources().getDrawable(R.drawable.ic_marker));
            creator.into(iv_image);

            label.setText(item.getLabel());
            label.setTextColor(Color.parseColor(item.getTextColor()));

            // The date line combines two optional fields: date "10:30" with timeTaken "15 min"
            // gives "10:30 ( 15 min )", timeTaken alone gives "15 min", date alone gives "10:30",
            // and neither hides the line.
            if (item.getDate() == null && item.getTimeTaken() == null) {
                date.setVisibility(View.GONE);
            } else {
                date.setVisibility(View.VISIBLE);
                String text = item.getDate() != null ? item.getDate() : "";
                if (item.getTimeTaken() != null) {
                    if (item.getDate() != null) {
                        text = text + " ( " + item.getTimeTaken() + " )";
                    } else {
                        text = item.getTimeTaken();
                    }
                }
                date.setText(text);
                date.setTextColor(Color.parseColor(item.getTextColor()));
            }
            if (item.getAddress() != null) {
                ll_address.setVisibility(View.VISIBLE);
                address.setTextColor(Color.parseColor(item.getTextColor()));
                address.setText(item.getAddress());
            } else {
                ll_address.setVisibility(View.GONE);
            }
            renderInfoItems(item.getInfo(), ll_info);
            // The box's height is not known until layout, so the divider is sized from a layout
            // listener rather than here.
            syncDividerHeight(ll_box, view_divider);
            timelineLayout.addView(view);
        }
    }

    /**
     * Fills a stop's info row. Entries whose value and icon are both null are skipped. For the
     * others, the icon and the value are each shown only when AppUtils.isNotEmpty accepts them.
     */
    private void renderInfoItems(List<TrackWidget> info, LinearLayout ll_info) {
        ll_info.removeAllViews();
        if (info == null || info.isEmpty()) {
            ll_info.setVisibility(View.GONE);
            return;
        }
        ll_info.setVisibility(View.VISIBLE);
        for (TrackWidget item : info) {
            if (item.getValue() == null && item.getIcon() == null) {
                continue;
            }
            View view = LayoutInflater.from(activity).inflate(R.layout.track_summary_info_item, null);
            ImageView icon = view.findViewById(R.id.iv_icon);
            TextView value = (FontTextView) view.findViewById(R.id.tv_value);
            if (AppUtils.isNotEmpty(item.getIcon())) {
                icon.setVisibility(View.VISIBLE);
                RequestCreator creator = Picasso.with(activity).load(item.getIcon());
                creator.placeholder(getResources().getDrawable(R.drawable.default_user));
                creator.into(icon);
            } else {
                icon.setVisibility(View.GONE);
            }
            if (AppUtils.isNotEmpty(item.getValue())) {
                value.setVisibility(View.VISIBLE);
                value.setText(item.getValue());
                value.setTextColor(Color.parseColor(item.getTextColor()));
            } else {
                value.setVisibility(View.GONE);
            }
            ll_info.addView(view);
        }
    }


    /**
     * Keeps the divider 30 px taller than the box, 5 px wide and centred in its RelativeLayout
     * parent. A box measured at 120 px gives a 150 px divider. The listener runs after every
     * layout pass of the box's tree and returns early once the box has no window.
     */
    private void syncDividerHeight(LinearLayout ll_box, View view_divider) {
        ll_box.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (ll_box.getWindowToken() == null) {
                            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            return;
                        }
                        int height = ll_box.getMeasuredHeight();
                        // Setting the same height again would ask for another layout, which calls this again.
                        if (view_divider.getLayoutParams() != null && view_divider.getLayoutParams().height == height + 30) return;
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(5, height + 30);
                        view_divider.setLayoutParams(layoutParams);
                        // The params are read back so the CENTER_IN_PARENT rule can be added; -1
                        // is RelativeLayout.TRUE.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view_divider.getLayoutParams();
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        view_divider.setLayoutParams(params);
                    }

                });
    }

    /**
     * When AppUtils.isValidResponse accepts the response, it is taken to be a
     * TrackSummaryResponse. The loader is hidden on both branches, so a failed call never leaves
     * it spinning.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int resultCode) {
        if (AppUtils.isValidResponse(this, requestInfo, response, activity, resultCode)) {
            TrackSummaryResponse rsp = (TrackSummaryResponse) response;
            activity.updateDateHeader();
            renderHeaderWidgets(rsp.getWidgets());
            renderTimeline(rsp.getItems(), rsp.getEd());
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgress(int progress) {
        progressBar.setVisibility(View.VISIBLE);
        // The date is formatted from the calendar's millis with DateFormats.dateFormat. With no
        // calendar, null is sent as the date.
        ApiCaller.getInstance().getAssetTimeline(this,
                app.getEmployee(), activity.calendar != null ? DateFormats.dateFormat.format(activity.calendar.getTimeInMillis()) : null, progress);
    }
}
