/*
 * Defines a listener that receives one result typed only as Object, so receivers must cast.
 */
package com.melromex.callbacks;

public interface ObjectCallback {
    void onObjectResult(Object any);
}
