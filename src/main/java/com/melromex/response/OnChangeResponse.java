/*
 * Returns a list of IdValue entries on top of the status fields.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class OnChangeResponse extends GenericResponse {
    /**
     * Package-private, so classes in this package can reach the list directly; setDependValues
     * replaces the whole list.
     */
    List<IdValue> dependValues=new ArrayList<>();

    public List<IdValue> getDependValues() {
        return dependValues;
    }

    public void setDependValues(List<IdValue> dependValues) {
        this.dependValues = dependValues;
    }
}
