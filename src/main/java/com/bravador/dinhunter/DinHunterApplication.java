/*
 * Holds the app's managers in one map keyed by each manager's exact class and brings them up in
 * stages. CrashlyticsManager and LocalizationManager are added in onCreate, the main set in
 * initializeManagers and the rest in initializeLateManagers. postInitialize runs once the
 * GLSurfaceView exists, and shutdownManagers drops every manager but Crashlytics. Each stage is
 * recorded through setLifeCycleStage, which logs it and passes it to Crashlytics for crash
 * reports. Work sent to the UI or render thread before the activity or GLSurfaceView is known is
 * queued and flushed at the matching stage. The dispatch methods fan activity events out to the
 * registered managers, and destroying the main activity ends the process.
 */
package com.bravador.dinhunter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.bravador.dinhunter.managers.CrashlyticsManager;
import com.bravador.dinhunter.managers.DailyRewardManager;
import com.bravador.dinhunter.managers.DifferentFeaturesManager;
import com.bravador.dinhunter.managers.FacebookManager;
import com.bravador.dinhunter.managers.GameServicesManager;
import com.bravador.dinhunter.managers.GamesCloudManager;
import com.bravador.dinhunter.managers.HelpManager;
import com.bravador.dinhunter.managers.InformationViewsManager;
import com.bravador.dinhunter.managers.LoadingViewManager;
import com.bravador.dinhunter.managers.LocalizationManager;
import com.bravador.dinhunter.managers.MainActivityDispatcher;
import com.bravador.dinhunter.managers.Manager;
import com.bravador.dinhunter.managers.Managers;
import com.bravador.dinhunter.managers.ManagersInit;
import com.bravador.dinhunter.managers.NetworkStateManager;
import com.bravador.dinhunter.managers.ads.ApplovinManager;
import com.bravador.dinhunter.managers.analytics.GameAnalyticsManager;
import com.bravador.dinhunter.managers.purchases.PurchaseManager;
import com.bravador.dinhunter.utils.InternetUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main application class for Android build.
 */
public class DinHunterApplication extends Application implements Constants, Managers, MainActivityDispatcher, ManagersInit {
    // Current main activity, cleared when it is destroyed
    DinHunterAndroid mainActivity;

    /**
     * Starts as "Unknown". It is read and written only inside synchronized methods of this object,
     * which keeps updates from several threads consistent.
     */
    private String lifeCycleStage = LIFE_CYCLE_STAGE_UNKNOWN; // Can be set from many threads

    // All managers must be in this hash-map
    private final HashMap<Class<? extends Manager>, Manager> allManagers = new HashMap<>(32);

    // Main-thread handler, created in onCreate
    private Handler mainHandler;

    // Here we keep reference to GLSurfaceView, which can be of different specific class, to send
    // Runnables through to operate in same thread as OpenGL rendering
    private GLSurfaceView glSurfaceView;

    // While the activity (or GLSurfaceView) is not set yet, Runnables are queued here and
    // run once it is set. The queues are dropped when managers are shut down.
    private ArrayList<Runnable> runOnUiThreadQueue = new ArrayList<>(32);
    /**
     * Drained by postInitialize. A null queue means it has already been flushed or shut down,
     * after which Runnables sent while no GLSurfaceView is set are dropped.
     */
    private ArrayList<Runnable> runOnRenderThreadQueue = new ArrayList<>(32);

    private static final String LIFE_CYCLE_STAGE_UNKNOWN = "Unknown";

    private static final String LIFE_CYCLE_STAGE_APP_ON_CREATE = "App.onCreate";

    private static final String LIFE_CYCLE_STAGE_APP_INITIALIZE_MANAGERS = "App.initializeManagers";
    /**
     * Each "(Done)" stage appends to its start stage, for example "App.initializeManagers (Done)",
     * so a crash report shows whether that stage finished.
     */
    private static final String LIFE_CYCLE_STAGE_APP_INITIALIZE_MANAGERS_DONE = LIFE_CYCLE_STAGE_APP_INITIALIZE_MANAGERS + " (Done)";

    private static final String LIFE_CYCLE_STAGE_APP_INITIALIZE_LATE_MANAGERS = "App.initializeLateManagers";
    private static final String LIFE_CYCLE_STAGE_APP_INITIALIZE_LATE_MANAGERS_DONE = LIFE_CYCLE_STAGE_APP_INITIALIZE_LATE_MANAGERS + " (Done)";

    private static final String LIFE_CYCLE_STAGE_APP_POST_INITIALIZE  = "App.postInitialize";
    private static final String LIFE_CYCLE_STAGE_APP_POST_INITIALIZE_DONE = LIFE_CYCLE_STAGE_APP_POST_INITIALIZE + " (Done)";

    private static final String LIFE_CYCLE_STAGE_APP_SHUTDOWN_MANAGERS = "App.shutdownManagers";
    private static final String LIFE_CYCLE_STAGE_APP_SHUTDOWN_MANAGERS_DONE = LIFE_CYCLE_STAGE_APP_SHUTDOWN_MANAGERS + " (Done)";

    private static final String LIFE_CYCLE_STAGE_APP_ON_ACTIVITY_POST_DESTROYED = "App.onActivityPostDestroyed";

    // Used for logging. Cannot be instance field, because can be used from static context.
    static final String TAG = DinHunterApplication.class.getSimpleName();

    /**
     * Set only by shutdownManagers and never cleared in this class. Once true, runOnUiThread and
     * queueOnRenderThread drop every Runnable.
     */
    private boolean isShutdown;

    //region Life Cycle
    /**
     * Initializes the common managers.
     *
     * @param mainGameActivity Initialized main activity instance.
     */
    @Override
    public synchronized void initializeManagers(DinHunterAndroid mainGameActivity) {
        Log.d(TAG, "initializeManagers");
        setLifeCycleStage(LIFE_CYCLE_STAGE_APP_INITIALIZE_MANAGERS);
        // Set before any manager is constructed, so managers can reach the activity through
        // getMainActivity from their constructors. From here on, runOnUiThread posts straight to
        // the activity instead of queueing.
        this.mainActivity = mainGameActivity;

        // Ten managers are added here, on top of the two from onCreate. Registration order does
        // not decide callback order later, because the map is a HashMap.
        addManager(new Preferences(this));
        addManager(new GameAnalyticsManager(this));
        addManager(new InternetUtils(this));
        addManager(new NetworkStateManager(this));
        addManager(new FacebookManager(this));
        addManager(new GamesCloudManager(this));
        addManager(new GameServicesManager(this));
        addManager(new ApplovinManager(this));
        addManager(new DailyRewardManager(this));
        addManager(new DifferentFeaturesManager(this));

        setLifeCycleStage(LIFE_CYCLE_STAGE_APP_INITIALIZE_MANAGERS_DONE);
    }


    @Override
    public synchronized  void initializeLateManagers() {
        Log.d(TAG, "initializeLateManagers");
        setLifeCycleStage(LIFE_CYCLE_STAGE_APP_INITIALIZE_LATE_MANAGERS);

        // These four managers are registered only now, so before this call getManager returns null
        // for them and logs an error.
        addManager(new PurchaseManager(this));
        addManager(new HelpManager(this));
        addManager(new InformationViewsManager(this));
        addManager(new LoadingViewManager(this));

        // Must run after initializeManagers, because the queued Runnables are handed to
        // mainActivity, which is only set there. They run in the order they were queued, since
        // each pass takes index 0. Setting the queue to null afterwards means a later
        // runOnUiThread with no activity drops its Runnable instead of queueing it.
        if (runOnUiThreadQueue != null) {
            while (!runOnUiThreadQueue.isEmpty()) {
                final Runnable runnable = runOnUiThreadQueue.remove(0);
                mainActivity.runOnUiThread(runnable);
            }
            runOnUiThreadQueue = null;
        }
        setLifeCycleStage(LIFE_CYCLE_STAGE_APP_INITIALIZE_LATE_MANAGERS_DONE);
    }

    @Override
    public synchronized void postInitialize(GLSurfaceView aGlSurfaceView) {
        Log.d(TAG, "postInitialize");
        setLifeCycleStage(LIFE_CYCLE_STAGE_APP_POST_INITIALIZE);

        this.glSurfaceView = aGlSurfaceView;

        // Runnables queued before the surface was known are passed to its render thread in arrival
        // order, and then the queue is dropped for good.
        if (runOnRenderThreadQueue != null) {
            while (!runOnRenderThreadQueue.isEmpty()) {
                final Runnable runnable = runOnRenderThreadQueue.remove(0);
                aGlSurfaceView.queueEvent(runnable);
            }
            runOnRenderThreadQueue = null;
        }

        // Only managers registered by now receive applicationOnPostInitialize. They are called in
        // the HashMap's iteration order, which does not follow registration order.
        for (Manager manager : allManagers.values()) {
            manager.applicationOnPostInitialize();
        }

        setLifeCycleStage(LIFE_CYCLE_STAGE_APP_POST_INITIALIZE_DONE);
    }

    @Override
    public synchronized void shutdownManagers() {
        setLifeCycleStage(LIFE_CYCLE_STAGE_APP_SHUTDOWN_MANAGERS);

        // Fetched before clearing so the Crashlytics manager can be put back. This keeps
        // setLifeCycleStage and logActivityLifeCycleEvent able to report after shutdown.
        CrashlyticsManager crashlyticsManager = getManager(CrashlyticsManager.class);
        allManagers.clear();

        // Only the Crashlytics manager is kept
        if (crashlyticsManager != null) {
            allManagers.put(crashlyticsManager.getClass(), crashlyticsManager);
        }

        glSurfaceView = null;
        // Marks the shutdown for runOnUiThread and queueOnRenderThread, including delayed
        // Runnables that fire later.
        isShutdown = true;
        runOnUiThreadQueue = null;
        runOnRenderThreadQueue = null;

        // Request garbage collection
        System.gc();

        setLifeCycleStage(LIFE_CYCLE_STAGE_APP_SHUTDOWN_MANAGERS_DONE);
    }

    /**
     * Null until onCreate has created it.
     */
    public Handler getMainHandler() {
        return mainHandler;
    }
    //endregion

    //region getLifeCycleStage
    @Override
    public synchronized String getLifeCycleStage() {
        return lifeCycleStage;
    }

    /**
     * Report a stage in application life-cycle used later for crash investigation.
     *
     * @param stageId String description.
     */
    @Override
    public synchronized void setLifeCycleStage(String stageId) {
        // A null stage is rejected before anything else, so lifeCycleStage never becomes null
        // through this method.
        if (stageId == null) {
            // Cannot be null!
            Log.e(TAG, "Null stageId!");
            return;
        }

        CrashlyticsManager crashlyticsManager = getManager(CrashlyticsManager.class);

        // Only if new stage set
        if (!stageId.equals(this.lifeCycleStage)) {
            // Only a change of stage is logged and stored. For example, setting "App.onCreate"
            // twice leaves the stage as it is and logs a warning instead.
            String logMessage = String.format(">>> New LifeCycle stage: '%s', previous was: '%s'.", stageId, this.lifeCycleStage);
            Log.i(TAG, logMessage);
            if (crashlyticsManager != null) {
                CrashlyticsManager.log(Log.INFO, TAG, logMessage);
                CrashlyticsManager.setString("LifeCycleStage", stageId);
            }
            this.lifeCycleStage = stageId;
        } else {
            Log.w(TAG, String.format("Trying to set same LifeCycle stage: '%s'.", stageId));
        }

        // Memory info is reported on every call whenever Crashlytics is registered, even when the
        // stage did not change.
        if (crashlyticsManager != null) {
            crashlyticsManager.reportMemoryInfo();
        }
    }

    @Override
    public synchronized void logActivityLifeCycleEvent(Activity activity, String event)
    {
        // Events go only to Crashlytics and not to logcat. With no Crashlytics manager registered,
        // getManager logs an error and the event is lost. A null activity is shown as "?".
        CrashlyticsManager crashlyticsManager = getManager(CrashlyticsManager.class);
        if (crashlyticsManager != null) {
            CrashlyticsManager.log(Log.INFO, TAG, String.format(">>> Activity '%s' LifeCycle event: '%s'.",
                    activity != null ? activity.getComponentName() : "?", event));
        }
    }

    // Intentionally left empty
    private void StopFinalizerWatchdogDaemon() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install needs the base context, so it runs after super.attachBaseContext and
        // before onCreate loads further classes.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/bravador/dinhunter/DinHunterApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_DinHunterApplication_onCreate_73ab0dd309c9a635e586fb7be03adfbb(this);
    }

    // Actual application start-up, called from onCreate
    public static void safedk_DinHunterApplication_onCreate_73ab0dd309c9a635e586fb7be03adfbb(final DinHunterApplication application) {
        Log.d(TAG, "onCreate");

        // Crashlytics is registered first, so every later setLifeCycleStage call, starting with
        // App.onCreate below, is also sent to Crashlytics.
        application.addManager(new CrashlyticsManager(application, application));

        // Created only once. The delayed runOnUiThread posts through this Handler, so the Handler
        // must exist before that method is used.
        if (application.mainHandler == null) {
            application.mainHandler = new Handler(Looper.getMainLooper());
        }

        application.setLifeCycleStage(LIFE_CYCLE_STAGE_APP_ON_CREATE);

        application.StopFinalizerWatchdogDaemon();

        application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                application.logActivityLifeCycleEvent(activity, "onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                application.logActivityLifeCycleEvent(activity, "onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                application.logActivityLifeCycleEvent(activity, "onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                application.logActivityLifeCycleEvent(activity, "onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                application.logActivityLifeCycleEvent(activity, "onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                application.logActivityLifeCycleEvent(activity, "onActivitySaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                application.logActivityLifeCycleEvent(activity, "onActivityDestroyed");
            }

            @Override
            public void onActivityPostDestroyed(Activity activity) {
                application.logActivityLifeCycleEvent(activity, "onActivityPostDestroyed");
                // Only the main activity's destruction ends the process: the stage is recorded,
                // the reference is cleared and System.exit(0) terminates the app. Other activities
                // are only logged.
                if (activity == application.mainActivity) {
                    Log.d(TAG, "onActivityPostDestroyed");
                    application.setLifeCycleStage(LIFE_CYCLE_STAGE_APP_ON_ACTIVITY_POST_DESTROYED);
                    application.mainActivity = null;
                    System.exit(0);
                }
            }
        });
        // Application.onCreate runs after the lifecycle callbacks are registered and before
        // LocalizationManager picks the app language.
        application.super$onCreate();

        LocalizationManager localizationManager = new LocalizationManager(application);
        application.addManager(localizationManager);
        localizationManager.chooseAppLanguage(application);
    }

    private void super$onCreate() {
        super.onCreate();
    }

    //endregion

    //region Managers
    @Override
    public synchronized <T extends Manager> T getManager(Class<T> typeClass) throws ClassCastException {
        // Lookup is by exact class, matching the key addManager uses, so a manager registered as a
        // subclass is not found under its parent class. Because the stored manager's class equals
        // the key, the cast below always succeeds.
        Manager manager = allManagers.get(typeClass);
        if (manager == null) {
            Log.e(TAG, String.format("No manager for class: %s", typeClass.getName()));
            return null;
        }

        return typeClass.cast(allManagers.get(typeClass));
    }

    /**
     * Accepts slash-separated names, for example "com/bravador/x/Foo" becomes "com.bravador.x.Foo". An
     * unknown class throws ClassNotFoundException, and a class that is not a Manager throws
     * ClassCastException.
     */
    @Override
    public synchronized Manager getManager(String managerClassName) throws ClassCastException, ClassNotFoundException {
        // Slashes become dots, and the class is then loaded and narrowed to Manager before the map
        // lookup. A valid Manager class that was never registered returns null after an error is
        // logged.
        String className = managerClassName.replace('/', '.');

        Manager manager = allManagers.get(Class.forName(className).asSubclass(Manager.class));
        if (manager == null) {
            Log.e(TAG, String.format("No manager for class: %s", className));
            return null;
        }

        return manager;
    }
    //endregion


    @Override
    public DinHunterAndroid getMainActivity() {
        return mainActivity;
    }

    @Override
    public synchronized void runOnUiThread(Runnable runnable) {
        // After shutdown, nothing runs or is queued.
        if (isShutdown) {
            Log.e(TAG, "runOnUiThread: Managers are already shutdown, cannot run anything!");
            return;
        }

        // Runnable will be applied to MainActivity
        if (mainActivity != null) {
            // With an activity present, the Runnable goes straight to its UI thread. Otherwise it
            // is queued until initializeLateManagers, or dropped when the queue is already null.
            mainActivity.runOnUiThread(runnable);
        } else {
            if (runOnUiThreadQueue != null) {
                Log.w(TAG, "runOnUiThread: Activity is not set yet. Queueing Runnable until it set.");
                runOnUiThreadQueue.add(runnable);
            }
        }
    }

    @Override
    public synchronized void runOnUiThread(final Runnable runnable, long delay) {
        if (isShutdown) {
            Log.e(TAG, "runOnUiThread: Managers are already shutdown, cannot run anything!");
            return;
        }

        // The delay is measured on the main-thread Handler. When it fires, the shutdown and
        // activity checks are repeated under this object's lock, since either can change during
        // the delay. For example, a 500 ms delay that spans a call to shutdownManagers drops the
        // Runnable.
        mainHandler.postDelayed(() -> {
            synchronized (this) {
                if (isShutdown) {
                    Log.e(TAG, "runOnUiThread: Managers are already shutdown, cannot run anything!");
                    return;
                }

                if (mainActivity != null) {
                    mainActivity.runOnUiThread(runnable);
                } else {
                    if (runOnUiThreadQueue != null) {
                        Log.w(TAG, "runOnUiThread: Activity is not set yet. Queueing Runnable until it set.");
                        runOnUiThreadQueue.add(runnable);
                    }
                }
            }
        }, delay);
    }

    @Override
    public synchronized void queueOnRenderThread(Runnable runnable) {
        if (isShutdown) {
            Log.e(TAG, "queueOnRenderThread: Managers are already shutdown, cannot run anything!");
            return;
        }

        // Runnable will be queued to the GLSurfaceView render thread
        if (glSurfaceView != null) {
            // GLSurfaceView.queueEvent runs the Runnable on the render thread. Without a surface,
            // the Runnable waits for postInitialize, or is dropped once the queue is null.
            glSurfaceView.queueEvent(runnable);
        } else {
            if (runOnRenderThreadQueue != null) {
                Log.w(TAG, "queueOnRenderThread: GLSurfaceView is not set yet. Queueing Runnable until it set.");
                runOnRenderThreadQueue.add(runnable);
            }
        }
    }

    @Override
    public void dispatchMainActivityOnStart() {
        // Each registered manager is called in HashMap iteration order. After shutdown only
        // Crashlytics remains to receive these calls.
        for (Manager value : allManagers.values()) {
            value.mainActivityOnStart();
        }
    }

    @Override
    public void dispatchMainActivityOnStop() {
        for (Manager value : allManagers.values()) {
            value.mainActivityOnStop();
        }
    }

    @Override
    public void dispatchMainActivityOnDestroy() {
        for (Manager value : allManagers.values()) {
            value.mainActivityOnDestroy();
        }
    }

    @Override
    public void dispatchMainActivityOnPause() {
        for (Manager value : allManagers.values()) {
            value.mainActivityOnPause();
        }
    }

    @Override
    public void dispatchMainActivityOnResume() {
        for (Manager value : allManagers.values()) {
            value.mainActivityOnResume();
        }
    }

    @Override
    public void dispatchMainActivityOnActivityResult(int requestCode, int resultCode, Intent data) {
        for (Manager value : allManagers.values()) {
            value.mainActivityOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchMainActivityOnBackPressed() {
        // The first manager that returns true consumes the back press: the loop stops, later
        // managers are not called and true is returned. If no manager takes it, the result is
        // false.
        for (Manager value : allManagers.values()) {
            if (value.mainActivityOnBackPressed())
                return true;
        }
        return false;
    }

    @Override
    public boolean dispatchMainActivityOnWindowFocusChanged(boolean hasFocus) {
        for (Manager value : allManagers.values()) {
            // Same first-true rule as for back presses, so which manager handles a focus change
            // depends on the map's iteration order.
            if (value.mainActivityOnWindowFocusChanged(hasFocus))
                return true;
        }
        return false;
    }

    @Override
    public boolean dispatchMainActivityOnRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        for (Manager value : allManagers.values()) {
            // A permission result is claimed by the first manager that returns true, and the
            // remaining managers never see it.
            if (value.mainActivityOnRequestPermissionsResult(requestCode, permissions, grantResults))
                return true;
        }
        return false;
    }

    /**
     * Add manager to application, so it will become accessible by application-holder and
     * for all other managers.
     *
     * @param manager Manager (it should have unique class type inside application).
     */
    private void addManager(Manager manager) {
        // Keyed by the runtime class, so getManager(Class) must be called with exactly that class.
        // A second manager of the same class overwrites the first without warning.
        allManagers.put(manager.getClass(), manager);
    }
}
