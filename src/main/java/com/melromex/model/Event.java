/*
 * Enumeration whose only constant is SHARE_SESSION.
 */
package com.melromex.model;

public enum Event {
    SHARE_SESSION
}
