/*
 * A Picasso transformation that redraws a bitmap onto a same-sized ARGB bitmap as a rounded
 * rectangle inset by the margin, filled from the source through a clamped shader. The source is
 * recycled after drawing, and key names the radius and margin so differently rounded results are
 * cached apart.
 */
package com.melromex.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedBitmapTransformation implements Transformation {

    private final int radius; // in pixels
    private final int margin; // in pixels

    public RoundedBitmapTransformation(final int radius, final int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(final Bitmap source) {

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // A new bitmap of the source's size; areas outside the rounded shape stay transparent.
        final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        // With margin 4 on a 100x80 source the drawn shape spans 4 to 96 across and 4 to 76 down,
        // leaving a transparent border.
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

        // Picasso expects a transformation that returns a new bitmap to recycle the source itself.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        // Picasso caches by key, so the key carries the radius and margin values.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }

}
