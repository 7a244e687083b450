/*
 * Stand-in for the AppLovin MAX SDK (an ad service), see AppLovinSdk.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private final AppLovinTermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings = new AppLovinTermsAndPrivacyPolicyFlowSettings();

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsAndPrivacyPolicyFlowSettings;
    }
}
