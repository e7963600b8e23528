/*
 * Click handler for removing a plain string tag from a flow layout. It shows a confirm dialog and
 * passes itself to RemoveConfirmCallback. That callback removes the string and redraws with
 * renderTagList. The list stays unchanged until the dialog reports back.
 */
package com.melromex.helper;

import android.view.View;

import com.melromex.commons.AppUtils;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.trackwick.R;

import java.util.LinkedHashMap;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

class RemoveClickListener implements View.OnClickListener {
    final FormFieldRenderer renderer;
    final List list;
    final String value;
    final FlowLayout layout;
    final boolean flag;
    final String prefix;
    final LinkedHashMap values;

    RemoveClickListener(FormFieldRenderer renderer, List list, String value,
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
        // Uses the same are_sure, detach and confirm strings as DetachClickListener, quoting the
        // string value itself. The confirm text is the fragment tag.
        ConfirmDialog.createConfirmWithLabel(new RemoveConfirmCallback(RemoveClickListener.this),
                AppUtils.translate(renderer.activity, renderer.activity.getResources()
                        .getString(R.string.are_sure)),
                AppUtils.translate(renderer.activity, renderer.activity.getResources()
                        .getString(R.string.detach)) + " \"" +
                        value + "\"", null).show(renderer.activity.getSupportFragmentManager(),
                AppUtils.translate(renderer.activity, renderer.activity.getResources()
                        .getString(R.string.confirm)));

    }
}
