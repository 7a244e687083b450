/*
 * Stand-in for the AppLovin MAX SDK (an ad service), see AppLovinSdk.
 */
package com.applovin.sdk;

public class AppLovinMediationProvider {
    public static final String MAX = "max";
}
