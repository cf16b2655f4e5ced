// Stand-in for the maker's core module (outside code): logging helpers.
package com.dralatec;

import android.util.Log;

public class DralatecUtils {

    /** Debug logs are only written when this is true; errors always are. */
    public static boolean logDebug = false;

    public static void LogDebug(String tag, String message) {
        if (logDebug) {
            Log.d(tag, message);
        }
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }
}
