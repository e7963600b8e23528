package com.melromex.network.listener;

import com.melromex.model.ReportSelectFilter;

import java.util.List;

/**
 * Receives the filters chosen for a report key.
 */
public interface ReportFilterListener {
    void onReportFiltersChanged(String key, List<ReportSelectFilter> filters);
}
