/*
 * Holds a TrackWidget list and a TrackWidgetItem list, both starting empty and returned live by
 * their getters so callers fill them in place.
 */
package com.melromex.response;

import com.melromex.model.TrackWidget;
import com.melromex.model.TrackWidgetItem;

import java.util.ArrayList;
import java.util.List;

public class TrackSummaryResponse extends GenericResponse {  
	private List<TrackWidget> widgets = new ArrayList<TrackWidget>();
	private List<TrackWidgetItem> items = new ArrayList<TrackWidgetItem>();
	public List<TrackWidgetItem> getItems() {
		return items;
	}
	public List<TrackWidget> getWidgets() {
		return widgets;
	}
	
}
