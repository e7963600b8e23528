package com.melromex.callbacks;

/**
 * Marks a form that takes media captured for its fields; the results themselves arrive through
 * ImagePickCallback.
 */
public interface MediaCaptureCallback {
}
