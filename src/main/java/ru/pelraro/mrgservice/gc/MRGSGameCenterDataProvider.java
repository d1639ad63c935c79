package ru.pelraro.mrgservice.gc;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;

/**
 * Holds the game center data that the server sends.
 */
public class MRGSGameCenterDataProvider {
    private final boolean testMode;
    /**
     * volatile, so data set by proceedData on one thread is seen by loadData on another.
     */
    private volatile MRGSMap data;

    MRGSGameCenterDataProvider(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Asks the server for the data, unless it is held already and force is false.
     */
    public void loadData(boolean force) {
        // A null passed to proceedData counts as not held, so the next call asks the server again.
        if (data != null && !force) {
            return;
        }
        // Requires MRGService.service to have run, or instance() is null and this throws.
        MRGService.instance().sendRequest(testMode ? "iuas_test_gamecenter" : "iuas_get_gamecenter", new MRGSMap());
    }

    public void proceedData(MRGSMap data) {
        this.data = data;
        MRGSLog.v("MRGSGameCenter data " + data);
    }

    public void dataLoadingError() {
        MRGSLog.error("MRGSGameCenter data loading error");
    }
}
