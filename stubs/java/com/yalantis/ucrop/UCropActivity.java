/*
 * Stand-in for uCrop (com.yalantis:ucrop) in the variant the code uses, which also hands back
 * where the photo was taken: the crop screen. Cropping by hand is the device user's; this screen
 * keeps the whole image, scales it down to fit the maximum size, writes it as a JPEG to the
 * output Uri and returns RESULT_OK with that Uri (RESULT_ERROR with the error otherwise). With the
 * geo flag it adds the device's last known location and, where a geocoder is present, its address.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent request = getIntent();
        new Thread(() -> {
            Intent result = new Intent();
            int resultCode;
            try {
                Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
                crop(request.getParcelableExtra(UCrop.EXTRA_INPUT_URI), output,
                        request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), request.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
                result.putExtra(UCrop.EXTRA_OUTPUT_URI, output);
                if (request.getBooleanExtra(UCrop.EXTRA_WITH_GEO, false)) {
                    addGeo(result);
                }
                resultCode = RESULT_OK;
            } catch (IOException | RuntimeException e) {
                result.putExtra(UCrop.EXTRA_ERROR, e);
                resultCode = UCrop.RESULT_ERROR;
            }
            final int code = resultCode;
            runOnUiThread(() -> {
                setResult(code, result);
                finish();
            });
        }).start();
    }

    private void crop(Uri input, Uri output, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0
                && (options.outWidth / (options.inSampleSize * 2) >= maxWidth || options.outHeight / (options.inSampleSize * 2) >= maxHeight)) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot read the image " + input);
        }
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        try (OutputStream out = "file".equals(output.getScheme())
                ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
            if (out == null) {
                throw new IOException("Cannot write " + output);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The newest last known location of the enabled providers, with its address. */
    private void addGeo(Intent result) {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            // No location permission: the result carries no location.
        }
        if (newest == null) {
            return;
        }
        result.putExtra(UCrop.EXTRA_LATITUDE, newest.getLatitude());
        result.putExtra(UCrop.EXTRA_LONGITUDE, newest.getLongitude());
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(this, Locale.getDefault())
                        .getFromLocation(newest.getLatitude(), newest.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    result.putExtra(UCrop.EXTRA_ADDRESS, addresses.get(0).getAddressLine(0));
                }
            } catch (IOException | IllegalArgumentException e) {
                // No address to be had: the result carries the coordinates only.
            }
        }
    }
}
