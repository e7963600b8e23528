/*
 * Four filter kinds: STATIC, DYNAMIC, MULTIPLE and DATE.
 */
package com.melromex.model;

public enum FilterType {
    STATIC,
    DYNAMIC,
    MULTIPLE,
    DATE
}
