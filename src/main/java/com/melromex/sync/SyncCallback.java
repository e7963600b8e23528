package com.melromex.sync;

/**
 * Progress of a background sync (PendingPunchUploader, ManpowerSyncTask), reported on the main
 * thread: once at the start, after each record (with the server's error, or null when it was
 * taken), and once at the end (true when nothing is left to send).
 */
public interface SyncCallback {

    void onSyncStarted();

    void onDataUpdated(String error);

    void onSyncFinished(boolean success);
}
