package com.melromex.response;

/**
 * The bounds of a geofence as the server sends them; nothing in the app reads its parts.
 */
public class Bounds {
}
