package com.melromex.upload;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.melromex.callbacks.ImageListCallback;
import com.melromex.commons.TrackApplication;
import com.melromex.model.ApiURL;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.MulImageData;
import com.melromex.network.ApiClient;
import com.melromex.response.GenericResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

/**
 * Uploads a picture or file as the multipart part "file" to the URL the app config names for
 * UPLOAD_URL, with the upload's type (what it belongs to: "punch", "customer/notes", a task id)
 * and its file type as query parameters; the server answers with the stored file's URL in "d".
 * startUpload works off the main thread and reports back on it: to the given UploadCallback as
 * onSuccess("Success", data) with the URL set on data, or onError(message, data); without one, to
 * the ImageListCallback given at construction (onImageAdded with the URL in place of the local uri
 * and path / onImageRemoved), if any.
 */
public class ImageUploader {

    public interface UploadCallback {
        void onSuccess(String status, MulImageData data);

        void onError(String error, MulImageData data);
    }

    static final String UPLOAD_URL = "emp/upload";
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Activity activity;
    private final ImageListCallback listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageUploader(Activity activity) {
        this(activity, null);
    }

    public ImageUploader(Activity activity, ImageListCallback listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void startUpload(final String path, final MulImageData data, final String type, final String fileType,
                            final UploadCallback callback) {
        executor.execute(() -> {
            String url = null;
            String error = null;
            try {
                url = uploadFile(path, type, fileType);
            } catch (IOException | RuntimeException e) {
                error = e.getMessage() != null ? e.getMessage() : "Upload failed";
            }
            final String storedUrl = url;
            final String failure = error;
            handler.post(() -> deliver(data, storedUrl, failure, callback));
        });
    }

    public void upload(String path, MulImageData data, String type, String fileType, UploadCallback callback) {
        startUpload(path, data, type, fileType, callback);
    }

    private void deliver(MulImageData data, String url, String error, UploadCallback callback) {
        if (error == null && data != null) {
            data.setUrl(url);
            data.setSuccess(true);
        }
        if (callback != null) {
            if (error == null) {
                callback.onSuccess("Success", data);
            } else {
                callback.onError(error, data);
            }
        } else if (listener != null) {
            if (error == null) {
                if (data != null) {
                    // The added item is the stored file now: the lists and forms send its URL and
                    // upload only what still has a local uri or path.
                    data.setUri(null);
                    data.setPath(null);
                }
                listener.onImageAdded(data);
            } else {
                listener.onImageRemoved(data);
            }
        }
    }

    /**
     * Uploads the file at path on the calling thread and returns the stored file's URL; throws
     * when there is no such file, no upload URL, or the server does not take it.
     */
    public String uploadFile(String path, String type, String fileType) throws IOException {
        AppConfigResponse config = ((TrackApplication) activity.getApplication()).getAppConfig();
        ApiURL api = config != null ? config.getUrls().get(UPLOAD_URL) : null;
        if (api == null) {
            throw new IOException("No upload URL");
        }
        File file = path != null ? new File(path) : null;
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(path);
        }
        HttpUrl.Builder url = HttpUrl.parse(api.getUrl()).newBuilder();
        if (type != null) {
            url.addQueryParameter("type", type);
        }
        if (fileType != null) {
            url.addQueryParameter("fileType", fileType);
        }
        String body = ApiClient.getInstance(activity).uploadFile(url.build().toString(), file, config.getEmployeeResponse(), activity, api, false);
        GenericResponse response = new Gson().fromJson(body, GenericResponse.class);
        if (response == null || !response.isS() || response.getD() == null) {
            throw new IOException(response != null && response.getEd() != null ? response.getEd() : "Upload failed");
        }
        return response.getD();
    }
}
