/*
 * Handles a tap on one stage action button of an order detail dialog by asking the user to
 * confirm, handing the confirm dialog a callback that remembers which action was tapped.
 */
package com.melromex.dialog;

import android.view.View;

import com.melromex.commons.AppUtils;
import com.melromex.model.KeyValueModel;
import com.melromex.trackwick.R;

class ActionClickListener implements View.OnClickListener {
    final OrderDetailDialog outer;
    final KeyValueModel model;

    ActionClickListener(OrderDetailDialog outer, KeyValueModel model) {
        this.outer = outer;
        this.model = model;
    }

    @Override
    public void onClick(View v) {
        // Title, message and fragment tag are all localized strings; the tag is the localized
        // confirm text.
        ConfirmDialog.createConfirmWithLabel(new ActionConfirmCallback(this), AppUtils.localize(outer.activity, outer.activity.getResources().getString(R.string.are_sure)), AppUtils.localize(outer.activity, outer.activity.getResources().getString(R.string.order_change_status)), null).show(outer.activity.getSupportFragmentManager(), AppUtils.localize(outer.activity, outer.activity.getResources().getString(R.string.confirm)));
    }
}
