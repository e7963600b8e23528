/*
 * Stand-in for MPAndroidChart v3.0.3 (com.github.PhilJay:MPAndroidChart), which no registry here
 * serves: draws each entry as a bar from zero to its value, in its data set's colours, with an
 * optional shadow column and border; the highlighted bar is shaded.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class BarChart extends BarLineChartBase<BarData> {

    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;
    private boolean mFitBars = false;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** Widens the x range by half a bar on each side so the outer bars show whole. */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    @Override
    protected float[] dataXRange() {
        float half = mFitBars ? mData.getBarWidth() / 2f : 0f;
        return new float[]{mData.getXMin() - half, mData.getXMax() + half};
    }

    private float zeroPx() {
        return yPx(Math.max(mAxisLeft.mAxisMinimum, Math.min(0f, mAxisLeft.mAxisMaximum)));
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        for (BarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < drawCount(set); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = xPx(e.getX() - half), right = xPx(e.getX() + half);
                if (mDrawBarShadow) {
                    mRenderPaint.setStyle(Paint.Style.FILL);
                    mRenderPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, mContent.top, right, mContent.bottom, mRenderPaint);
                }
                float top = Math.min(yPx(e.getY()), zeroPx()), bottom = Math.max(yPx(e.getY()), zeroPx());
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setColor(set.getColor(i));
                canvas.drawRect(left, top, right, bottom, mRenderPaint);
                if (set.getBarBorderWidth() > 0f) {
                    mRenderPaint.setStyle(Paint.Style.STROKE);
                    mRenderPaint.setColor(set.getBarBorderColor());
                    mRenderPaint.setStrokeWidth(dp(set.getBarBorderWidth()));
                    canvas.drawRect(left, top, right, bottom, mRenderPaint);
                }
            }
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas, IDataSet<? extends Entry> set, Entry e) {
        float half = mData.getBarWidth() / 2f;
        mRenderPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setColor(set.getHighLightColor());
        mRenderPaint.setAlpha(120);
        canvas.drawRect(xPx(e.getX() - half), Math.min(yPx(e.getY()), zeroPx()), xPx(e.getX() + half),
                Math.max(yPx(e.getY()), zeroPx()), mRenderPaint);
    }

    @Override
    protected float valueY(Entry e, float textHeight) {
        boolean up = e.getY() >= 0 == mDrawValueAboveBar;
        return up ? yPx(e.getY()) - dp(4.5f) : yPx(e.getY()) + dp(4.5f) + textHeight;
    }
}
