package com.melromex.response;

/**
 * The address of a position, from reverse geocoding.
 */
public class Reverse extends GenericResponse {

    private String address;

    public String getAddress() {
        return address;
    }
}
