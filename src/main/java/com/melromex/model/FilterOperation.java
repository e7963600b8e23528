/*
 * Comparison kinds for a filter, including DATE_RANGE and NOT_AVAILABLE.
 */
package com.melromex.model;

public enum FilterOperation {
    CONTAINS,
    START_WITH,
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN,
    LESS_THAN,
    DATE_RANGE,
    NOT_AVAILABLE
}
