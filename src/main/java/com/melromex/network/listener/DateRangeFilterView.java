package com.melromex.network.listener;

import com.melromex.model.KeyValue;

import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * Takes the range and filters chosen in DateFilterDialog, and gives it the range shown now.
 */
public interface DateRangeFilterView {
    default void applyRange(Calendar start, Calendar end, String selectedId, String title, String type) {
    }

    default void applyRangeWithKey(Calendar start, Calendar end, String selectedId, String title, String type, KeyValue keyValue) {
    }

    default void applyRangeWithParams(Calendar start, Calendar end, String selectedId, LinkedHashMap<String, Object> params) {
    }

    default void applyKeyword(String keyword) {
    }

    default void applyFullFilter(Calendar start, Calendar end, String selectedId, String taskStatus, String id, String title,
                                 boolean overDue, boolean offlineFlow, String isPrivate, KeyValue keyValue) {
    }

    default Calendar getStartDate() {
        return null;
    }

    default Calendar getEndDate() {
        return null;
    }
}
