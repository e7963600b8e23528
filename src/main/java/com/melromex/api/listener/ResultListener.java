package com.melromex.api.listener;

/**
 * Answer of a confirm-style dialog. ConfirmDialog and ConfirmCommentDialog call onStop() for their
 * action button and onStart() for close; LocationConfirmDialog calls onConfirm() / onCancel(). An
 * implementer overrides the pair its dialog calls.
 */
public interface ResultListener {
    default void onStart() {
    }

    default void onStop() {
    }

    default void onConfirm() {
    }

    default void onCancel() {
    }

    default void onPositive() {
    }

    default void onNegative() {
    }
}
