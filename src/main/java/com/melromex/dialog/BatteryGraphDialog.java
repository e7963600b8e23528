/*
 * Shows a dialog with a line chart of battery readings taken from a list of Loc records. The
 * constructor keeps the list and the hosting activity, which must be a TeamDetailActivity because
 * the context is cast to one. onCreate colours the header from the app config. It turns each Loc
 * that has both a time and a battery value into a chart value and a formatted time label, then
 * passes the two parallel lists to setupChart. setupChart configures the axes and the tap marker,
 * then calls setLineData to build the single data set.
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
import android.widget.ImageView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.melromex.TeamDetailActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.Loc;
import com.melromex.trackwick.R;
import com.melromex.views.ChartMarkerView;
import com.melromex.views.FontBoldTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BatteryGraphDialog extends Dialog {

    private TrackApplication app;
    private TeamDetailActivity activity;
    private List<Loc> locations = new ArrayList<>();;

    /**
     * The window feature is requested here, before onCreate calls setContentView, because Android
     * accepts requestFeature only before content is set.
     */
    public BatteryGraphDialog(Context context, List<Loc> locations) {
        super(context);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.activity = (TeamDetailActivity) context;
        this.app = (TrackApplication) activity.getApplication();
        this.locations = locations;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_battery_graph);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        FontBoldTextView mTitle = (FontBoldTextView) findViewById(R.id.tv_title);
        ImageView mBack = (ImageView) findViewById(R.id.iv_back_btn);

        AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), findViewById(R.id.rl_header));
        AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getTitle(), mTitle);
        mBack.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LineChart chart = (LineChart) findViewById(R.id.lc_battery);
        // Clearing first drops any data or child views left on the chart before new values are
        // set.
        chart.removeAllViews();
        chart.clear();

        List<Float> values = new ArrayList<>();
        List<String> tooltips = new ArrayList<>();
        List<Loc> locs = locations;
        // With a null or empty list setupChart is never called, so the chart stays empty.
        if (locs != null && locs.size() > 0) {
            for (int i = 0; i < locs.size(); i++) {
                // A reading missing either field is skipped for both lists at once, so values and
                // tooltips keep equal length and tooltip i always belongs to value i.
                if (locs.get(i).getTime() != null && locs.get(i).getBty() != null) {
                    values.add((float) locs.get(i).getBty());
                    Loc l = locs.get(i);
                    Date resultDate = new Date(l.getTime());
                    // hh is the 12-hour clock and aaa the AM/PM marker, so a reading taken at
                    // 14:05 shows its time as 02:05 PM.
                    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy hh:mm aaa");
                    tooltips.add("" + df.format(resultDate.getTime()));
                }
            }
            setupChart(values, tooltips, chart);
        }

    }

    private void setupChart(List<Float> values, List<String> tooltips, LineChart mChart) {

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setDrawZeroLine(false);
        leftAxis.setTextSize(10f);
        leftAxis.setTextColor(Color.BLACK);

        // The tooltip list goes to the marker, and its entries line up by index with the chart's x
        // values.
        MarkerView mv = new ChartMarkerView(activity, R.layout.custom_marker_view, tooltips, null, null);
        // Set the marker to the chart
        mv.setChartView(mChart);
        mChart.setMarker(mv);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        mChart.setTouchEnabled(true);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        // Starting the y-axis at zero keeps levels measured from empty, so a narrow range such as
        // 70 to 80 is not stretched across the whole height.
        mChart.getAxisLeft().setAxisMinimum(0f);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(true);
        xAxis.setAxisMinimum(0f);
        // The x-axis is hidden because x values are list positions, not times; a point's time is
        // visible only through the marker.
        xAxis.setEnabled(false);
        setLineData(values, mChart);
        mChart.animateX(800);
        mChart.getDescription().setEnabled(false);
        mChart.getLegend().setEnabled(false);
    }

    /**
     * Each value becomes an Entry whose x is its position, so values [80, 75, 70] sit at x = 0, 1,
     * 2 however far apart the readings were taken.
     */
    private void setLineData(List<Float> values, LineChart mChart) {
        ArrayList<Entry> yValues = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            float val = values.get(i);
            yValues.add(new Entry(i, val));
        }
        LineDataSet set1;
        set1 = new LineDataSet(yValues, "");
        set1.setDrawIcons(false);
        set1.setDrawFilled(true);
        // Point circles appear only for small sets: 15 readings get red dots, while 16 or more get
        // a bare line that stays readable when dense.
        if (values.size() <= 15) {
            set1.setDrawCircles(true);
            set1.setCircleColor(Color.RED);
        } else {
            set1.setDrawCircles(false);
        }
        set1.setFillAlpha(150);
        set1.setHighLightColor(Color.parseColor("#000000"));
        set1.setLineWidth(1f);
        set1.setDrawCircleHole(false);
        set1.setFillColor(Color.parseColor("#CD5C5C"));
        set1.setColor(Color.RED);
        // A new LineDataSet starts in LINEAR mode, so this ternary yields CUBIC_BEZIER, a smoothed
        // curve.
        set1.setMode((set1.getMode() == LineDataSet.Mode.CUBIC_BEZIER) ? LineDataSet.Mode.LINEAR : LineDataSet.Mode.CUBIC_BEZIER);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the datasets
        LineData data = new LineData(dataSets);
        // set data
        mChart.setData(data);
    }

}
