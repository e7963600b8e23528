package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A task type with its form fields. createOffline allows creating the task without a connection,
 * taskTitle asks for a task title; selected is the pick state.
 */
public class TaskType {

    private String id;
    private String title;
    private List<FormDetails> data = new ArrayList<>();
    private boolean createOffline;
    private boolean taskTitle;
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<FormDetails> getData() {
        return data;
    }

    public boolean isCreateOffline() {
        return createOffline;
    }

    public boolean isTaskTitle() {
        return taskTitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
