/*
 * Completes a detach confirmed through DetachClickListener. In onStop it removes that KeyValue
 * from the list and redraws the tags with showTagList.
 */
package com.melromex.helper;

import com.melromex.api.listener.ResultListener;

class DetachConfirmCallback implements ResultListener {
    final DetachClickListener owner;

    DetachConfirmCallback(DetachClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        owner.list.remove(owner.value);
        owner.renderer.showTagList(owner.list, owner.layout, owner.flag, owner.prefix, owner.values);
    }
}
