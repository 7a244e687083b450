/*
 * Checks what the reporting managers write to the log. CrashlyticsManager's static calls for the
 * user id, log lines, keys, non-fatal exceptions and a test crash appear as lines under the
 * FirebaseCrashlytics tag. GameAnalyticsManager events and their validation failures appear under
 * the GameAnalytics tag. Each test reads Robolectric's captured log for one tag and compares the
 * messages with the exact lines it expects.
 */
package com.bravador.dinhunter.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.bravador.dinhunter.AppTest;
import com.bravador.dinhunter.managers.analytics.GameAnalyticsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class ReportingTest extends AppTest {

    /**
     * Returns only the message text of every captured log entry with this tag, in logging order.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void crashReportsCarryLogsKeysAndExceptions() throws Exception {
        // App start has already logged a lifecycle key and a runtime line, so these lines come
        // before any the test writes.
        List<String> startup = logs("FirebaseCrashlytics");
        assertTrue(startup.contains("key: LifeCycleStage = Activity.<Initial Main Menu>"));
        assertTrue(startup.stream().anyMatch(line -> line.startsWith("log: RT [Total: ")));

        CrashlyticsManager.setUserIdentifier("player-1");
        CrashlyticsManager.log(Log.WARN, "Net", "timeout");
        // A priority that is no known log level is shown as "?" instead of a level letter, while
        // WARN shows as W.
        CrashlyticsManager.log(42, "Net", "odd");
        CrashlyticsManager.setInt("level", 3);
        CrashlyticsManager.setBool("pro", true);
        // The non-fatal report is recorded as a NonFatalException whose message is the last
        // argument.
        CrashlyticsManager.logNonFatalException("Hunt", "aim", "Hunt.cpp", 12, "missed");
        try {
            // crash() throws a RuntimeException with a fixed message, which the test catches so
            // the run goes on.
            CrashlyticsManager.crash();
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Crashlytics Test Crash", expected.getMessage());
        }

        // Skips the startup lines counted earlier, so only the calls above are compared, in order.
        List<String> lines = logs("FirebaseCrashlytics").subList(startup.size(), logs("FirebaseCrashlytics").size());
        assertEquals(List.of("user id: player-1", "log: W/Net: timeout", "log: ?/Net: odd", "key: level = 3", "key: pro = true",
                "recorded exception: " + CrashlyticsManager.NonFatalException.class.getName() + ": missed"), lines);
    }

    @Test
    public void analyticsEventsAreCheckedAndLogged() throws Exception {
        GameAnalyticsManager analytics = manager(GameAnalyticsManager.class);
        // credits with shop pass validation; gold fails as an unknown currency and casino as an
        // unknown item type, and neither is logged as an event.
        analytics.eventResourceAdd("credits", 5, "shop", "rifle");
        analytics.eventResourceSubtract("gold", 1, "shop", "rifle");
        analytics.eventResourceSubtract("credits", 1, "casino", "rifle");
        // The amount 199 is logged as given next to the currency, with cart "shop" and store
        // "google_play" filled in.
        analytics.eventInAppPurchase("USD", 199, "pro", "receipt", "signature");
        analytics.eventProgressionStart("valley");
        analytics.eventProgressionComplete("valley", 70);
        analytics.eventProgressionFail("valley");
        analytics.eventCustom("tutorial");
        analytics.eventCustomParameter("shots", 4f);

        List<String> lines = logs("GameAnalytics");
        // Only the last nine lines are compared, one for each call above, so earlier log lines do
        // not matter.
        assertEquals(List.of(
                "Event: resource: Source:credits:shop:rifle 5.0",
                "Validation fail - resource event - currency: Not found in list of pre-defined available resource currencies. String: gold",
                "Validation fail - resource event - itemType: Not found in list of pre-defined available resource itemTypes. String: casino",
                "Event: business: iap:pro 199 USD (cart: shop, store: google_play)",
                "Event: progression: Start:valley",
                "Event: progression: Complete:valley score 70.0",
                "Event: progression: Fail:valley",
                "Event: design: tutorial",
                "Event: design: shots 4.0"), lines.subList(lines.size() - 9, lines.size()));
    }
}
