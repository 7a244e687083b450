/*
 * Stand-in for Meta Audience Network's AdSettings (an ad service): keeps the mixed-audience flag.
 */
package com.facebook.ads;

public class AdSettings {
    private static boolean mixedAudience;

    public static void setMixedAudience(boolean isMixedAudience) {
        mixedAudience = isMixedAudience;
    }

    public static boolean isMixedAudience() {
        return mixedAudience;
    }
}
