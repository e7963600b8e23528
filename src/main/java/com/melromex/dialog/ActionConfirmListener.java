/*
 * When the confirm dialog finishes, stores the clicked action's key on the order dialog and has it
 * run progress code 3, which sends that key as the new stage.
 */
package com.melromex.dialog;

import com.melromex.api.listener.ResultListener;

class ActionConfirmListener implements ResultListener {
    final OrderActionClickListener clickListener;

    ActionConfirmListener(OrderActionClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        this.clickListener.owner.selectedAction = this.clickListener.model.getKey();
        this.clickListener.owner.onProgress(3);
    }
}
