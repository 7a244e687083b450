/*
 * Stand-in for Play Games Services v2 (a sign-in service), see PlayGames.
 */
package com.google.android.gms.games.achievement;

public final class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String achievementId;
    private final int type;
    private final int state;

    /**
     * Holds only id, type and state, unlike Play Games achievements, which also carry a name and
     * steps.
     */
    public Achievement(String achievementId, int type, int state) {
        this.achievementId = achievementId;
        this.type = type;
        this.state = state;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }
}
