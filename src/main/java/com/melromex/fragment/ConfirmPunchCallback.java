/*
 * Passed by PunchClickListener to the confirm dialog; when its onStop is called, it starts the
 * punch for that listener's row through the fragment.
 */
package com.melromex.fragment;

import com.melromex.api.listener.ResultListener;

class ConfirmPunchCallback implements ResultListener {
    final PunchClickListener listener;

    ConfirmPunchCallback(PunchClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        listener.adapter.fragment.punchManpower(listener.manpower);
    }
}
