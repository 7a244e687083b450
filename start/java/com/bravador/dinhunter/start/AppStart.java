/*
 * start() is the shared entry point: startUntilMainMenu uses it and so can tests, which get the
 * activity controller back, and tests also use onRenderThread to run code on the GL thread. The
 * steps depend on their order. The providers are created before the activity, as on a device, and
 * the renderer is driven only after the activity is set up and the looper has idled once. Only
 * after that does repeated idling let the app move through its stages toward MAIN_MENU.
 */
package com.bravador.dinhunter.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.DinHunterApplication;
import com.bravador.dinhunter.DinHunterGLSurfaceView;
import com.bravador.dinhunter.DinHunterRenderer;
import com.bravador.dinhunter.device.DeviceRunner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.FutureTask;

/**
 * Starts the app under Robolectric the way Android does: Robolectric creates the application and
 * the launcher activity from the manifest, and this class plays the device's part and no more. It
 * sets up the manifest's providers, idles the main looper, and gives the GL view's renderer its
 * surface and frame calls on the GL thread, until the activity reaches the main menu. It prints
 * the life-cycle stages that the app passed. Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(DeviceRunner.class)
public class AppStart {
    /**
     * The life-cycle stage the app reports at the main menu; start() polls for it, and
     * startUntilMainMenu fails if any other stage is current.
     */
    static final String MAIN_MENU = "Activity.<Initial Main Menu>";

    /**
     * Runs the test class without an outside runner, prints each failure's trace and turns the
     * outcome into the exit code: 0 on success, 1 on any failure.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void startUntilMainMenu() throws Exception {
        DinHunterAndroid activity = start().get();
        DinHunterApplication application = (DinHunterApplication) activity.getApplication();
        // Only the application's log lines about stage changes are echoed, which shows the path of
        // stages the start took.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DinHunterApplication")) {
            if (item.msg.contains("New LifeCycle stage")) {
                System.out.println(item.msg);
            }
        }
        if (!MAIN_MENU.equals(application.getLifeCycleStage())) {
            throw new AssertionError("Stopped at stage " + application.getLifeCycleStage());
        }
        System.out.println("Reached " + MAIN_MENU);
    }

    /** The device's part of a start, shared with the tests. */
    public static ActivityController<DinHunterAndroid> start() throws Exception {
        // Each provider is looked up in the manifest by its authority with GET_META_DATA, so it is
        // created with its manifest meta-data; FileProvider reads its shared paths from that
        // meta-data.
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class)
                .create(packageManager.resolveContentProvider("com.cyrador.iceage.lifecycle-process", PackageManager.GET_META_DATA));
        Robolectric.buildContentProvider(FileProvider.class)
                .create(packageManager.resolveContentProvider("com.cyrador.iceage.screenshots-gallery.provider", PackageManager.GET_META_DATA));
        Intent launch = packageManager.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, post-create, resume and visible in one
        // call.
        ActivityController<DinHunterAndroid> controller = Robolectric.buildActivity(DinHunterAndroid.class, launch).setup();
        DinHunterAndroid activity = controller.get();
        DinHunterApplication application = (DinHunterApplication) activity.getApplication();

        idle();
        // mGLView is read only after an idle and may still be null; in that case no surface or
        // frame is given, and the loop below only idles.
        DinHunterGLSurfaceView view = activity.mGLView;
        if (view != null) {
            DinHunterRenderer renderer = view.getRenderer();
            // The calls a GL thread makes when a surface appears, in GLSurfaceView's order:
            // created, then changed with the view's size, then a single frame; null is passed for
            // the GL10 and EGLConfig arguments.
            onRenderThread(view, () -> {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
                renderer.onDrawFrame(null);
            });
        }
        // At most 50 idles of 100 ms each, so up to 5 seconds of looper time; the loop stops early
        // at MAIN_MENU, and start() returns without error if the stage is never reached, leaving
        // that check to the caller.
        for (int i = 0; i < 50 && !MAIN_MENU.equals(application.getLifeCycleStage()); i++) {
            idle();
        }
        return controller;
    }

    /** Runs the work on the GL view's render thread and waits for it. */
    public static void onRenderThread(DinHunterGLSurfaceView view, Runnable work) throws Exception {
        // Wrapping the work in a FutureTask lets the caller block until the render thread has run
        // it; task.get() rethrows any exception from the work inside an ExecutionException.
        FutureTask<Void> task = new FutureTask<>(work, null);
        view.queueEvent(task);
        task.get();
    }

    public static void idle() {
        // Moves the main looper's clock forward by 100 ms and runs every task that falls due,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
