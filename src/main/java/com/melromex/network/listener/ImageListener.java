package com.melromex.network.listener;

import android.graphics.Bitmap;
import android.location.Location;

/**
 * Receives a captured or saved picture.
 */
public interface ImageListener {
    void onImageSaved(Bitmap bitmap, String path);

    void onImageCaptured(Bitmap bitmap, Location location, boolean selfie);
}
