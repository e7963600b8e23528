package com.melromex.callbacks;

/**
 * Marks a form that hosts table fields edited in a dialog; it declares no methods of its own.
 */
public interface TableDialogCallback {
}
