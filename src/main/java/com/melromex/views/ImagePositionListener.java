/*
 * Callback reporting an ImageView together with two float coordinates.
 */
package com.melromex.views;

import android.widget.ImageView;

public interface ImagePositionListener {
    void onImageMoved(ImageView image, float px, float py);
}
