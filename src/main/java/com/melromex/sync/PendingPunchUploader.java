package com.melromex.sync;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.melromex.commons.TrackApplication;
import com.melromex.model.ApiURL;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.MulImageData;
import com.melromex.model.OfflineData;
import com.melromex.model.User;
import com.melromex.network.ApiClient;
import com.melromex.request.PunchInOut;
import com.melromex.response.PunchResponse;
import com.melromex.service.MelromexDbHelper;
import com.melromex.upload.ImageUploader;

import java.io.IOException;

import okhttp3.Response;

/**
 * Sends the offline punch queue (MelromexDbHelper) to the server, oldest first, each as a punch
 * request marked offline with its queue id, to the URL the config names for PUNCH_URL (the
 * request ApiCaller.punchInOut makes), its local selfie uploaded first as an online punch's is
 * ("punch"). A punch the server takes leaves the queue; the first one it refuses, or a request
 * or upload that fails, ends the run and the rest wait for the next run. Run
 * through AppUtils.runTask; it reports through the SyncCallback.
 */
public class PendingPunchUploader extends AsyncTask<String, String, Boolean> {

    static final String PUNCH_URL = "emp/punch";

    private final SyncCallback callback;
    private final Context context;
    private final User user;
    private final ImageUploader images;

    public PendingPunchUploader(SyncCallback callback, Activity activity, User user) {
        this.callback = callback;
        this.context = activity.getApplicationContext();
        this.user = user;
        this.images = new ImageUploader(activity);
    }

    @Override
    protected void onPreExecute() {
        callback.onSyncStarted();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        AppConfigResponse config = ((TrackApplication) context).getAppConfig();
        ApiURL api = config != null ? config.getUrls().get(PUNCH_URL) : null;
        if (api == null) {
            return false;
        }
        MelromexDbHelper queue = MelromexDbHelper.getInstance(context);
        Gson gson = new Gson();
        for (OfflineData data : queue.getAllOfflineData()) {
            PunchInOut punch = gson.fromJson(data.getData(), PunchInOut.class);
            punch.setOfflineId(data.getId());
            PunchResponse response;
            try {
                MulImageData image = punch.getMulImageData();
                if (image != null && image.getPath() != null) {
                    punch.getPunchData().setPunchImage(images.uploadFile(image.getPath(), "punch", "IMAGE"));
                }
                Response http = ApiClient.getInstance(context).postForResponse(api.getUrl(), gson.toJson(punch), user, context, api, true);
                try {
                    if (!http.isSuccessful()) {
                        publishProgress("HTTP " + http.code());
                        return false;
                    }
                    response = gson.fromJson(http.body().string(), PunchResponse.class);
                } finally {
                    http.close();
                }
            } catch (IOException | RuntimeException e) {
                // No connection: the queue stays as it is for the next run.
                return false;
            }
            if (response == null || !response.isS()) {
                publishProgress(response != null && response.getEd() != null ? response.getEd() : "Punch not accepted");
                return false;
            }
            queue.deleteById(data.getId());
            publishProgress((String) null);
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(String... errors) {
        callback.onDataUpdated(errors[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onSyncFinished(success);
    }
}
