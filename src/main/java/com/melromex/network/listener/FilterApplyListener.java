package com.melromex.network.listener;

import com.melromex.model.GenericSubFilter;

import java.util.Map;

/**
 * Receives the sub-filters the user applied.
 */
public interface FilterApplyListener {
    void onFiltersApplied(Map<String, GenericSubFilter> filters);
}
