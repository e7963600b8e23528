package com.melromex.network.listener;

import com.melromex.model.GenericSubFilter;

import java.util.Map;

/**
 * Receives the sub-filters once they are loaded.
 */
public interface FilterLoadListener {
    void onFiltersLoaded(Map<String, GenericSubFilter> filters);
}
