package com.melromex.api.listener;

/**
 * Answer of ConfirmCommentDialog: the entered comment on OK, or a cancel.
 */
public interface ErrorListener {
    void onError(String message);

    void onCancel();

    /** The dialog hands the entered comment over here; it is the onError text. */
    default void onConfirm(String comment) {
        onError(comment);
    }
}
