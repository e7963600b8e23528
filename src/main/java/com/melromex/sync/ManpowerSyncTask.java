package com.melromex.sync;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.AppPreferences;
import com.melromex.helper.ManpowerDbHelper;
import com.melromex.helper.PunchDbHelper;
import com.melromex.model.ApiURL;
import com.melromex.model.User;
import com.melromex.network.ApiClient;
import com.melromex.request.PunchInOut;
import com.melromex.response.GenericResponse;
import com.melromex.upload.ImageUploader;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Response;

/**
 * Sends the manpower punches kept on the device (PunchDbHelper, each marked pending by a
 * ManpowerDbHelper row with the same iden), oldest first, to the URL the config names for
 * MANPOWER_PUNCH_URL. A punch photo that is still a local file is first uploaded through the
 * ImageUploader (type "manpower") and sent as its URL. A punch the server takes leaves both
 * tables and its local photo is deleted; the first one it refuses, or a request that fails, ends
 * the run and the rest wait for the next run. Run through AppUtils.runTask; it reports through
 * the SyncCallback.
 */
public class ManpowerSyncTask extends AsyncTask<String, String, Boolean> {

    static final String MANPOWER_PUNCH_URL = "emp/manpower/punch";

    private final SyncCallback callback;
    private final Activity activity;
    private final User user;
    private final ImageUploader imageUploader;
    private final TrackApplication app;
    private final AppPreferences preferences;

    public ManpowerSyncTask(SyncCallback callback, Activity activity, User user, ImageUploader imageUploader,
                            TrackApplication app, AppPreferences preferences) {
        this.callback = callback;
        this.activity = activity;
        this.user = user;
        this.imageUploader = imageUploader;
        this.app = app;
        this.preferences = preferences;
    }

    @Override
    protected void onPreExecute() {
        callback.onSyncStarted();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        PunchDbHelper punchDb = PunchDbHelper.getInstance(activity);
        List<PunchInOut> punches = punchDb.getAllPunches();
        if (punches == null) {
            return true;
        }
        ApiURL api = app.getAppConfig() != null ? app.getAppConfig().getUrls().get(MANPOWER_PUNCH_URL) : null;
        if (api == null) {
            return false;
        }
        Gson gson = new Gson();
        for (PunchInOut punch : punches) {
            String photo = punch.getPunchData() != null ? punch.getPunchData().getPunchImage() : null;
            boolean localPhoto = photo != null && new File(photo).exists();
            try {
                if (localPhoto) {
                    punch.getPunchData().setPunchImage(imageUploader.uploadFile(photo, "manpower", "IMAGE"));
                }
                Response http = ApiClient.getInstance(activity).postForResponse(api.getUrl(), gson.toJson(punch), user, activity, api, true);
                GenericResponse response;
                try {
                    if (!http.isSuccessful()) {
                        publishProgress("HTTP " + http.code());
                        return false;
                    }
                    response = gson.fromJson(http.body().string(), GenericResponse.class);
                } finally {
                    http.close();
                }
                if (response == null || !response.isS()) {
                    publishProgress(response != null && response.getEd() != null ? response.getEd() : "Punch not accepted");
                    return false;
                }
            } catch (IOException | RuntimeException e) {
                // No connection: everything stays for the next run.
                return false;
            }
            punchDb.deleteByIden(punch.getIden());
            ManpowerDbHelper.getInstance(activity).deleteByIden(punch.getIden());
            if (localPhoto) {
                preferences.deleteLocalFile(photo);
            }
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
