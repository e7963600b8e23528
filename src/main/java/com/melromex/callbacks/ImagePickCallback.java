/*
 * Defines a listener for picked, captured and cropped images, each reported with a MulImageData
 * plus either an Intent or a Uri, along with a chosen location as a string and Geo, and a cancel
 * method.
 */
package com.melromex.callbacks;

import android.content.Intent;
import android.net.Uri;

import com.melromex.model.Geo;
import com.melromex.model.MulImageData;

public interface ImagePickCallback {
    void onImagePicked(MulImageData mulImageData, Intent intent);
    void onImageUriPicked(MulImageData mulImageData, Uri uri);
    void onLocationChosen(String s, Geo geo);
    void onImageCaptured(MulImageData mulImageData, Intent intent);
    void onImageUriCaptured(MulImageData mulImageData, Uri uri);
    void onImageCropped(MulImageData mulImageData, Intent intent);
    void onCancel();
}
