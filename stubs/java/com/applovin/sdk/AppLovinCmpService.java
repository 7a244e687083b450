/*
 * Stand-in for the AppLovin MAX SDK (an ad service), see AppLovinSdk: no consent platform is
 * configured, so showing it completes at once with an error.
 */
package com.applovin.sdk;

import android.app.Activity;

public class AppLovinCmpService {
    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    public boolean hasSupportedCmp() {
        return false;
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        listener.onCompleted(new AppLovinCmpError("No supported CMP is configured"));
    }
}
