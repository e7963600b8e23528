/*
 * Stand-in for ArthurHub's Android-Image-Cropper 2.8 (the code has it under com.cropper), which no
 * registry here serves: shows the image it is given with a crop window over it, dimmed outside the
 * window and with guidelines dividing it in thirds. Dragging a corner resizes the window, dragging
 * inside moves it; getCroppedImage cuts the window out of the bitmap.
 */
package com.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private Bitmap bitmap;
    /** The crop window, in the bitmap's pixels. */
    private final RectF window = new RectF();
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** -1 while not touched, 4 moving the window, else the corner dragged (0 top left, clockwise). */
    private int dragging = -1;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Shows the bitmap with the window over all of it but a tenth on each side. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        if (bitmap != null) {
            window.set(bitmap.getWidth() * 0.1f, bitmap.getHeight() * 0.1f, bitmap.getWidth() * 0.9f, bitmap.getHeight() * 0.9f);
        }
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.round(window.left), top = Math.round(window.top);
        int width = Math.max(1, Math.min(Math.round(window.width()), bitmap.getWidth() - left));
        int height = Math.max(1, Math.min(Math.round(window.height()), bitmap.getHeight() - top));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    private RectF windowOnView() {
        RectF onView = new RectF(window);
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        matrix.mapRect(onView);
        return onView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF w = windowOnView();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(119, 0, 0, 0));
        canvas.drawRect(0, 0, getWidth(), w.top, paint);
        canvas.drawRect(0, w.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, w.top, w.left, w.bottom, paint);
        canvas.drawRect(w.right, w.top, getWidth(), w.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
        canvas.drawRect(w, paint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && dragging >= 0)) {
            paint.setStrokeWidth(1f);
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(w.left + w.width() * i / 3, w.top, w.left + w.width() * i / 3, w.bottom, paint);
                canvas.drawLine(w.left, w.top + w.height() * i / 3, w.right, w.top + w.height() * i / 3, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        Matrix toBitmap = new Matrix();
        getImageMatrix().invert(toBitmap);
        toBitmap.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = cornerAt(event.getX(), event.getY());
                if (dragging < 0 && window.contains(point[0], point[1])) {
                    dragging = 4;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging >= 0) {
                    drag(point[0] - lastX, point[1] - lastY);
                }
                break;
            default:
                dragging = -1;
                break;
        }
        lastX = point[0];
        lastY = point[1];
        invalidate();
        return true;
    }

    /** The corner within a finger's reach of the touch, on the view, or -1. */
    private int cornerAt(float x, float y) {
        RectF w = windowOnView();
        float[][] corners = {{w.left, w.top}, {w.right, w.top}, {w.right, w.bottom}, {w.left, w.bottom}};
        float reach = 24 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i][0]) < reach && Math.abs(y - corners[i][1]) < reach) {
                return i;
            }
        }
        return -1;
    }

    private void drag(float dx, float dy) {
        float min = Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.1f;
        if (dragging == 4) {
            dx = Math.max(-window.left, Math.min(dx, bitmap.getWidth() - window.right));
            dy = Math.max(-window.top, Math.min(dy, bitmap.getHeight() - window.bottom));
            window.offset(dx, dy);
            return;
        }
        if (dragging == 0 || dragging == 3) {
            window.left = Math.max(0, Math.min(window.left + dx, window.right - min));
        } else {
            window.right = Math.min(bitmap.getWidth(), Math.max(window.right + dx, window.left + min));
        }
        if (dragging == 0 || dragging == 1) {
            window.top = Math.max(0, Math.min(window.top + dy, window.bottom - min));
        } else {
            window.bottom = Math.min(bitmap.getHeight(), Math.max(window.bottom + dy, window.top + min));
        }
    }

    /** The outcome of a crop: the cropped image's Uri, or the error that stopped it. */
    public static class CropResult implements Parcelable {

        private final Uri originalUri;
        private final Uri uri;
        private final Exception error;

        public CropResult(Uri originalUri, Uri uri, Exception error) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(originalUri, flags);
            dest.writeParcelable(uri, flags);
            dest.writeSerializable(error);
        }

        public static final Creator<CropResult> CREATOR = new Creator<CropResult>() {
            @Override
            public CropResult createFromParcel(Parcel in) {
                return new CropResult(in.readParcelable(Uri.class.getClassLoader()), in.readParcelable(Uri.class.getClassLoader()),
                        (Exception) in.readSerializable());
            }

            @Override
            public CropResult[] newArray(int size) {
                return new CropResult[size];
            }
        };
    }
}
