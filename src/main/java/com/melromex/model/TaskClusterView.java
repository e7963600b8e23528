package com.melromex.model;

import com.google.android.gms.maps.model.LatLng;

import d.d.b.a.f.b;

/**
 * Wraps a Task so map clustering code can read a fixed marker position through the b interface.
 */
public class TaskClusterView implements b {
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

    public Task getTask() {
        return task;
    }

}
