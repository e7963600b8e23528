/*
 * Describes one screenshot entry as string fields, an int progress with its color string, two
 * LabelScreenShot card lists and a delete flag. It does not extend GenericResponse;
 * ScreenshotResponse holds these in its data list.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class ScreenshotItem {
	private String thumb;
	private String title;
	private String group;
	private String time;
	private String id;
	private String screen;
	private int progress;
	private String progressColor;
	/**
	 * Both card lists start empty and are returned live by their getters, so callers add labels
	 * directly.
	 */
	private List<LabelScreenShot> leftCard = new ArrayList<LabelScreenShot>();
	private List<LabelScreenShot> bottomCard = new ArrayList<LabelScreenShot>();
	private boolean delete;
	public List<LabelScreenShot> getBottomCard() {
		return bottomCard;
	}
	public String getGroup() {
		return group;
	}
	public String getId() {
		return id;
	}
	public List<LabelScreenShot> getLeftCard() {
		return leftCard;
	}
	public int getProgress() {
		return progress;
	}
	public String getProgressColor() {
		return progressColor;
	}
	public String getScreen() {
		return screen;
	}
	public String getThumb() {
		return thumb;
	}
	public String getTime() {
		return time;
	}
	public String getTitle() {
		return title;
	}
	public boolean isDelete() {
		return delete;
	}
	
	
}
