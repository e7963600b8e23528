package com.melromex.network.listener;

import android.content.Context;

import com.melromex.commons.RequestInfo;
import com.melromex.response.OnChangeResponse;

/**
 * Listener of ApiCaller.sendRequest: the reply of a form field's on-change call.
 */
public interface OnChangeView {
    void onChangeResponse(OnChangeResponse response, RequestInfo requestInfo);

    default Context getContext() {
        return null;
    }
}
