package com.melromex.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local files for content picked through a Uri (documents, audio, gallery items), which the
 * uploads read by path. A copy keeps the content's display name, so its extension can be checked.
 */
public class UriUtils {

    /**
     * Copies the content into the app's own files and returns the copy's path.
     */
    public static String copyToAppData(Context context, Uri uri) throws IOException {
        return copy(context, uri, new File(context.getFilesDir(), "picked"));
    }

    /**
     * Copies the content into the app's folder on external storage (its own files when there is
     * none) and returns the copy's path.
     */
    public static String copyToExternalFile(Context context, Uri uri) throws IOException {
        File dir = context.getExternalFilesDir(null);
        return copy(context, uri, dir != null ? dir : new File(context.getFilesDir(), "picked"));
    }

    /**
     * The file behind uri: the path of a file Uri, the media store's path when it names a file
     * that exists, else a copy in the app's files; null when the content can't be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        } catch (RuntimeException ignored) {
        }
        try {
            return copyToAppData(context, uri);
        } catch (IOException e) {
            return null;
        }
    }

    private static String copy(Context context, Uri uri, File dir) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            in.close();
            throw new IOException("Can't create " + dir);
        }
        File file = new File(dir, displayName(context, uri));
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * The content's display name, else the Uri's last segment, else the current time; never a
     * path.
     */
    private static String displayName(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return name != null ? new File(name).getName() : String.valueOf(System.currentTimeMillis());
    }
}
