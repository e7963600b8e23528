package com.melromex.dialog;

import com.melromex.callbacks.CloseCallback;
import com.melromex.response.TaskActionsList;

/**
 * When the action's web dialog closes, has the task dialog load its task details again, but only if
 * the action list asks for reload on exit.
 */
class TaskReloadOnClose implements CloseCallback {

    final TaskDialog owner;
    final TaskActionsList actions;

    TaskReloadOnClose(TaskDialog handler, TaskActionsList list) {
        owner = handler;
        actions = list;
    }

    @Override
    public void close() {
        if (actions.isReloadOnExit()) {
            // Request 2 fetches the task details again.
            owner.onProgress(2);
        }
    }
}
