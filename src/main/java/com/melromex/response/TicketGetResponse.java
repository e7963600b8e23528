/*
 * Assembles one ticket's view: the iden and title strings, stage with a stageAvl flag, priority,
 * assignee id and title, age, an edit flag, the service form and employee/customer ids with
 * titles, plus lists of form data, actions, audit history, notes, timeline and info entries. Every
 * list starts empty and has only a getter, which returns the stored list itself, so callers fill
 * them in place; the string fields have no setters and start null here.
 */
package com.melromex.response;

import com.melromex.model.AuditHistory;
import com.melromex.model.ExpenseComment;
import com.melromex.model.FormDetails;
import com.melromex.model.KeyValueModel;
import com.melromex.model.Timeline;

import java.util.ArrayList;
import java.util.List;

public class TicketGetResponse extends GenericResponse {
     private String iden;
     private String title; 
     private String stage;
     private boolean stageAvl;
     private String priority; 
     private String assignTo;
     private String assignTitle;
     private String age;
     private boolean edit; 
     private String serviceFormId;
     private String serviceFormTitle;
     private String empCustomerTitle; 
     private String empCustomerId;
     /**
      * Kept separate from data so the employee/customer form fields and the main form fields can
      * be filled and read independently.
      */
     private List<FormDetails> empCustData = new ArrayList<FormDetails>(); 
     private List<FormDetails> data = new ArrayList<FormDetails>(); 
     private List<KeyValueModel> action = new ArrayList<KeyValueModel>(); 
     private List<AuditHistory> auditHistory = new ArrayList<AuditHistory>();
     /**
      * Notes reuse the ExpenseComment type rather than a ticket-specific one.
      */
     private List<ExpenseComment> notes = new ArrayList<ExpenseComment>(); 
     private List<Timeline> timeline = new ArrayList<Timeline>(); 
     private List<KeyValueModel> info = new ArrayList<KeyValueModel>(); 
     
    public List<KeyValueModel> getAction() {
		return action;
	}
  

	public String getAge() {
		return age;
	}

	public String getAssignTitle() {
		return assignTitle;
	}


	public String getAssignTo() {
		return assignTo;
	}


	public List<AuditHistory> getAuditHistory() {
		return auditHistory;
	}


	public List<FormDetails> getData() {
		return data;
	}


	public List<FormDetails> getEmpCustData() {
		return empCustData;
	}


	public String getEmpCustomerId() {
		return empCustomerId;
	}


	public String getEmpCustomerTitle() {
		return empCustomerTitle;
	}


	public String getIden() {
		return iden;
	}


	public List<KeyValueModel> getInfo() {
		return info;
	}


	public List<ExpenseComment> getNotes() {
		return notes;
	}


	public String getPriority() {
		return priority;
	}


	public String getServiceFormId() {
		return serviceFormId;
	}


	public String getServiceFormTitle() {
		return serviceFormTitle;
	}


	public String getStage() {
		return stage;
	}


	public List<Timeline> getTimeline() {
		return timeline;
	}


	public String getTitle() {
		return title;
	}
	public boolean isEdit() {
		return edit;
	}
	public boolean isStageAvl() {
		return stageAvl;
	} 
    
     
}
