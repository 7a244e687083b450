/*
 * Stand-in for the AppLovin MAX SDK (an ad service). One SDK per application; it initializes at
 * once (the callback comes on the main thread), finds no GDPR geography and no supported CMP,
 * and every ad request fills with a blank ad (com.applovin.mediation.ads).
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

public class AppLovinSdk {
    private static final String TAG = "AppLovinSdk";
    private static final Map<Context, AppLovinSdk> instances = new WeakHashMap<>();

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration();
    private final AppLovinCmpService cmpService = new AppLovinCmpService();
    private boolean initialized;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        return instances.computeIfAbsent(context.getApplicationContext(), key -> new AppLovinSdk());
    }

    public void initialize(AppLovinSdkInitializationConfiguration initializationConfiguration, SdkInitializationListener listener) {
        Log.i(TAG, String.format("initialize: sdk key: %s, mediation provider: %s, ad units: %s",
                initializationConfiguration.sdkKey, initializationConfiguration.mediationProvider, initializationConfiguration.adUnitIds));
        synchronized (this) {
            initialized = true;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(configuration));
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    public void showMediationDebugger() {
        Log.i(TAG, "showMediationDebugger: no mediated networks in this build");
    }
}
