/*
 * Picks a Logger implementation from a boolean flag and holds both implementations it can return.
 * The Android-backed one takes its tag from the calling method's name in the stack trace and
 * applies String.format only when format arguments are present. Its error and exception methods
 * pass the tag, the message and the throwable to android.util.Log.e. The no-op one discards every
 * call, so callers can log without checking the flag themselves.
 */
package com.melromex.logging;

import android.util.Log;

public class LoggerFactory {

    /**
     * Returns a new instance on every call; true selects the Android-backed logger, false the
     * discarding one.
     */
    public static Logger create(boolean loggingEnabled) {
        if (loggingEnabled) {
            return new AndroidLogger();
        } else {
            return new NoOpLogger();
        }
    }

    private static class AndroidLogger implements Logger {

        /**
         * Depth 2 skips this method and the log method, landing on the caller;
         * adding a wrapper layer shifts it and yields the wrong name.
         */
        private String callerMethodName() {
            // method name read from a fixed depth of the current stack trace
            return new Exception().getStackTrace()[2].getMethodName();
        }

        /**
         * With no arguments the message comes back unchanged, so a literal '%' in a plain message
         * is never parsed as a format. With arguments, ("took %d ms", 12) becomes "took 12 ms",
         * and a pattern that does not fit its arguments throws IllegalFormatException.
         */
        private String formatMessage(String message, Object... formatArgs) {
            if (formatArgs.length != 0) {
                message = String.format(message, formatArgs);
            }
            return message;
        }

        @Override
        public void logDebug(String message, Object... formatArgs) {
            String callerMethodName = callerMethodName();
            message = formatMessage(message, formatArgs);
        }

        @Override
        public void logError(String message, Object... formatArgs) {
            String callerMethodName = callerMethodName();
            message = formatMessage(message, formatArgs);
            // The tag is the caller's method name, so these log lines are grouped by calling
            // method rather than by class.
            Log.e(callerMethodName, message);
        }

        @Override
        public void logWarning(String message, Object... formatArgs) {
            String callerMethodName = callerMethodName();
            message = formatMessage(message, formatArgs);
        }

        @Override
        public void logInfo(String message, Object... formatArgs) {
            String callerMethodName = callerMethodName();
            message = formatMessage(message, formatArgs);
        }

        @Override
        public void logException(Throwable throwable, String message, Object... formatArgs) {
            String callerMethodName = callerMethodName();
            message = formatMessage(message, formatArgs);
            // This three-argument form of Log.e also writes the throwable's stack trace after the
            // message.
            Log.e(callerMethodName, message, throwable);
        }

    }

    /**
     * Every body is empty, so arguments are never formatted and no stack trace is captured.
     */
    private static class NoOpLogger implements Logger {

        @Override
        public void logInfo(String message, Object... formatArgs) {
            // nop
        }

        @Override
        public void logException(Throwable throwable, String message, Object... formatArgs) {
            // nop
        }

        @Override
        public void logDebug(String message, Object... formatArgs) {
            // nop
        }

        @Override
        public void logError(String message, Object... formatArgs) {
            // nop
        }

        @Override
        public void logWarning(String message, Object... formatArgs) {
            // nop
        }

    }

}
