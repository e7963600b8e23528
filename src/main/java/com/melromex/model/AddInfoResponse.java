/*
 * Response holder with two InfoData parts, left and right, each null until populated.
 */
package com.melromex.model;

public class AddInfoResponse {

    private InfoData left;
    private InfoData right;

    public InfoData getLeft() {
        return left;
    }

    public InfoData getRight() {
        return right;
    }
}
