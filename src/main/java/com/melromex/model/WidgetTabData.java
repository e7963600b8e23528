/*
 * Describes one tab entry of a widget: a title, a chart color and integer value, two subheadings
 * each with its own color, and a linked AppChannel, exposed only through getters. chartValue is a
 * primitive int and reads 0 when unset, while the string and channel fields read null.
 */
package com.melromex.model;

import com.melromex.response.AppChannel;

public class WidgetTabData {

    private String title, chartColor,subheading1,subheading1Color,
            subheadingColor,subheading;
    private int chartValue;
    private AppChannel appChannel;

    public AppChannel getAppChannel() {
        return appChannel;
    }

    public String getChartColor() {
        return chartColor;
    }

    public int getChartValue() {
        return chartValue;
    }

    public String getSubheading() {
        return subheading;
    }

    public String getSubheading1() {
        return subheading1;
    }

    public String getSubheading1Color() {
        return subheading1Color;
    }

    public String getSubheadingColor() {
        return subheadingColor;
    }

    public String getTitle() {
        return title;
    }
}
