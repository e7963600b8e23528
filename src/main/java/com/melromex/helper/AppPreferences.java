/*
 * Persists app state as key/value entries in one private SharedPreferences file. Objects such as
 * drafts, call records, locale responses and the API config are stored as Gson JSON strings and
 * parsed back on read. Reads return null or a fixed default when a key is absent. Writes go
 * through the shared editor and commit synchronously, except addLocalUri, which uses apply.
 * Several key groups cooperate: draft saves record an id that the matching clear methods later
 * read and remove, LOCAL_URI tracks files that the delete methods remove from disk, and the user
 * is kept inside the API_CONFIG JSON rather than under its own key.
 */
package com.melromex.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melromex.commons.AppUtils;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.CallRecords;
import com.melromex.model.ConfigResponse;
import com.melromex.model.Draft;
import com.melromex.model.DraftTask;
import com.melromex.model.User;
import com.melromex.response.LocaleResponse;
import com.melromex.trackwick.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper over the "MELROMEX" private SharedPreferences, with JSON values stored through Gson.
 */
public class AppPreferences {
    /**
     * Static: every constructor call reassigns these for all instances, and all of them point at
     * the same "MELROMEX" file.
     */
    private static SharedPreferences preferences;
    /**
     * One editor is reused by all writes, so puts staged by one method are written by whichever
     * commit or apply runs next.
     */
    private static SharedPreferences.Editor editor;
    private Gson gson;
    private String defaultConfigUrl;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("MELROMEX", Context.MODE_PRIVATE);
        editor = preferences.edit();
        gson = new Gson();
        // Read once here, so getConfigUrl needs no Context.
        defaultConfigUrl = context.getString(R.string.config_url);
    }

    /**
     * The app-config URL: the one chosen in Settings (CONFIG_SELECTED), else the built-in
     * R.string.config_url.
     */
    public String getConfigUrl() {
        String url = getSelectedConfig();
        return url != null ? url : defaultConfigUrl;
    }

    /**
     * Forgets the tracked paths without touching the files; deleteLocalFiles calls this after
     * deleting them.
     */
    private void clearLocalUriList() {
        editor.remove("LOCAL_URI");
        editor.commit();
    }

    /**
     * Returns null when nothing has been tracked, because Gson parses a null string to null;
     * callers treat null and an empty list alike.
     */
    private List<String> getLocalUriList() {
        String local_uris = preferences.getString("LOCAL_URI", null);
        return new Gson().fromJson(local_uris, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    /**
     * Returns the cached response under prefKey only if it parses, has data and was saved for the
     * same url, compared ignoring case. A response saved for a different URL is discarded, so the
     * caller refetches; otherwise the result is null.
     */
    public LocaleResponse getLocaleResponse(String prefKey, String url) {
        LocaleResponse response = null;
        String resp_json = preferences.getString(prefKey, null);
        if (resp_json != null) {
            response = gson.fromJson(resp_json, LocaleResponse.class);
            if (response == null || response.getData() == null || !response.getUrl().equalsIgnoreCase(url))
                response = null;
        }
        return response;
    }

    public boolean isBackEnabled() {
        return preferences.getBoolean("BACK_EN", false);
    }

    /**
     * Writing null through the editor removes the entry, so hasStoredValue(key) is false
     * afterwards; keys without a string value are left alone.
     */
    public void removeKey(String key) {
        if (key != null && preferences.getString(key, null) != null) {
            editor.putString(key, null);
            editor.commit();
        }
    }

    /**
     * Same test as hasStoredValue: true only if a string is stored under key.
     */
    public boolean hasStoredValue2(String key) {
        return preferences.getString(key, null) != null;
    }

    /**
     * Drops the check-out draft id and the selected config, so getConfigUrl falls back to the
     * built-in URL. Then removes both the raw taskId entry and its "draft_" entry. A null id does
     * nothing.
     */
    public void clearDraftAndConfig(String taskId) {
        if (taskId != null) {
            editor.remove("DRAFT_CHECK_OUT_ID");
            editor.remove("CONFIG_SELECTED");
            editor.commit();
            removeKey(taskId);
            removeKey("draft_" + taskId);
        }
    }

    public String getSelectedConfig() {
        return preferences.getString("CONFIG_SELECTED", null);
    }

    /**
     * The key is the image path and the value its Base64 text, decoded by AppUtils; null when
     * nothing is stored.
     */
    public Bitmap getBitmap(String path) {
        String base64Str = preferences.getString(path, null);
        if (base64Str != null)
            return AppUtils.base64ToBitmap(base64Str);
        return null;
    }

    public String getDraftTaskId() {
        return preferences.getString("DRAFT_TASK_ID", null);
    }

    public String getImageUrl() {
        return preferences.getString("IMAGE_URL", null);
    }

    /**
     * Drafts live under "draft_" + taskId, the key both saveDraftTask and saveDraftTask2 write.
     */
    public DraftTask getDraftTask(String taskId) {
        String task = preferences.getString("draft_" + taskId, null);
        if (task != null)
            return new Gson().fromJson(task, DraftTask.class);
        else
            return null;
    }

    public void setApiConfig(String apiConfig) {
        editor.putString("API_CONFIG", apiConfig);
        editor.commit();
    }

    public String getLocale() {
        return preferences.getString("LOCALE", "en");
    }

    /**
     * Rebuilds a Location from the three strings setLocation wrote; only the coordinates and
     * provider are restored. Returns null unless both coordinates are present.
     */
    public Location getLocation() {
        Location location = null;
        String latitude = preferences.getString("LOCATION_LAT", null);
        String longitude = preferences.getString("LOCATION_LON", null);
        if (latitude != null && longitude != null) {
            String provider = preferences.getString("LOCATION_PROVIDER", null);
            location = new Location(provider);
            // Values were stored with String.valueOf, e.g. 12.97 as "12.97", which parseDouble
            // reads back to the same double.
            location.setLatitude(Double.parseDouble(latitude));
            location.setLongitude(Double.parseDouble(longitude));
        }
        return location;
    }

    public String getManpowerId() {
        return preferences.getString("MANPOWER_ID", null);
    }

    public void setSelectedConfig(String selectedConfig) {
        editor.putString("CONFIG_SELECTED", selectedConfig).commit();
    }

    public void setImageUrl(String url) {
        // Both branches store url; a null value removes IMAGE_URL, and setManpowerId below works
        // the same way.
        if (url != null)
            editor.putString("IMAGE_URL", url);
        else
            editor.putString("IMAGE_URL", null);
        editor.commit();
    }

    public void setLocale(String locale) {
        editor.putString("LOCALE", locale).commit();
    }

    public void setManpowerId(String manpowerId) {
        if (manpowerId != null)
            editor.putString("MANPOWER_ID", manpowerId);
        else
            editor.putString("MANPOWER_ID", null);
        editor.commit();
    }

    /**
     * Deletes every tracked file that still exists, then clears the list even if some deletes
     * failed, so missed files are no longer tracked.
     */
    public void deleteLocalFiles() {
        List<String> local_uris = getLocalUriList();
        if (local_uris != null && !local_uris.isEmpty()) {
            for (String uri : local_uris) {
                File localFile = new File(uri);
                if (localFile.exists()) {
                    localFile.delete();
                }
            }
        }
        clearLocalUriList();
    }

    public boolean hasStoredValue(String key) {
        return preferences.getString(key, null) != null;
    }

    public int getCallSyncTime() {
        // Returns 60000 until saveConfig stores the server's value.
        return preferences.getInt("CALL_SYNC_TIME", 60000);
    }

    /**
     * Counterpart of saveDraftTask2: drops DRAFT_TASK_ID plus the taskId and "draft_" entries. A
     * null id does nothing.
     */
    public void clearDraftTask(String taskId) {
        if (taskId != null) {
            editor.remove("DRAFT_TASK_ID");
            editor.commit();
            removeKey(taskId);
            removeKey("draft_" + taskId);
        }
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Never returns null for a missing key: an empty HashMap comes back, so callers can add drafts
     * and pass the map to saveDraftMap.
     */
    public Map<String, Draft> getDraftMap(String key) {
        Map<String, Draft> draftMap = null;
        String task_list = preferences.getString(key, null);
        if (task_list != null) {
            Type type = new TypeToken<Map<String, Draft>>() {
            }.getType();
            draftMap = gson.fromJson(task_list, type);
        } else {
            draftMap = new HashMap<>();
        }
        return draftMap;
    }

    /**
     * Deletes the tracked file equal to uri if it exists, stopping after the first deletion. The
     * path stays in the LOCAL_URI list until deleteLocalFiles clears it.
     */
    public void deleteLocalFile(String uri) {
        List<String> local_uris = getLocalUriList();
        if (local_uris != null && !local_uris.isEmpty()) {
            for (String localUri : local_uris) {
                if (localUri != null && uri != null && localUri.equals(uri)) {
                    File localFile = new File(localUri);
                    if (localFile.exists()) {
                        localFile.delete();
                        break;
                    }
                }
            }
        }
    }

    public void setDraftTaskId(String taskId) {
        editor.putString("DRAFT_TASK_ID", taskId);
        editor.commit();
    }

    public String getModuleSelected() {
        return preferences.getString("MODULE_SELECTED", null);
    }

    /**
     * The user lives inside the API_CONFIG JSON as its employee response; null when no config is
     * stored.
     */
    public User getUser() {
        String apiConfig = getApiConfig();
        if (apiConfig != null) {
            return new Gson().fromJson(apiConfig, AppConfigResponse.class).getEmployeeResponse();
        }
        return null;
    }

    /**
     * Like saveDraftTask, but records the id in DRAFT_TASK_ID, which getDraftTaskId and
     * clearDraftTask use.
     */
    public void saveDraftTask2(String taskId, DraftTask draftTask) {
        String task = new Gson().toJson(draftTask);
        editor.putString("draft_" + taskId, task);
        editor.commit();
        // Runs after the draft is committed, so the id is recorded only once its draft is written.
        setDraftTaskId(taskId);
    }

    public String getDraftCheckOutId() {
        return preferences.getString("DRAFT_CHECK_OUT_ID", null);
    }

    /**
     * Null when no record is stored; setLastCallRecord ignores null, so a stored record stays
     * until it is overwritten.
     */
    public CallRecords getLastCallRecord() {
        String call_record = preferences.getString("LAST_CALL_RECORD", null);
        if (call_record != null)
            return new Gson().fromJson(call_record, CallRecords.class);
        return null;
    }

    public CallRecords getLastCallRecordPunch() {
        String call_record = preferences.getString("LAST_CALL_RECORD_PUNCH", null);
        if (call_record != null)
            return new Gson().fromJson(call_record, CallRecords.class);
        return null;
    }

    public void setRequestId(String requestId) {
        editor.putString("requestId", requestId);
        editor.commit();
    }

    /**
     * The stored JSON includes the response's url, which getLocaleResponse compares on read.
     */
    public void saveLocaleResponse(LocaleResponse localeResponse, String prefKey) {
        String localeObj = gson.toJson(localeResponse);
        editor.putString(prefKey, localeObj);
        editor.commit();

    }

    public int getCallLogsBatch() {
        // Returns 100 until saveConfig stores the server's value.
        return preferences.getInt("CALL_LOGS_BATCH", 100);
    }

    public String getRequestId() {
        return preferences.getString("requestId", null);
    }

    public boolean isPunchIn() {
        return preferences.getBoolean("PUNCH_IN", false);
    }

    public String getApiConfig() {
        return preferences.getString("API_CONFIG", null);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A null location clears all three keys, so getLocation then returns null.
     */
    public void setLocation(Location location) {
        if (location != null) {
            editor.putString("LOCATION_LAT", String.valueOf(location.getLatitude()));
            editor.putString("LOCATION_LON", String.valueOf(location.getLongitude()));
            editor.putString("LOCATION_PROVIDER", location.getProvider());
        } else {
            editor.putString("LOCATION_LAT", null);
            editor.putString("LOCATION_LON", null);
            editor.putString("LOCATION_PROVIDER", null);
        }
        editor.commit();
    }

    public void setDraftCheckOutId(String checkOutId) {
        editor.putString("DRAFT_CHECK_OUT_ID", checkOutId);
        editor.commit();
    }

    /**
     * A null record is ignored, leaving the previous one stored.
     */
    public void setLastCallRecordPunch(CallRecords callRecordPunch) {
        if (callRecordPunch != null) {
            editor.putString("LAST_CALL_RECORD_PUNCH", new Gson().toJson(callRecordPunch));
            editor.commit();
        }
    }

    public void setModuleSelected(String key) {
        editor.putString("MODULE_SELECTED", key);
        editor.commit();
    }

    public void setBackEnabled(boolean isBackEnabled) {
        editor.putBoolean("BACK_EN", isBackEnabled);
        editor.commit();
    }

    /**
     * Appends by reading the stored JSON list, adding, and rewriting it. Uses apply, so the disk
     * write is queued while the in-memory preferences already give the next getLocalUriList the
     * new list.
     */
    public void addLocalUri(String localUri) {
        List<String> local_uris = getLocalUriList();
        if (local_uris != null && !local_uris.isEmpty()) {
            local_uris.add(localUri);
        } else {
            local_uris = new ArrayList<>();
            local_uris.add(localUri);
        }
        String local_uris_json = new Gson().toJson(local_uris);
        editor.putString("LOCAL_URI", local_uris_json);
        editor.apply();
    }

    public void saveDraftMap(String key, Map<String, Draft> draftMap) {
        editor.putString(key, new Gson().toJson(draftMap));
        editor.commit();
    }

    /**
     * Stores the draft under "draft_" + taskId and records taskId as the check-out draft id, which
     * clearFormDraft and clearDraftAndConfig remove.
     */
    public void saveDraftTask(String taskId, DraftTask draftTask) {
        String task = new Gson().toJson(draftTask);
        editor.putString("draft_" + taskId, task);
        editor.commit();
        setDraftCheckOutId(taskId);
    }

    public void clearRequestId() {
        editor.remove("requestId");
        editor.commit();
    }

    /**
     * Rewrites API_CONFIG with the user embedded; loggedIn becomes false when user is null, so
     * saveUser(null) marks a logout. Does nothing until setApiConfig has stored a config.
     */
    public void saveUser(User user) {
        String apiConfig = getApiConfig();
        if (apiConfig != null) {
            AppConfigResponse appConfigResponse = new Gson().fromJson(apiConfig, AppConfigResponse.class);
            appConfigResponse.setLoggedIn(user != null);
            appConfigResponse.setEmployeeResponse(user);
            setApiConfig(new Gson().toJson(appConfigResponse));
        }
    }

    /**
     * Copies four server settings into their own keys, so the getters above read them without
     * parsing JSON.
     */
    public void saveConfig(ConfigResponse appConfig) {
        editor.putInt("CALL_LOGS_BATCH", appConfig.getCalllogsBatch());
        editor.putBoolean("PUNCH_IN", appConfig.isPunchIn());
        editor.putBoolean("CALL_RECORDING", appConfig.isCallRecording());
        editor.putInt("CALL_SYNC_TIME", appConfig.getCallSyncTime());
        editor.commit();
    }

    /**
     * The remembered login id and key (the primary and secondary values); both are unset (null)
     * by default.
     */
    public String getLoginId() {
        // With no saved id, the result is getDefaultPrimaryValue(), which returns null.
        return preferences.getString("LOGIN_ID", getDefaultPrimaryValue());
    }

    public void saveLoginId(String loginId) {
        putString("LOGIN_ID", loginId);
    }

    public String getLoginKey() {
        return preferences.getString("LOGIN_KEY", getDefaultSecondaryValue());
    }

    public void saveLoginKey(String loginKey) {
        putString("LOGIN_KEY", loginKey);
    }

    public String getDefaultPrimaryValue() {
        return null;
    }

    public String getDefaultSecondaryValue() {
        return null;
    }

    /**
     * Chain: setPrimaryValue → saveLoginId → putString("LOGIN_ID"); setSecondaryValue does the
     * same for LOGIN_KEY.
     */
    public void setPrimaryValue(String value) {
        saveLoginId(value);
    }

    public void setSecondaryValue(String value) {
        saveLoginKey(value);
    }

    /** Drops the check-out form draft: its id and the task draft stored for it. */
    public void clearFormDraft() {
        String id = getDraftCheckOutId();
        if (id != null) {
            // Both removals go in one commit. The id must be read first, because removing
            // DRAFT_CHECK_OUT_ID loses the draft's key.
            editor.remove("draft_" + id).remove("DRAFT_CHECK_OUT_ID").commit();
        }
    }

    /** The tag of the pending punch's distance report. */
    public String getDistanceReport() {
        return preferences.getString("DISTANCE_REPORT", null);
    }

    public void setDistanceReport(String tag) {
        putString("DISTANCE_REPORT", tag);
    }

    /** Whether the pending punch belongs to a task. */
    public boolean isTaskPunch() {
        return preferences.getBoolean("TASK_PUNCH", false);
    }

    public void setTaskPunch(boolean taskPunch) {
        // Read by isTaskPunch, which returns false until this is set.
        editor.putBoolean("TASK_PUNCH", taskPunch).commit();
    }

    public void setLastCallRecord(CallRecords lastCallRecord) {
        if (lastCallRecord != null) {
            editor.putString("LAST_CALL_RECORD", new Gson().toJson(lastCallRecord));
            editor.commit();
        }
    }
}
