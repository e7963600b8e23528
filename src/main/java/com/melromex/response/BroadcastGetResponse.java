/*
 * Extends GenericResponse with five getter-only strings for one broadcast item: created, creator,
 * desc, thumb and title, each null by default.
 */
package com.melromex.response;

public class BroadcastGetResponse extends GenericResponse {

	private String created;
	private String creator;
	private String desc;
	private String thumb;
	private String title;

	public String getCreated() {
		return created;
	}

	public String getCreator() {
		return creator;
	}

	public String getDesc() {
		return desc;
	}

	public String getThumb() {
		return thumb;
	}

	public String getTitle() {
		return title;
	}

}
