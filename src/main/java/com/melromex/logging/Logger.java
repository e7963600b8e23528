/*
 * Logging contract with one method per severity plus exception logging; each takes a message and
 * optional format arguments.
 */
package com.melromex.logging;

public interface Logger {

    void logInfo(String message, Object... formatArgs);

    void logException(Throwable throwable, String message, Object... formatArgs);

    void logDebug(String message, Object... formatArgs);

    void logError(String message, Object... formatArgs);

    void logWarning(String message, Object... formatArgs);

}
