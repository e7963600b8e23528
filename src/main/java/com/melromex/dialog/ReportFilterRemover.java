/*
 * Listener that, when its operation stops, removes one selected report filter and redraws the
 * owning ReportDialog's filter tags.
 */
package com.melromex.dialog;

import com.melromex.api.listener.ResultListener;
import com.melromex.model.ReportSelectFilter;

import java.util.List;

class ReportFilterRemover implements ResultListener {
       final List filters;
       final ReportSelectFilter filter;
        final ReportDialog owner;
        ReportFilterRemover(ReportDialog owner, ReportSelectFilter filter, List filters) {
            this.owner = owner;
            this.filter = filter;
            this.filters = filters;
        }

        @Override
        public void onStart() {

        }

        /**
         * currentFilterKey is read at stop time, so the list is stored under whichever key is
         * current then, not under the key current at construction.
         */
        @Override
        public void onStop() {
            filter.setSelected(false);
            filters.remove(filter);
            owner.selectedFilterMap.remove(owner.currentFilterKey);
            owner.selectedFilterMap.put(owner.currentFilterKey, filters);
            owner.showSelectedFilterTags();
        }
    }
