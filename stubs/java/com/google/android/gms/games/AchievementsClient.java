/*
 * Stand-in for Play Games Services v2 (a sign-in service), see PlayGames.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class AchievementsClient {
    /** The achievements screen belongs to the Play Games app, which no device here has. */
    static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private final PlayGames.Account account;

    AchievementsClient(PlayGames.Account account) {
        this.account = account;
    }

    public Task<Intent> getAchievementsIntent() {
        synchronized (account) {
            if (!account.signedIn) {
                return PlayGames.notSignedIn();
            }
            return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS));
        }
    }

    public Task<Void> unlockImmediate(String id) {
        synchronized (account) {
            if (!account.signedIn) {
                return PlayGames.notSignedIn();
            }
            account.unlockedAchievements.add(id);
            return Tasks.forResult(null);
        }
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        synchronized (account) {
            if (!account.signedIn) {
                return PlayGames.notSignedIn();
            }
            List<Achievement> achievements = new ArrayList<>();
            for (String id : account.unlockedAchievements) {
                achievements.add(new Achievement(id, Achievement.TYPE_STANDARD, Achievement.STATE_UNLOCKED));
            }
            return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
        }
    }
}
