/*
 * Stand-in for Play Games Services v2 (a sign-in service), see PlayGames.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
    private final PlayGames.Account account;

    GamesSignInClient(PlayGames.Account account) {
        this.account = account;
    }

    /** The silent check: true only once the player has signed in. */
    public Task<AuthenticationResult> isAuthenticated() {
        synchronized (account) {
            return Tasks.forResult(new AuthenticationResult(account.signedIn));
        }
    }

    /** The player signs in. */
    public Task<AuthenticationResult> signIn() {
        // Always succeeds at once with no screen, unlike Play Games, where the player may cancel.
        synchronized (account) {
            account.signedIn = true;
            return Tasks.forResult(new AuthenticationResult(true));
        }
    }
}
