/*
 * Bridges the AppLovin MAX SDK to the game's native code for one rewarded and one interstitial ad
 * slot, plus consent settings and the consent dialog. A caller runs init, which posts SDK start-up
 * to the UI thread and reports the result through nativeOnInitializationFinished. Ad requests made
 * before start-up finishes are parked in the slot's AdInfo and replayed once it succeeds. SDK
 * listener callbacks update the matching AdInfo and Crashlytics keys, then forward the event to
 * native code on the render thread. Every public method and every posted UI-thread task locks this
 * instance, so AdInfo and the init flags are only touched under that lock.
 */
package com.bravador.dinhunter.managers.ads;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.ads.AdSettings;
import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.managers.CrashlyticsManager;
import com.bravador.dinhunter.managers.ManagerBase;
import com.bravador.dinhunter.managers.Managers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ApplovinManager extends ManagerBase implements Constants, EditionConstants, MaxRewardedAdListener {
	private static final String TAG = "ApplovinManager";

	// AppLovin
	private static final String CrashlyticsRewardedVideoShowingKey = "AppLovinRewardedVideoShowing";
	/**
	 * Crashlytics keys for the rewarded slot. They are filled while an ad is loaded or shown, so a
	 * crash report carries the network, creative and placement involved. The ad-hidden and
	 * display-failed callbacks reset them to empty or false.
	 */
	private static final String CrashlyticsRewardedVideoNetworkNameKey = "AppLovinRewardedVideoNetworkName";
	private static final String CrashlyticsRewardedVideoCreativeIdKey = "AppLovinRewardedVideoCreativeId";
	private static final String CrashlyticsRewardedVideoPlacementKey = "AppLovinRewardedVideoPlacement";
	
	/**
	 * Interstitial counterparts of the rewarded keys above, kept in step by the same callbacks.
	 */
	private static final String CrashlyticsInterstitialShowingKey = "AppLovinInterstitialShowing";
	private static final String CrashlyticsInterstitialNetworkNameKey = "AppLovinInterstitialNetworkName";
	private static final String CrashlyticsInterstitialCreativeIdKey = "AppLovinInterstitialCreativeId";
	private static final String CrashlyticsInterstitialPlacementKey = "AppLovinInterstitialPlacement";

	/**
	 * Set from the SDK's start-up result. Delayed retry tasks and showMediationDebugger check it,
	 * so clearing it stops pending reloads.
	 */
	private boolean mInitialized;
	/**
	 * True from a successful init call until the SDK start-up callback runs; while set, a second
	 * init is refused.
	 */
	private boolean mInitializing;

	/**
	 * Per-slot state. While ad is non-null, the slot owns an ad object that is loading, loaded or
	 * showing, and new requests for the slot return early. The ad field is cleared on hide, on
	 * display failure and when load retries run out. adUnitId is kept after clearing, so late
	 * callbacks can still be matched.
	 */
	private static class AdInfo<AdTypeT> {
		public AdTypeT ad;
		public String adUnitId;
		// Empty until an ad loads, so native code never gets null.
		public String networkName = "";
		public String creativeId = "";
		public boolean isDisplaying;
		/**
		 * Consecutive load failures since the last request or successful load; it sets the backoff
		 * delay in onAdLoadFailed.
		 */
		public int retryAttempt;
		/**
		 * Number of failed loads at which the slot gives up; a negative value never gives up, and
		 * zero gives up on the first failure.
		 */
		public int retryLimit;
		/**
		 * Set when a request arrived before the SDK was initialized; the init callback replays it
		 * with the stored retryLimit.
		 */
		public boolean delayedRequest;
	}

	private final AdInfo<MaxInterstitialAd> interstitialAdInfo = new AdInfo<>();
	private final AdInfo<MaxRewardedAd> rewardedAdInfo = new AdInfo<>();

	public ApplovinManager(Managers managers) {
		super(managers);
	}

	@Override
	public synchronized void mainActivityOnDestroy() {
        // Only the init flag is cleared. AdInfo is left as it is, but scheduled reloads and the
        // debugger check the flag and do nothing afterwards.
        if (mInitialized) {

            mInitialized = false;
        }
    }

	@Override
	public synchronized void onUserRewarded(@NonNull MaxAd maxAd, @NonNull MaxReward maxReward) {
		String adUnitId = maxAd.getAdUnitId();
		// The SDK strings are replaced with empty strings so the native side never gets null.
		final String placement = maxAd.getPlacement() != null ? maxAd.getPlacement() : "";
		final String networkName = maxAd.getNetworkName() != null ? maxAd.getNetworkName() : "";
		final String creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";
		final int amount = maxReward.getAmount();
		final String label = maxReward.getLabel() != null ? maxReward.getLabel() : "";

		Log.d(TAG, String.format("onUserRewarded: ad unit id: %s, placement: '%s', network name: '%s', creative identifier: '%s', amount: %d, label: '%s'",
				adUnitId, placement, networkName, creativeId, amount, label));

		// Matched by ad unit id only, with no check on rewardedAdInfo.ad. The reward is therefore
		// still forwarded after the slot has released its ad object.
		if (rewardedAdInfo.adUnitId.equals(adUnitId))
			mManagers.queueOnRenderThread(() -> {
				Log.d(TAG, String.format("nativeOnRewardedVideoUserRewarded: placement: '%s', network name: '%s', creative identifier: '%s', amount: %d, label: '%s'",
						placement, networkName, creativeId, amount, label));
            	nativeOnRewardedVideoUserRewarded(placement, networkName, creativeId, amount, label);
			});
	}

	@Override
	public synchronized void onAdLoaded(@NonNull MaxAd maxAd) {
		String adUnitId = maxAd.getAdUnitId();
		final String networkName = maxAd.getNetworkName() != null ? maxAd.getNetworkName() : "";
		final String creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";

		Log.d(TAG, String.format("onAdLoaded: ad unit id: %s, network name: '%s', creative identifier: '%s'",
				adUnitId, networkName, creativeId));

		// Callbacks are routed by comparing the ad unit id with each slot. The ad null check drops
		// events for a slot that has already released its ad.
		if (interstitialAdInfo.ad != null && interstitialAdInfo.adUnitId.equals(adUnitId)) {
			// Resetting the counter means a failure after this successful load starts the backoff
			// again at 2 seconds.
			interstitialAdInfo.retryAttempt = 0;
			interstitialAdInfo.networkName = networkName;
			interstitialAdInfo.creativeId = creativeId;

			CrashlyticsManager.setString(CrashlyticsInterstitialNetworkNameKey, networkName);
			CrashlyticsManager.setString(CrashlyticsInterstitialCreativeIdKey, creativeId);

			mManagers.queueOnRenderThread(() -> {
				Log.d(TAG, String.format("nativeOnInterstitialLoaded: network name: '%s', creative identifier: '%s'",
						networkName, creativeId));
				nativeOnInterstitialLoaded(networkName, creativeId);
			});
		} else if (rewardedAdInfo.ad != null && rewardedAdInfo.adUnitId.equals(adUnitId)) {
			rewardedAdInfo.retryAttempt = 0;
			rewardedAdInfo.networkName = networkName;
			rewardedAdInfo.creativeId = creativeId;

			CrashlyticsManager.setString(CrashlyticsRewardedVideoNetworkNameKey, networkName);
			CrashlyticsManager.setString(CrashlyticsRewardedVideoCreativeIdKey, creativeId);

			mManagers.queueOnRenderThread(() -> {
				Log.d(TAG, String.format("nativeOnRewardedVideoLoaded: network name: '%s', creative identifier: '%s'",
						networkName, creativeId));
            	nativeOnRewardedVideoLoaded(networkName, creativeId);
			});
		}
	}

	@Override
	public synchronized void onAdDisplayed(@NonNull MaxAd maxAd) {
		String adUnitId = maxAd.getAdUnitId();
		final String placement = maxAd.getPlacement() != null ? maxAd.getPlacement() : "";
		final String networkName = maxAd.getNetworkName() != null ? maxAd.getNetworkName() : "";
		final String creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";

		Log.d(TAG, String.format("onAdDisplayed: ad unit id: %s, placement: '%s', network name: '%s', creative identifier: '%s'",
				adUnitId, placement, networkName, creativeId));

		// isDisplaying makes displayRewardedVideo and displayInterstitial refuse a second show,
		// and the is-displaying queries report it, until onAdHidden clears it.
		if (interstitialAdInfo.ad != null && interstitialAdInfo.adUnitId.equals(adUnitId)) {
			interstitialAdInfo.isDisplaying = true;
			CrashlyticsManager.setBool(CrashlyticsInterstitialShowingKey, true);

			mManagers.queueOnRenderThread(() -> {
				Log.d(TAG, String.format("nativeOnInterstitialDisplayed: placement: '%s', network name: '%s', creative identifier: '%s'",
						placement, networkName, creativeId));
				nativeOnInterstitialDisplayed(placement, networkName, creativeId);
			});
		} else if (rewardedAdInfo.ad != null && rewardedAdInfo.adUnitId.equals(adUnitId)) {
			rewardedAdInfo.isDisplaying = true;
			CrashlyticsManager.setBool(CrashlyticsRewardedVideoShowingKey, true);

			mManagers.queueOnRenderThread(() -> {
				Log.d(TAG, String.format("nativeOnRewardedVideoDisplayed: placement: '%s', network name: '%s', creative identifier: '%s'",
						placement, networkName, creativeId));
				nativeOnRewardedVideoDisplayed(placement, networkName, creativeId);
			});
		}
	}

	@Override
	public synchronized void onAdHidden(@NonNull MaxAd maxAd) {
		String adUnitId = maxAd.getAdUnitId();
		final String placement = maxAd.getPlacement() != null ? maxAd.getPlacement() : "";
		final String networkName = maxAd.getNetworkName() != null ? maxAd.getNetworkName() : "";
		final String creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";

		Log.d(TAG, String.format("onAdHidden: ad unit id: %s, placement: '%s', network name: '%s', creative identifier: '%s'",
				adUnitId, placement, networkName, creativeId));

		// Hiding ends the ad's life. The listener is detached and the reference dropped, so the
		// next request builds a fresh ad and loads it. The values sent to native code come from
		// maxAd, not from the fields just cleared.
		if (interstitialAdInfo.ad != null && interstitialAdInfo.adUnitId.equals(adUnitId)) {
			interstitialAdInfo.isDisplaying = false;
			interstitialAdInfo.networkName = "";
			interstitialAdInfo.creativeId = "";
			interstitialAdInfo.ad.setListener(null);
			interstitialAdInfo.ad = null;

			CrashlyticsManager.setBool(CrashlyticsInterstitialShowingKey, false);
			CrashlyticsManager.setString(CrashlyticsInterstitialNetworkNameKey, "");
			CrashlyticsManager.setString(CrashlyticsInterstitialPlacementKey, "");
			CrashlyticsManager.setString(CrashlyticsInterstitialCreativeIdKey, "");

			mManagers.queueOnRenderThread(() -> {
				Log.d(TAG, String.format("nativeOnInterstitialHidden: placement: '%s', network name: '%s', creative identifier: '%s'",
						placement, networkName, creativeId));
				nativeOnInterstitialHidden(placement, networkName, creativeId);
			});
		} else if (rewardedAdInfo.ad != null && rewardedAdInfo.adUnitId.equals(adUnitId)) {
			rewardedAdInfo.isDisplaying = false;
			rewardedAdInfo.networkName = "";
			rewardedAdInfo.creativeId = "";
			rewardedAdInfo.ad.setListener(null);
			rewardedAdInfo.ad = null;

			CrashlyticsManager.setBool(CrashlyticsRewardedVideoShowingKey, false);
			CrashlyticsManager.setString(CrashlyticsRewardedVideoNetworkNameKey, "");
			CrashlyticsManager.setString(CrashlyticsRewardedVideoPlacementKey, "");
			CrashlyticsManager.setString(CrashlyticsRewardedVideoCreativeIdKey, "");

			mManagers.queueOnRenderThread(() -> {
				Log.d(TAG, String.format("nativeOnRewardedVideoHidden: placement: '%s', network name: '%s', creative identifier: '%s'",
						placement, networkName, creativeId));
				nativeOnRewardedVideoHidden(placement, networkName, creativeId);
			});
		}
	}

	@Override
	public synchronized void onAdClicked(@NonNull MaxAd maxAd) {
		String adUnitId = maxAd.getAdUnitId();
		final String placement = maxAd.getPlacement() != null ? maxAd.getPlacement() : "";
		final String networkName = maxAd.getNetworkName() != null ? maxAd.getNetworkName() : "";
		final String creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";

		Log.d(TAG, String.format("onAdClicked: ad unit id: %s, placement: '%s', network name: '%s', creative identifier: '%s'",
				adUnitId, placement, networkName, creativeId));

		// Only interstitial clicks reach native code; rewarded clicks are just logged. The ad unit
		// id from the SDK is the receiver of equals, so a slot that was never requested simply
		// fails to match.
		if (adUnitId.equals(interstitialAdInfo.adUnitId)) {
			mManagers.queueOnRenderThread(() -> {
				Log.d(TAG, String.format("nativeOnInterstitialClicked: placement: '%s', network name: '%s', creative identifier: '%s'",
						placement, networkName, creativeId));
				nativeOnInterstitialClicked(placement, networkName, creativeId);
			});
		}
	}

	@Override
	public synchronized void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
		Log.d(TAG, String.format("onAdLoadFailed: ad unit id: %s, code: %d, message: %s",
				adUnitId, error.getCode(), error.getMessage()));

		// This callback gets only the ad unit id, not a MaxAd. Slot matching still requires a live
		// ad object, so a failure for a released slot is ignored.
		if (interstitialAdInfo.ad != null && adUnitId.equals(interstitialAdInfo.adUnitId)) {
			interstitialAdInfo.retryAttempt++;

			// Example: with retryLimit 3, the first failure retries after 2 s and the second after
			// 4 s. The third failure reaches the limit, releases the ad and reports the failure to
			// native code. With a negative limit, retries never stop.
			if (interstitialAdInfo.retryLimit >= 0 && interstitialAdInfo.retryAttempt >= interstitialAdInfo.retryLimit) {
				interstitialAdInfo.ad.setListener(null);
				interstitialAdInfo.ad = null;

				mManagers.queueOnRenderThread(() -> {
					Log.d(TAG, "nativeOnInterstitialFailedToLoad");
					nativeOnInterstitialFailedToLoad();
				});
			} else {
				// The delay is 2^min(6, attempt) seconds, so attempts 1, 2 and 3 wait 2, 4 and 8
				// s, and the wait is capped at 64 s from the sixth failure on.
				long delayMillis = TimeUnit.SECONDS.toMillis((long)Math.pow(2, Math.min(6, interstitialAdInfo.retryAttempt)));
				mManagers.runOnUiThread(() -> {
					synchronized (this) {
						// This runs later on the UI thread, so it checks again under the lock. The
						// slot may have been released or the init flag cleared while the retry
						// waited.
						if (mInitialized && interstitialAdInfo.ad != null)
							interstitialAdInfo.ad.loadAd();
					}
				}, delayMillis);
			}
		} else if (rewardedAdInfo.ad != null && adUnitId.equals(rewardedAdInfo.adUnitId)) {
			rewardedAdInfo.retryAttempt++;

			// Same retry rule as the interstitial branch, applied to the rewarded slot's own
			// counter and limit.
			if (rewardedAdInfo.retryLimit >= 0 && rewardedAdInfo.retryAttempt >= rewardedAdInfo.retryLimit) {
				rewardedAdInfo.ad.setListener(null);
				rewardedAdInfo.ad = null;

				mManagers.queueOnRenderThread(() -> {
					Log.d(TAG, "nativeOnRewardedVideoFailedToLoad");
					nativeOnRewardedVideoFailedToLoad();
				});
			} else {
				long delayMillis = TimeUnit.SECONDS.toMillis((long)Math.pow(2, Math.min(6, rewardedAdInfo.retryAttempt)));
				mManagers.runOnUiThread(() -> {
					synchronized (this) {
						if (mInitialized && rewardedAdInfo.ad != null)
							rewardedAdInfo.ad.loadAd();
					}
				}, delayMillis);
			}
		}
	}

	@Override
	public synchronized void onAdDisplayFailed(@NonNull MaxAd maxAd, @NonNull MaxError error) {
		String adUnitId = maxAd.getAdUnitId();
		final String placement = maxAd.getPlacement() != null ? maxAd.getPlacement() : "";
		final String networkName = maxAd.getNetworkName() != null ? maxAd.getNetworkName() : "";
		final String creativeId = maxAd.getCreativeId() != null ? maxAd.getCreativeId() : "";

		Log.d(TAG, String.format("onAdDisplayFailed: ad unit id: %s, placement: '%s', network name: '%s', creative identifier: '%s'",
				adUnitId, placement, networkName, creativeId));

		// A failed show also releases the ad, so the caller has to request again before another
		// display. isDisplaying is left as it was.
		if (interstitialAdInfo.ad != null && interstitialAdInfo.adUnitId.equals(adUnitId)) {
			interstitialAdInfo.networkName = "";
			interstitialAdInfo.creativeId = "";

			CrashlyticsManager.setString(CrashlyticsInterstitialNetworkNameKey, "");
			CrashlyticsManager.setString(CrashlyticsInterstitialPlacementKey, "");
			CrashlyticsManager.setString(CrashlyticsInterstitialCreativeIdKey, "");

			interstitialAdInfo.ad.setListener(null);
			interstitialAdInfo.ad = null;

			mManagers.queueOnRenderThread(() -> {
				Log.d(TAG, String.format("nativeOnInterstitialDisplayFailed: placement: '%s', network name: '%s', creative identifier: '%s'",
						placement, networkName, creativeId));
				nativeOnInterstitialDisplayFailed(placement, networkName, creativeId);
			});
		} else if (rewardedAdInfo.ad != null && rewardedAdInfo.adUnitId.equals(adUnitId)) {
			rewardedAdInfo.networkName = "";
			rewardedAdInfo.creativeId = "";

			CrashlyticsManager.setString(CrashlyticsRewardedVideoNetworkNameKey, "");
			CrashlyticsManager.setString(CrashlyticsRewardedVideoPlacementKey, "");
			CrashlyticsManager.setString(CrashlyticsRewardedVideoCreativeIdKey, "");

			rewardedAdInfo.ad.setListener(null);
			rewardedAdInfo.ad = null;

			mManagers.queueOnRenderThread(() -> {
				Log.d(TAG, String.format("nativeOnRewardedVideoDisplayFailed: placement: '%s', network name: '%s', creative identifier: '%s'",
						placement, networkName, creativeId));
				nativeOnRewardedVideoDisplayFailed(placement, networkName, creativeId);
			});
		}
	}

	/**
	 * Returns true only to say that start-up was posted; the SDK's actual result arrives later
	 * through nativeOnInitializationFinished. It returns false, without doing anything, when init
	 * has already finished or is in progress.
	 */
	public synchronized boolean init(boolean hasUserConsent, boolean isAgeRestricted) {
		Log.d(TAG, "init");

		if (mInitialized || mInitializing) {
			Log.w(TAG, "init: Double initialization attempt!");
			return false;
		}

		mInitializing = true;

		mManagers.runOnUiThread(() -> {
			synchronized (this) {
				try {
					Log.i(TAG, "init: Starting Applovin...");

					DinHunterAndroid mainActivity = mManagers.getMainActivity();
					// With no main activity, nothing is started and no native result is sent.
					if (mainActivity != null) {
						// User privacy
						AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, mainActivity);
						// The consent and age settings are applied before the SDK is built, so
						// they take effect for its first start-up.
						AppLovinPrivacySettings.setIsAgeRestrictedUser(isAgeRestricted, mainActivity);

						// Audience Network
						AdSettings.setMixedAudience(isAgeRestricted);

						// Applovin
						final AppLovinSdkInitializationConfiguration sdkInitializationConfiguration = AppLovinSdkInitializationConfiguration.builder(APPLOVIN_SDK_KEY, mainActivity)
								.setMediationProvider(AppLovinMediationProvider.MAX)
								.setAdUnitIds(List.of("YOUR_REWARDED_AD_UNIT_ID", "YOUR_INTERSTITIAL_AD_UNIT_ID"))
								.build();

						AppLovinSdk sdk = AppLovinSdk.getInstance(mainActivity);
						// The completion callback is posted back to the UI thread, so the flags
						// and replayed requests are handled there under this lock. This matches
						// the other UI-thread tasks.
						sdk.initialize(sdkInitializationConfiguration, configuration -> mManagers.runOnUiThread(() -> {
							synchronized (this) {
								mInitializing = false;
								final boolean initialized = sdk.isInitialized();
								// The result comes from sdk.isInitialized() rather than from the
								// configuration passed to the callback.
								mInitialized = initialized;

								// In case of success, finish any queued AD load requests
								if (initialized) {
									// Rewarded
									if (rewardedAdInfo.delayedRequest) {
										rewardedAdInfo.delayedRequest = false;
										// The rewarded request is replayed before the interstitial
										// one. Each replay clears its flag first, so a replay that
										// finds the SDK still not ready can set it again.
										rewardedVideoRequestInternal(rewardedAdInfo.retryLimit);
									}

									// Interstitial
									if (interstitialAdInfo.delayedRequest) {
										interstitialAdInfo.delayedRequest = false;
										interstitialRequestInternal(interstitialAdInfo.retryLimit);
									}
								}

								// notify native side
								mManagers.queueOnRenderThread(() -> nativeOnInitializationFinished(initialized));

								Log.i(TAG, String.format("init: Applovin initialization finished. Result: %b", mInitialized));
							}
						}));
						Log.i(TAG, "init: Applovin initialization requested...");
					}
				} catch (Exception e) {
					Log.e(TAG, "init: Got exception when initializing Applovin", e);
					// Start-up exceptions are logged and sent to Crashlytics instead of reaching
					// the caller. In that case no native initialization result is sent.
					CrashlyticsManager.logException(e);
				}
			}
		});

		return true;
	}

	/**
	 * Returns the flag boxed as a Boolean.
	 */
	public synchronized Boolean isInitialized() {
		return mInitialized;
	}

	/**
	 * Unlike the ad methods, this does not need the SDK to be initialized; the new consent value
	 * is passed to AppLovin on the UI thread.
	 */
	public synchronized void userConsentStateChanged(boolean hasUserConsent) {
		mManagers.runOnUiThread(() -> {
			synchronized (this) {
				AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, mManagers.getMainActivity());
			}
		});
	}

	/**
	 * Updates the age restriction for AppLovin and also for Audience Network, matching what init
	 * sets.
	 */
	public synchronized void underageStateChanged(boolean isAgeRestricted) {
		mManagers.runOnUiThread(() -> {
			synchronized (this) {
				AppLovinPrivacySettings.setIsAgeRestrictedUser(isAgeRestricted, mManagers.getMainActivity());
				AdSettings.setMixedAudience(isAgeRestricted);
			}
		});
	}

	/**
	 * Returns false when there is no main activity or the SDK is not initialized, so false can
	 * also mean the region is unknown.
	 */
	public synchronized boolean isUserInGDPRRegion() {
		Activity activity = mManagers.getMainActivity();
		if (activity == null)
			return false;

		AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
		if (sdk == null || !sdk.isInitialized())
			return false;

		return isUserInGDPRRegionInternal(sdk);
	}

	public synchronized void showOptionalCMPForExistingUsers() {
		Log.d(TAG, "showOptionalCMPForExistingUsers");

		mManagers.runOnUiThread(() -> {
			synchronized (this) {
				Activity activity = mManagers.getMainActivity();
				if (activity == null)
					return;

				AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
				// When the SDK is not ready, native code still gets a result, false, so it does
				// not wait for a callback that never comes. A missing activity, by contrast,
				// returns without any report.
				if (sdk == null || !sdk.isInitialized()) {
					mManagers.queueOnRenderThread(() -> nativeOnShowCMPForExistingUsersFinished(false));
					return;
				}

				AppLovinCmpService cmpService = sdk.getCmpService();
				if (isUserInGDPRRegionInternal(sdk) && cmpService != null && cmpService.hasSupportedCmp()) {
					Log.i(TAG, "showOptionalCMPForExistingUsers: GDPR region, displaying CMP UI.");

					// The dialog's completion is forwarded to the render thread; a null error
					// counts as shown.
					cmpService.showCmpForExistingUser(activity, error -> mManagers.queueOnRenderThread(() -> {
						nativeOnShowCMPForExistingUsersFinished(error == null);
					}));
				} else {
					Log.i(TAG, "showOptionalCMPForExistingUsers: not GDPR region or no supported CMP configured.");
					mManagers.queueOnRenderThread(() -> nativeOnShowCMPForExistingUsersFinished(false));
				}
			}
		});
	}

	public synchronized void rewardedVideoRequest(int retryLimit) {
		Log.d(TAG, "rewardedVideoRequest");

		// A slot that already owns an ad object, whether loading, loaded or showing, ignores new
		// requests.
		if (rewardedAdInfo.ad != null)
			return;

		mManagers.runOnUiThread(() -> {
			synchronized (this) {
				rewardedVideoRequestInternal(retryLimit);
			}
		});
	}

	/**
	 * This is true only when the SDK is initialized and the slot's ad has finished loading.
	 */
	public synchronized boolean rewardedVideoIsReady() {
		Activity activity = mManagers.getMainActivity();
		if (activity == null) {
			return false;
		}

		AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
		if (sdk == null || !sdk.isInitialized())
			return false;

		return rewardedAdInfo.ad != null && rewardedAdInfo.ad.isReady();
	}

	public synchronized boolean rewardedVideoIsDisplaying() {
		Activity activity = mManagers.getMainActivity();
		if (activity == null) {
			return false;
		}

		AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
		if (sdk == null || !sdk.isInitialized())
			return false;

		return rewardedAdInfo.isDisplaying;
	}

	public synchronized void displayRewardedVideo(final String placement) {
		Log.d(TAG, "displayRewardedVideo");

		// Read under the lock now; the render thread reports them later, without it.
		final String networkName = rewardedAdInfo.networkName;
		final String creativeId = rewardedAdInfo.creativeId;

		// Each failure path still calls nativeOnRewardedVideoDisplayFailed, so native code always
		// hears back about a display attempt. The stored network name and creative id are passed
		// along with that call.
		Activity activity = mManagers.getMainActivity();
		if (activity == null) {
			Log.w(TAG, "displayRewardedVideo: wrong state of SDK or rewarded AD - not ready, or already displaying.");
			mManagers.queueOnRenderThread(() -> nativeOnRewardedVideoDisplayFailed(placement, networkName, creativeId));
			return;
		}

		AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
		if (sdk == null || !sdk.isInitialized() || rewardedAdInfo.ad == null || !rewardedAdInfo.ad.isReady() || rewardedAdInfo.isDisplaying) {
			Log.w(TAG, "displayRewardedVideo: wrong state of SDK or rewarded AD - not ready, or already displaying.");
			mManagers.queueOnRenderThread(() -> nativeOnRewardedVideoDisplayFailed(placement, networkName, creativeId));
			return;
		}

		// The state is checked again on the UI thread because a callback such as onAdHidden may
		// change the slot between posting and running. If the check fails, the attempt is reported
		// as a display failure there.
		mManagers.runOnUiThread(() -> {
			synchronized (this) {
				if (sdk.isInitialized() && rewardedAdInfo.ad != null && rewardedAdInfo.ad.isReady() && !rewardedAdInfo.isDisplaying) {
					CrashlyticsManager.setString(CrashlyticsRewardedVideoPlacementKey, placement);

					Log.d(TAG, "displayRewardedVideo: executing showAd()");
					// An empty placement calls the showAd overload without a placement instead of
					// passing an empty string.
					if (placement.isEmpty())
						rewardedAdInfo.ad.showAd();
					else
						rewardedAdInfo.ad.showAd(placement);
				} else {
					Log.w(TAG, "displayRewardedVideo: wrong state of SDK or rewarded AD - not ready, or already displaying.");
					mManagers.queueOnRenderThread(() -> nativeOnRewardedVideoDisplayFailed(placement, networkName, creativeId));
				}
			}
		});
	}

	public synchronized void interstitialRequest(int retryLimit) {
		Log.d(TAG, "interstitialRequest");

		// An early return keeps a second interstitial object from replacing one that is still
		// loading or shown.
		if (interstitialAdInfo.ad != null)
			return;

		mManagers.runOnUiThread(() -> {
			synchronized (this) {
				// An earlier request may have made the ad since this one was posted.
				if (interstitialAdInfo.ad == null)
					interstitialRequestInternal(retryLimit);
			}
		});
	}

	public synchronized boolean interstitialIsReady() {
		Activity activity = mManagers.getMainActivity();
		if (activity == null) {
			return false;
		}

		AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
		if (sdk == null || !sdk.isInitialized())
			return false;

		// This is true only when the SDK is initialized and the interstitial has finished loading.
		return interstitialAdInfo.ad != null && interstitialAdInfo.ad.isReady();
	}

	public synchronized boolean interstitialIsDisplaying() {
		Activity activity = mManagers.getMainActivity();
		if (activity == null) {
			return false;
		}

		AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
		if (sdk == null || !sdk.isInitialized())
			return false;

		return interstitialAdInfo.isDisplaying;
	}

	public synchronized void displayInterstitial(final String placement) {
		Log.d(TAG, "displayInterstitial");

		// These are taken under the lock so the failure callbacks below report values as they were
		// at the time of the call.
		final String networkName = interstitialAdInfo.networkName;
		final String creativeId = interstitialAdInfo.creativeId;

		Activity activity = mManagers.getMainActivity();
		if (activity == null) {
			Log.w(TAG, "displayInterstitial: wrong state of SDK or rewarded AD - not ready, or already displaying.");
			mManagers.queueOnRenderThread(() -> nativeOnInterstitialDisplayFailed(placement, networkName, creativeId));
			return;
		}

		AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
		// These are the same conditions as for rewarded display. A show is refused while
		// isDisplaying is set, which happens once onAdDisplayed has fired for the current ad.
		if (sdk == null || !sdk.isInitialized() || interstitialAdInfo.ad == null || !interstitialAdInfo.ad.isReady() || interstitialAdInfo.isDisplaying) {
			Log.w(TAG, "displayInterstitial: wrong state of SDK or rewarded AD - not ready, or already displaying.");
			mManagers.queueOnRenderThread(() -> nativeOnInterstitialDisplayFailed(placement, networkName, creativeId));
			return;
		}

		// The check is repeated on the UI thread, and a failed check there is reported to native
		// code as a display failure.
		mManagers.runOnUiThread(() -> {
			synchronized (this) {
				if (sdk.isInitialized() && interstitialAdInfo.ad != null && interstitialAdInfo.ad.isReady() && !interstitialAdInfo.isDisplaying) {
					CrashlyticsManager.setString(CrashlyticsInterstitialPlacementKey, placement);

					Log.d(TAG, "displayInterstitial: executing showAd()");
					if (placement.isEmpty())
						interstitialAdInfo.ad.showAd();
					else
						interstitialAdInfo.ad.showAd(placement);
				} else {
					Log.w(TAG, "displayInterstitial: wrong state of SDK or rewarded AD - not ready, or already displaying.");
					mManagers.queueOnRenderThread(() -> nativeOnInterstitialDisplayFailed(placement, networkName, creativeId));
				}
			}
		});
	}

	public synchronized void showMediationDebugger() {
		Log.d(TAG, "showMediationDebugger");

		// The call is refused while start-up is pending or after the init flag has been cleared.
		// The posted task checks again because the flag can change before it runs.
		if (!mInitialized || mInitializing) {
			Log.w(TAG, "showMediationDebugger: SDK is not initialized yet!");
			return;
		}

		mManagers.runOnUiThread(() -> {
			synchronized (this) {
				if (!mInitialized)
					return;

				Activity activity = mManagers.getMainActivity();
				if (activity == null)
					return;

				AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
				if (sdk == null || !sdk.isInitialized())
					return;

				sdk.showMediationDebugger();
			}
		});
	}

	//
	// Private
	//

	private boolean isUserInGDPRRegionInternal(AppLovinSdk sdk) {
		// The caller must pass an initialized SDK; both public callers check this first. The
		// result is true for a real GDPR geography, and also when the debug geography setting is
		// GDPR, which forces the consent path during testing.
		AppLovinSdkConfiguration configuration = sdk.getConfiguration();
		AppLovinSdkSettings settings = sdk.getSettings();

		return configuration.getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR ||
				settings.getTermsAndPrivacyPolicyFlowSettings().getDebugUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
	}

	/**
	 * This runs on the UI thread with the lock held; it is reached from rewardedVideoRequest's
	 * posted task and from the init callback. If the SDK is not ready, the request is only
	 * recorded, for init to replay.
	 */
	private void rewardedVideoRequestInternal(int retryLimit) {
		Log.d(TAG, "rewardedVideoRequest(UI)");

		Activity activity = mManagers.getMainActivity();
		if (activity == null)
			return;

		AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
		if (sdk == null || !sdk.isInitialized()) {
			Log.i(TAG,"rewardedVideoRequest(UI): not initialized yet, request is delayed.");
			rewardedAdInfo.retryLimit = retryLimit;
			rewardedAdInfo.delayedRequest = true;
			return;
		}

		// The listener is set before loadAd so no load callback is missed. Every field is reset,
		// so leftover values from an earlier ad cannot leak into callbacks for this one.
		rewardedAdInfo.ad = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", activity);
		rewardedAdInfo.ad.setListener(this);
		rewardedAdInfo.adUnitId = "YOUR_REWARDED_AD_UNIT_ID";
		rewardedAdInfo.networkName = "";
		rewardedAdInfo.creativeId = "";
		rewardedAdInfo.isDisplaying = false;
		rewardedAdInfo.retryAttempt = 0;
		rewardedAdInfo.retryLimit = retryLimit;

		rewardedAdInfo.ad.loadAd();
	}

	/**
	 * This has the same contract as the rewarded version. Its callers are interstitialRequest's
	 * posted task and the init callback, both on the UI thread under the lock.
	 */
	private void interstitialRequestInternal(int retryLimit) {
		Log.d(TAG, "interstitialRequest(UI)");

		Activity activity = mManagers.getMainActivity();
		if (activity == null)
			return;

		AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
		if (sdk == null || !sdk.isInitialized()) {
			Log.i(TAG,"interstitialRequest(UI): not initialized yet, request is delayed.");
			interstitialAdInfo.retryLimit = retryLimit;
			interstitialAdInfo.delayedRequest = true;
			return;
		}

		// Unlike the rewarded slot, which gets its ad through getInstance, the interstitial is
		// built with new for each request.
		interstitialAdInfo.ad = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", activity);
		interstitialAdInfo.ad.setListener(this);
		interstitialAdInfo.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
		interstitialAdInfo.networkName = "";
		interstitialAdInfo.creativeId = "";
		interstitialAdInfo.isDisplaying = false;
		interstitialAdInfo.retryAttempt = 0;
		interstitialAdInfo.retryLimit = retryLimit;

		interstitialAdInfo.ad.loadAd();
	}

	//
	// Native callbacks
	//

	// Initialization

	private static native void nativeOnInitializationFinished(boolean result);

	// Consent

	private static native void nativeOnShowCMPForExistingUsersFinished(boolean isShown);

	// Rewarded ads

	private static native void nativeOnRewardedVideoFailedToLoad();

	/**
	 * This runs on the render thread after a successful load; both strings are empty when the SDK
	 * gave none.
	 */
	private static native void nativeOnRewardedVideoLoaded(String networkName, String creativeId);

	private static native void nativeOnRewardedVideoDisplayed(String placement, String networkName, String creativeId);

	/**
	 * This is sent both for SDK display failures and for display calls refused by the state
	 * checks. In the refused case, the network name and creative id are the slot's stored values.
	 */
	private static native void nativeOnRewardedVideoDisplayFailed(String placement, String networkName, String creativeId);

	private static native void nativeOnRewardedVideoHidden(String placement, String networkName, String creativeId);

	/**
	 * The amount and label come from the SDK's MaxReward, with an empty label when the SDK gives
	 * none.
	 */
	private static native void nativeOnRewardedVideoUserRewarded(String placement, String networkName, String creativeId, int amount, String label);

	// Interstitial ads

	private static native void nativeOnInterstitialFailedToLoad();

	/**
	 * This is the interstitial load notice; the slot's retry counter has been reset by the time it
	 * arrives.
	 */
	private static native void nativeOnInterstitialLoaded(String networkName, String creativeId);

	private static native void nativeOnInterstitialDisplayed(String placement, String networkName, String creativeId);

	/**
	 * This is sent for SDK display failures and for refused displayInterstitial calls; either way
	 * the slot needs a new request before it can show again.
	 */
	private static native void nativeOnInterstitialDisplayFailed(String placement, String networkName, String creativeId);

	/**
	 * When this arrives, the slot has already released its ad, so an immediate interstitialRequest
	 * makes a fresh one.
	 */
	private static native void nativeOnInterstitialHidden(String placement, String networkName, String creativeId);

	/**
	 * This is the only click event forwarded to native code.
	 */
	private static native void nativeOnInterstitialClicked(String placement, String networkName, String creativeId);
}
