/*
 * Carries stage entries as a KeyValueModel list that starts empty and is returned live by getData.
 */
package com.melromex.response;

import com.melromex.model.KeyValueModel;

import java.util.ArrayList;
import java.util.List;

public class StageGetResponse  extends GenericResponse {
	private	List<KeyValueModel> data = new ArrayList<KeyValueModel>();

	public List<KeyValueModel> getData() {
		return data;
	}
	
	
}
