/*
 * Sends analytics events to Firebase Analytics, and for purchases confirmed through trackPurchase
 * it adds events tied to how long ago the app was first registered. init must run first: it starts
 * Firebase and gets the analytics handle that every send method uses. On the first run it also
 * stores an encoded registration timestamp in user defaults. sendPurchase reads that timestamp
 * back through getRegisterTime and loadAppInfo, then picks the first matching time window, from
 * one day up to ninety days. It logs that window's event, plus a unique variant when the buyer is
 * flagged as a first-time payer.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSFirebaseAnalytics {
    /**
     * Set only by init; every send method dereferences it, so they all rely on init having run
     * first.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Shared singleton, replaced on each createInstance call; getInstance only logs when it is
     * unset and still returns null.
     */
    private static MRGSFirebaseAnalytics instance;

    /**
     * User-defaults key for the encoded app-info map; a non-empty value here means the
     * registration time is already recorded.
     */
    private static final String ServiceAppKey = "MRGServiceApplication";
    private static final String RegisterTimeKey = "applicationRegisterTime";

    /**
     * Window lengths in seconds, compared with the difference between MRGS.timeUnix() and the
     * stored registration time: 86400, 604800, 1209600, 2419200 (MONTH is 28 days) and 7776000.
     */
    private static final long DAY = TimeUnit.DAYS.toSeconds(1);
    private static final long WEEK = TimeUnit.DAYS.toSeconds(7);
    private static final long TWO_WEEKS = TimeUnit.DAYS.toSeconds(14);
    private static final long MONTH = TimeUnit.DAYS.toSeconds(28);
    private static final long THREE_MONTHS = TimeUnit.DAYS.toSeconds(90);

    /**
     * Logged for every purchase that reaches sendPurchase, before any windowed event.
     */
    private static String VALID_PURCHASE = "mrgs_valid_inapp_purchase";

    /**
     * Each window has a plain event, logged for any purchase in it, and a Unique event logged in
     * addition only when isRegister is true.
     */
    private static String FIRST_DAY_PURCHASE = "Purchases1D";
    private static String UNIQUE_DAY_PURCHASE = "UniquePurchases1d";

    private static String FIRST_WEEK_PURCHASE = "Purchases7D";
    private static String UNIQUE_WEEK_PURCHASE = "UniquePurchases7d";

    private static String FIRST_TWO_WEEKS_PURCHASE = "Purchases14D";
    private static String UNIQUE_TWO_WEEKS_PURCHASE = "UniquePurchases14d";

    private static String FIRST_MONTH_PURCHASE = "Purchases28D";
    private static String UNIQUE_MONTH_PURCHASE  = "UniquePurchases28d";

    private static String THREE_MONTH_PURCHASE = "Purchases90D";
    private static String UNIQUE_THREE_MONTH_PURCHASE = "UniquePurchases90d";

    MRGSFirebaseAnalytics() {
    }

    /**
     * Writes the registration record only when nothing non-empty is stored under ServiceAppKey, so
     * the first init's timestamp persists across launches and later inits leave it unchanged.
     */
    void init(final Context context) {
        FirebaseApp.initializeApp(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        if (MRGSStringUtils.isEmpty(MRGS.getUserDefaults(ServiceAppKey, null))) {
            MRGSMap info = new MRGSMap();
            info.put(RegisterTimeKey, MRGS.timeUnix());
            saveAppInfo(info, ServiceAppKey);
        }
    }

    /**
     * Returns the object built by createInstance; before that it logs an error and returns null,
     * so callers must make sure the module has initialised.
     */
    public static MRGSFirebaseAnalytics getInstance() {
        if (instance == null) {
            MRGSLog.error("MRGSFirebase getInstance called before init!!!");
        }
        return instance;
    }

    static MRGSFirebaseAnalytics createInstance() {
        instance = new MRGSFirebaseAnalytics();
        return instance;
    }

    /**
     * Copies into a Bundle only String, Integer, Boolean and Float values; entries of any other
     * type, including null, Long and Double, are dropped without notice. An empty name or a null
     * map ends the call before anything is logged.
     */
    public void sendEvent(String eventName, Map<String, Object> params) {
        MRGSLog.function();
        if (MRGSStringUtils.isEmpty(eventName) || params == null) {
            return;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof String) {
                bundle.putString(entry.getKey(), (String)entry.getValue());
            }
            if (entry.getValue() instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer)entry.getValue());
            }
            if (entry.getValue() instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean)entry.getValue());
            }
            if (entry.getValue() instanceof Float) {
                bundle.putFloat(entry.getKey(), (Float)entry.getValue());
            }
        }
        sendEvent(eventName, bundle);
    }

    /**
     * An empty name or a null bundle makes the call a no-op; otherwise the bundle goes straight to
     * Firebase.
     */
    public void sendEvent(String eventName, Bundle bundle) {
        MRGSLog.function();
        if (MRGSStringUtils.isEmpty(eventName) || bundle == null) {
           return;
        }
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * skuDetails is parsed as a JSON object; purchaseData and dataSignature are accepted but not
     * read here. A parse failure, or a missing productId, price, currency or type, ends the call
     * silently.
     */
    void trackPurchase(final String skuDetails, final String purchaseData, final String dataSignature, final boolean isRegister) {
        MRGSMap map = MRGSJson.mapWithString(skuDetails);
        if (map == null) {
            return;
        }
        Object price_amount_micros = map.get("price_amount_micros");
        Object price_currency_code = map.get("price_currency_code");
        Object productId = map.get("productId");
        Object type = map.get("type");
        if (productId == null || price_amount_micros == null
                || price_currency_code == null || type == null) {
            return;
        }
        String sku = (String)productId;
        // Prices arrive in micro-units, so 1990000 becomes 1.99.
        double price = Double.valueOf(price_amount_micros.toString()) * 0.000001;
        String currency = price_currency_code.toString();
        sendPurchase(sku, price, currency, isRegister);
    }

    /**
     * After the base event, at most one windowed event pair is logged. The checks run from the
     * shortest window to the longest and return after the first match, so the windows behave as
     * [0,1d], (1d,7d], (7d,14d], (14d,28d] and (28d,90d]. For example, a purchase 259200 s (three
     * days) after registration fails the day check and matches the week check, logging
     * Purchases7D.
     */
    private void sendPurchase(String sku, double price, String currency, boolean isRegister) {
        MRGSLog.function();
        Bundle bundle = new Bundle();
        bundle.putString("sku", sku);
        bundle.putDouble("price", price);
        bundle.putString("currency", currency);
        MRGSLog.v("MRGSFirebase " + VALID_PURCHASE);
        firebaseAnalytics.logEvent(VALID_PURCHASE, bundle);

        // A missing or undecodable record gives -1 and skips every windowed event. Purchases more
        // than 90 days after registration, or with a registration time in the future, also log
        // only the base event.
        int registerTime = getRegisterTime();
        if (registerTime < 0) {
            MRGSLog.v("MRGSFirebase no register time");
            return;
        }
        if (isFirstDayAfterRegistration(registerTime)) {
            MRGSLog.v("MRGSFirebase " + FIRST_DAY_PURCHASE);
            firebaseAnalytics.logEvent(FIRST_DAY_PURCHASE, bundle);
            if (isRegister){
                MRGSLog.v("MRGSFirebase " + UNIQUE_DAY_PURCHASE);
                firebaseAnalytics.logEvent(UNIQUE_DAY_PURCHASE, bundle);
            }
            return;
        }
        if (isFirstWeekAfterRegistration(registerTime)) {
            firebaseAnalytics.logEvent(FIRST_WEEK_PURCHASE, bundle);
            MRGSLog.v("MRGSFirebase " + FIRST_WEEK_PURCHASE);
            if (isRegister) {
                MRGSLog.v("MRGSFirebase " + UNIQUE_WEEK_PURCHASE);
                firebaseAnalytics.logEvent(UNIQUE_WEEK_PURCHASE, bundle);
            }
            return;
        }
        if (isTwoWeeksAfterRegistration(registerTime)) {
            firebaseAnalytics.logEvent(FIRST_TWO_WEEKS_PURCHASE, bundle);
            MRGSLog.v("MRGSFirebase " + FIRST_TWO_WEEKS_PURCHASE);
            if (isRegister) {
                MRGSLog.v("MRGSFirebase " + UNIQUE_TWO_WEEKS_PURCHASE);
                firebaseAnalytics.logEvent(UNIQUE_TWO_WEEKS_PURCHASE, bundle);
            }
            return;
        }
        if (isFirstMonthAfterRegistration(registerTime)) {
            firebaseAnalytics.logEvent(FIRST_MONTH_PURCHASE, bundle);
            MRGSLog.v("MRGSFirebase " + FIRST_MONTH_PURCHASE);
            if (isRegister) {
                MRGSLog.v("MRGSFirebase " + UNIQUE_MONTH_PURCHASE);
                firebaseAnalytics.logEvent(UNIQUE_MONTH_PURCHASE, bundle);
            }
            return;
        }
        if (isThreeMonthAfterRegistration(registerTime)) {
            firebaseAnalytics.logEvent(THREE_MONTH_PURCHASE, bundle);
            MRGSLog.v("MRGSFirebase " + THREE_MONTH_PURCHASE);
            if (isRegister) {
                MRGSLog.v("MRGSFirebase " + UNIQUE_THREE_MONTH_PURCHASE);
                firebaseAnalytics.logEvent(UNIQUE_THREE_MONTH_PURCHASE, bundle);
            }
            return;
        }
    }

    /**
     * Decodes the stored app-info map and returns its registration time. It returns -1 when
     * nothing is stored, when the data does not decode to a map, or when the key is absent.
     */
    int getRegisterTime() {
        String storedInfo = MRGS.getUserDefaults(ServiceAppKey, null);
        MRGSMap appInfo = storedInfo == null ? null : loadAppInfo(storedInfo);
        if (appInfo == null) {
            return -1;
        }
        return (Integer) appInfo.get(RegisterTimeKey, -1);
    }

    /**
     * True when registration was at most DAY seconds ago and not in the future; the four sibling
     * checks differ only in their upper bound.
     */
    boolean isFirstDayAfterRegistration(final int registerTime) {
        long sinceRegistration = MRGS.timeUnix() - registerTime;
        return sinceRegistration >= 0 && sinceRegistration <= DAY;
    }

    boolean isFirstWeekAfterRegistration(final int registerTime) {
        long sinceRegistration = MRGS.timeUnix() - registerTime;
        return sinceRegistration >= 0 && sinceRegistration <= WEEK;
    }

    boolean isTwoWeeksAfterRegistration(final int registerTime) {
        long sinceRegistration = MRGS.timeUnix() - registerTime;
        return sinceRegistration >= 0 && sinceRegistration <= TWO_WEEKS;
    }

    boolean isFirstMonthAfterRegistration(final int registerTime) {
        long sinceRegistration = MRGS.timeUnix() - registerTime;
        return sinceRegistration >= 0 && sinceRegistration <= MONTH;
    }

    boolean isThreeMonthAfterRegistration(final int registerTime) {
        long sinceRegistration = MRGS.timeUnix() - registerTime;
        return sinceRegistration >= 0 && sinceRegistration <= THREE_MONTHS;
    }

    /**
     * Serialises the map with MRGSArchive, encodes the bytes with a key taken from MRGSDefine, and
     * stores the result as Base64 text. loadAppInfo reverses the same three steps, so the two
     * methods must change together.
     */
    private void saveAppInfo(MRGSMap info, String key) {
        byte[] data = MRGSArchive.archiveWithObject(info).encodeObject();
        byte[] res = MRGS.encode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        MRGS.setUserDefaults(key, Base64.encodeToString(res, Base64.DEFAULT));
    }

    /**
     * Returns null when the decoded object is not an MRGSMap.
     */
    private MRGSMap loadAppInfo(String storedInfo) {
        // Base64.DEFAULT and the same MRGSDefine key bytes must match those used in saveAppInfo,
        // or the archive will not unpack into a map.
        byte[] src = Base64.decode(storedInfo, Base64.DEFAULT);
        byte[] data = MRGS.decode(src, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        Object ret = MRGSArchive.unarchiveObjectWithData(data);
        if(ret instanceof MRGSMap) {
            return (MRGSMap)ret;
        }
        return null;
    }
}
