package com.dralatec.highway;

import android.util.Log;

/**
 * This is a utility class for logging Highway logs.
 * <p/>
 * Logging issues always WARNINGs and ERRORs.
 * Other non-crucial logs are only displayed if <code>logDebug</code> is set to <code>true</code>.
 */
public class HighwayLogUtils {

    /**
     * Logs Debugging info.
     * Only logs if <code>HighwayConfig.logDebug</code> is true.
     *
     * @param tag     The log tag.
     * @param message The log message.
     */
    public static void LogDebug(String tag, String message) {
        if (HighwayConfig.logDebug) {
            Log.d(tag, message);
        }
    }

    /**
     * Logs an Error.
     *
     * @param tag     The log tag.
     * @param message The error message.
     */
    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Logs a Warning.
     *
     * @param tag     The log tag.
     * @param message The warning message.
     */
    public static void LogWarning(String tag, String message) {
        Log.w(tag, message);
    }

}
