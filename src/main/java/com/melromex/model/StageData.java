/*
 * Groups a task id, stage id and temporary id with a string map of stage values. The map starts
 * empty, but setData replaces it outright, so passing null makes getData return null. getData
 * returns the live map, so entries put into it change this object directly.
 */
package com.melromex.model;

import java.util.HashMap;
import java.util.Map;

public class StageData {

    private String taskId;
    private String stageId;
    private String tmpId;
    private Map<String, String> data = new HashMap<>();

    public Map<String, String> getData() {
        return data;
    }

    public String getStageId() {
        return stageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTmpId() {
        return tmpId;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTmpId(String tmpId) {
        this.tmpId = tmpId;
    }
}
