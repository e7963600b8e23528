/*
 * Wraps a list of WorkFlowEntityTabResponse tabs; setTabs swaps in the caller's list reference, so
 * later changes to that list show here.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class WorkFlowEntityListTabResponse extends GenericResponse {
	private List<WorkFlowEntityTabResponse> tabs = new ArrayList<WorkFlowEntityTabResponse>();

	public List<WorkFlowEntityTabResponse> getTabs() {
		return tabs;
	}
	public void setTabs(List<WorkFlowEntityTabResponse> tabs) {
		this.tabs = tabs;
	}
 
}
