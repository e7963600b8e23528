/*
 * Holds a service type id and a map of values, both write-only here; the map stays null until
 * setData is called.
 */
package com.melromex.request;

import java.util.Map;

public class TicketRequest {
    private Map<String, String> data;
    private String serviceTypeId;

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setServiceTypeId(String serviceTypeId) {
        this.serviceTypeId = serviceTypeId;
    }
}
