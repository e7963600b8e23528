/*
 * Defines a single-method listener that is handed a Bitmap once it is ready.
 */
package com.melromex.callbacks;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
}
