/*
 * Response model holding a WidgetData list that starts empty, so getWidget returns a non-null list
 * on a fresh instance.
 */
package com.melromex.model;

import com.melromex.response.GenericResponse;

import java.util.ArrayList;
import java.util.List;

public class DashboardResponse extends GenericResponse {

    private List<WidgetData> widget = new ArrayList<>();

    public List<WidgetData> getWidget() {
        return widget;
    }
}
