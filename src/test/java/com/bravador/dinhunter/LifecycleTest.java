/*
 * Drives the started app through activity and process lifecycle events, touches, a permission
 * result, network changes and locale changes, then checks what reached native code through the
 * captured lines and what the managers stored. Checks that depend on the render thread call settle
 * first. Tests that destroy the main activity run inside withoutExit, because destroying it ends
 * the process with status 0.
 */
package com.bravador.dinhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.bravador.dinhunter.managers.DailyRewardManager;
import com.bravador.dinhunter.managers.DifferentFeaturesManager;
import com.bravador.dinhunter.managers.LocalizationManager;
import com.bravador.dinhunter.start.AppStart;
import com.bravador.dinhunter.utils.InternetUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LifecycleTest extends AppTest {

    @Test
    public void lifecycleReachesTheRenderThreadAndDestroyEndsTheProcess() throws Exception {
        controller.pause();
        settle();
        assertNative("nativePause()");
        controller.stop();
        AppStart.idle();
        settle();
        assertNative("nativeStop()");
        // The process owner tells its observer, the activity, when the app leaves and comes back
        activity.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_STOP);
        activity.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_PAUSE);
        controller.start();
        controller.resume();
        activity.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START);
        settle();
        assertNative("nativeStart()");
        assertNative("nativeResume()");
        // Looking only at the last two nativeMoveTo lines ignores any moves made before these
        // events.
        List<String> moves = nativeLines().stream().filter(line -> line.startsWith("nativeMoveTo")).toList();
        assertEquals(List.of("nativeMoveToBackground()", "nativeMoveToForeground()"), moves.subList(moves.size() - 2, moves.size()));

        withoutExit(() -> {
            try {
                // Destroy reaches System.exit, which the trap turns into ExitCalled; fail runs
                // only if destroy returns normally.
                controller.pause().stop().destroy();
                fail("destroying the main activity ends the process");
            } catch (ExitCalled exit) {
                assertEquals(0, exit.status);
            }
        });
        assertNative("nativeDestroy()");
        // The application recorded its post-destroy stage before the exit was raised.
        assertEquals("App.onActivityPostDestroyed", application.getLifeCycleStage());
    }

    @Test
    public void focusReappliesImmersiveModeUnlessAManagerTakesIt() throws Exception {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Setting DEFAULT first proves that gaining focus sets ALWAYS again, and that the value is
        // not simply left over from startup.
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        activity.onWindowFocusChanged(true);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, attributes.layoutInDisplayCutoutMode);

        // While the gallery is showing, its manager owns the window, so gaining focus leaves the
        // cutout mode as it is.
        manager(DifferentFeaturesManager.class).showGallery();
        AppStart.idle();
        activity.onWindowFocusChanged(true);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, attributes.layoutInDisplayCutoutMode);
    }

    @Test
    public void permissionResultReachesItsManager() throws Exception {
        // This must equal the request code DifferentFeaturesManager used for the permission; a
        // different code would not reach the manager, and GalleryShowFailed would not be printed.
        int galleryRequest = Math.abs(("DifferentFeaturesManager:" + Manifest.permission.READ_EXTERNAL_STORAGE).hashCode());
        activity.onRequestPermissionsResult(galleryRequest, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertNative("GalleryShowFailed()");
    }

    @Test
    public void touchesReachNative() throws Exception {
        DinHunterGLSurfaceView view = activity.mGLView;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 11;
        coords[0].y = 21;
        coords[1].x = 30;
        coords[1].y = 40;
        // One MOVE with two pointers pushes both positions, (11, 21) and (30, 40), before a single
        // nativeOnTouchesMoved.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 13, 23, 0));
        settle();

        // Each event pushes its pointers first and then makes one began, moved, end or cancel
        // call; the sublist starts at the first push so lines from before the touches are ignored.
        assertEquals(java.util.List.of(
                "nativePushTouchEvent(10, 20)", "nativeOnTouchesBegan()",
                "nativePushTouchEvent(11, 21)", "nativePushTouchEvent(30, 40)", "nativeOnTouchesMoved()",
                "nativePushTouchEvent(12, 22)", "nativeOnTouchesEnd()",
                "nativePushTouchEvent(13, 23)", "nativeOnTouchesCancel()"),
                nativeLines().subList(nativeLines().indexOf("nativePushTouchEvent(10, 20)"), nativeLines().size()));
    }

    @Test
    public void networkStateReachesNativeAndDailyRewardNeedsIt() throws Exception {
        DailyRewardManager dailyReward = manager(DailyRewardManager.class);
        Preferences preferences = manager(Preferences.class);
        // An old stored date, so only the missing network can block the reward.
        preferences.setDailyRewardDate("01-01-2000");
        // Offline: no reward, nothing stored
        assertFalse(dailyReward.checkDailyReward());
        assertEquals("01-01-2000", preferences.getDailyRewardDate());

        goOnline();
        controller.pause().resume();
        settle();
        assertTrue(manager(InternetUtils.class).isOnline());
        assertNative("nativeOnNetworkStateChanged(true)");

        // Built in the same dd-MM-yyyy form as the stored date, such as "01-01-2000".
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(Calendar.getInstance().getTime());
        assertTrue(dailyReward.checkDailyReward());
        assertEquals(today, preferences.getDailyRewardDate());
        // Same day again
        assertFalse(dailyReward.checkDailyReward());
        // A first check ever only records the day
        preferences.setDailyRewardDate(null);
        assertFalse(dailyReward.checkDailyReward());
        assertEquals(today, preferences.getDailyRewardDate());

        // false must send nothing, and true must send exactly one call; counting instead of only
        // searching would reveal a repeated call.
        activity.showOfflineNotification(false);
        settle();
        assertEquals(0, countNative("nativeShowOfflineNotification()"));
        activity.showOfflineNotification(true);
        settle();
        assertEquals(1, countNative("nativeShowOfflineNotification()"));
    }

    @Test
    public void languageFallsBackToEnglish() {
        LocalizationManager localization = new LocalizationManager(application);
        Locale previous = Locale.getDefault();
        try {
            // de, en, es and fr are returned unchanged; any other language, here Italian, falls
            // back to en, and chooseAppLanguage then applies it to the app's configuration.
            for (String kept : new String[]{"de", "en", "es", "fr"}) {
                Locale.setDefault(new Locale(kept));
                assertEquals(kept, localization.getNeededLanguage());
            }
            Locale.setDefault(Locale.ITALIAN);
            assertEquals("en", localization.getNeededLanguage());
            localization.chooseAppLanguage(application);
            assertEquals("en", application.getResources().getConfiguration().locale.getLanguage());
        } finally {
            // The JVM-wide default locale is restored even when an assert fails, so later tests
            // are not affected.
            Locale.setDefault(previous);
        }
    }
}
