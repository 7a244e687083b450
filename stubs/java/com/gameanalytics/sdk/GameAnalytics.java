/*
 * Stand-in for the GameAnalytics SDK (an analytics service). It keeps the configured resource
 * currencies and item types, checks each resource event against them (an unknown one is dropped
 * with a log line) and logs every event it accepts instead of sending it.
 */
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class GameAnalytics {
    private static final String TAG = "GameAnalytics";

    private static final Set<String> currencies = new HashSet<>();
    private static final Set<String> itemTypes = new HashSet<>();
    private static boolean infoLog;
    private static boolean verboseLog;
    private static boolean autoDetectAppVersion;
    private static String gameKey;

    public static synchronized void setEnabledInfoLog(boolean flag) {
        infoLog = flag;
    }

    public static synchronized void setEnabledVerboseLog(boolean flag) {
        verboseLog = flag;
    }

    public static synchronized void configureAutoDetectAppVersion(boolean flag) {
        autoDetectAppVersion = flag;
    }

    public static synchronized void configureAvailableResourceCurrencies(String... resourceCurrencies) {
        currencies.clear();
        currencies.addAll(Arrays.asList(resourceCurrencies));
    }

    public static synchronized void configureAvailableResourceItemTypes(String... resourceItemTypes) {
        itemTypes.clear();
        itemTypes.addAll(Arrays.asList(resourceItemTypes));
    }

    public static synchronized void initialize(Activity activity, String key, String secretKey) {
        gameKey = key;
        Log.i(TAG, String.format(Locale.ROOT, "initialize: game key: %s, auto-detect app version: %b, info log: %b, verbose log: %b",
                key, autoDetectAppVersion, infoLog, verboseLog));
    }

    public static synchronized void addResourceEvent(GAResourceFlowType flowType, String currency, float amount, String itemType, String itemId) {
        if (!currencies.contains(currency)) {
            Log.w(TAG, "Validation fail - resource event - currency: Not found in list of pre-defined available resource currencies. String: " + currency);
            return;
        }
        if (!itemTypes.contains(itemType)) {
            Log.w(TAG, "Validation fail - resource event - itemType: Not found in list of pre-defined available resource itemTypes. String: " + itemType);
            return;
        }
        event(String.format(Locale.ROOT, "resource: %s:%s:%s:%s %s", flowType, currency, itemType, itemId, amount));
    }

    public static synchronized void addBusinessEvent(String currency, int amount, String itemType, String itemId, String cartType,
                                                     String receipt, String store, String signature) {
        event(String.format(Locale.ROOT, "business: %s:%s %d %s (cart: %s, store: %s)", itemType, itemId, amount, currency, cartType, store));
    }

    public static void addProgressionEvent(GAProgressionStatus progressionStatus, String progression01) {
        event(String.format(Locale.ROOT, "progression: %s:%s", progressionStatus, progression01));
    }

    public static void addProgressionEvent(GAProgressionStatus progressionStatus, String progression01, double score) {
        event(String.format(Locale.ROOT, "progression: %s:%s score %s", progressionStatus, progression01, score));
    }

    public static void addDesignEvent(String eventId) {
        event("design: " + eventId);
    }

    public static void addDesignEvent(String eventId, double value) {
        event(String.format(Locale.ROOT, "design: %s %s", eventId, value));
    }

    private static synchronized void event(String description) {
        if (gameKey == null) {
            Log.w(TAG, "Not initialized, event dropped: " + description);
            return;
        }
        Log.i(TAG, "Event: " + description);
    }
}
