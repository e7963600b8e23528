package com.melromex.network.listener;

import com.melromex.model.ReportConfig;
import com.melromex.model.ReportSubType;

/**
 * Receives the report and sub-type picked.
 */
public interface ReportListener {
    void onReportSelected(ReportConfig report, ReportSubType subType);
}
