/*
 * Stand-in for Firebase, which no registry here serves: initializeApp only lets the library's
 * code run.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    /**
     * Always returns a new instance here. Firebase's own returns null when no default options can
     * be found.
     */
    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
