/*
 * Writes messages under the tag "MRGService" at verbose or error level.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

public class MRGSLog {
    private static final String TAG = "MRGService";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * Logs the name of the method that calls it.
     */
    public static void function() {
        // Index 1 skips this method's own frame and picks its direct caller.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v(TAG, caller.getMethodName());
    }
}
