/*
 * Describes whether a form field is conditional, storing the constructor's parentField as p along
 * with a list of conditionOns strings.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class ConditionalForm {
    private String p;
    private boolean conditional;
    private String conditionOn;
    /**
     * The initial empty list is always replaced, because the only constructor assigns this field,
     * even when its argument is null.
     */
    private List<String> conditionOns = new ArrayList<>();

    /**
     * Keeps the caller's list object, so later edits to it show here; conditionOn is never
     * assigned and stays null.
     */
    public ConditionalForm(String parentField, boolean conditional, List<String> conditionOns) {
        this.p = parentField;
        this.conditional = conditional;
        this.conditionOns = conditionOns;
    }

    public String getConditionOn() {
        return conditionOn;
    }

    public List<String> getConditionOns() {
        return conditionOns;
    }

    public String getP() {
        return p;
    }

    public boolean isConditional() {
        return conditional;
    }
}
