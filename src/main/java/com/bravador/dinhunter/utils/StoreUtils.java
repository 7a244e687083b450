/*
 * Opens Play Store pages through ACTION_VIEW intents. It can open an app's details page for a
 * package name, or, given a publisher-or-package string, choose between that page and a publisher
 * search. Both methods go through one helper that logs the call and then starts the activity.
 */
package com.bravador.dinhunter.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.safedk.android.utils.Logger;
import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.EditionConstants;

public class StoreUtils implements Constants, EditionConstants {
    public static void openMarketAtPackage(Context ctx, String packageName) {
        String uriStr = "https://play.google.com/store/apps/details?id=" + packageName;
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)));
    }

    public static void openMarketAtPublisher(Context ctx, String publisherOrPackage) {
        // A package-like id opens the app page, anything else searches by publisher
        String uriStr = (publisherOrPackage.matches("com\\.\\w+\\.\\w+") ?
                "https://play.google.com/store/apps/details?id=" :
                "https://play.google.com/store/search?q=pub:") + publisherOrPackage;
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)));
    }

    /**
     * The call is logged first. A null intent returns without starting anything, and the context
     * must be non-null.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
