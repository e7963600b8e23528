/*
 * Two primitive flags, positions and filterLimitor, both false by default and exposed only through
 * getters.
 */
package com.melromex.response;

public class ManpowerFeatures {
    private boolean positions, filterLimitor;

    public boolean isFilterLimitor() {
        return filterLimitor;
    }

    public boolean isPositions() {
        return positions;
    }
}
