/*
 * Connects the Firebase analytics component to the service's module lifecycle and turns successful
 * receipt-check responses into purchase tracking. init creates and initialises the shared
 * MRGSFirebaseAnalytics, then registers this object for transfer results of the BankCheckReceipt
 * request. uploadFinished acts only on responses that parse, carry an action, have no errorText,
 * and whose request config still holds the Google purchase fields. It forwards those with the
 * server's first-payment flag; the failure and lifecycle callbacks do nothing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.Arrays;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSFirebaseModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {
    private MRGSFirebaseAnalytics mrgsFirebaseAnalytics;

    @Override
    public boolean init(MRGService application, Bundle mrgsConfig, Bundle frameworkConfig) {
        // createInstance must run before init so that getInstance callers get the same object this
        // module uses.
        mrgsFirebaseAnalytics = MRGSFirebaseAnalytics.createInstance();
        mrgsFirebaseAnalytics.init(MRGService.getAppContext());
        application.registerTransferManagerDelegate("BankCheckReceipt", this);
        return true;
    }

    @Override
    public String getName() {
        return "MRGSFirebaseModule";
    }

    @Override
    public String getVersion() {
        return MRGSFirebaseVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getVersionString() {
        return getVersion()+":"+getBuild();
    }

    @Override
    public String getBuild() {
        return MRGSFirebaseVersion.FRAMEWORK_BUILD;
    }

    @Override
    public void uploadFinished(String response, MRGSMap cfg) {
        if (cfg == null) {
            return;
        }
        MRGSMap map = MRGSJson.mapWithString(response);
        if (map == null) {
            return;
        }
        if (map.valueForKey("action") == null) {
            return;
        }
        if (map.valueForKey("errorText") != null) {
            return;
        }
        MRGSLog.v("MRGSFirebase trackPurchase " + map);
        // SENDING_PARAMS holds the fields sent with the original request; GOOGLE_ITEM is the
        // SKU-details JSON that trackPurchase parses.
        MRGSMap params = (MRGSMap)cfg.get("SENDING_PARAMS");
        if (params == null) {
            return;
        }
        String sku = (String)params.get("GOOGLE_ITEM");
        String purchase = (String)params.get("GOOGLE_DATA");
        String signature = (String)params.get("GOOGLE_SIGNATURE");
        if (!checkPurchaseParams(sku, purchase, signature)) {
            return;
        }
        // A missing firstPaymentUser defaults to 0; only the value 1 sets isRegister, which adds
        // the Unique events.
        Integer firstPurchase = (Integer) map.get("firstPaymentUser", 0);
        mrgsFirebaseAnalytics.trackPurchase(sku, purchase, signature, firstPurchase == 1);
    }

    /**
     * Checks the three values in order and stops at the first empty one, logging its name; all
     * three must be non-empty to pass.
     */
    private boolean checkPurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        for (AbstractMap.SimpleEntry<String, String> entry : Arrays.asList(new AbstractMap.SimpleEntry<>("skuDetails", skuDetails), new AbstractMap.SimpleEntry<>("purchaseData", purchaseData), new AbstractMap.SimpleEntry<>("dataSignature", dataSignature))) {
            if(MRGSStringUtils.isEmpty(entry.getValue())) {
                MRGSLog.error(String.format("MRGSMyTracker:trackPurchaseEvent error %s is empty", entry.getKey()));
                return false;
            }
        }

        return true;
    }

    @Override
    public void uploadFailed(MRGSMap cfg, String error, MRGSMap response) {
        // Нет обработки
    }

    @Override
    public void onAppStart(Activity activity) {
        // Нет обработки
    }

    @Override
    public void onStart(Activity activity) {
        // Нет обработки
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
