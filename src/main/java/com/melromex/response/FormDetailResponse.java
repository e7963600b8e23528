/*
 * Holds the fields of a task form for a response, on top of the GenericResponse status fields. The
 * constructor copies id, title, the data list and the task-title flag from a TaskType. The other
 * lists start empty, startData starts null, the remaining flags start false and type starts at 0.
 * Afterwards only action, actionbtn and startGeo can be changed through setters.
 */
package com.melromex.response;

import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;
import com.melromex.model.TaskType;

import java.util.ArrayList;
import java.util.List;

public class FormDetailResponse extends GenericResponse {
    private String id;
    private String title;
    private String dataType;
    /**
     * The constructor replaces this empty list with whatever task.getData() returns, including
     * null, so the initializer value is never seen.
     */
    private List<FormDetails> data = new ArrayList<>();
    /**
     * Starts null rather than empty, so callers of getStartData must handle null.
     */
    private List<FormDetails> startData = null;
    private List<KeyValue> info = new ArrayList<>();
    private List<KeyValue> action = new ArrayList<>();
    private Actions actionbtn;
    private List<String> addFields = new ArrayList<>();
    /**
     * All seven flags default to false; only taskTitle is set by the constructor, and only
     * startGeo has a setter.
     */
    private boolean startDataExist, start, startGeo, otp, otpStart, followUp, taskTitle;
    private int type;
    private boolean create;

    /**
     * task must be non-null, since four of its getters are called on it.
     */
    public FormDetailResponse(TaskType task) {
        this.data = task.getData();
        this.id = task.getId();
        this.title = task.getTitle();
        this.taskTitle = task.isTaskTitle();
    }

    public List<KeyValue> getAction() {
        return action;
    }

    public Actions getActionbtn() {
        return actionbtn;
    }

    public List<String> getAddFields() {
        return addFields;
    }

    public List<FormDetails> getData() {
        return data;
    }

    public String getDataType() {
        return dataType;
    }

    public String getId() {
        return id;
    }

    public List<KeyValue> getInfo() {
        return info;
    }

    public List<FormDetails> getStartData() {
        return startData;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public boolean isCreate() {
        return create;
    }

    public boolean isFollowUp() {
        return followUp;
    }

    public boolean isOtp() {
        return otp;
    }

    public boolean isOtpStart() {
        return otpStart;
    }

    public boolean isStart() {
        return start;
    }

    public boolean isStartDataExist() {
        return startDataExist;
    }

    public boolean isStartGeo() {
        return startGeo;
    }

    public boolean isTaskTitle() {
        return taskTitle;
    }

    public void setAction(List<KeyValue> action) {
        this.action = action;
    }

    public void setActionbtn(Actions actionbtn) {
        this.actionbtn = actionbtn;
    }

    public void setStartGeo(boolean startGeo) {
        this.startGeo = startGeo;
    }
}
