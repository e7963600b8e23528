/*
 * Callback for the stage change confirm dialog: onStop stores the tapped action's key on the
 * detail dialog before calling onProgress(1), which sends that key.
 */
package com.melromex.dialog;

import com.melromex.api.listener.ResultListener;

class ActionConfirmCallback implements ResultListener {
    final ActionClickListener listener;

    ActionConfirmCallback(ActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        listener.outer.selectedKey = listener.model.getKey();
        listener.outer.onProgress(1);
    }
}
