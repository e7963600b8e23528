/*
 * Defines a listener that is handed one PlaceRequest object as its argument.
 */
package com.melromex.callbacks;

import com.melromex.request.PlaceRequest;

public interface PlaceRequestCallback {
    void onPlaceRequested(PlaceRequest placeRequest);
}
