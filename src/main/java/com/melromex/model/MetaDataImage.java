/*
 * Holds a single content-type string in a private field named contentType.
 */
package com.melromex.model;

public class MetaDataImage {

    private String contentType;
}
