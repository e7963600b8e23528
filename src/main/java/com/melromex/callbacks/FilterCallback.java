/*
 * Defines a listener that receives a Filter and a string named filterApiIdentifier.
 */
package com.melromex.callbacks;

import com.melromex.model.Filter;

public interface FilterCallback {
    void onFilterApplied(Filter filter, String filterApiIdentifier);
}
