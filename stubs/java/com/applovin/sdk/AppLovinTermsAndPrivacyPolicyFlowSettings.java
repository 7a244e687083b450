/*
 * Stand-in for the AppLovin MAX SDK (an ad service), see AppLovinSdk.
 */
package com.applovin.sdk;

public class AppLovinTermsAndPrivacyPolicyFlowSettings {
    public AppLovinSdkConfiguration.ConsentFlowUserGeography getDebugUserGeography() {
        return AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN;
    }
}
