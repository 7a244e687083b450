/*
 * Exercises GameServicesManager and GamesCloudManager against the test app: sign-in, achievements,
 * the social button, and saving and loading cloud snapshots. The calls report back to native code,
 * and the tests check the recorded native lines after settle() has run the pending work. The cloud
 * tests also cover requests made before sign-in and requests that reach the UI thread after the
 * activity is gone.
 */
package com.bravador.dinhunter.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.bravador.dinhunter.AppTest;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.start.AppStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayGamesTest extends AppTest {

    /**
     * Matches on the exact ImageView class, so subclasses of ImageView in the frame are skipped;
     * the first plain ImageView is taken as the social button.
     */
    private View socialButton() {
        FrameLayout frame = activity.getGlViewFrameLayout();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getClass() == android.widget.ImageView.class) {
                return frame.getChildAt(i);
            }
        }
        throw new AssertionError("no social button");
    }

    @Test
    public void signInUnlocksAchievementsAndShowsTheSocialButton() throws Exception {
        GameServicesManager games = manager(GameServicesManager.class);
        // init alone does not sign in; native code is told the sign-in result was false.
        games.init();
        settle();
        assertFalse(games.isSignedIn());
        assertNative("nativeOnUserInitiatedSignIn(false)");

        // Before sign-in, opening achievements only shows the not-signed-in toast.
        games.openAchievements();
        settle();
        assertEquals(activity.getString(R.string.game_services_not_signed_in), ShadowToast.getTextOfLatestToast());

        games.beginUserInitiatedSignIn();
        settle();
        assertTrue(games.isSignedIn());
        assertNative("nativeOnUserInitiatedSignIn(true)");
        assertNative("nativeOnAchievementsDataLoaded(0 achievements)");

        // The social button exists after sign-in but stays GONE until showSocialButton is called.
        View button = socialButton();
        assertEquals(View.GONE, button.getVisibility());
        games.showSocialButton();
        AppStart.idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        settle();
        assertNative("nativeOnSocialButtonPressed()");
        games.hideSocialButton();
        AppStart.idle();
        assertEquals(View.GONE, button.getVisibility());

        games.unlockAchievement(1);
        settle();
        assertNative("nativeOnAchievementsDataLoaded(1 achievements)");
        // Already unlocked: nothing is asked again
        games.unlockAchievement(1);
        games.unlockAchievement(3);
        games.unlockAchievement(-1);
        settle();
        assertEquals(1, countNative("nativeOnAchievementsDataLoaded(1 achievements)"));
        games.unlockAchievement(0);
        settle();
        assertNative("nativeOnAchievementsDataLoaded(2 achievements)");

        // No app shows the achievements here
        games.openAchievements();
        settle();
        assertEquals(activity.getString(R.string.game_services_achievements_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cloudSaveWaitsForSignInAndALoad() throws Exception {
        GamesCloudManager cloud = manager(GamesCloudManager.class);
        // Saving before sign-in fails at once with code 1.
        cloud.saveGame("early", "Camp", 60);
        settle();
        assertNative("onSaveSnapshotFailed(1)");

        // Loading before sign-in neither fails nor loads; it is held until sign-in, which runs it.
        cloud.loadSavedGame();
        settle();
        assertFalse(nativeLines().stream().anyMatch(line -> line.startsWith("onLoadSnapshotFailed")));

        // Signing in runs the queued load; there is no save yet
        manager(GameServicesManager.class).beginUserInitiatedSignIn();
        settle();
        // With no save yet, the load that sign-in runs fails with code 4000.
        assertNative("onLoadSnapshotFailed(4000)");

        cloud.saveGame("progress 1", "Camp", 60);
        settle();
        assertNative("onSnapshotSaved()");

        // Of two loads back to back, one fails with code 1 and the other returns the saved data.
        cloud.loadSavedGame();
        cloud.loadSavedGame();
        settle();
        assertNative("onLoadSnapshotFailed(1)");
        assertNative("onSnapshotLoaded(\"progress 1\")");
    }

    @Test
    public void cloudRequestsEndWhenTheActivityIsGone() throws Exception {
        GamesCloudManager cloud = manager(GamesCloudManager.class);
        manager(GameServicesManager.class).beginUserInitiatedSignIn();
        settle();

        // The game asks on the render thread; the UI thread gets to it after the activity is gone
        AppStart.onRenderThread(activity.mGLView, cloud::loadSavedGame);
        withoutMainActivity(AppStart::idle);
        settle();
        assertNative("onLoadSnapshotFailed(1)");
        cloud.loadSavedGame();
        settle();
        // Once the activity is back, the same load reaches the service and fails with 4000, since
        // this test saved nothing.
        assertNative("onLoadSnapshotFailed(4000)");

        AppStart.onRenderThread(activity.mGLView, () -> cloud.saveGame("progress 2", "Camp", 60));
        withoutMainActivity(AppStart::idle);
        settle();
        assertNative("onSaveSnapshotFailed(1)");
        cloud.saveGame("progress 2", "Camp", 60);
        settle();
        assertNative("onSnapshotSaved()");
    }
}
