/*
 * Stand-in for GameAnalytics' context hand-over (an analytics service): keeps the context.
 */
package com.gameanalytics.sdk;

import android.content.Context;

public class GameAnalyticsJNI {
    static Context context;

    public static void nativeSetContext(Context context) {
        GameAnalyticsJNI.context = context;
    }
}
