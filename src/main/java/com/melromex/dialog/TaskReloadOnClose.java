package com.melromex.dialog;

import com.melromex.callbacks.CloseCallback;
import com.melromex.response.TaskActionsList;

/**
 * When the dialog closes, asks the enclosing handler to reload, but only if the action list asks
 * for reload on exit.
 */
class TaskReloadOnClose implements CloseCallback {

    final TicketPopup.TaskActionsHandler owner;
    final TaskActionsList actions;

    TaskReloadOnClose(TicketPopup.TaskActionsHandler handler, TaskActionsList list) {
        owner = handler;
        actions = list;
    }

    @Override
    public void close() {
        if (actions.isReloadOnExit()) {
            // The value 2 is passed through to reload as given.
            owner.outer.reload(2);
        }
    }
}
