/*
 * Chart marker popup that looks up the text label for the highlighted entry's x position and shows
 * it with the entry's y value and an optional unit suffix. The text goes into the tvContent view
 * of the supplied marker layout, and getOffset places the popup above the touched point.
 */
package com.melromex.views;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.melromex.trackwick.R;

import java.util.List;

public class ChartMarkerView extends MarkerView {

    private TextView contentView;
    private List<String> labels;
    private String unit;
    private String chartType;

    public ChartMarkerView(Context context, int layoutResource, List<String> labels, String unit, String label) {
        super(context, layoutResource);
        this.labels = labels;
        this.unit = unit;
        this.chartType = label;
        contentView = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The entry's x value is truncated to an int and used as an index into labels, so x 2.0
        // shows labels.get(2); x values must stay within the list's range.
        String label = labels.get((int) e.getX());
        String content;
        // Trip charts round y to a whole number, so 3.0 shows as "3" rather than "3.0"; other
        // charts print the float as is.
        if (chartType != null && chartType.equals("Trips")) {
            content = label + " : " + Math.round(e.getY());
        } else {
            content = label + " : " + e.getY();
        }

        if (unit != null) {
            content = content +" "+ unit;
        }

        contentView.setText(content);
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // getWidth() returns an int, so width / 20 is integer division (width 200 gives 10 px to
        // the right); the vertical offset of minus height minus 10 puts the popup fully above the
        // point with a 10 px gap.
        return new MPPointF(getWidth() / 20, -getHeight() -10);
    }
}
