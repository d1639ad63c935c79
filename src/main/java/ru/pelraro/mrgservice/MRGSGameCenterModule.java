/*
 * Connects MRGSGameCenter to the module lifecycle and routes its server traffic. init reads a
 * test-mode flag from the framework config, builds the game center with it and registers for the
 * matching request type, test or live. Each activity start asks the data provider to load data. A
 * successful upload hands the nested response map to the provider, and a failed one reports a
 * loading error.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.gc.MRGSGameCenter;

class MRGSGameCenterModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    private MRGSGameCenter gameCenter;

    @Override
    public boolean init(MRGService mrgService, Bundle applicationConfig, Bundle frameworkConfig) {
        boolean isTestMode = isTestMode(frameworkConfig);
        gameCenter = new MRGSGameCenter(MRGService.getAppContext(), isTestMode);
        mrgService.registerTransferManagerDelegate(isTestMode ? "iuas_test_gamecenter" : "iuas_get_gamecenter", this);
        return true;
    }

    /**
     * A null config, a missing MRGSGameCenter bundle or a missing testMode key all mean live mode.
     */
    private boolean isTestMode(Bundle frameworkConfig) {
       if (frameworkConfig == null) {
           return false;
       }
       Bundle gameCenterConfig = frameworkConfig.getBundle("MRGSGameCenter");
       if (gameCenterConfig == null) {
           return false;
       }
       return gameCenterConfig.getBoolean("testMode", false);
    }

    @Override
    public String getName() {
        return "MRGSGameCenterModule";
    }

    @Override
    public String getVersion() {
        return MRGSGameCenterVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getVersionString() {
        return getVersion()+":"+getBuild();
    }

    @Override
    public String getBuild() {
        return MRGSGameCenterVersion.FRAMEWORK_BUILD;
    }

    @Override
    public void uploadFinished(String response, MRGSMap cfg) {
        MRGSMap map = MRGSJson.mapWithString(response);
        if (map == null) {
            return;
        }
        // Only a map value under response is processed; if it is absent or of another type it is
        // ignored, and the provider is not told.
        if (map.containsKey("response") && gameCenter != null) {
            if (map.get("response") instanceof MRGSMap) {
                gameCenter.getDataProvider().proceedData((MRGSMap)map.get("response"));
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap cfg, String error, MRGSMap response) {
        MRGSLog.error("MRGSGameCenterModule.uploadFailed error = "+error);
        if (gameCenter != null) {
            gameCenter.getDataProvider().dataLoadingError();
        }
    }

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
        // Relies on init having created gameCenter, while the upload callbacks check it for null;
        // loadData gets false on every activity start.
        gameCenter.getDataProvider().loadData(false);
    }

    @Override
    public void onStop(Activity activity) {
        // Нет обработки
    }

    @Override
    public void onAppStop(Activity activity) {
        // Нет обработки
    }
}
