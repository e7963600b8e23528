/*
 * A click listener that captures two labels, a map entry, its map and a LineChart when it is
 * built. On each click it hands them, together with the clicked view, to
 * DashboardFragment.showChartEntry, which does all the handling.
 */
package com.melromex.fragment;

import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.melromex.views.FontBoldTextView;

import java.util.Map;

public final class ChartEntryClickListener implements View.OnClickListener {

    private final DashboardFragment owner;
    private final FontBoldTextView firstLabel;
    private final Map.Entry entry;
    private final Map entryMap;
    private final FontBoldTextView secondLabel;
    private final LineChart chart;

    public ChartEntryClickListener(
            DashboardFragment owner,
            FontBoldTextView firstLabel,
            Map.Entry entry,
            Map entryMap,
            FontBoldTextView secondLabel,
            LineChart chart
    ) {
        this.owner = owner;
        this.firstLabel = firstLabel;
        this.entry = entry;
        this.entryMap = entryMap;
        this.secondLabel = secondLabel;
        this.chart = chart;
    }

    @Override
    public final void onClick(View view) {

        // The fields are final, so every click forwards exactly the objects given to the
        // constructor, plus the view that was clicked.
        owner.showChartEntry(
            this.firstLabel,
            this.entry,
            this.entryMap,
            this.secondLabel,
            this.chart,
            view
        );
    }
}
