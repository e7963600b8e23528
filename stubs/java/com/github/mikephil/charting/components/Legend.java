/*
 * Stand-in for MPAndroidChart v3.0.3 (com.github.PhilJay:MPAndroidChart), which no registry here
 * serves: the chart's legend. The code only switches it off, so none is drawn.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
