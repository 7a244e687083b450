/*
 * Stand-in for the AppLovin MAX SDK (an ad service), see AppLovinSdk.
 */
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();
    String getPlacement();
    String getNetworkName();
    String getCreativeId();
}
