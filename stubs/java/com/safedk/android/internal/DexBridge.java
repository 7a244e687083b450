/*
 * Stand-in for the SafeDK ad-SDK monitor's start hook (an ad service): it only logs the start.
 */
package com.safedk.android.internal;

import android.content.Context;
import android.util.Log;

public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
        Log.d("SafeDK", "appClassOnCreateBefore: " + context.getPackageName());
    }
}
