/*
 * Stand-in for the AppLovin MAX SDK (an ad service), see AppLovinSdk: keeps the privacy flags.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean isAgeRestrictedUser;

    public static synchronized void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }

    public static synchronized boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    public static synchronized void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {
        AppLovinPrivacySettings.isAgeRestrictedUser = isAgeRestrictedUser;
    }

    public static synchronized boolean isAgeRestrictedUser(Context context) {
        return isAgeRestrictedUser;
    }
}
