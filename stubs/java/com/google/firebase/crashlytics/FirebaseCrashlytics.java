/*
 * Stand-in for Firebase Crashlytics (a crash reporting service): keeps the user id, the custom
 * keys, the log lines and the recorded exceptions for the next report, and logs each of them.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private String userId;
    /**
     * No limit on the number of keys, unlike Crashlytics, which keeps at most 64.
     */
    private final Map<String, Object> customKeys = new HashMap<>();
    private final List<String> logLines = new ArrayList<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
        Log.i(TAG, "user id: " + identifier);
    }

    public synchronized void recordException(Throwable throwable) {
        // Nothing is ever uploaded, unlike Crashlytics, which sends recorded exceptions to its
        // servers.
        recordedExceptions.add(throwable);
        Log.w(TAG, "recorded exception: " + throwable);
    }

    public synchronized void log(String message) {
        logLines.add(message);
        Log.i(TAG, "log: " + message);
    }

    public void setCustomKey(String key, String value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, boolean value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, double value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, float value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, int value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, long value) {
        putKey(key, value);
    }

    private synchronized void putKey(String key, Object value) {
        customKeys.put(key, value);
        Log.i(TAG, "key: " + key + " = " + value);
    }
}
