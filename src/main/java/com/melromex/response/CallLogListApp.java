/*
 * Read-only row of a call log: id, icon, name, number, thumb, time, duration, group and rIcon
 * strings plus a delete flag. Every field has a getter only, so nothing in this class changes a
 * value after construction.
 */
package com.melromex.response;

public class CallLogListApp {

	private String id;
	private String icon;
	private String name;
	private String number;
	private String thumb;
	private String time;
	private String duration;
	private String group;
	private String rIcon;
	private boolean delete;

	public String getDuration() {
		return duration;
	}

	public String getGroup() {
		return group;
	}

	public String getIcon() {
		return icon;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getThumb() {
		return thumb;
	}

	public String getTime() {
		return time;
	}

	public String getrIcon() {
		return rIcon;
	}

	public boolean isDelete() {
		return delete;
	}

}
