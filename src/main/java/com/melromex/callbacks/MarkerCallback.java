/*
 * Declares an empty callback interface that has no methods to implement at all.
 */
package com.melromex.callbacks;

public interface MarkerCallback {
}
