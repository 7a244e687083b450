/*
 * Stand-in for the SafeDK ad-SDK monitor's logger (an ad service): writes the line to the log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
