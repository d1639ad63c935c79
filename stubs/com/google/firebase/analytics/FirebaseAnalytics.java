/*
 * Stand-in for Firebase Analytics, which no registry here serves: each event is logged with its
 * name and parameters under the tag FirebaseAnalytics instead of being sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    /**
     * Firebase returns one shared instance; this stub makes a new one on every call.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "Logging event: " + name + " " + params);
    }
}
