/*
 * Stand-in for budiyev's code-scanner (CodeScanner 2.x; the code has it under com.codescanner),
 * which no registry here serves. The camera is the device's: starting the preview opens none.
 * A frame handed to decode() is read with zxing, like each preview frame in the library; the
 * first code found goes to the decode callback and stops the scanning (the library's single
 * scan mode). A frame without a code is passed over; a failure goes to the error callback.
 */
package com.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CodeScanner {

    private final MultiFormatReader reader = new MultiFormatReader();
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private boolean scanning;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    public void startPreview() {
        scanning = true;
    }

    /** Stops the scanning; the device's camera is not held here. */
    public void releaseResources() {
        scanning = false;
    }

    /** Reads a code from a camera frame while scanning. */
    public void decode(Bitmap frame) {
        if (!scanning) {
            return;
        }
        try {
            int width = frame.getWidth(), height = frame.getHeight();
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            scanning = false;
            if (decodeCallback != null) {
                decodeCallback.onDecoded(result);
            }
        } catch (ReaderException e) {
            // No readable code in this frame: wait for the next one.
        } catch (RuntimeException e) {
            if (errorCallback != null) {
                errorCallback.onError(e);
            }
        } finally {
            reader.reset();
        }
    }
}
