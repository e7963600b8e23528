package com.melromex.network.listener;

import android.content.Context;

import com.melromex.commons.RequestInfo;
import com.melromex.response.GenericResponse;

/**
 * The listener of every ApiCaller request (nothing upload-specific): each screen that talks to the
 * server implements it and gets the reply, with what is known of the request, in onResponse. The
 * request flag tells the requests of one listener apart. onProgress(flag) (re)issues the request
 * of that flag; onRetry(flag) is called when the user asks to try a failed request again.
 * Everything but onResponse is optional.
 */
public interface UploadView {

    void onResponse(GenericResponse response, RequestInfo requestInfo, int requestFlag);

    default void onProgress(int requestFlag) {
    }

    default void onRetry(int requestFlag) {
    }

    /** Whether the listener can still take a reply (a closed screen is not). */
    default boolean isReady() {
        return true;
    }

    default boolean isActive() {
        return isReady();
    }

    default Context getContext() {
        return this instanceof Context ? (Context) this : null;
    }

    /** The server no longer knows the session. */
    default void onSessionExpired(int requestFlag) {
    }

    default void sendRequest(int requestFlag) {
        onProgress(requestFlag);
    }

    default void onStart2() {
    }

    default void onStop2() {
    }

    default void onStartTwo() {
        onStart2();
    }

    default void onStopTwo() {
        onStop2();
    }

    default void onStarted() {
    }

    default void onFinished() {
    }
}
