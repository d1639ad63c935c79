/*
 * Creates and owns a single MRGSGameCenterDataProvider, whose test-mode flag chooses which server
 * action it requests.
 */
package ru.pelraro.mrgservice.gc;

import android.content.Context;

public class MRGSGameCenter {
    private final MRGSGameCenterDataProvider dataProvider;

    public MRGSGameCenter(Context context, boolean testMode) {
        dataProvider = new MRGSGameCenterDataProvider(testMode);
    }

    public MRGSGameCenterDataProvider getDataProvider() {
        return dataProvider;
    }
}
