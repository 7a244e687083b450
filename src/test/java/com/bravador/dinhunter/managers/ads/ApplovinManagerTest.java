/*
 * Tests ApplovinManager by calling it as the game would and then checking which native callbacks
 * it made, and with what arguments, through AppTest's record of native calls. The SDK's listener
 * callbacks, onAdDisplayed and onAdLoadFailed, are also called directly with the hand-made NO_FILL
 * error and ad() objects. That way the manager's reaction to failed loads and to a display in
 * progress can be driven without real ad traffic. Retry delays are checked by advancing the main
 * looper's clock with idleFor rather than waiting.
 */
package com.bravador.dinhunter.managers.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.bravador.dinhunter.AppTest;
import com.facebook.ads.AdSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class ApplovinManagerTest extends AppTest {
    /**
     * The manager treats callbacks carrying this unit id as interstitial ones:
     * onAdDisplayed(ad(INTERSTITIAL)) makes interstitialIsDisplaying true, and onAdLoadFailed with
     * it drives the interstitial retries.
     */
    private static final String INTERSTITIAL = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    /**
     * A load error with code 204 and message "No fill", passed to onAdLoadFailed so a failed load
     * can be simulated at any moment.
     */
    private static final MaxError NO_FILL = new MaxError() {
        public int getCode() {
            return 204;
        }

        public String getMessage() {
            return "No fill";
        }
    };

    /**
     * Minimal MaxAd whose only varying part is the unit id the manager matches on; placement is
     * null and network and creative are fixed strings.
     */
    private static MaxAd ad(String adUnitId) {
        return new MaxAd() {
            public String getAdUnitId() {
                return adUnitId;
            }

            public String getPlacement() {
                return null;
            }

            public String getNetworkName() {
                return "Network";
            }

            public String getCreativeId() {
                return "creative";
            }
        };
    }

    /**
     * Fails the test at once if init is refused; otherwise the manager comes back after settle(),
     * with the same consent and age flags (true, true) as the first test.
     */
    private ApplovinManager initialized() throws Exception {
        ApplovinManager ads = manager(ApplovinManager.class);
        assertTrue(ads.init(true, true));
        settle();
        return ads;
    }

    /**
     * Unlike settle(), this moves the main looper's clock by exactly millis, which lets the retry
     * test land just before and just after a delay.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void rewardedVideoRequestedBeforeInitIsLoadedAndShown() throws Exception {
        ApplovinManager ads = manager(ApplovinManager.class);
        // A request before init is not an error: it is kept and served once init finishes, as the
        // loaded callback that follows init shows.
        ads.rewardedVideoRequest(3);
        settle();
        assertFalse(ads.rewardedVideoIsReady());

        assertTrue(ads.init(true, true));
        // The refused call's false flags do not take effect: consent, age restriction and mixed
        // audience are all still true below.
        assertFalse("a second init is refused", ads.init(false, false));
        settle();
        assertNative("nativeOnInitializationFinished(true)");
        assertTrue(ads.isInitialized());
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(activity));
        assertTrue(AdSettings.isMixedAudience());
        assertNative("nativeOnRewardedVideoLoaded(\"AppLovin\", \"blank\")");
        assertTrue(ads.rewardedVideoIsReady());

        ads.displayRewardedVideo("camp");
        settle();
        assertNative("nativeOnRewardedVideoDisplayed(\"camp\", \"AppLovin\", \"blank\")");
        // The second string checks a further line of the same recorded call, here a reward amount
        // of 0 with an empty reward label.
        assertNative("nativeOnRewardedVideoUserRewarded(\"camp\", \"AppLovin\", \"blank\", \"\")", "  amount: 0");
        assertNative("nativeOnRewardedVideoHidden(\"camp\", \"AppLovin\", \"blank\")");
        assertFalse(ads.rewardedVideoIsReady());
        assertFalse(ads.rewardedVideoIsDisplaying());

        // Consent and age can change after init, and each change reaches both AppLovin's privacy
        // settings and Facebook's mixed-audience flag.
        ads.userConsentStateChanged(false);
        ads.underageStateChanged(false);
        settle();
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertFalse(AppLovinPrivacySettings.isAgeRestrictedUser(activity));
        assertFalse(AdSettings.isMixedAudience());
    }

    @Test
    public void displayIsRefusedWhenNotReadyOrAlreadyDisplaying() throws Exception {
        ApplovinManager ads = initialized();
        ads.displayInterstitial("menu");
        settle();
        // Before any ad, native code gets empty names, not null
        assertNative("nativeOnInterstitialDisplayFailed(\"menu\", \"\", \"\")");

        // A limit of 0 does not stop the first load; it only limits retries, as the backoff test
        // shows.
        ads.interstitialRequest(0);
        settle();
        assertTrue(ads.interstitialIsReady());
        // Displaying state comes from the SDK callback, not from displayInterstitial, so calling
        // onAdDisplayed directly is enough to make the next display request fail.
        ads.onAdDisplayed(ad(INTERSTITIAL));
        assertTrue(ads.interstitialIsDisplaying());
        ads.displayInterstitial("again");
        settle();
        assertNative("nativeOnInterstitialDisplayFailed(\"again\", \"AppLovin\", \"blank\")");
    }

    @Test
    public void loadFailuresRetryWithBackoffUntilTheLimit() throws Exception {
        ApplovinManager ads = initialized();
        ads.interstitialRequest(3);
        settle();
        assertEquals(1, countNative("nativeOnInterstitialLoaded(\"AppLovin\", \"blank\")"));

        // The first failure retries after 2 seconds
        ads.onAdLoadFailed(INTERSTITIAL, NO_FILL);
        // 1900 ms is still short of the 2000 ms delay, so no reload has happened; the next 200 ms
        // crosses it (2100 ms in all).
        idleFor(1900);
        assertEquals(1, countNative("nativeOnInterstitialLoaded(\"AppLovin\", \"blank\")"));
        idleFor(200);
        settle();
        assertEquals(2, countNative("nativeOnInterstitialLoaded(\"AppLovin\", \"blank\")"));

        // A load resets the count: two more failures retry, the third gives up
        ads.onAdLoadFailed(INTERSTITIAL, NO_FILL);
        ads.onAdLoadFailed(INTERSTITIAL, NO_FILL);
        settle();
        assertEquals(0, countNative("nativeOnInterstitialFailedToLoad()"));
        ads.onAdLoadFailed(INTERSTITIAL, NO_FILL);
        settle();
        assertEquals(1, countNative("nativeOnInterstitialFailedToLoad()"));
        // Giving up leaves the interstitial not ready; no further retry is scheduled.
        assertFalse(ads.interstitialIsReady());

        // A limit of 0 gives up at once, a negative limit never does
        ads.interstitialRequest(0);
        // With a limit of 0 the very first failure gives up, so the failure count goes from 1 to
        // 2.
        ads.onAdLoadFailed(INTERSTITIAL, NO_FILL);
        settle();
        assertEquals(2, countNative("nativeOnInterstitialFailedToLoad()"));
        // With -1, ten failures in a row bring no give-up report, so the count is still 2
        // afterwards.
        ads.interstitialRequest(-1);
        for (int i = 0; i < 10; i++) {
            ads.onAdLoadFailed(INTERSTITIAL, NO_FILL);
        }
        settle();
        assertEquals(2, countNative("nativeOnInterstitialFailedToLoad()"));
    }

    @Test
    public void consentScreenAndMediationDebugger() throws Exception {
        ApplovinManager ads = manager(ApplovinManager.class);
        // Before init neither call reaches the SDK: the consent flow finishes at once with false,
        // and no AppLovinSdk log line starts with showMediationDebugger.
        ads.showMediationDebugger();
        ads.showOptionalCMPForExistingUsers();
        settle();
        assertNative("nativeOnShowCMPForExistingUsersFinished(false)");
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").stream().noneMatch(item -> item.msg.startsWith("showMediationDebugger")));

        ads = initialized();
        // The test device is outside the GDPR region, so even after init the consent flow finishes
        // with false, which makes that report's count 2.
        assertFalse(ads.isUserInGDPRRegion());
        ads.showOptionalCMPForExistingUsers();
        ads.showMediationDebugger();
        settle();
        assertEquals(2, countNative("nativeOnShowCMPForExistingUsersFinished(false)"));
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").stream().anyMatch(item -> item.msg.startsWith("showMediationDebugger")));
    }
}
