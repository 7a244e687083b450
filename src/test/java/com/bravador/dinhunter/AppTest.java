/*
 * Captures every line printed to System.out that starts with "[iceAge] ", keeping it without the
 * prefix along with the thread that printed it, and starts the app through AppStart before each
 * test with those lines cleared. Helpers then search the captured lines, wait for the render and
 * main threads, fetch managers by slash-separated class name, change device state such as the
 * network or an installed browser, and turn System.exit into an exception. Lines and threads sit
 * in two parallel lists under one lock, so index i of one always matches index i of the other.
 */
package com.bravador.dinhunter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.bravador.dinhunter.device.DeviceRunner;
import com.bravador.dinhunter.managers.Manager;
import com.bravador.dinhunter.start.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.PrintStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as AppStart does before each test and records the game library stand-in's lines.
 */
@RunWith(DeviceRunner.class)
public abstract class AppTest {
    /**
     * Changed only while holding this list's lock, and always together with nativeThreads, so the
     * two indexes stay paired.
     */
    private static final List<String> nativeLines = new ArrayList<>();
    private static final List<Thread> nativeThreads = new ArrayList<>();
    private static final PrintStream originalOut = System.out;

    static {
        // Installed once when the class loads and never reset here, so it also sees lines printed
        // during tests that are not AppTests; autoflush keeps the real console output in step.
        System.setOut(new PrintStream(originalOut, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("[iceAge] ")) {
                    synchronized (nativeLines) {
                        // 9 is the length of "[iceAge] ", so "[iceAge] nativePause()" is stored as
                        // "nativePause()".
                        nativeLines.add(line.substring(9));
                        nativeThreads.add(Thread.currentThread());
                    }
                }
                // Every line, prefixed or not, still reaches the real output.
                super.println(line);
            }
        });
    }

    protected ActivityController<DinHunterAndroid> controller;
    protected DinHunterAndroid activity;
    protected DinHunterApplication application;

    @Before
    public void startApp() throws Exception {
        // Lines of a test that is no AppTest are not cleared after it
        clearNativeLines();
        // beforeStart runs after the clearing, so whatever it prints or queues counts for this
        // test.
        beforeStart();
        controller = AppStart.start();
        activity = controller.get();
        application = (DinHunterApplication) activity.getApplication();
    }

    /** A test class may prepare the device before the app starts. */
    protected void beforeStart() {
    }

    @After
    public void clearNativeLines() {
        synchronized (nativeLines) {
            nativeLines.clear();
            nativeThreads.clear();
        }
    }

    /** A manager the way the game library takes it: by its slash-separated class name. */
    protected <T extends Manager> T manager(Class<T> type) throws Exception {
        // For example, InternetUtils is looked up as "com/bravador/dinhunter/utils/InternetUtils";
        // cast throws ClassCastException if the object found is of another type.
        return type.cast(application.getManager(type.getName().replace('.', '/')));
    }

    /** Waits until the render thread has run what was queued to it, then idles the main thread. */
    protected void settle() throws Exception {
        // Each round queues an empty runnable to the render thread and then idles the main thread,
        // so work that one thread posts to the other while it runs is drained up to three
        // hand-offs deep; before the GL view exists only the main thread is idled.
        for (int i = 0; i < 3; i++) {
            if (activity.mGLView != null) {
                AppStart.onRenderThread(activity.mGLView, () -> { });
            }
            AppStart.idle();
        }
    }

    /** Runs the action while the application has no main activity, as after the activity's destroy. */
    protected void withoutMainActivity(Runnable action) {
        application.mainActivity = null;
        try {
            action.run();
        } finally {
            // Restored in finally even when the action throws, so later steps of the test see the
            // activity again.
            application.mainActivity = activity;
        }
    }

    protected List<String> nativeLines() {
        synchronized (nativeLines) {
            // Returns a copy, so callers can iterate over it while other threads keep printing.
            return new ArrayList<>(nativeLines);
        }
    }

    /** The thread that made the first native line starting with start. */
    protected Thread nativeThread(String start) {
        synchronized (nativeLines) {
            for (int i = 0; i < nativeLines.size(); i++) {
                if (nativeLines.get(i).startsWith(start)) {
                    // Reads the same index in nativeThreads, which works only because both lists
                    // are filled together under the lock.
                    return nativeThreads.get(i);
                }
            }
        }
        throw new AssertionError("expected native call " + start);
    }

    protected void assertNative(String line) {
        List<String> lines = nativeLines();
        assertTrue("expected native call " + line + " in " + lines, lines.contains(line));
    }

    /** A line that starts with first, followed by next, as a call's line and its detail line are. */
    protected void assertNative(String first, String next) {
        List<String> lines = nativeLines();
        // Stops one short of the end because each candidate line is compared together with the
        // line after it.
        for (int i = 0; i + 1 < lines.size(); i++) {
            if (lines.get(i).startsWith(first) && lines.get(i + 1).equals(next)) {
                return;
            }
        }
        throw new AssertionError("expected native lines " + first + " / " + next + " in " + lines);
    }

    protected int countNative(String line) {
        int count = 0;
        for (String l : nativeLines()) {
            if (l.equals(line)) {
                count++;
            }
        }
        return count;
    }

    /** The device gets an internet connection over Wi-Fi; the app reads it on its next resume. */
    protected void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The device gets an app that opens web links. */
    protected static void installBrowser() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://developer.example")), browser);
    }

    /** Runs the action with System.exit turned into an ExitCalled exception that carries the status. */
    static void withoutExit(ThrowingRunnable action) throws Exception {
        // The previous manager is put back in finally, so code run after the action can exit
        // normally again.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Thrown from inside System.exit, so the exit never happens and the caller can
                // catch ExitCalled and read its status.
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
        } finally {
            System.setSecurityManager(previous);
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * As a SecurityException it is unchecked and may leave checkExit and System.exit without being
     * declared.
     */
    static final class ExitCalled extends SecurityException {
        public final int status;

        ExitCalled(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    protected static void idleMain() {
        // Runs only what is due on the main looper now; messages posted with a delay stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
