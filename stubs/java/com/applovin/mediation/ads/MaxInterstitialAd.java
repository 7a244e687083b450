/*
 * Stand-in for the AppLovin MAX SDK (an ad service), see AppLovinSdk.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends BlankAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId);
    }

    @Override
    boolean isRewarded() {
        return false;
    }

    public void setListener(MaxAdListener listener) {
        setAdListener(listener);
    }
}
