/*
 * Stand-in for uCrop (com.yalantis:ucrop) in the variant the code uses, which also hands back
 * where the photo was taken; Maven Central serves uCrop 2.2 but not this variant. It starts the
 * crop screen for a source image and reads its result: the output image's Uri, the error, and,
 * when asked for with the geo flag, the latitude, longitude and address.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {

    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    public static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
    public static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";
    public static final String EXTRA_WITH_GEO = "com.yalantis.ucrop.WithGeo";
    public static final String EXTRA_LATITUDE = "com.yalantis.ucrop.Latitude";
    public static final String EXTRA_LONGITUDE = "com.yalantis.ucrop.Longitude";
    public static final String EXTRA_ADDRESS = "com.yalantis.ucrop.Address";

    private final Intent cropIntent = new Intent();

    private UCrop(Uri source, Uri destination, boolean withGeo) {
        cropIntent.putExtra(EXTRA_INPUT_URI, source);
        cropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
        cropIntent.putExtra(EXTRA_WITH_GEO, withGeo);
    }

    /** With withGeo, the result also tells where the device was when the photo was cropped. */
    public static UCrop of(Uri source, Uri destination, boolean withGeo) {
        return new UCrop(source, destination, withGeo);
    }

    /** The crop screen here always keeps the whole image, so the source's ratio is kept anyway. */
    public UCrop useSourceImageAspectRatio() {
        return this;
    }

    /** The output is scaled down, keeping its ratio, to fit within these bounds. */
    public UCrop withMaxResultSize(int width, int height) {
        cropIntent.putExtra(EXTRA_MAX_SIZE_X, width);
        cropIntent.putExtra(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    /** The result arrives in the activity's onActivityResult under REQUEST_CROP. */
    public void start(Activity activity) {
        cropIntent.setClass(activity, UCropActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    /** 0 when no location was known. */
    public static double getLatitude(Intent result) {
        return result.getDoubleExtra(EXTRA_LATITUDE, 0);
    }

    /** 0 when no location was known. */
    public static double getLongitude(Intent result) {
        return result.getDoubleExtra(EXTRA_LONGITUDE, 0);
    }

    /** Null when the location or its address was not known. */
    public static String getAddress(Intent result) {
        return result.getStringExtra(EXTRA_ADDRESS);
    }
}
