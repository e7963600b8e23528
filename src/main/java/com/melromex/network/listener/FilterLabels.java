package com.melromex.network.listener;

/**
 * Labels a list-selection dialog shows for its owner, and its cancel.
 */
public interface FilterLabels {
    String getTitle2();

    String getSubtitle();

    String getHint();

    default void onSelectionCancelled() {
    }
}
