/*
 * Carries a task's form data, start-form data, the Task record, two action lists and boolean flags
 * for save, edit, start, start geo, OTP and start data. Only editable and actions have setters;
 * every other field keeps its initial false, null or empty list here.
 */
package com.melromex.response;

import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;
import com.melromex.model.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskDetailResponse extends GenericResponse {

	private boolean save;
	private boolean editable;
	private boolean start;
	private boolean startGeo;
	private boolean otp;
	private boolean otpStart;
	private boolean startDataExist;
	private List<FormDetails> data = new ArrayList<FormDetails>();
	/**
	 * Starts null, not empty, so readers must null-check; startDataExist is stored separately and
	 * nothing here keeps it in step.
	 */
	private List<FormDetails> startData = null;
	private Task details;
	private List<TaskActionsList> actions;
	private List<KeyValue> action = new ArrayList<KeyValue>();

	public List<KeyValue> getAction() {
		return action;
	}

	public List<TaskActionsList> getActions() {
		return actions;
	}

	public List<FormDetails> getData() {
		return data;
	}

	public Task getDetails() {
		return details;
	}

	public List<FormDetails> getStartData() {
		return startData;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isOtp() {
		return otp;
	}

	public boolean isOtpStart() {
		return otpStart;
	}

	public boolean isSave() {
		return save;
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

	public void setActions(List<TaskActionsList> actions) {
		this.actions = actions;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
