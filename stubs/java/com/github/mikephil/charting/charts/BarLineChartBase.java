/*
 * Stand-in for MPAndroidChart v3.0.3 (com.github.PhilJay:MPAndroidChart), which no registry here
 * serves: a chart on x and y axes. It lays out and draws the axes with their labels and grid
 * lines, maps values to pixels, draws the values over the data, highlights the entry nearest a
 * tap and shows the marker there, zooms along x by pinch or double tap, drags when zoomed and
 * reports the gestures to the OnChartGestureListener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;

import java.text.DecimalFormat;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private static final float MAX_SCALE_X = 20f;
    private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("###,###,##0.#");

    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected boolean mDragEnabled = true;
    protected boolean mScaleEnabled = true;
    protected boolean mPinchZoomEnabled = false;
    protected boolean mDoubleTapToZoomEnabled = true;
    protected int mMaxVisibleCount = 100;

    /** Where the data is drawn, inside the axis labels. */
    protected final RectF mContent = new RectF();
    protected float mScaleX = 1f;
    /** The visible x range's distance from the axis minimum. */
    protected float mTransX = 0f;
    protected float mViewMin, mViewMax;

    protected final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ChartGesture mLastGesture = ChartGesture.NONE;
    private MotionEvent mCurrentEvent;
    private final GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureHandler());
    private final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleHandler());

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    /** Only x is zoomed here; the flag says whether a pinch is reported as PINCH_ZOOM or X_ZOOM. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    /** Values are drawn only while fewer entries than this are visible. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    /** The x extent of the data that the x axis must show. */
    protected float[] dataXRange() {
        return new float[]{mData.getXMin(), mData.getXMax()};
    }

    protected abstract void drawData(Canvas canvas);

    protected abstract void drawHighlight(Canvas canvas, IDataSet<? extends Entry> set, Entry e);

    /** The baseline of an entry's value text. */
    protected abstract float valueY(Entry e, float textHeight);

    protected float xPx(float x) {
        return mContent.left + (x - mViewMin) / (mViewMax - mViewMin) * mContent.width();
    }

    protected float yPx(float y) {
        return mContent.bottom - (y - mAxisLeft.mAxisMinimum) / (mAxisLeft.mAxisMaximum - mAxisLeft.mAxisMinimum) * mContent.height();
    }

    /** How many entries of the set are drawn, from the left, at the current animation phase. */
    protected int drawCount(IDataSet<? extends Entry> set) {
        return (int) Math.ceil(set.getEntryCount() * mPhaseX);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        float[] xRange = dataXRange();
        mXAxis.calculate(xRange[0], xRange[1]);
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
        float full = mXAxis.mAxisMaximum - mXAxis.mAxisMinimum;
        float visible = full / mScaleX;
        mTransX = Math.max(0f, Math.min(mTransX, full - visible));
        mViewMin = mXAxis.mAxisMinimum + mTransX;
        mViewMax = mViewMin + visible;
        computeContent();

        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);
        drawXAxis(canvas);
        int saved = canvas.save();
        canvas.clipRect(mContent);
        drawData(canvas);
        Entry highlighted = highlightedEntry();
        if (highlighted != null) {
            drawHighlight(canvas, mData.getDataSets().get(mHighlight.getDataSetIndex()), highlighted);
        }
        canvas.restoreToCount(saved);
        drawValues(canvas);
        if (mMarker != null && highlighted != null) {
            mMarker.refreshContent(highlighted, mHighlight);
            mMarker.draw(canvas, xPx(highlighted.getX()), yPx(highlighted.getY()));
        }
    }

    private void computeContent() {
        float pad = dp(10f);
        float left = pad, top = pad, right = getWidth() - pad, bottom = getHeight() - pad;
        if (mAxisLeft.isEnabled()) {
            left += maxLabelWidth(mAxisLeft, mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum) + dp(5f);
        }
        if (mAxisRight.isEnabled()) {
            right -= maxLabelWidth(mAxisRight, mAxisRight.mAxisMinimum, mAxisRight.mAxisMaximum) + dp(5f);
        }
        if (mXAxis.isEnabled()) {
            float width = maxLabelWidth(mXAxis, mViewMin, mViewMax);
            float height = mLabelPaint.getTextSize();
            double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
            float rotated = (float) (Math.abs(width * Math.sin(angle)) + Math.abs(height * Math.cos(angle))) + dp(5f);
            XAxis.XAxisPosition position = mXAxis.getPosition();
            if (position == XAxis.XAxisPosition.BOTTOM || position == XAxis.XAxisPosition.BOTH_SIDED) {
                bottom -= rotated;
            }
            if (position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.BOTH_SIDED) {
                top += rotated;
            }
        }
        mContent.set(left, top, right, bottom);
    }

    private float maxLabelWidth(AxisBase axis, float from, float to) {
        setLabelPaint(axis);
        float max = 0f;
        for (float value : axis.labelValues(from, to)) {
            max = Math.max(max, mLabelPaint.measureText(axis.getValueFormatter().getFormattedValue(value, axis)));
        }
        return max;
    }

    private void setLabelPaint(AxisBase axis) {
        mLabelPaint.setColor(axis.getTextColor());
        mLabelPaint.setTextSize(dp(axis.getTextSize()));
    }

    private void setLinePaint(int color, float widthDp) {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(color);
        mLinePaint.setStrokeWidth(dp(widthDp));
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        setLabelPaint(axis);
        mLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? mContent.left : mContent.right;
        float textX = left ? x - dp(5f) : x + dp(5f);
        for (float value : axis.labelValues(axis.mAxisMinimum, axis.mAxisMaximum)) {
            float y = yPx(value);
            if (axis.isDrawGridLinesEnabled()) {
                setLinePaint(Color.GRAY, 1f);
                canvas.drawLine(mContent.left, y, mContent.right, y, mLinePaint);
            }
            canvas.drawText(axis.getValueFormatter().getFormattedValue(value, axis), textX, y + mLabelPaint.getTextSize() / 2.5f, mLabelPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            setLinePaint(Color.GRAY, 1f);
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mLinePaint);
        }
        if (axis.isDrawZeroLineEnabled() && axis.mAxisMinimum <= 0f && axis.mAxisMaximum >= 0f) {
            setLinePaint(Color.GRAY, 1f);
            canvas.drawLine(mContent.left, yPx(0f), mContent.right, yPx(0f), mLinePaint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        setLabelPaint(mXAxis);
        float angle = mXAxis.getLabelRotationAngle();
        mLabelPaint.setTextAlign(angle < 0 ? Paint.Align.RIGHT : angle > 0 ? Paint.Align.LEFT : Paint.Align.CENTER);
        XAxis.XAxisPosition position = mXAxis.getPosition();
        boolean top = position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.TOP_INSIDE;
        float lineY = top ? mContent.top : mContent.bottom;
        float textY = top ? lineY - dp(5f) : lineY + dp(5f) + mLabelPaint.getTextSize() * (angle == 0 ? 1f : 0.5f);
        for (float value : mXAxis.labelValues(mViewMin, mViewMax)) {
            float x = xPx(value);
            if (mXAxis.isDrawGridLinesEnabled()) {
                setLinePaint(Color.GRAY, 1f);
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mLinePaint);
            }
            int saved = canvas.save();
            canvas.translate(x, textY);
            canvas.rotate(angle);
            canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(value, mXAxis), 0f, 0f, mLabelPaint);
            canvas.restoreToCount(saved);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            setLinePaint(Color.GRAY, 1f);
            canvas.drawLine(mContent.left, lineY, mContent.right, lineY, mLinePaint);
        }
    }

    private void drawValues(Canvas canvas) {
        if (mData.getEntryCount() >= mMaxVisibleCount * mScaleX) {
            return;
        }
        mLabelPaint.setTextSize(dp(9f));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            mLabelPaint.setColor(set.getValueTextColor());
            for (int i = 0; i < drawCount(set); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xPx(e.getX());
                if (x >= mContent.left && x <= mContent.right) {
                    canvas.drawText(VALUE_FORMAT.format(e.getY()), x, valueY(e, mLabelPaint.getTextSize()), mLabelPaint);
                }
            }
        }
    }

    private Entry highlightedEntry() {
        if (mHighlight == null || mHighlight.getDataSetIndex() >= mData.getDataSets().size()) {
            return null;
        }
        IDataSet<? extends Entry> set = mData.getDataSets().get(mHighlight.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == mHighlight.getX() && e.getY() == mHighlight.getY()) {
                return e;
            }
        }
        return null;
    }

    /** Highlights the entry whose x is nearest the tapped pixel; tapping it again clears it. */
    private void highlightAt(float px) {
        float x = mViewMin + (px - mContent.left) / mContent.width() * (mViewMax - mViewMin);
        Highlight nearest = null;
        float distance = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSets().size(); s++) {
            IDataSet<? extends Entry> set = mData.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (Math.abs(e.getX() - x) < distance) {
                    distance = Math.abs(e.getX() - x);
                    nearest = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        if (nearest != null && mHighlight != null && nearest.getX() == mHighlight.getX()
                && nearest.getDataSetIndex() == mHighlight.getDataSetIndex()) {
            nearest = null;
        }
        mHighlight = nearest;
        invalidate();
    }

    /** Zooms x by the factor, keeping the value under the focus pixel in place. */
    private void zoomX(float factor, float focusPx) {
        float full = mXAxis.mAxisMaximum - mXAxis.mAxisMinimum;
        float fraction = (focusPx - mContent.left) / mContent.width();
        float focus = mViewMin + fraction * (mViewMax - mViewMin);
        mScaleX = Math.max(1f, Math.min(MAX_SCALE_X, mScaleX * factor));
        mTransX = focus - fraction * (full / mScaleX) - mXAxis.mAxisMinimum;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null || mContent.width() <= 0) {
            return false;
        }
        mCurrentEvent = event;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mGestureListener != null) {
            mGestureListener.onChartGestureStart(event, mLastGesture);
        }
        if (mScaleEnabled) {
            mScaleDetector.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mGestureListener != null) {
            mGestureListener.onChartGestureEnd(event, mLastGesture);
        }
        return true;
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mLastGesture = ChartGesture.SINGLE_TAP;
            highlightAt(e.getX());
            if (mGestureListener != null) {
                mGestureListener.onChartSingleTapped(e);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mLastGesture = ChartGesture.DOUBLE_TAP;
            if (mGestureListener != null) {
                mGestureListener.onChartDoubleTapped(e);
            }
            if (mDoubleTapToZoomEnabled && mScaleEnabled) {
                zoomX(1.4f, e.getX());
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mLastGesture = ChartGesture.LONG_PRESS;
            if (mGestureListener != null) {
                mGestureListener.onChartLongPressed(e);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mLastGesture = ChartGesture.FLING;
            if (mGestureListener != null) {
                mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mDragEnabled || mScaleDetector.isInProgress()) {
                return false;
            }
            mLastGesture = ChartGesture.DRAG;
            mTransX += distanceX / mContent.width() * (mViewMax - mViewMin);
            if (getParent() != null && mScaleX > 1f) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mGestureListener != null) {
                mGestureListener.onChartTranslate(e2, -distanceX, -distanceY);
            }
            invalidate();
            return true;
        }
    }

    private class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mLastGesture = mPinchZoomEnabled ? ChartGesture.PINCH_ZOOM : ChartGesture.X_ZOOM;
            zoomX(detector.getScaleFactor(), detector.getFocusX());
            if (mGestureListener != null) {
                mGestureListener.onChartScale(mCurrentEvent, detector.getScaleFactor(), 1f);
            }
            return true;
        }
    }
}
