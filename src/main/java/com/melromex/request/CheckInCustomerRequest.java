/*
 * Holds a check-in location plus nested create requests or existing ids for a customer and a lead;
 * every field is set independently and nothing checks which combination is filled.
 */
package com.melromex.request;

public class CheckInCustomerRequest {
    /**
     * Both nested requests share the EmpCustomerRequest type; only these two fields have getters,
     * while the ids and coordinates are write-only here.
     */
    private EmpCustomerRequest customerCreateRequest;
    private Double lat;
    private EmpCustomerRequest leadCreateRequest;
    private Double lng;
    private String empCustomerId;
    private String empLeadId;

    public EmpCustomerRequest getCustomerCreateRequest() {
        return this.customerCreateRequest;
    }

    public EmpCustomerRequest getLeadCreateRequest() {
        return this.leadCreateRequest;
    }

    public void setCustomerCreateRequest(EmpCustomerRequest customerCreateRequest) {
        this.customerCreateRequest = customerCreateRequest;
    }

    public void setEmpCustomerId(String id) {
        this.empCustomerId = id;
    }

    public void setEmpLeadId(String id) {
        this.empLeadId = id;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLeadCreateRequest(EmpCustomerRequest leadCreateRequest) {
        this.leadCreateRequest = leadCreateRequest;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }
}
