/*
 * Describes workflow entity tabs: a parent KeyValueModel, its child list and a map from
 * KeyValueModel keys to KeyValueModel lists, each with a getter and a setter; childs starts null
 * while the map starts empty.
 */
package com.melromex.response;

import com.melromex.model.KeyValueModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkFlowEntityTabResponse   {
	
     private KeyValueModel parent; 
     private List<KeyValueModel> childs;
     /**
      * HashMap lookups rely on KeyValueModel's equals and hashCode; without overrides, only the
      * same instance finds an entry.
      */
     private Map<KeyValueModel, List<KeyValueModel>> tabs = new HashMap<KeyValueModel, List<KeyValueModel>>();
	public List<KeyValueModel> getChilds() {
		return childs;
	}
	public KeyValueModel getParent() {
		return parent;
	}
	public Map<KeyValueModel, List<KeyValueModel>> getTabs() {
		return tabs;
	}
	public void setChilds(List<KeyValueModel> childs) {
		this.childs = childs;
	}
	public void setParent(KeyValueModel parent) {
		this.parent = parent;
	}
	public void setTabs(Map<KeyValueModel, List<KeyValueModel>> tabs) {
		this.tabs = tabs;
	} 
     
}
