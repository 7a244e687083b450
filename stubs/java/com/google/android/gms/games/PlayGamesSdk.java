/*
 * Stand-in for Play Games Services v2 (a sign-in service), see PlayGames.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        // Only sets up the in-memory account.
        PlayGames.account(context);
    }
}
