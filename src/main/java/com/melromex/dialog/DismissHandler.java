package com.melromex.dialog;

import com.melromex.api.listener.ResultListener;

/**
 * Listener for ReportDialog that, on stop, drops the current filter's edit data and selection,
 * then asks the owner to reload.
 */
class DismissHandler implements ResultListener {
    final ReportDialog owner;
    final Boolean reloadFlag;

    DismissHandler(ReportDialog owner, Boolean reloadFlag) {
        this.owner = owner;
        this.reloadFlag = reloadFlag;
    }

    @Override
    public void onStop() {
        // The current filter key is removed from both maps before the tags are redrawn, so the
        // redraw no longer sees that filter.
        this.owner.editDataMap.remove(this.owner.currentFilterKey);
        this.owner.selectedFilterMap.remove(this.owner.currentFilterKey);
        owner.refreshSelectedFilterTags(reloadFlag);
    }

    @Override
    public void onStart() {
    }
}
