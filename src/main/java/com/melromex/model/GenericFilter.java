/*
 * Read-only holder pairing a name and type with a GenericSubFilter and a filterAvl flag; it has
 * getters but no setters or constructor arguments.
 */
package com.melromex.model;

public class GenericFilter {
    private GenericSubFilter filter;
    private boolean filterAvl;
    private String name;
    private String type;

    public GenericSubFilter getFilter() {
        return filter;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isFilterAvl() {
        return filterAvl;
    }
}
