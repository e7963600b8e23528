/*
 * Helpers that bring images into the app and onto the upload path. They launch camera capture and
 * gallery pick, load a picked image with its EXIF orientation applied and scaled down to a target
 * width, save bitmaps to the MediaStore, and hand files to ImageUploader. Files created along the
 * way are recorded through AppPreferences.addLocalUri, so AppPreferences.deleteLocalFiles can
 * remove them later. The path of the last gallery save is kept in a static field shared by all
 * callers.
 */
package com.melromex.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melromex.callbacks.ImageListCallback;
import com.melromex.model.MulImageData;
import com.melromex.upload.ImageUploader;
import com.melromex.upload.UriUtils;
import com.melromex.views.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class ImageUtils {
    /**
     * Set only by saveBitmapToGallery: the file path of the last successful save, or null before
     * any save.
     */
    private static String lastPhotoPath;

    /**
     * The returned URI is where the camera writes the photo, so the caller must keep it to read
     * the result in onActivityResult under request code 101. It is null when the temp file or URI
     * can't be made, in which case a toast is shown.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    static Uri captureImage(Activity activity) {
        Uri bmpUri = null;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The temp file goes in the app's private files dir, named from the current millis;
            // the FileProvider authority must match the one declared for the app.
            File file = File.createTempFile(String.valueOf(Calendar.getInstance().getTimeInMillis()), ".jpg", activity.getFilesDir());
            bmpUri = FileProvider.getUriForFile(activity, "com.melromex.trackwick.provider", file);
            AppPreferences prefs = new AppPreferences(activity);
            // Tracked so deleteLocalFiles can remove the photo later.
            prefs.addLocalUri(file.getPath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, bmpUri);
            activity.startActivityForResult(intent, 101);
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to open camera", Toast.LENGTH_SHORT).show();
        }

        return bmpUri;
    }

    /**
     * The chosen image arrives in onActivityResult under request code 201.
     */
    static void pickImage(Activity activity) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(pickPhoto, 201);
    }

    /**
     * Orients and scales the picked image, then saves a copy to the gallery; returns null if
     * loading or saving fails.
     */
    public static Uri saveScaledImage(Uri selectedImage, Activity activity) {
        return saveBitmapToGallery(activity, loadBitmap(selectedImage, activity));
    }

    public static Uri saveScaledImage(Uri selectedImage, Activity activity, MulImageData mulImage) {
        return saveBitmapToGallery(activity, loadBitmap(selectedImage, activity, mulImage));
    }

    private static Bitmap fixOrientation(Context context, Bitmap bitmap, Uri photoUri){
        try (InputStream input = context.getContentResolver().openInputStream(photoUri))
        {
            ExifInterface ei;
            // The stream constructor of ExifInterface exists from API 24, hence the version test;
            // older versions read the URI's path.
            if (Build.VERSION.SDK_INT > 23)
                ei = new ExifInterface(input);
            else
                ei = new ExifInterface(photoUri.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only pure rotations are handled; mirrored orientations fall to default and return
            // the bitmap unchanged.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateBitmap(bitmap, 90);

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateBitmap(bitmap, 180);

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateBitmap(bitmap, 270);

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    return bitmap;
            }
        }
        catch (Exception e)
        {
            // Any read failure keeps the original orientation.
            return bitmap;
        }
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degree)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source bitmap is recycled, so callers must use only the returned one.
        bitmap.recycle();
        return rotatedBitmap;
    }

    public static String getLastPhotoPath() {
        return lastPhotoPath;
    }

    private static void setLastPhotoPath(String lastPhotoPath) {
        ImageUtils.lastPhotoPath = lastPhotoPath;
    }

    public static Bitmap loadBitmap(Uri selectedImage, Activity activity) {
        return loadBitmap(selectedImage, activity, null);
    }

    /**
     * Only downscales. For example, 4000×3000 with the default 800 gives a ratio of 5.0 and a
     * 800×600 result, while a 600-wide image keeps its size. When mulImage's imgWidth is set and
     * nonzero it replaces 800. Returns null on IOException.
     */
    public static Bitmap loadBitmap(Uri selectedImage, Activity activity, MulImageData mulImage) {
        Bitmap scaledBitmap = null;
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), selectedImage);
            // Orientation is fixed before measuring, so the width read next is the upright width.
            bitmap = fixOrientation(activity, bitmap, selectedImage);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = bitmap.getWidth();
            int newHeight = bitmap.getHeight();
            int requiredWidth = 800;
            if (mulImage != null && mulImage.getImgWidth() != null && mulImage.getImgWidth() != 0 ) {
                requiredWidth = mulImage.getImgWidth();
            }
            if (width > requiredWidth) {
                double ratio = (double) width / requiredWidth;
                newWidth = (int) (width/ ratio);
                newHeight = (int) (height / ratio);
            }
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return scaledBitmap;
    }

    /**
     * Inserts the bitmap into the MediaStore with the current millis as title and remembers its
     * file path. Returns null if there is no image or the insert fails.
     */
    public static Uri saveBitmapToGallery(Context inContext, Bitmap inImage) {
        if (inImage == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, String.valueOf(System.currentTimeMillis()), "desc");
        Uri localUri = null;
        if (path != null) {
            localUri = Uri.parse(path);
            // The filesystem path, not the content URI, is tracked, so deleteLocalFiles can delete
            // it through File.
            setLastPhotoPath(ImageUtils.getRealPathFromUri(inContext, localUri));
            AppPreferences prefs = new AppPreferences(inContext);
            prefs.addLocalUri(getLastPhotoPath());
        }
        return localUri;
    }

    /**
     * Resolves a local path for the attachment and starts its upload with the callback. AUDIO
     * entries resolve through UriUtils, others through the MediaStore path query, and a path
     * already set on image is used as is. Nothing uploads if no path resolves; a null image or
     * callback does nothing.
     */
    public static void attachFile(Activity activity, ImageListCallback callback, MulImageData image, String taskId) {
        if (image != null && callback != null) {
            String path = image.getPath();
            if (image.getFileType() != null) {
                if (image.getFileType().equals("AUDIO")) {
                    if (path == null)
                        path = UriUtils.getFilePath(activity, image.getUri());
                } else if (path == null && image.getUri() != null) {
                    path = ImageUtils.getRealPathFromUri(activity, image.getUri());
                }
                if (path != null) {
                    ImageUploader imageUploader = new ImageUploader(activity, callback);
                    imageUploader.startUpload(path, image, taskId, image.getFileType(), null);
                }
            } else {
                ToastHelper.getInstance(activity).showWithDuration("File type is missing", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Reads the MediaStore DATA column of the first row; the cursor is closed in finally even when
     * the lookup throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri,
                    proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike loadBitmap, this scales to exactly the given size with filtering on, then saves the
     * result to the gallery.
     */
    static Uri saveScaledBitmap(Context context, Bitmap bmp, int width, int height) {

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, width, height, true);

        return saveBitmapToGallery(context, scaledBitmap);
    }
}
