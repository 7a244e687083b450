/*
 * Stand-in for the AppLovin MAX SDK (an ad service), see AppLovinSdk.
 */
package com.applovin.mediation;

public interface MaxReward {
    int getAmount();
    String getLabel();
}
