/*
 * Runs one scripted session under Robolectric: configure the SDK, start an activity, send a
 * receipt check and an analytics event, then wait for the results in the log before stopping.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.server.MRGSServer;

/**
 * The game's part: starts the SDK against the server stand-in, sends a purchase receipt and a
 * custom event, and prints the log. Run it with mvn -B test -Dtest=MRGServiceExample.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGServiceExample {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console so the run prints the SDK's log.
        ShadowLog.stream = System.out;
        MRGSServer server = MRGSServer.start();
        Bundle mrgsConfig = new Bundle();
        mrgsConfig.putString("serverUrl", server.getUrl());
        MRGService.service(RuntimeEnvironment.getApplication(), mrgsConfig, new Bundle());
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // As the first started activity this also calls each module's onAppStart, which the tests
        // show requesting game-center data.
        MRGService.instance().onStart(activity);

        MRGSMap receipt = new MRGSMap();
        receipt.put("GOOGLE_ITEM", "{\"productId\":\"gems_100\",\"type\":\"inapp\","
                + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}");
        receipt.put("GOOGLE_DATA", "{\"orderId\":\"GPA.0001\",\"productId\":\"gems_100\"}");
        receipt.put("GOOGLE_SIGNATURE", "c2lnbmF0dXJl");
        MRGService.instance().sendRequest("BankCheckReceipt", receipt);

        Map<String, Object> event = new HashMap<>();
        event.put("level", 3);
        MRGSFirebaseAnalytics.getInstance().sendEvent("level_up", event);

        // The game-center reply comes first, then the receipt's.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .noneMatch(log -> log.msg.contains("Purchases1D")); i++) {
            // At most 100 polls of 100 ms, about ten seconds; the run goes on without failing if
            // the log never appears.
            Thread.sleep(100);
        }
        // This stop leaves no started activity, so each module's onAppStop runs as well.
        MRGService.instance().onStop(activity);
        server.stop();
    }
}
