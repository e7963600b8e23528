/*
 * Stand-in for MPAndroidChart v3.0.3 (com.github.PhilJay:MPAndroidChart), which no registry here
 * serves: draws each data set as a line (straight, stepped or curved), with its optional fill
 * below and circles at the entries; the highlighted entry gets cross lines.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

    private static final float CUBIC_INTENSITY = 0.2f;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            int count = drawCount(set);
            if (count == 0) {
                continue;
            }
            Path line = linePath(set, count);
            if (set.isDrawFilledEnabled()) {
                float base = yPx(Math.max(mAxisLeft.mAxisMinimum, Math.min(0f, mAxisLeft.mAxisMaximum)));
                Path fill = new Path(line);
                fill.lineTo(xPx(set.getEntryForIndex(count - 1).getX()), base);
                fill.lineTo(xPx(set.getEntryForIndex(0).getX()), base);
                fill.close();
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setColor(set.getFillColor());
                mRenderPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, mRenderPaint);
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setColor(set.getColor(0));
            mRenderPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, mRenderPaint);
            if (set.isDrawCirclesEnabled()) {
                mRenderPaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    mRenderPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(xPx(e.getX()), yPx(e.getY()), dp(4f), mRenderPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mRenderPaint.setColor(Color.WHITE);
                        canvas.drawCircle(xPx(e.getX()), yPx(e.getY()), dp(2f), mRenderPaint);
                    }
                }
            }
        }
    }

    private Path linePath(ILineDataSet set, int count) {
        Path path = new Path();
        Entry first = set.getEntryForIndex(0);
        path.moveTo(xPx(first.getX()), yPx(first.getY()));
        for (int i = 1; i < count; i++) {
            Entry prev = set.getEntryForIndex(i - 1);
            Entry cur = set.getEntryForIndex(i);
            float px = xPx(prev.getX()), py = yPx(prev.getY()), cx = xPx(cur.getX()), cy = yPx(cur.getY());
            if (set.getMode() == LineDataSet.Mode.STEPPED) {
                path.lineTo(cx, py);
                path.lineTo(cx, cy);
            } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float mid = (px + cx) / 2f;
                path.cubicTo(mid, py, mid, cy, cx, cy);
            } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                Entry before = set.getEntryForIndex(Math.max(i - 2, 0));
                Entry next = set.getEntryForIndex(Math.min(i + 1, count - 1));
                float prevDx = (cx - xPx(before.getX())) * CUBIC_INTENSITY;
                float prevDy = (cy - yPx(before.getY())) * CUBIC_INTENSITY;
                float curDx = (xPx(next.getX()) - px) * CUBIC_INTENSITY;
                float curDy = (yPx(next.getY()) - py) * CUBIC_INTENSITY;
                path.cubicTo(px + prevDx, py + prevDy, cx - curDx, cy - curDy, cx, cy);
            } else {
                path.lineTo(cx, cy);
            }
        }
        return path;
    }

    @Override
    protected void drawHighlight(Canvas canvas, IDataSet<? extends Entry> set, Entry e) {
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setColor(set.getHighLightColor());
        mRenderPaint.setStrokeWidth(dp(0.5f));
        float x = xPx(e.getX()), y = yPx(e.getY());
        canvas.drawLine(x, mContent.top, x, mContent.bottom, mRenderPaint);
        canvas.drawLine(mContent.left, y, mContent.right, y, mRenderPaint);
    }

    @Override
    protected float valueY(Entry e, float textHeight) {
        return yPx(e.getY()) - dp(7f);
    }
}
