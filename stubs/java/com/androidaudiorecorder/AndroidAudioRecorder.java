/*
 * Stand-in for adrielcafe's AndroidAudioRecorder in the variant the code uses (under
 * com.androidaudiorecorder, with geo path, action type and new-recording settings), which no
 * registry here serves: builds and starts the recording screen. The result (RESULT_OK with the
 * recording's path in the "filePath" extra) arrives under the request code.
 */
package com.androidaudiorecorder;

import android.app.Activity;
import android.content.Intent;

public class AndroidAudioRecorder {

    static final String EXTRA_FILE_PATH = "filePath";
    static final String EXTRA_GEO_PATH = "geoPath";
    static final String EXTRA_ACTION_TYPE = "actionType";
    static final String EXTRA_NEW_RECORDING = "newRecording";
    static final String EXTRA_AUTO_START = "autoStart";
    static final String EXTRA_KEEP_DISPLAY_ON = "keepDisplayOn";

    private final Activity activity;
    private String filePath;
    private int requestCode = 0;
    private String geoPath;
    private int actionType;
    private boolean newRecording = true;
    private boolean autoStart = false;
    private boolean keepDisplayOn = false;

    private AndroidAudioRecorder(Activity activity) {
        this.activity = activity;
    }

    public static AndroidAudioRecorder with(Activity activity) {
        return new AndroidAudioRecorder(activity);
    }

    /** Where the WAV recording is written; the cache directory when none is given. */
    public AndroidAudioRecorder setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public AndroidAudioRecorder setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** Handed back with the result, in the "geoPath" extra. */
    public AndroidAudioRecorder setGeoPath(String geoPath) {
        this.geoPath = geoPath;
        return this;
    }

    /** Handed back with the result, in the "actionType" extra. */
    public AndroidAudioRecorder setActionType(int actionType) {
        this.actionType = actionType;
        return this;
    }

    /** True replaces an earlier recording at the path when recording starts; false adds to it. */
    public AndroidAudioRecorder setNewRecording(boolean newRecording) {
        this.newRecording = newRecording;
        return this;
    }

    /** True starts recording as soon as the screen opens. */
    public AndroidAudioRecorder setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    public AndroidAudioRecorder setKeepDisplayOn(boolean keepDisplayOn) {
        this.keepDisplayOn = keepDisplayOn;
        return this;
    }

    public void record() {
        Intent intent = new Intent(activity, AudioRecorderActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_GEO_PATH, geoPath);
        intent.putExtra(EXTRA_ACTION_TYPE, actionType);
        intent.putExtra(EXTRA_NEW_RECORDING, newRecording);
        intent.putExtra(EXTRA_AUTO_START, autoStart);
        intent.putExtra(EXTRA_KEEP_DISPLAY_ON, keepDisplayOn);
        activity.startActivityForResult(intent, requestCode);
    }
}
