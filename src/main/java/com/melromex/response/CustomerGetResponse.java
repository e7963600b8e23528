/*
 * Extends GenericResponse with the data for one customer: identity and contact strings,
 * coordinates, status, KeyValue actions, FormDetails tag data, tags, two tab lists, and flags for
 * call, edit and geo update. Apart from setEdit every member is a getter, so edit is the only
 * value callers can change here.
 */
package com.melromex.response;

import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;
import com.melromex.model.TabResponse;
import com.melromex.model.Tags;

import java.util.ArrayList;
import java.util.List;

public class CustomerGetResponse extends GenericResponse {

	private String address;
	private boolean call;
	private String email;
	private String entityId;
	private String id;
	/**
	 * lat and lng are boxed Double, so null can mark a missing location rather than 0.0.
	 */
	private Double lat;
	private Double lng;
	private String mobile;
	private String name;
	private String status;
	private String thumb;
	private List<KeyValue> action = new ArrayList<>();
	private List<FormDetails> tagData = new ArrayList<>();
	private boolean empGeoUpdate;
	/**
	 * tag starts null while action and tagData start empty, so getTag can return null where
	 * getAction and getTagData return an empty list.
	 */
	private List<Tags> tag;
	private List<TabResponse> tabsBuilds = new ArrayList<>();
	/**
	 * tabs starts null, unlike tabsBuilds, which starts as an empty list.
	 */
	private List<TabResponse> tabs;
	private boolean edit;


	public List<KeyValue> getAction() {
		return action;
	}

	public String getAddress() {
		return address;
	}

	public String getEmail() {
		return email;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getId() {
		return id;
	}


	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	public String getMobile() {
		return mobile;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public List<TabResponse> getTabs() {
		return tabs;
	}

	public List<TabResponse> getTabsBuilds() {
		return tabsBuilds;
	}

	public List<Tags> getTag() {
		return tag;
	}

	public List<FormDetails> getTagData() {
		return tagData;
	}

	public String getThumb() {
		return thumb;
	}

	public boolean isCall() {
		return call;
	}

	public boolean isEdit() {
		return edit;
	}

	

	public boolean isEmpGeoUpdate() {
		return empGeoUpdate;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	
}
