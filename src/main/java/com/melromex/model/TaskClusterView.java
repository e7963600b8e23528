package com.melromex.model;

import com.google.android.gms.maps.model.LatLng;

import com.google.maps.android.clustering.ClusterItem;

/**
 * Wraps a Task so map clustering code can read a fixed marker position through the ClusterItem interface.
 */
public class TaskClusterView implements ClusterItem {
    private LatLng position;
    private Task task;

    public TaskClusterView(Task task) {
        this.task = task;
        // Reads coordinates once at construction and needs a non-null place, else this throws;
        // later place changes do not move the marker.
        position = new LatLng(task.getPlace().getLat(), task.getPlace().getLng());
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    // ClusterItem also asks for a title and snippet; the markers carry none.
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public Task getTask() {
        return task;
    }

}
