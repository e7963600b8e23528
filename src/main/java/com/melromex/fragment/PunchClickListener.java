/*
 * Handles the punch button of one row and does nothing while the row is synced. When the employee
 * has mpConfirm set, a confirm dialog is shown, with ConfirmPunchCallback carrying this listener
 * back to punchManpower. Otherwise, the fragment's punchManpower runs at once.
 */
package com.melromex.fragment;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.melromex.commons.AppUtils;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.model.Manpower;
import com.melromex.trackwick.R;

class PunchClickListener implements View.OnClickListener {
    final ManpowerFragment.ManpowerAdapter adapter;
    final Manpower manpower;

    PunchClickListener(ManpowerFragment.ManpowerAdapter adapter, Manpower manpower) {
        this.adapter = adapter;
        this.manpower = manpower;
    }

    @Override
    public void onClick(View v) {
        if (!manpower.isSync()) {
            if (adapter.fragment.app.getEmployee() != null && adapter.fragment.app.getEmployee().isMpConfirm()) {
                DialogFragment dialog = ConfirmDialog.createConfirmWithLabel(new ConfirmPunchCallback(this), AppUtils.translate(
                        adapter.fragment.activity, adapter.fragment.getResources().getString(R.string.are_sure)),
                        AppUtils.translate(adapter.fragment.activity, adapter.fragment.getResources().getString(R.string.confirm_punch)), null);
                FragmentManager manager = adapter.fragment.activity.getSupportFragmentManager();
                // The translated "confirm" string serves as the dialog's fragment tag.
                dialog.show(manager, AppUtils.translate(adapter.fragment.activity, adapter.fragment.getResources().getString(R.string.confirm)));
            } else {
                adapter.fragment.punchManpower(manpower);
            }
        }
    }
}
