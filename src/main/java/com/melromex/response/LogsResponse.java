/*
 * Adds one long, lastSync, to the status fields; it defaults to 0.
 */
package com.melromex.response;

public class LogsResponse extends GenericResponse {
    private long lastSync;

    public long getLastSync() {
        return lastSync;
    }
}
