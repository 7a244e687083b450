/*
 * Stand-in for Play Games Services v2 (a sign-in service), on the real Task of play-services-tasks.
 * Each application has one player account here: it is not signed in until signIn(); the
 * achievements it unlocks are kept and loaded back; its snapshots are kept in memory by name.
 * Achievements and snapshots fail while the player is not signed in.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class PlayGames {
    private static final Map<Context, Account> accounts = new WeakHashMap<>();

    private PlayGames() {
    }

    static final class Account {
        boolean signedIn;
        final Set<String> unlockedAchievements = new LinkedHashSet<>();
        final Map<String, byte[]> snapshots = new LinkedHashMap<>();
        final Map<String, com.google.android.gms.games.snapshot.SnapshotMetadata> snapshotsMetadata = new LinkedHashMap<>();
    }

    /** The answer of every call that needs a signed-in player while there is none. */
    static <T> Task<T> notSignedIn() {
        return Tasks.forException(new IllegalStateException("Not signed in"));
    }

    static synchronized Account account(Context context) {
        // State lives only in memory, one account per application context, unlike Play Games,
        // whose achievements and saved games are kept on its servers.
        return accounts.computeIfAbsent(context.getApplicationContext(), key -> new Account());
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(account(activity));
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(account(activity));
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient(account(activity));
    }
}
