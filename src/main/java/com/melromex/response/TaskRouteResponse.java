/*
 * Describes a task route: time and distance as strings, an int order, start and end Place, the
 * Place list of task points and a Geo path. Both lists start empty; the two endpoints start null.
 */
package com.melromex.response;

import com.melromex.model.Geo;
import com.melromex.model.Place;

import java.util.ArrayList;
import java.util.List;

public class TaskRouteResponse extends GenericResponse {
	private String time;
	private String distance;
	private int order;
	private Place startPoint;
	private Place endPoint;
	private List<Place> taskPoints = new ArrayList<Place>();
	private List<Geo> path = new ArrayList<Geo>();
	public String getDistance() {
		return distance;
	}
	public Place getEndPoint() {
		return endPoint;
	}
	public int getOrder() {
		return order;
	}
	public List<Geo> getPath() {
		return path;
	}
	public Place getStartPoint() {
		return startPoint;
	}
	public List<Place> getTaskPoints() {
		return taskPoints;
	}
	public String getTime() {
		return time;
	}
	
	
}
