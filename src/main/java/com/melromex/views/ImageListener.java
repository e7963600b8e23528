/*
 * Single-method callback that hands an ImageView to the implementer.
 */
package com.melromex.views;

import android.widget.ImageView;

public interface ImageListener {
    void onImageReady(ImageView image);
}
