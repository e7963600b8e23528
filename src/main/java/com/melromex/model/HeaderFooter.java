/*
 * Holds left and right LayoutDetails, either of which may be null, with getters only.
 */
package com.melromex.model;

public class HeaderFooter {
    private LayoutDetails left;
    private LayoutDetails right;

    public LayoutDetails getLeft() {
        return left;
    }

    public LayoutDetails getRight() {
        return right;
    }
}
