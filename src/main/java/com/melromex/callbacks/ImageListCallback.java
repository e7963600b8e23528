/*
 * Defines a listener with separate methods for a MulImageData item being added and removed.
 */
package com.melromex.callbacks;

import com.melromex.model.MulImageData;

public interface ImageListCallback {
    void onImageAdded(MulImageData item);
    void onImageRemoved(MulImageData item);
}
