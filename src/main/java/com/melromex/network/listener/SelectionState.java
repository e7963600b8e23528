package com.melromex.network.listener;

import com.melromex.model.KeyValue;
import com.melromex.model.TaskType;

/**
 * Holds the type and the two values chosen in a filter dialog and takes new ones.
 */
public interface SelectionState {
    void applySelection(TaskType taskType, KeyValue first, KeyValue second);

    TaskType getTaskType();

    KeyValue getFirstValue();

    KeyValue getSecondValue();
}
