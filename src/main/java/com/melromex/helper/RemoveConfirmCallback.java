/*
 * Finishes a confirmed removal from RemoveClickListener. onStop drops the string from the list by
 * equality and redraws with renderTagList.
 */
package com.melromex.helper;

import com.melromex.api.listener.ResultListener;

class RemoveConfirmCallback implements ResultListener {
    final RemoveClickListener owner;

    RemoveConfirmCallback(RemoveClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        owner.list.remove(owner.value);
        owner.renderer.renderTagList(owner.list, owner.layout, owner.flag, owner.prefix, owner.values);
    }
}
