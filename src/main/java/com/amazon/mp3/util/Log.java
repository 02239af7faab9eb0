package com.amazon.mp3.util;

/**
 * Wrapper for standard {@link android.util.Log} methods.
 *
 * Checks whether non-critical logging is enabled before printing a debug,
 * info or verbose log message to the logcat.
 */
public class Log {
    /**
     * Every tag gets this prefix, so "IoUtil" appears as "AmazonMP3_IoUtil".
     */
    private static final String LOG_TAG_PREFIX = "AmazonMP3_";
    /**
     * Defaults to false: debug, info and verbose are dropped, and nothing is persisted until
     * setNonCriticalLoggingEnabled(true).
     */
    private static boolean sNonCriticalLoggingEnabled = false;

    public static boolean SENSITIVE_LOGGING_ENABLED = false;

    /**
     * Sends a debug log message.
     * @param tag The tag
     * @param msg The message text
     * @see android.util.Log#d(String, String)
     */
    public static void debug(String tag, String msg, Throwable tr) {
        if (sNonCriticalLoggingEnabled) {
            android.util.Log.d(LOG_TAG_PREFIX + tag, msg, tr);
            PersistentLog.log("DEBUG", LOG_TAG_PREFIX + tag, msg, tr);
        }
    }

    /**
     * Sends a debug log message.
     * @param tag The tag
     * @param format The message format string
     * @param args The message format args
     * @see android.util.Log#d(String, String)
     */
    public static void debug(String tag, String format, Object... args) {
        if (sNonCriticalLoggingEnabled) {
            // Formatting happens only inside the check, so disabled calls skip String.format.
            // PersistentLog receives the raw format and args and formats them again.
            android.util.Log.d(LOG_TAG_PREFIX + tag, String.format(format, args));
            PersistentLog.log("DEBUG", LOG_TAG_PREFIX + tag, format, args);
        }
    }

    /**
     * Sends an error log message.
     * @param tag The tag
     * @param msg The message text
     * @see android.util.Log#e(String, String)
     */
    public static void error(String tag, String msg, Throwable tr) {
        // Errors always reach logcat regardless of the flag; only the persisted copy is gated.
        android.util.Log.e(LOG_TAG_PREFIX + tag, msg, tr);
        if (sNonCriticalLoggingEnabled) {
            PersistentLog.log("ERROR", LOG_TAG_PREFIX + tag, msg, tr);
        }
    }

    /**
     * Sends an error log message.
     * @param tag The tag
     * @param format The message format string
     * @param args The message format args
     * @see android.util.Log#e(String, String)
     */
    public static void error(String tag, String format, Object...args) {
        // Two-argument calls such as error(tag, msg) bind here with empty args, so msg goes
        // through String.format and a literal % must be written %%.
        android.util.Log.e(LOG_TAG_PREFIX + tag, String.format(format, args));
        if (sNonCriticalLoggingEnabled) {
            PersistentLog.log("ERROR", LOG_TAG_PREFIX + tag, format, args);
        }
    }

    /**
     * @return Whether non-critical debug/verbose logging is enabled.
     */
    public static boolean getNonCriticalLoggingEnabled() {
        return sNonCriticalLoggingEnabled;
    }

    /**
     * Sends an info log message.
     * @param tag The tag
     * @param msg The message text
     * @see android.util.Log#i(String, String)
     */
    public static void info(String tag, String msg, Throwable tr) {
        if (sNonCriticalLoggingEnabled) {
            android.util.Log.i(LOG_TAG_PREFIX + tag, msg, tr);
            PersistentLog.log("INFO", LOG_TAG_PREFIX + tag, msg, tr);
        }
    }

    /**
     * Sends an info log message.
     * @param tag The tag
     * @param format The message format string
     * @param args The message format args
     * @see android.util.Log#i(String, String)
     */
    public static void info(String tag, String format, Object... args) {
        if (sNonCriticalLoggingEnabled) {
            android.util.Log.i(LOG_TAG_PREFIX + tag, String.format(format, args));
            PersistentLog.log("INFO", LOG_TAG_PREFIX + tag, format, args);
        }
    }

    /**
     * Sets whether non-critical debug/verbose logging is enabled.
     * @param enabled Whether the debug/verbose logging is enabled.
     */
    public static void setNonCriticalLoggingEnabled(boolean enabled) {
        // This does not set PersistentLog's path. Enabling after PersistentLog has loaded leaves
        // the path unset until initializeStoragePath runs again.
        sNonCriticalLoggingEnabled = enabled;
    }

    /**
     * Sends a verbose log message.
     * @param tag The tag
     * @param msg The message text
     * @see android.util.Log#v(String, String)
     */
    public static void verbose(String tag, String msg, Throwable tr) {
        if (sNonCriticalLoggingEnabled) {
            android.util.Log.v(LOG_TAG_PREFIX + tag, msg, tr);
            PersistentLog.log("VERBOSE", LOG_TAG_PREFIX + tag, msg, tr);
        }
    }

    /**
     * Sends a verbose log message.
     * @param tag The tag
     * @param format The message format string
     * @param args The message format args
     * @see android.util.Log#v(String, String)
     */
    public static void verbose(String tag, String format, Object... args) {
        if (sNonCriticalLoggingEnabled) {
            android.util.Log.v(LOG_TAG_PREFIX + tag, String.format(format, args));
            PersistentLog.log("VERBOSE", LOG_TAG_PREFIX + tag, format, args);
        }
    }

    /**
     * Sends a warning log message.
     * @param tag The tag
     * @param msg The message text
     * @see android.util.Log#w(String, String)
     */
    public static void warning(String tag, String msg, Throwable tr) {
        // A call whose third argument is a Throwable binds to this overload, not the varargs one,
        // so msg is not formatted.
        android.util.Log.w(LOG_TAG_PREFIX + tag, msg, tr);
        if (sNonCriticalLoggingEnabled) {
            PersistentLog.log("WARNING", LOG_TAG_PREFIX + tag, msg, tr);
        }
    }

    /**
     * Sends a warning log message.
     * @param tag The tag
     * @param format The message format string
     * @param args The message format args
     * @see android.util.Log#w(String, String)
     */
    public static void warning(String tag, String format, Object...args) {
        android.util.Log.w(LOG_TAG_PREFIX + tag, String.format(format, args));
        if (sNonCriticalLoggingEnabled) {
            PersistentLog.log("WARNING", LOG_TAG_PREFIX + tag, format, args);
        }
    }
}
