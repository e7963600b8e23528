/*
 * Click handler for a KeyValue tag shown in a flow layout. It only asks for confirmation and hands
 * itself to DetachConfirmCallback. That callback reads this listener's fields to drop the tag and
 * redraw the list. The list changes only if the dialog reports back through that callback.
 */
package com.melromex.helper;

import android.view.View;

import com.melromex.commons.AppUtils;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.model.KeyValue;
import com.melromex.trackwick.R;

import java.util.LinkedHashMap;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

class DetachClickListener implements View.OnClickListener {
    final FormFieldRenderer renderer;
    final List list;
    final KeyValue value;
    final FlowLayout layout;
    final boolean flag;
    final String prefix;
    final LinkedHashMap values;

    DetachClickListener(FormFieldRenderer renderer, List list, KeyValue value,
                        FlowLayout layout, boolean flag, String prefix, LinkedHashMap values) {
        this.renderer = renderer;
        this.list = list;
        this.value = value;
        this.layout = layout;
        this.flag = flag;
        this.prefix = prefix;
        this.values = values;
    }

    @Override
    public void onClick(View view) {
        // The message is the translated detach label followed by the tag's value in double quotes.
        // The translated confirm string serves as the fragment tag passed to show.
        ConfirmDialog.createConfirmWithLabel(new DetachConfirmCallback(DetachClickListener.this),
                AppUtils.translate(renderer.activity, renderer.activity.getResources()
                        .getString(R.string.are_sure)),
                AppUtils.translate(renderer.activity, renderer.activity.getResources()
                        .getString(R.string.detach)) + " \"" +
                        value.getValue() + "\"", null).show(renderer.activity.getSupportFragmentManager(),
                AppUtils.translate(renderer.activity, renderer.activity.getResources()
                        .getString(R.string.confirm)));

    }
}
