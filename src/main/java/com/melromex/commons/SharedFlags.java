/*
 * A single static flag shared across the process, defaulting to false.
 */
package com.melromex.commons;

public class SharedFlags {
    public static boolean enabled;

}
