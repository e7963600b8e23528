/*
 * Shows an employee insight screen of summary tiles, one line chart, a set of bar charts and a
 * sortable table, all filled from a single insight response. initViews finds the views and sets a
 * default seven-day range. applyRange, loadData and filter changes all end in onProgress(0), which
 * shows the loader and asks ApiCaller for insights with the current employee ids and millisecond
 * range. onResponse hides the loader and, for a valid response, rebuilds the tiles, line chart,
 * bar charts and table in that order. The filter, the id list, the date fields and the table rows
 * are shared state that these callbacks read and replace.
 */
package com.melromex.fragment.employeeinsight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.dialog.FilterDialog3;
import com.melromex.fragment.BaseFragment;
import com.melromex.callbacks.FilterCallback;
import com.melromex.model.Filter;
import com.melromex.model.KeyValue;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.UploadView;
import com.melromex.response.ChartDataTab;
import com.melromex.response.EmpInsightHeader;
import com.melromex.response.EmpInsightsResponse;
import com.melromex.response.EmpUtilization;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.ChartMarkerView;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as its own callback for network results, for date range choices and for the filter
 * dialog, so every path that changes the query leads back into the same fetch-and-render cycle.
 */
public class EmployeeInsightFragment extends BaseFragment implements UploadView, DateRangeFilterView, FilterCallback {
    private RelativeLayout employeeFilterLayout;
    /**
     * Holds this fragment so that anonymous listeners and showInsightDialog can pass it on as the
     * callback.
     */
    private EmployeeInsightFragment fragmentInstance;
    FilterDialog3 insightDialog;
    private LinearLayout reffInsightContainer, employeeContainer,barChartContainer;
    private LineChart lineChart;
    /**
     * Employee ids sent with every insight request; loadData sets this to a copy of the filter's
     * id list, and an empty list is sent as it is.
     */
    private List<String> selectedIds = new ArrayList<>();
    /**
     * The default key matches the seven-day range built in initDateRange; applyRange replaces it,
     * and it feeds the period label shown after the dates.
     */
    public String periodKey = "LAST_7_DAYS";
    private Filter filter;
    private ProgressBar progressBar;
    private List<EmpInsightHeader> headers = new ArrayList<>();
    /**
     * A single direction flag serves all columns: each header click sorts with it and then flips
     * it, so clicks on two different columns still alternate ascending and descending.
     */
    boolean sortDescending = false;
    private LinearLayout tableHeader;
    private LinearLayout tableBody;
    /**
     * Rows of cell strings, replaced by each response and reordered in place by header clicks; a
     * cell is picked by the header's column index.
     */
    private List<List<String>> tableRows = new ArrayList<>();
    private FontTextView errorView;
    private FontBoldTextView titleView;
    private Calendar startDate, endDate;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    private TextView dateView;
    TextView keyView;
    private boolean hasSelectedChart = false;
    /**
     * Range bounds in milliseconds passed to the request; they hold values only once initDateRange
     * or applyRange has run, and onProgress sends whatever is stored.
     */
    private Long startMillis, endMillis;
    /**
     * Set by a tile's click handler to the entry whose tile was clicked last.
     */
    private Map.Entry<String, ChartDataTab> selectedChartEntry = null; // Store selected entry

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false the view is not added to container here; rootView is what the
        // findView calls in initViews search.
        rootView = inflater.inflate(R.layout.fragment_emp_insight, container, false);
        this.fragmentInstance = EmployeeInsightFragment.this;
    }

    @Override
    public void initViews() {
        // A fresh Filter and cleared ids mean each initViews starts with no employee selection;
        // the close-icon listener below relies on filter not being null.
        filter = new Filter();
        selectedIds.clear();
        // These are set again by initDateRange a few lines down, so a first request always has
        // both bounds.
        startMillis = null;
        endMillis = null;
        reffInsightContainer = (LinearLayout) findView(R.id.ll_reff_insight_container);
        this.barChartContainer = (LinearLayout)findView(R.id.ll_bar_insight_container);
        titleView = (FontBoldTextView) findView(R.id.tv_lc_title);
        dateView = (TextView) findView(R.id.tv_date);
        tableHeader = findView(R.id.tb_header);
        tableBody = findView(R.id.tb_body);
        errorView = findView(R.id.error_message);
        // Must run after dateView is found, because it writes the range label into that view.
        initDateRange();
        FontTextView clear = findView(R.id.tv_clear);
        lineChart = findView(R.id.lc_custom);
        keyView = (TextView) findView(R.id.tv_key);
        progressBar = (ProgressBar) findView(R.id.pb_loader);
        employeeContainer = (LinearLayout) findView(R.id.ll_employee);
        ImageView iv_emp_close = findView(R.id.iv_employee_close);
        iv_emp_close.setColorFilter(Color.WHITE);
        employeeFilterLayout = findView(R.id.rl_employee_filter);
        iv_emp_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing both the employee objects and their ids keeps the two lists matched;
                // loadData then fetches with the emptied id list.
                filter.getEmployees().clear();
                filter.getEmployeesIds().clear();
                employeeFilterLayout.setVisibility(View.GONE);
                loadData();
            }
        });
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void applyRange(Calendar startDate, Calendar endDate,
                           String startDateAsString, String endDateAsString, String periodKey) {
        // Stored so that getStartDate and getEndDate return the range that was last applied.
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodKey = periodKey;
        if (startDate != null && endDate != null) {
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
        }
        // The milliseconds are read at call time; later edits to the Calendar objects do not reach
        // the request until applyRange runs again.
        startMillis = startDate.getTimeInMillis();
        endMillis = endDate.getTimeInMillis();
        dateView.setText(startDateAsString + " - " + endDateAsString + AppUtils.getPeriodLabel(activity, periodKey));
        // Fetches at once with the new range; 0 is the only view id that onProgress acts on.
        onProgress(0);
    }

    @Override
    public void loadData() {
        // Replaces the working id list with a copy of the filter's id list before the request, so
        // the fetch uses the filter's current employee ids.
        selectedIds = new ArrayList<>(filter.getEmployeesIds());
        onProgress(0);
    }

    @Override
    public void applyKeyword(String keyword) {

    }

    @Override
    public void applyRangeWithParams(Calendar start, Calendar end, String mode, LinkedHashMap<String, Object> periodKeyMap) {

    }

    @Override
    public void applyRangeWithKey(Calendar startDate, Calendar endDate, String label, String rawLabel, String shift, KeyValue selectedCategory) {

    }
    @Override
    public void applyFullFilter(Calendar start, Calendar end, String label, String rawLabel, String type, String keyword, boolean showEmp, boolean showCat, String metricType, KeyValue category) {

    }

    @Override
    public void onFilterApplied(Filter filter, String type) {
        // The new Filter is overwritten at once; the incoming object becomes the one that the tag
        // listeners and the dialog use.
        this.filter = new Filter();
        this.filter = filter;
        // A null filter leaves the view untouched and sends no request.
        if (filter != null) {
            if (filter.getEmployees() != null && !filter.getEmployees().isEmpty()) {
                employeeFilterLayout.setVisibility(View.VISIBLE);
                // Tags are drawn only for a non-empty employee list; an empty list just hides the
                // bar and still reloads.
                renderFilterTags(filter.getEmployees(), "EMPLOYEE", employeeContainer, employeeFilterLayout);
            } else {
                employeeFilterLayout.setVisibility(View.GONE);
            }
            loadData();
        }
    }

    /**
     * Rebuilds one row of removable tags from a list. Each tag's remove icon drops its item and
     * key from the filter, redraws the row from the filter's updated list and fetches again. A
     * null or empty list hides the whole filter bar instead.
     */
    private void renderFilterTags(List<KeyValue> filters, String type, LinearLayout container, RelativeLayout filterLayout) {
        // Clearing first keeps repeated calls from stacking duplicate tags.
        container.removeAllViews();
        if (filters != null && !filters.isEmpty()) {
            filterLayout.setVisibility(View.VISIBLE);
            for (KeyValue item : filters) {
                View tagView = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView txtView = tagView.findViewById(R.id.tv_geo_title);
                ImageView imgView = tagView.findViewById(R.id.iv_remove_geo);
                txtView.setText(item.getValue());
                container.addView(tagView);
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts empty, so any type other than EMPLOYEE or LEAVE redraws as an
                        // empty list, which hides the bar.
                        List<KeyValue> updatedFilters = new ArrayList<>();
                        if (type.equals("EMPLOYEE")) {
                            // Both the object list and the id list are trimmed, keeping the shown
                            // tags and the ids sent by loadData in step; removing one of three
                            // employees leaves two tags and two ids.
                            filter.getEmployees().remove(item);
                            filter.getEmployeesIds().remove(item.getKey());
                            updatedFilters = filter.getEmployees();
                        } else if (type.equals("LEAVE")) {
                            filter.getLeaves().remove(item);
                            filter.getLeavesIds().remove(item.getKey());
                            updatedFilters = filter.getLeaves();
                        }
                        // When the last tag is removed the list is empty, and the else branch of
                        // this method hides filterLayout.
                        renderFilterTags(updatedFilters, type, container, filterLayout);
                        loadData();
                    }
                });
            }
        } else {
            filterLayout.setVisibility(View.GONE);
        }
    }

    public void showInsightDialog() {
        // Dismisses any open dialog first so that at most one filter dialog exists, then builds a
        // new one from the current filter with this fragment as its callback.
        if (insightDialog != null) {
            insightDialog.dismiss();
            insightDialog = null;
        }
        insightDialog = new FilterDialog3(activity, fragmentInstance, filter, "INSIGHT");
        insightDialog.show();
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int viewId) {
        // The loader is hidden before validation, so an invalid response still stops the spinner.
        progressBar.setVisibility(View.GONE);
        if (AppUtils.isValidResponse(this, requestInfo, response, activity, viewId)) {
            EmpInsightsResponse responseData = (EmpInsightsResponse) response;
            dateView.setVisibility(View.VISIBLE);
            // Headers and rows are stored before any drawing because refreshTable and the sort
            // listeners read these fields, not the response.
            headers = responseData.getTable().getHeaders();
            tableRows = responseData.getTable().getDataReport();
            // Tiles come first because this call also draws the line chart for the first metric.
            renderReffInsights(responseData);
            lineChart.setVisibility(View.VISIBLE);
            renderBarCharts(responseData);
            refreshTable();
        }
    }


    /**
     * Draws one tile per data entry, two tiles to a row, and draws the line chart for the first
     * entry. For five entries the loop fills rows of 2, 2 and 1: a full row is attached as it
     * completes, and the partial last row is attached after the loop. Clicking a tile redraws the
     * line chart from the series stored in getChart() under that tile's key.
     */
    private void renderReffInsights(EmpInsightsResponse responseData) {
        reffInsightContainer.removeAllViews();
        LinearLayout rowLayout = null;
        View rowView = null;
        // True means the next tile needs a new row; it starts true and becomes true again each
        // time a row fills.
        boolean isFirstFirstItem = true;
        // Counts only the first tile, so one initial line chart is drawn per response.
        int i = 0;
        for (final Map.Entry<String, ChartDataTab> entry : responseData.getData().entrySet()) {
            if (isFirstFirstItem || rowView == null) {
                rowView = LayoutInflater.from(activity).inflate(R.layout.item_row_insight, null);
                rowLayout = rowView.findViewById(R.id.ll_reff_row);
                isFirstFirstItem = false;
            }
            View view = LayoutInflater.from(activity).inflate(R.layout.item_insight, null);
            TextView title = view.findViewById(R.id.tv_title);
            TextView value = view.findViewById(R.id.tv_value);
            TextView diffValue = view.findViewById(R.id.tv_value_diff);
            TextView itemKeyView = (TextView) view.findViewById(R.id.tv_key);
            // The label is wrapped in parentheses, so a label of Hours shows as (Hours).
            title.setText("(" + entry.getValue().getLabel() + ")");
            value.setText(entry.getValue().getValue());
            itemKeyView.setText(entry.getKey());
            // The first entry in the map's iteration order becomes the default chart, and its key
            // is shown in keyView.
            if (!hasSelectedChart){
                if (i==0){
                    i = i + 1;
                    keyView.setText(entry.getKey());
                    // The series is looked up by the tile's key; a null or empty chart map leaves
                    // the previous chart in place.
                    if (responseData.getChart() != null && responseData.getChart().size() > 0)
                        setupLineChart(entry.getValue().getCc(), responseData.getChart().get(entry.getKey()).getValues(), responseData.getChart().get(entry.getKey()).getxAxis(), responseData.getChart().get(entry.getKey()).getUnit());
                }
            }else{
                // Restore last selected chart
                if(selectedChartEntry == null){
                    selectedChartEntry = entry;
                }
                if(selectedChartEntry != null){
                    keyView.setText(selectedChartEntry.getKey());
                    if (responseData.getChart() != null && responseData.getChart().size() > 0)
                        setupLineChart(selectedChartEntry.getValue().getCc(), responseData.getChart().get(selectedChartEntry.getKey()).getValues(), responseData.getChart().get(selectedChartEntry.getKey()).getxAxis(), responseData.getChart().get(selectedChartEntry.getKey()).getUnit());
                }
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedChartEntry = entry;
                    hasSelectedChart = true;
                    keyView.setText(entry.getKey());
                    if (responseData.getChart() != null && responseData.getChart().size() > 0)
                        setupLineChart(entry.getValue().getCc(), responseData.getChart().get(entry.getKey()).getValues(), responseData.getChart().get(entry.getKey()).getxAxis(), responseData.getChart().get(entry.getKey()).getUnit());
                }
            });
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so cc
            // and diffColor must be valid color strings such as #RRGGBB.
            value.setTextColor(Color.parseColor(entry.getValue().getCc()));
            diffValue.setTextColor(Color.parseColor(entry.getValue().getDiffColor()));
            diffValue.setText(entry.getValue().getDiff());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            // A lone tile in the last row gets the whole width, since it is the only weighted
            // child.
            params.weight = 1.0f; // Each item takes equal width
            rowLayout.addView(view, params);

            // If 2 items in row, reset row and add to container
            if (rowLayout.getChildCount() == 2) {
                reffInsightContainer.addView(rowView);
                isFirstFirstItem = true;
            }
        }
        hasSelectedChart = selectedChartEntry != null;
        // A row holding one tile never reached two children, so it is attached here; with no
        // entries the flag is still true and nothing is added.
        if (!isFirstFirstItem) {
            reffInsightContainer.addView(rowView);
        }
    }

    /**
     * Reconfigures the one shared line chart each time a metric is shown: the unit becomes the
     * title, a marker is built from the x labels and the unit, touch, drag and scale are turned
     * on, the x axis sits at the bottom and the data set is rebuilt. The last call decides what
     * the chart shows.
     */
    private void setupLineChart(String color, List<Float> yValues, List<String> xValues, String ylabel) {
        titleView.setText(ylabel);
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setDrawZeroLine(false);
        leftAxis.setTextSize(10f);
        leftAxis.setTextColor(Color.WHITE);
        MarkerView mv = new ChartMarkerView(getActivity(), R.layout.custom_marker_view, xValues, ylabel, null);
        mv.setChartView(lineChart);
        lineChart.setMarker(mv);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float dX, float dY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }
        });
        lineChart.getAxisLeft().setAxisMinimum(0f);
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisMinimum(0.0f);
        xAxis.setEnabled(true);
        xAxis.setGranularityEnabled(true);
        xAxis.setLabelRotationAngle(-45f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                // Chart x values are list indices set in populateLineChart, so the formatter turns
                // an index back into its label; with seven labels, 3.0 gives xValues.get(3) and
                // 7.0 gives an empty string.
                if (value >= 0 && value < xValues.size())
                    return xValues.get((int) value);
                return "";
            }
        });
        populateLineChart(color, yValues, lineChart);
        lineChart.animateX(800);
        lineChart.getDescription().setEnabled(false);
        lineChart.getLegend().setEnabled(false);
    }

    private void setStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
    }

    private void setEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
    }

    /**
     * Builds the line data from the y values alone: point i gets x = i, so the x labels must be in
     * the same order as yValues; for example [4, 0, 2] gives points (0,4), (1,0) and (2,2).
     */
    private void populateLineChart(String color, List<Float> yValues, LineChart lineChart) {
        List<Entry> entries = new ArrayList<Entry>();
        for (int i = 0; i < yValues.size(); i++) {
            entries.add(new Entry(i, yValues.get(i)));
        }
        com.github.mikephil.charting.data.LineDataSet lineDataSet = new com.github.mikephil.charting.data.LineDataSet(entries, "");
        lineDataSet.setDrawIcons(false);
        lineDataSet.setDrawFilled(true);
        // The branch depends only on the point count: a seven-point series takes the first branch
        // and is given the metric color, while a thirty-point series takes the else branch.
        if (yValues.size() <= 15) {
            lineDataSet.setDrawCircles(true);
            lineDataSet.setCircleColor(Color.parseColor(color));
        } else {
            lineDataSet.setDrawCircles(false);
        }
        lineDataSet.setFillAlpha(150);
        lineDataSet.setHighLightColor(Color.parseColor("#000000"));
        lineDataSet.setLineWidth(1f);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setFillColor(Color.parseColor(color));
        lineDataSet.setColor(Color.parseColor(color));
        lineDataSet.setFillColor(Color.parseColor(color));
        // Toggle the line mode between cubic and linear
        lineDataSet.setMode(lineDataSet.getMode() == com.github.mikephil.charting.data.LineDataSet.Mode.CUBIC_BEZIER ?
                com.github.mikephil.charting.data.LineDataSet.Mode.LINEAR :
                com.github.mikephil.charting.data.LineDataSet.Mode.CUBIC_BEZIER);
        // The chart gets a new data object on each call, replacing the previous series rather than
        // adding to it.
        List<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(lineDataSet);
        lineChart.setData(new com.github.mikephil.charting.data.LineData(dataSets));
    }

    /**
     * Rebuilds every bar chart from getActivities(), inflating one item per utilization and adding
     * it to the container before filling it. An item whose utilization is null or has no data
     * keeps its layout title and hides its chart; otherwise labels, values and colors are built by
     * index and drawn through populateBarChart.
     */
    private void renderBarCharts(EmpInsightsResponse data) {
        // Clearing first means a response with no activities leaves the container empty.
        barChartContainer.removeAllViews();
        if(data != null && data.getActivities()!= null && data.getActivities().size() > 0){
            for(EmpUtilization utilization : data.getActivities()){
                View rootView = LayoutInflater.from(activity).inflate(R.layout.emp_bar_chart_item,null);
                FontBoldTextView title = rootView.findViewById(R.id.tv_bc_title);
                BarChart barChart  = rootView.findViewById(R.id.bar_chart);
                barChartContainer.addView(rootView);
                if(utilization != null && utilization.getData() != null && utilization.getData().size()>0){
                    title.setText(utilization.getTitle());
                    barChart.setVisibility(View.VISIBLE);
                    barChart.getDescription().setEnabled(false);
                    barChart.setPinchZoom(false);
                    barChart.setDoubleTapToZoomEnabled(false);
                    barChart.setDrawBarShadow(false);
                    barChart.animateX(800);
                    barChart.setDrawValueAboveBar(true);
                    barChart.setMaxVisibleValueCount(60);
                    barChart.getLegend().setEnabled(false);
                    barChart.getAxisRight().setEnabled(false);
                    barChart.setTouchEnabled(true);
                    barChart.setDragEnabled(true);
                    barChart.setScaleEnabled(true);
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList<Integer> colors = new ArrayList<>();
                    // The three lists grow in step, so index i holds one bar's label, value and
                    // color; the bar's x is i, which the axis formatter maps back into labels.
                    for(int i = 0; i < utilization.getData().size(); i++) {
                        labels.add(utilization.getData().get(i).getLabel());
                        entries.add(new BarEntry(i, utilization.getData().get(i).getValue().floatValue()));
                        colors.add(Color.parseColor(utilization.getData().get(i).getCc()));
                    }
                    XAxis xAxis = barChart.getXAxis();
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setDrawGridLines(false);
                    xAxis.setDrawAxisLine(true);
                    xAxis.setGranularityEnabled(true);
                    xAxis.setAxisMinimum(0.0f);
                    xAxis.setLabelRotationAngle(-45f);
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                            return labels.get((int) value);
                        }
                    });
                    YAxis leftAxis = barChart.getAxisLeft();
                    leftAxis.removeAllLimitLines();
                    leftAxis.setDrawZeroLine(true);
                    leftAxis.setSpaceTop(0.15f);
                    leftAxis.setAxisMinimum(0f);
                    leftAxis.setTextColor(Color.WHITE);
                    // An empty string is passed as the marker label for bar charts.
                    String multiLabelAll = "";
                    MarkerView markerView2 = new ChartMarkerView(getActivity(), R.layout.custom_marker_view, labels, multiLabelAll, null);
                    markerView2.setChartView(barChart);
                    barChart.setMarker(markerView2);
                    populateBarChart(colors,entries,barChart);
                }else{
                    barChart.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Wraps the built entries and colors into one bar data set, assigns it to the chart, turns on
     * setFitBars and calls invalidate so the chart redraws with the new data.
     */
    private void populateBarChart(ArrayList<Integer> colors, ArrayList<BarEntry> entries, BarChart barChart){
        com.github.mikephil.charting.data.BarDataSet  dataSet = new com.github.mikephil.charting.data.BarDataSet (entries, "");
        dataSet.setColors(colors);  // Set bar colors
        dataSet.setDrawIcons(false);
        dataSet.setBarBorderWidth(0.7f);
        dataSet.setBarBorderColor(Color.BLACK);
        // Wrap the data set object into a single bar data object
        com.github.mikephil.charting.data.BarData data = new com.github.mikephil.charting.data.BarData(dataSet);
        data.setBarWidth(0.7f);
        barChart.setData(data);      // Assign data to the chart
        // These axis values are read from the data object after setData, so the assignment must
        // come first.
        barChart.getXAxis().setAxisMaximum(data.getXMax() + 0.5f);
        barChart.getXAxis().setAxisMinimum(data.getXMin() - 0.5f);
        barChart.setFitBars(true);
        barChart.invalidate();
    }

    @Override
    public void onProgress(int viewId) {
        // Only view id 0 starts a request; any other id does nothing, and the loader shown here is
        // hidden in onResponse.
        if (viewId == 0) {
            progressBar.setVisibility(View.VISIBLE);
            // Sends the user id, the selected employee ids and the millisecond range; the result
            // comes back to this fragment's onResponse with the same view id.
            ApiCaller.getInstance().getInsight(this, app.getEmployee(), selectedIds, startMillis, endMillis, viewId);
        }
    }

    @Override
    public Calendar getStartDate() {
        // Returns the stored Calendar itself, so a caller that changes it changes this field too,
        // though not startMillis.
        return startDate;
    }

    @Override
    public Calendar getEndDate() {
        return endDate;
    }

    /**
     * Sets the default range to the last seven days including today: from today minus six days at
     * 00:00:00 to today at 23:59:59. If today is day 10 of a month, the range runs from day 4
     * through day 10.
     */
    private void initDateRange() {
        startDate = Calendar.getInstance();
        startDate.add(Calendar.DAY_OF_MONTH, -6);
        setStartOfDay(startDate);
        endDate = Calendar.getInstance();
        setEndOfDay(endDate);
        startMillis = startDate.getTimeInMillis();
        endMillis = endDate.getTimeInMillis();
        // Both ends are written as dd-MM-yyyy with Locale.US, so the digits do not change with the
        // device locale.
        dateView.setText(dateFormat.format(startDate.getTime()) + " - " + dateFormat.format(endDate.getTime()) + AppUtils.getPeriodLabel(activity, periodKey));
    }

    /**
     * Redraws the header row from headers, one fixed-width cell per column, each tagged with its
     * index. Clicking a cell sorts every row by that column using compareValues, flips
     * sortDescending and redraws the whole table.
     */
    private void renderTableHeader() {
        tableHeader.removeAllViews();
        tableHeader.setVisibility(View.VISIBLE);
        // The config picks the color: the header bg color when isBg() is true, otherwise the
        // slider color; both gradient stops use it, so the header is a flat color.
        String bgColor = app.getConfig().getUi().isBg() ? app.getConfig().getUi().getColors().getHeader().getBg() : app.getConfig().getUi().getColors().getHeader().getSlider();
        GradientDrawable gd_header = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {Color.parseColor(bgColor),Color.parseColor(bgColor) });
        gd_header.setCornerRadius(0f);
        gd_header.setStroke(1, Color.WHITE);
        if (headers.size() > 0) {
            LayoutInflater vi = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int index = 0;
            for (EmpInsightHeader header : headers) {
                TextView txt_2 = (TextView) vi.inflate(R.layout.report_item, null);
                txt_2.setTextColor(Color.WHITE);
                // One drawable instance is shared by every header cell.
                txt_2.setBackground(gd_header);
                txt_2.setText(header.getTitle());
                // The tag carries the column index into the click listener, where it is parsed
                // back to pick the cell in each row.
                txt_2.setTag(new Integer(index));
                txt_2.setPadding(12, 20, 12, 20);
                // The same 300-pixel min and max width as the body cells keeps the header and body
                // columns aligned.
                txt_2.setMinWidth(300);
                txt_2.setMaxWidth(300);
                txt_2.setGravity(Gravity.CENTER);
                txt_2.setOnClickListener(v -> {
                    // The first click on any header sorts ascending because sortDescending starts
                    // false; cells 10, 9 and 2 become 2, 9, 10, and the next header click reverses
                    // the order.
                    Collections.sort(tableRows, (row1, row2) -> {
                        int i = Integer.parseInt(v.getTag().toString());
                        if (sortDescending) {
                            return compareValues(row2.get(i), row1.get(i));
                        } else {
                            return compareValues(row1.get(i), row2.get(i));
                        }
                    });
                    sortDescending = !sortDescending;
                    refreshTable();
                });
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                tableHeader.addView(txt_2, p);
                index++;
            }
        }
    }

    /**
     * Compares as numbers when both strings parse as doubles, so 9 sorts before 10; if either
     * fails to parse it falls back to String.compareTo, where 10 sorts before 9 because characters
     * are compared.
     */
    private int compareValues(String a, String b) {
        try {
            Double da = Double.parseDouble(a);
            Double db = Double.parseDouble(b);
            return Double.compare(da, db);
        } catch (Exception e) {
            return a.compareTo(b);
        }
    }

    /**
     * Draws one horizontal row per table row and one fixed-width cell per string; a null or empty
     * row list draws nothing and shows errorView.
     */
    private void renderTableRows() {
        tableBody.removeAllViews();
        if (tableRows != null && tableRows.size() > 0) {
            tableBody.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            LayoutInflater vi = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One white drawable with a black border is shared by every body cell.
            GradientDrawable gd_body = new GradientDrawable();
            gd_body.setColor(Color.WHITE);
            gd_body.setCornerRadius(0f);
            gd_body.setStroke(1, Color.BLACK);
            for (List<String> row : tableRows) {
                LinearLayout rowLayout = new LinearLayout(getContext());
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                for (String cell : row) {
                    TextView cellView = (TextView) vi.inflate(R.layout.report_item, null);
                    cellView.setTextColor(Color.BLACK);
                    cellView.setText(cell);
                    cellView.setBackgroundDrawable(gd_body);
                    cellView.setPadding(12, 20, 12, 20);
                    cellView.setMinWidth(300);
                    cellView.setMaxWidth(300);
                    cellView.setEnabled(false);
                    cellView.setLinkTextColor(Color.BLACK);
                    cellView.setGravity(Gravity.CENTER);
                    rowLayout.addView(cellView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
                tableBody.addView(rowLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        } else {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Header first, then rows; this runs after each response and after each sort, so both parts
     * reflect the current headers and tableRows.
     */
    private void refreshTable() {
        renderTableHeader();
        renderTableRows();
    }
}
