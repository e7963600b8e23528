package com.melromex.model;

/**
 * A ticket status offered in a spinner.
 */
public class TicketStatus {

    private String status;

    public String getStatus() {
        return status;
    }
}
