/*
 * Wraps the GameAnalytics SDK. The constructor sets the native context, turns off SDK logging,
 * declares the allowed resource currencies and item types, and then initializes the SDK with keys
 * read from string resources, so it must finish before any event method is called. Each event
 * method forwards one game event to the matching SDK call. All of them are synchronized on this
 * manager, so events sent from different threads reach the SDK one at a time.
 */
package com.bravador.dinhunter.managers.analytics;

import android.app.Activity;

import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GAResourceFlowType;
import com.gameanalytics.sdk.GameAnalytics;
import com.gameanalytics.sdk.GameAnalyticsJNI;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.managers.ManagerBase;
import com.bravador.dinhunter.managers.Managers;

public final class GameAnalyticsManager
        extends ManagerBase
{
    public GameAnalyticsManager(Managers managers)
    {
        super(managers);

        final Activity mainActivity = managers.getMainActivity();

        // Set context
        GameAnalyticsJNI.nativeSetContext(mainActivity);

        // Debug logging off
        GameAnalytics.setEnabledInfoLog(false);
        GameAnalytics.setEnabledVerboseLog(false);

        // Configure build
        GameAnalytics.configureAutoDetectAppVersion(true);
        // Resource events from eventResourceAdd and eventResourceSubtract take their currency and
        // item type from these lists, and both lists are set before initialize below.
        GameAnalytics.configureAvailableResourceCurrencies("credits", "relocations", "resupplies");
        GameAnalytics.configureAvailableResourceItemTypes("iap", "shop", "gameplay", "areas", "dinos", "weapons", "ammo", "trophy", "other");

        // Initialize sdk:
        GameAnalytics.initialize(mainActivity, mainActivity.getString(R.string.gameanalytics_game_key), mainActivity.getString(R.string.gameanalytics_secret_key));
    }

    public synchronized void eventResourceAdd(String currencyName, float amount, String itemType, String itemName)
    {
        // Source marks currency the player gains; eventResourceSubtract sends the same arguments
        // with Sink for currency spent.
        GameAnalytics.addResourceEvent(GAResourceFlowType.Source, currencyName, amount, itemType, itemName);
    }

    public synchronized void eventResourceSubtract(String currencyName, float amount, String itemType, String itemName)
    {
        GameAnalytics.addResourceEvent(GAResourceFlowType.Sink, currencyName, amount, itemType, itemName);
    }

    public synchronized void eventInAppPurchase(String currencyName, int price, String itemName, String receipt, String signature)
    {
        // Sent as a business event with the fixed item type "iap", cart type "shop" and store
        // "google_play"; price goes through unchanged as the amount, and receipt and signature are
        // passed with it.
        GameAnalytics.addBusinessEvent(currencyName, price, "iap", itemName, "shop", receipt, "google_play", signature);
    }

    public synchronized void eventProgressionStart(String progressionName)
    {
        GameAnalytics.addProgressionEvent(GAProgressionStatus.Start, progressionName);
    }

    public synchronized void eventProgressionFail(String progressionName)
    {
        GameAnalytics.addProgressionEvent(GAProgressionStatus.Fail, progressionName);
    }

    public synchronized void eventProgressionComplete(String progressionName, int score)
    {
        // Only completion carries a score; start and fail send the name alone.
        GameAnalytics.addProgressionEvent(GAProgressionStatus.Complete, progressionName, score);
    }

    public synchronized void eventCustom(String eventName)
    {
        GameAnalytics.addDesignEvent(eventName);
    }

    public synchronized void eventCustomParameter(String eventName, float value)
    {
        GameAnalytics.addDesignEvent(eventName, value);
    }
}
