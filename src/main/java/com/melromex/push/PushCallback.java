/*
 * Empty interface; PushReceiver passes instances of it into PushDialog's constructor.
 */
package com.melromex.push;

public interface PushCallback {
}
