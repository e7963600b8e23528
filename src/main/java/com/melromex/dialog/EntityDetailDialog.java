package com.melromex.dialog;

import android.content.Context;

import com.melromex.network.ApiCaller;

/**
 * Full-screen, read-only view of one workflow entity, loaded by id; shown like a customer.
 */
public class EntityDetailDialog extends CustomerDetailDialog {

    public EntityDetailDialog(Context context, String id) {
        super(context, id);
    }

    @Override
    protected void request(int flag) {
        ApiCaller.getInstance().getWorkflowEntity(this, trackApp.getEmployee(), id, flag);
    }
}
