/*
 * Checks the started app: its layout and the quit dialog, a start whose splash animation cannot
 * load, the sizes and insets given to rendering, the depth buffer the GL view asks for, values
 * native code reads from the activity, manager lookup by slash-separated name, and that the UI and
 * render queues drop work after shutdownManagers. For one test, SplashStartFails replaces
 * AnimationUtils.loadAnimation through a Robolectric shadow and hands every other animation to the
 * real method through AnimationUtilsReflector.
 */
package com.bravador.dinhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.bravador.dinhunter.managers.CrashlyticsManager;
import com.bravador.dinhunter.managers.Manager;
import com.bravador.dinhunter.utils.InternetUtils;
import com.bravador.dinhunter.start.AppStart;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class StartupTest extends AppTest {

    @Test
    public void startReachesMainMenuAndBackShowsQuitDialog() throws Exception {
        assertEquals("Activity.<Initial Main Menu>", application.getLifeCycleStage());
        assertNotNull(activity.findViewById(R.id.glViewLayout));
        assertNotNull(activity.findViewById(R.id.helpLayout));
        assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
        // The GL view must sit inside the frame layout the activity exposes, not in some other
        // parent.
        assertSame(activity.mGLView.getParent(), activity.getGlViewFrameLayout());

        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();

        // Native answers false to back, which leaves the activity to show its own quit dialog.
        assertNative("nativeOnBackPressed() -> false");
        AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        assertEquals(activity.getString(R.string.exit_warning), org.robolectric.Shadows.shadowOf(quit).getMessage().toString());
        // No app opens web links here, so More games is not offered
        assertEquals(View.GONE, quit.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive click's work runs on the main looper, so the finish and the Quit stage are
        // checked only after idleMain.
        idleMain();
        assertTrue(activity.isFinishing());
        assertEquals("Activity.<Quit>", application.getLifeCycleStage());
    }

    /** The device fails to load the splash's start animation. */
    @Implements(AnimationUtils.class)
    public static class SplashStartFails {
        @Implementation
        protected static Animation loadAnimation(Context context, int id) {
            // Only the splash's start animation fails; every other id goes to the real method, so
            // the rest of the UI still animates.
            if (id == R.anim.splash_start) {
                throw new Resources.NotFoundException("splash_start");
            }
            return reflector(AnimationUtilsReflector.class).loadAnimation(context, id);
        }
    }

    @ForType(AnimationUtils.class)
    interface AnimationUtilsReflector {
        @Static
        @Direct
        Animation loadAnimation(Context context, int id);
    }

    @Test
    @Config(shadows = SplashStartFails.class)
    public void startWithoutTheSplashAnimationLaunchesOnce() {
        assertEquals("Activity.<Initial Main Menu>", application.getLifeCycleStage());
        // Losing the animation must neither skip nor repeat the launch: exactly one launch line
        // and exactly one GL view in the frame.
        assertEquals(1, nativeLines().stream().filter(line -> line.startsWith("nativeApplicationDidFinishLaunching(")).count());
        FrameLayout frame = activity.getGlViewFrameLayout();
        assertEquals(1, IntStream.range(0, frame.getChildCount()).filter(i -> frame.getChildAt(i) instanceof DinHunterGLSurfaceView).count());
    }

    @Test
    public void renderingGetsLandscapeSizesAndSafeInsets() throws Exception {
        // AppStart gave the renderer a portrait surface of the view's size; the insets follow
        // through the UI thread
        settle();
        int width = activity.mGLView.getWidth();
        int height = activity.mGLView.getHeight();
        assertTrue(width < height);
        // The framebuffer takes height then width, so a portrait view of 320 by 480 gets a
        // framebuffer of 480 by 320, while resize still gets 320, 480.
        assertNative("nativeCreateFramebuffer(" + height + ", " + width + ")");
        assertNative("nativeResize(" + width + ", " + height + ")");
        assertNative("nativeDrawFrame()");
        assertNative("nativeSetWindowSafeInsets(0, 0, 0, 0)");
    }

    @Test
    public void renderingAsksForTheDisplaysDepthAndOutlivesTheActivity() throws Exception {
        // The device's display offers a 24-bit depth buffer
        Field chooserField = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
        chooserField.setAccessible(true);
        Object chooser = chooserField.get(activity.mGLView);
        Field depth = chooser.getClass().getDeclaredField("mDepthSize");
        depth.setAccessible(true);
        assertEquals(24, depth.getInt(chooser));

        // A surface change whose UI part runs only after the activity is gone
        DinHunterGLSurfaceView view = activity.mGLView;
        controller.pause().stop();
        // The surface change is queued while the activity is stopped; its UI part runs only at
        // idleMain, after destroy has already exited.
        AppStart.onRenderThread(view, () -> view.getRenderer().onSurfaceChanged(null, 480, 320));
        withoutExit(() -> {
            try {
                controller.destroy();
                fail("destroying the main activity ends the process");
            } catch (ExitCalled exit) {
                assertEquals(0, exit.status);
            }
        });
        // Running that late UI work must neither throw nor change the stage, which stays at
        // post-destroyed.
        idleMain();
        assertEquals("App.onActivityPostDestroyed", application.getLifeCycleStage());
    }

    @Test
    public void nativeQueriesOnTheActivity() {
        assertEquals(BuildConfig.VERSION_CODE, activity.getVersionCode());
        assertEquals(BuildConfig.VERSION_NAME, activity.getVersionName());
        assertTrue(activity.isPackageInstalled(BuildConfig.APPLICATION_ID));
        assertFalse(activity.isPackageInstalled("com.example.missing"));
        assertEquals(java.util.Locale.getDefault().getLanguage(), activity.getCurrentLanguage());
    }

    @Test
    public void getManagerTakesSlashSeparatedNamesOnly() throws Exception {
        // Looking up by class and by slash-separated name must return the same object.
        assertSame(application.getManager(InternetUtils.class),
                application.getManager("com/bravador/dinhunter/utils/InternetUtils"));
        try {
            application.getManager("com/bravador/dinhunter/NoSuchManager");
            fail();
        } catch (ClassNotFoundException expected) {
        }
        try {
            // A class that exists but is not a Manager gives ClassCastException, not
            // ClassNotFoundException.
            application.getManager("com/bravador/dinhunter/DinHunterRenderer");
            fail();
        } catch (ClassCastException expected) {
        }
        // Registered under its own class only
        assertNull(application.getManager(Manager.class));
    }

    @Test
    public void queuesRunInOrderAndNothingRunsAfterShutdown() throws Exception {
        List<String> ran = new ArrayList<>();
        application.runOnUiThread(() -> ran.add("ui"));
        application.queueOnRenderThread(() -> ran.add("render"));
        settle();
        assertEquals(List.of("ui", "render"), ran);

        // After shutdown, none of the three later runnables runs: not the plain one, not the one
        // delayed by 10, and not the render one.
        application.shutdownManagers();
        application.runOnUiThread(() -> ran.add("late ui"));
        application.runOnUiThread(() -> ran.add("late delayed ui"), 10);
        application.queueOnRenderThread(() -> ran.add("late render"));
        AppStart.idle();
        assertEquals(List.of("ui", "render"), ran);
        // Crash reporting outlives the shutdown
        assertNotNull(application.getManager(CrashlyticsManager.class));
        // InternetUtils, which was registered before the shutdown, is gone after it.
        assertNull(application.getManager(InternetUtils.class));
    }
}
