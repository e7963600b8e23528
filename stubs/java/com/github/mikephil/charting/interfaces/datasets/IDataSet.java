/*
 * Stand-in for MPAndroidChart v3.0.3 (com.github.PhilJay:MPAndroidChart), which no registry here
 * serves: what a chart reads from any data set to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    /** The colour of the index-th entry; the colours repeat when there are fewer of them. */
    int getColor(int index);

    int getHighLightColor();

    boolean isDrawValuesEnabled();

    int getValueTextColor();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();
}
