package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;

import com.melromex.api.listener.PromptListener;

/**
 * The prompt BaseActivity.showPromptDialog opens for a PromptListener. Nothing in the app tells what
 * it asks: the listener declares no callback and showPromptDialog has no caller, so the dialog only
 * keeps the listener it was opened for.
 */
public class PromptDialog extends Dialog {

    private final PromptListener listener;

    public PromptDialog(Context context, PromptListener listener) {
        super(context);
        this.listener = listener;
    }
}
