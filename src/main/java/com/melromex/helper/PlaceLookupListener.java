/*
 * Writes a place picked for a location field into the form. It shows the address, sets map data on
 * the FormDetails and records a Geo under the field id in the shared geo map.
 */
package com.melromex.helper;

import com.melromex.callbacks.PlaceRequestCallback;
import com.melromex.model.FormDetails;
import com.melromex.model.Geo;
import com.melromex.model.MapModel;
import com.melromex.request.PlaceRequest;
import com.melromex.views.FontTextView;

import java.util.LinkedHashMap;

class PlaceLookupListener implements PlaceRequestCallback {
    final String fieldKey;
    final FontTextView addressView;
    final FormDetails details;
    final LinkedHashMap geoMap;

    PlaceLookupListener(FormFieldRenderer renderer, String fieldKey,
                        FontTextView addressView, FormDetails details,
                        LinkedHashMap geoMap) {
        this.fieldKey = fieldKey;
        this.addressView = addressView;
        this.details = details;
        this.geoMap = geoMap;
    }


    @Override
    public void onPlaceRequested(PlaceRequest request) {
        // Acts only for a non-null request when fieldKey is null; otherwise the call does nothing.
        // Without an address, the Geo keeps just latitude and longitude and the view text is left
        // as it was.
        if (request != null && fieldKey == null) {
            Geo geo = new Geo(request.getLat(), request.getLng());
            if (request.getAddress() != null) {
                addressView.setText(request.getAddress());

                geo.setAddress(request.getAddress());
            }
            details.setGeoData(new MapModel(geo.getLat(), geo.getLng(), geo.getAddress()));
            geoMap.put(details.getId(), geo);
        }
    }
}
