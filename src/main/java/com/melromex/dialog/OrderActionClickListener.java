/*
 * Handles a tap on an order action button by opening a confirm dialog with translated labels.
 * Confirming hands control to ActionConfirmListener, which reads this listener's model and owner
 * fields.
 */
package com.melromex.dialog;

import android.view.View;

import com.melromex.commons.AppUtils;
import com.melromex.model.KeyValueModel;
import com.melromex.trackwick.R;

class OrderActionClickListener implements View.OnClickListener {
    final KeyValueModel model;
    final OrderDialog owner;

    OrderActionClickListener(OrderDialog owner, KeyValueModel model) {
        this.owner = owner;
        this.model = model;
    }

    @Override
    public void onClick(View view) {
        // The third translated string is the fragment tag for showing the dialog; the first two
        // are its title and message.
        ConfirmDialog.createConfirmWithLabel(new ActionConfirmListener(this),
                AppUtils.translate(owner.host, owner.host.getResources().getString(R.string.are_sure)),
                AppUtils.translate(owner.host, owner.host.getResources().getString(R.string.order_change_status)),
                null).show(owner.host.getSupportFragmentManager(),
                AppUtils.translate(owner.host, owner.host.getResources().getString(R.string.confirm)));
    }
}
