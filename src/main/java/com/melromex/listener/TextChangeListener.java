package com.melromex.listener;

/**
 * Receives the id of the item whose text action (e.g. a note's delete) was chosen.
 */
public interface TextChangeListener {
    void onTextChanged(String id);
}
