/*
 * Checks the SDK end to end under Robolectric against the local MRGSServer. Each test gets a fresh
 * server and a freshly built service, drives it through public calls, and asserts on what reaches
 * android.util.Log through ShadowLog. Requests finish on a worker thread, so tests poll the log
 * with waitForLogs instead of asserting at once. FirebaseAnalytics.logEvent here logs each event
 * under the tag FirebaseAnalytics, which is how purchases and custom events are observed.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.pelraro.mrgservice.server.MRGSServer;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {
    /**
     * The price in micros is turned back by multiplying by 0.000001; the purchase test builds its
     * expected text the same way, so the floating-point result matches.
     */
    private static final String SKU = "{\"productId\":\"gems_100\",\"type\":\"inapp\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}";

    private MRGSServer server;
    private Activity activity;
    /**
     * Taken before start so purchaseRules can bound the stored register time between it and the
     * current time.
     */
    private int startTime;

    @Before
    public void setUp() throws Exception {
        server = MRGSServer.start();
        startTime = MRGS.timeUnix();
        // MRGService.service replaces the static instance, so each test works with a newly built
        // service.
        start(server.getUrl(), false);
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The game-center settings go under "MRGSGameCenter" in frameworkConfig; the provider's test
     * mode picks iuas_test_gamecenter over iuas_get_gamecenter.
     */
    private static void start(String serverUrl, boolean testMode) {
        Bundle mrgsConfig = new Bundle();
        mrgsConfig.putString("serverUrl", serverUrl);
        Bundle gameCenter = new Bundle();
        gameCenter.putBoolean("testMode", testMode);
        Bundle frameworkConfig = new Bundle();
        frameworkConfig.putBundle("MRGSGameCenter", gameCenter);
        MRGService.service(RuntimeEnvironment.getApplication(), mrgsConfig, frameworkConfig);
    }

    private static void sendReceipt(String data, String signature) {
        MRGSMap params = new MRGSMap();
        params.put("GOOGLE_ITEM", SKU);
        params.put("GOOGLE_DATA", data);
        params.put("GOOGLE_SIGNATURE", signature);
        MRGService.instance().sendRequest("BankCheckReceipt", params);
    }

    /**
     * Keeps messages of the tag that contain text; an empty text matches every message.
     */
    private static List<String> logs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg)
                .filter(msg -> msg.contains(text)).collect(Collectors.toList());
    }

    /**
     * Waits until count logs of tag hold text, then returns them.
     */
    private static List<String> waitForLogs(String tag, String text, int count) throws InterruptedException {
        // At most 100 polls of 50 ms, about five seconds; on timeout it returns what it has, so
        // the caller's assertion reports the failure.
        for (int i = 0; i < 100 && logs(tag, text).size() < count; i++) {
            Thread.sleep(50);
        }
        return logs(tag, text);
    }

    @Test
    public void serviceStartsBothModules() {
        // Each module whose init succeeds logs its name and version string once, so one line each
        // shows both were kept.
        assertEquals(1, logs("MRGService", "MRGSFirebaseModule 4.2.4:11292").size());
        assertEquals(1, logs("MRGService", "MRGSGameCenterModule 4.2.4:11292").size());
    }

    @Test
    public void checkedPurchaseReachesFirebase() throws Exception {
        sendReceipt("order1", "signature");
        List<String> purchase = waitForLogs("FirebaseAnalytics", "mrgs_valid_inapp_purchase", 1);
        assertTrue(purchase.get(0).contains("sku=gems_100"));
        assertTrue(purchase.get(0).contains("price=" + 1990000 * 0.000001));
        assertTrue(purchase.get(0).contains("currency=USD"));
        // The server rejects the repeated order1 and the empty-signature order3, so with order1
        // earlier, order1, order2 and order4 make three valid purchases.
        sendReceipt("order2", "signature");
        sendReceipt("order1", "signature");
        sendReceipt("order3", "");
        sendReceipt("order4", "signature");
        assertEquals(3, waitForLogs("FirebaseAnalytics", "mrgs_valid_inapp_purchase", 3).size());
        assertEquals(3, waitForLogs("FirebaseAnalytics", "Purchases1D", 3).size());
        // Matches the server marking only the first accepted receipt with firstPaymentUser 1.
        assertEquals(1, logs("FirebaseAnalytics", "UniquePurchases1d").size());
    }

    @Test
    public void purchaseRules() {
        MRGSFirebaseAnalytics analytics = MRGSFirebaseAnalytics.getInstance();
        int registerTime = analytics.getRegisterTime();
        // The register time is stored during setUp's start, so it must lie between startTime and
        // now.
        assertTrue(registerTime >= startTime && registerTime <= MRGS.timeUnix());

        int now = MRGS.timeUnix();
        // now - 86400 is exactly one day back; the second clause allows for the clock passing to
        // the next second between the two timeUnix calls.
        assertTrue(analytics.isFirstDayAfterRegistration(now - 86400) || MRGS.timeUnix() != now);
        assertFalse(analytics.isFirstDayAfterRegistration(now - 86401));
        assertTrue(analytics.isFirstDayAfterRegistration(now));
        assertFalse(analytics.isThreeMonthAfterRegistration(now + 60));

        // With the type field removed from the SKU JSON, trackPurchase must log nothing.
        analytics.trackPurchase(SKU.replace("\"type\":\"inapp\",", ""), "order1", "signature", true);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        // Clearing the "MRGService" preferences that MRGS reads and writes removes the register
        // time, which then reads as -1.
        RuntimeEnvironment.getApplication().getSharedPreferences("MRGService", 0).edit().clear().commit();
        assertEquals(-1, analytics.getRegisterTime());
    }

    @Test
    public void customEventKeepsSupportedValues() {
        Map<String, Object> params = new HashMap<>();
        params.put("level", 3);
        params.put("hero", "mage");
        params.put("boss", true);
        params.put("score", 1.5f);
        params.put("gold", 10L);
        // The empty name and the null map are both dropped, so only the third call logs.
        MRGSFirebaseAnalytics.getInstance().sendEvent("", params);
        MRGSFirebaseAnalytics.getInstance().sendEvent("level_up", (Map<String, Object>) null);
        MRGSFirebaseAnalytics.getInstance().sendEvent("level_up", params);
        // An empty text matches every message of the tag.
        List<String> events = logs("FirebaseAnalytics", "");
        assertEquals(1, events.size());
        for (String value : new String[]{"level_up", "level=3", "hero=mage", "boss=true", "score=1.5"}) {
            assertTrue(events.get(0).contains(value));
        }
        // The long value is left out, while the int, String, boolean and float values are kept.
        assertFalse(events.get(0).contains("gold"));
    }

    @Test
    public void gameCenterDataLoadsOnStart() throws Exception {
        // The first onStart is the app start, which loads the game-center data.
        MRGService.instance().onStart(activity);
        List<String> data = waitForLogs("MRGService", "MRGSGameCenter data {", 1);
        // Both names come from stubs/gamecenter.json, which the server returns for game-center
        // actions.
        assertTrue(data.get(0).contains("Sky Raiders") && data.get(0).contains("Castle Tactics"));
    }

    @Test
    public void gameCenterModesHeldDataAndFailure() throws Exception {
        MRGService.instance().onStart(activity);
        waitForLogs("MRGService", "MRGSGameCenter data {", 1);
        MRGService.instance().onStop(activity);
        MRGService.instance().onStart(activity);
        // One worker thread sends requests in order, so once the receipt's reply is logged, any
        // game-center request from the second start would have been answered too.
        sendReceipt("order1", "signature");
        waitForLogs("FirebaseAnalytics", "mrgs_valid_inapp_purchase", 1);
        assertEquals(1, logs("MRGService", "MRGSGameCenter data {").size());

        // Restarting the service in test mode loads the data again, adding a second data line.
        start(server.getUrl(), true);
        MRGService.instance().onStart(activity);
        assertEquals(2, waitForLogs("MRGService", "MRGSGameCenter data {", 2).size());

        // With the server stopped the upload fails with an I/O error, which ends in the provider's
        // loading-error log.
        server.stop();
        start(server.getUrl(), false);
        MRGService.instance().onStart(activity);
        assertEquals(1, waitForLogs("MRGService", "MRGSGameCenter data loading error", 1).size());
    }
}
