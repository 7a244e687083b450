/*
 * Stand-in for the AppLovin MAX SDK (an ad service), see AppLovinSdk.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends BlankAd {
    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    @Override
    boolean isRewarded() {
        return true;
    }

    public void setListener(MaxRewardedAdListener listener) {
        setAdListener(listener);
    }
}
