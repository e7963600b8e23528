/*
 * Extends GenericResponse with the details of a single order: identifiers, titles, stage,
 * discount, totals, form data rows, products, actions, audit history, notes, timeline, and
 * employee and customer fields. Every member declared here is a getter and no field is assigned in
 * this class. Values therefore come from outside population, alongside whatever state
 * GenericResponse carries.
 */
package com.melromex.model;

import com.melromex.response.GenericResponse;

import java.util.ArrayList;
import java.util.List;

public class OrderGetResponse extends GenericResponse {

    private String id;
    private String title;
    private String iden;
    /**
     * discount is a float while subTotal and total are doubles. Nothing here computes total from
     * subTotal and discount, so all three are reported as given.
     */
    private float discount;
    private String orderFormId;
    /**
     * Spelled with a lowercase f: the field and its getter are orderformTitle, unlike
     * orderFormTitle in Orders.
     */
    private String orderformTitle;
    private String stage;
    /**
     * Every list field starts empty, so its getter returns a non-null, mutable list unless the
     * object was populated with another one.
     */
    private List<FormDetails> data = new ArrayList<>();
    private List<Product> products = new ArrayList<>();
    private boolean edit;
    private List<KeyValueModel> action = new ArrayList<>();
    private double subTotal;
    private double total;
    private List<AuditHistory> auditHistory = new ArrayList<>();
    /**
     * A list of ExpenseComment, not of Notes or OrderNotes.
     */
    private List<ExpenseComment> notes = new ArrayList<>();
    private List<Timeline> timeline = new ArrayList<>();
    private String empName;
    private String empCustomerId;
    private String empCustomerTitle;
    private String desc;

    public List<KeyValueModel> getAction() {
        return action;
    }

    public List<AuditHistory> getAuditHistory() {
        return auditHistory;
    }

    public List<FormDetails> getData() {
        return data;
    }

    public float getDiscount() {
        return discount;
    }

    public String getEmpCustomerId() {
        return empCustomerId;
    }

    public String getEmpCustomerTitle() {
        return empCustomerTitle;
    }

    public String getEmpName() {
        return empName;
    }

    public String getId() {
        return id;
    }

    public String getIden() {
        return iden;
    }

    public String getOrderFormId() {
        return orderFormId;
    }

    public String getOrderformTitle() {
        return orderformTitle;
    }

    public String getStage() {
        return stage;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getTotal() {
        return total;
    }

    public String getTitle() {
        return title;
    }

    public List<Product> getProducts() {
        return products;
    }

    public boolean isEdit() {
        return edit;
    }

    public List<ExpenseComment> getNotes() {
        return notes;
    }

    public List<Timeline> getTimeline() {
        return timeline;
    }

    public String getDesc() {
        return desc;
    }

}
