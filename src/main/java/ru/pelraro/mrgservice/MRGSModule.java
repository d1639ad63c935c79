package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * A module that MRGService creates, inits and keeps for the activity lifecycle calls.
 */
interface MRGSModule {
    /**
     * Returns false when the module can't work; MRGService then drops it.
     */
    boolean init(MRGService application, Bundle mrgsConfig, Bundle frameworkConfig);

    String getName();

    String getVersion();

    String getVersionString();

    String getBuild();

    /**
     * MRGService calls onAppStart before the first onStart, and onAppStop after the last onStop.
     */
    void onAppStart(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onAppStop(Activity activity);
}
