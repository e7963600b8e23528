package com.melromex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melromex.trackwick.R;
import com.melromex.views.ToastHelper;

import java.io.ByteArrayOutputStream;

/**
 * Signature pad MediaCaptureHandler starts for a signature field (request 301): the user signs with
 * a finger on a blank canvas. Save hands the drawing back as PNG bytes in the "byteArray" extra with
 * result code 1 (RESULT_FIRST_USER), which MediaCaptureHandler saves as the field's image; Clear
 * wipes the pad; Cancel and back return nothing.
 */
public class CaptureSignatureActivity extends Activity {

    private SignaturePad signaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_capture_signature);
        signaturePad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.fl_signature)).addView(signaturePad);
        findViewById(R.id.btn_clear).setOnClickListener(v -> signaturePad.clear());
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            if (signaturePad.isEmpty()) {
                ToastHelper.getInstance(this).showWithDuration(getString(R.string.sign_first), Toast.LENGTH_SHORT);
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            signaturePad.getSignature().compress(Bitmap.CompressFormat.PNG, 100, bytes);
            Intent data = new Intent();
            data.putExtra("byteArray", bytes.toByteArray());
            setResult(RESULT_FIRST_USER, data);
            finish();
        });
    }

    /**
     * A white canvas that draws the strokes of the finger in black.
     */
    static class SignaturePad extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float lastX, lastY;
        private boolean empty = true;

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each step curves through the midpoint, so the stroke stays smooth.
                    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    empty = false;
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    empty = false;
                    break;
                default:
                    return false;
            }
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        boolean isEmpty() {
            return empty;
        }

        /** The pad as drawn, on white. */
        Bitmap getSignature() {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
