/*
 * Downloads an image from a URL on a background thread, decodes it into a Bitmap and hands it to a
 * BitmapCallback on the UI thread through onPostExecute. The stream and the connection are
 * released whether or not decoding succeeds. A failed download reaches the callback as a null
 * bitmap.
 */
package com.melromex.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.melromex.callbacks.BitmapCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private BitmapCallback resultCallback;

    public BitmapDownloadTask(BitmapCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        InputStream is = null;
        HttpURLConnection huc = null;
        try {
            // Only the first URL passed to execute is used.
            URL aURL = new URL(url[0]);
            URLConnection conn = aURL.openConnection();
            huc = (HttpURLConnection) conn;
            huc.setDoInput(true);
            huc.connect();
            is = conn.getInputStream();
        } catch (IOException e) {
            // on failure the stream stays null and no bitmap is decoded
        }
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing more to release
                }
            }
            if (huc != null)
                huc.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // With no callback, the decoded bitmap is dropped.
        if (resultCallback != null)
            resultCallback.onBitmapReady(result);
    }
}
