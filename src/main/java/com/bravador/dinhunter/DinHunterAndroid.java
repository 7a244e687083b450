/*
 * Runs the game's main Android activity. It loads the native libraries and prepares the window,
 * then starts the game in stages: onCreate, a posted postDownloadInit, a splash animation,
 * continueCreating and finally onSplashEnded, after which the activity counts as fully
 * initialized. Each stage records a stage string through setLifeCycleStage, so the last stage
 * recorded shows how far startup or shutdown got. Activity and process life-cycle events go to the
 * application's dispatch methods. Once the GL view exists, they also go to native methods queued
 * on the render thread. Native code gets the first chance to handle a back press before a quit
 * dialog is shown.
 */
package com.bravador.dinhunter;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.getkeepsafe.relinker.MissingLibraryException;
import com.getkeepsafe.relinker.ReLinker;
import com.bravador.dinhunter.managers.CrashlyticsManager;
import com.bravador.dinhunter.managers.DifferentFeaturesManager;
import com.bravador.dinhunter.managers.Managers;

import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.fmod.FMOD;

/**
 * Implements LifecycleEventObserver so it can be registered on the process lifecycle once native
 * startup succeeds. The native methods declared below are bound by the libraries that
 * loadNativeLibrary loads.
 */
public class DinHunterAndroid extends AppCompatActivity implements EditionConstants, ResourcesConstants, Constants, ActivityCompat.OnRequestPermissionsResultCallback, LifecycleEventObserver
{
	// Start up
	private static native boolean nativeApplicationDidFinishLaunching(DinHunterAndroid mainActivity, Managers managers, String internalStoragePath, String externalStoragePath, String ttf, String externalFilePath, boolean largeScreen, boolean isGooglePlayVersion);
	// Visibility
	private native void nativeSetWindowSafeInsets(int top, int bottom, int left, int right);
	// Resume/pause
	private native void nativeMoveToForeground();
	private native void nativeMoveToBackground();
	private native void nativeResume();
	private native void nativePause();
	private native void nativeStart();
	private native void nativeStop();
	private native void nativeDestroy();
	// Native ability to interrupt
	public native boolean nativeOnBackPressed();
	// Controls if the native application finished initializing all its resources.
	public native boolean isNativeAppInitialized();

	// Shows the offline notification
	private native void nativeShowOfflineNotification();

	private static final String TAG = DinHunterAndroid.class.getSimpleName();
	// Life cycle stages
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_ON_CREATE = "Activity.onCreate";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_ON_CREATE_DONE = "Activity.onCreate (Done)";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_POST_DOWNLOAD_INIT = "Activity.postDownloadInit";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_POST_DOWNLOAD_INIT_DONE = "Activity.postDownloadInit (Done)";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_CONTINUE_CREATING = "Activity.continueCreating";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_CONTINUE_CREATING_DONE = "Activity.continueCreating (Done)";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_CONTINUE_CREATING_DELAYED = "Activity.continueCreating (Delayed)";
	/**
	 * These stages name milestones rather than methods: the main menu reached after the splash,
	 * native loading completed, a failed start, the exit from that failure, and a user quit.
	 */
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_MAIN_MENU = "Activity.<Initial Main Menu>";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_LOADING_COMPLETE = "Activity.<Loading Complete>";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_STARTUP_FAILURE = "Activity.<Startup Failure>";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_STARTUP_FAILURE_EXIT = "Activity.<Startup Failure Exit>";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_QUIT = "Activity.<Quit>";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_ON_DESTROY = "Activity.onDestroy";
	private static final String LIFE_CYCLE_STAGE_ACTIVITY_ON_DESTROY_DONE = "Activity.onDestroy (Done)";
	/**
	 * Stays null until continueCreating builds it, and is set back to null in onDestroy. The
	 * life-cycle methods test it to decide whether native start, resume, pause and stop calls are
	 * queued at all.
	 */
	public DinHunterGLSurfaceView mGLView;
	/**
	 * Played by onLoadingCompleted. If loading this animation failed, the splash is instead
	 * removed without animating.
	 */
	private Animation splashEndAnimation;
	/**
	 * Non-null only while the splash image is in the layout. onSplashEnded clears it, and so does
	 * the path where no start animation loaded.
	 */
	private ImageView splashView;
	private FrameLayout glViewLayout;
	private RelativeLayout helpLayout;
	private DinHunterApplication application;
	/**
	 * Set when continueCreating is reached while paused. onResume consumes it and runs
	 * continueCreating in place of resuming the GL view.
	 */
	private boolean needsToInvokeContinueCreating;
	/**
	 * Built lazily on the first back press that neither the managers nor native code handle, then
	 * reused for later presses.
	 */
	private AlertDialog quitDialog;
	/**
	 * The APK source directory read in onCreate and later handed to native startup.
	 */
	private String expansionFilePath;
	/**
	 * True from onPause until the next onResume. continueCreating checks it so it never builds the
	 * GL view while paused.
	 */
	private boolean isPaused;
	/**
	 * Set only at the end of onSplashEnded. Back handling waits for it, and onDestroy logs a
	 * non-fatal exception if it is still false.
	 */
	private boolean isFullyInitialized;
	/**
	 * Registered in onSplashEnded and removed in onDestroy, so it is null if the activity closes
	 * before the splash ends.
	 */
	private OnBackPressedCallback onBackPressedCallback;

	/**
	 * Tries ReLinker first and falls back to System.loadLibrary, returning true if either works.
	 * If both fail it shows the init-failed dialog and returns false. Closing that dialog records
	 * the exit stage and rethrows the second error from the button listener.
	 */
	@SuppressWarnings("SameParameterValue")
	private boolean loadNativeLibrary(String name)
	{
		try
		{
			ReLinker.loadLibrary(this, name);

			return true;
		}
		catch (MissingLibraryException | UnsatisfiedLinkError e1)
		{
			// The first failure is logged even when the fallback load then succeeds.
			CrashlyticsManager.logException(e1);

			// Try to load a regular way
			try
			{
				System.loadLibrary(name);

				return true;
			}
			catch (RuntimeException | UnsatisfiedLinkError e2)
			{
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("")
					.setMessage(R.string.init_failed_message)
					.setPositiveButton(getString(R.string.close), (dialog, which) -> {
						setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_STARTUP_FAILURE_EXIT);
						// Only unchecked exceptions and link errors can reach here
						throw e2;
					})
					.create()
					.show();
			}
		}

		// Reached only after both loads failed and the dialog is already showing.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");

		// application is assigned only further down, so a non-null value means this instance
		// already ran its startup.
		if (application != null)
		{
			Log.w(TAG, "onCreate: Application already exists!");

			return;
		}

		// Load native libraries first
		if (!loadNativeLibrary("fmod"))
			return;
		// The game library loads after fmod. Either false result means the failure dialog is
		// already up, so creation stops before any manager or layout exists.
		if (!loadNativeLibrary(GAME_LIB_NAME))
			return;

		Log.d(TAG, "onCreate: Native libraries load complete.");

		application = (DinHunterApplication)getApplication();
		if (application == null)
		{
			Log.e(TAG, "onCreate: Cannot get Application!");
			return;
		}

		application.logActivityLifeCycleEvent(this, "onCreate - begin");
		setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_ON_CREATE);
		// Must run before postDownloadInit calls setContentView, because Android requires
		// requestWindowFeature before content is added.
		setActivityOptions();

		// Initialize managers before the splash
		application.initializeManagers(this);

		// Initialize sound
		FMOD.init(this);
		// Logging only. The values come from FMOD after FMOD.init and affect nothing here.
		Log.d(TAG, String.format("FMOD: low latency audio: %b, pro audio: %b, output sample rate: %d, output block size: %d, is Bluetooth: %b.", FMOD.supportsLowLatency(), FMOD.proAudioFlag(), FMOD.getOutputSampleRate(), FMOD.getOutputBlockSize(), FMOD.isBluetoothOn()));

		try
		{
			// sourceDir is the path of the installed APK. It becomes expansionFilePath for the
			// native launch.
			expansionFilePath = getPackageManager().getApplicationInfo(getPackageName(), 0).sourceDir;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.d(TAG, "Got unexpected exception", e);
			CrashlyticsManager.logException(e);
			// The process exits with status 1, since native startup cannot run without this path.
			System.exit(1);
			return;
		}

		// Posted rather than called, so postDownloadInit runs after onCreate has returned, on a
		// later turn of the main handler.
		application.getMainHandler().post(this::postDownloadInit);

		setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_ON_CREATE_DONE);
		application.logActivityLifeCycleEvent(this, "onCreate - end");
	}

	/**
	 * Second stage. It sets the layout, starts the late managers and the splash, and the splash
	 * then triggers continueCreating.
	 */
	private void postDownloadInit()
	{
		// Application might be null at this point
		if (application == null)
		{
			Log.e(TAG, "Null application, exiting...");

			return;
		}

		setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_POST_DOWNLOAD_INIT);

		// Set up the main layout
		setContentView(R.layout.main);
		// Both views exist only after setContentView above. Until then getGlViewFrameLayout and
		// getHelpLayout return null.
		glViewLayout = findViewById(R.id.glViewLayout);
		helpLayout = findViewById(R.id.helpLayout);

		// Keeps the display on for as long as this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Initialize late managers
		application.initializeLateManagers();

		// Show splash screen. Splash will initialize the rest
		showSplash();

		setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_POST_DOWNLOAD_INIT_DONE);
	}

	/**
	 * nativeStart is queued only once continueCreating has built the GL view. Before that, native
	 * code is not launched yet.
	 */
	@Override
	protected void onStart()
	{
		Log.d(TAG, "onStart");

		application.logActivityLifeCycleEvent(this, "onStart - begin");
		super.onStart();
		application.dispatchMainActivityOnStart();
		if (mGLView != null)
			application.queueOnRenderThread(this::nativeStart);
		application.logActivityLifeCycleEvent(this, "onStart - end");
	}

	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume");

		// Cleared before the check below so that a deferred continueCreating is not deferred
		// again.
		isPaused = false;
		application.logActivityLifeCycleEvent(this, "onResume - begin");
		super.onResume();
		// The deferred path builds a brand-new GL view, so the existing-view resume in the else
		// branch is skipped for that call.
		if (needsToInvokeContinueCreating)
		{
			needsToInvokeContinueCreating = false;
			continueCreating();
		}
		else if (mGLView != null)
		{
			mGLView.onResume();
			application.queueOnRenderThread(this::nativeResume);
		}
		application.dispatchMainActivityOnResume();
		application.logActivityLifeCycleEvent(this, "onResume - end");
	}

	/**
	 * isPaused is set first so a continueCreating that runs afterwards defers itself. nativePause
	 * is queued before the GL view itself is paused.
	 */
	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause");

		application.logActivityLifeCycleEvent(this, "onPause - begin");
		isPaused = true;
		super.onPause();
		if (mGLView != null)
		{
			application.queueOnRenderThread(this::nativePause);
			mGLView.onPause();
		}
		application.dispatchMainActivityOnPause();
		application.logActivityLifeCycleEvent(this, "onPause - end");
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop");

		application.logActivityLifeCycleEvent(this, "onStop - begin");
		super.onStop();
		if (mGLView != null)
			application.queueOnRenderThread(this::nativeStop);
		application.dispatchMainActivityOnStop();
		application.logActivityLifeCycleEvent(this, "onStop - end");
	}

	/**
	 * Tears down in order: back callback, process observer, native code on the render thread,
	 * pending main-thread posts, renderer instances, managers, then FMOD.
	 */
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy");

		application.logActivityLifeCycleEvent(this, "onDestroy - begin");
		setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_ON_DESTROY);

		// Remove this callback regardless of glView exists or not
		if (onBackPressedCallback != null)
			onBackPressedCallback.remove();

		// Covers closing during the splash or before native startup. The exception is only logged
		// and teardown continues.
		if (!isFullyInitialized)
		{
			// App closed before it was fully initialized.
			CrashlyticsManager.logException(new RuntimeException("Main activity onDestroy() is called before app is fully initialized!"));
		}

		// The observer is added in continueCreating only after native launch succeeds.
		ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);

		if (mGLView != null)
		{
			// get() blocks the UI thread until nativeDestroy has run on the render thread. This
			// way native teardown finishes before pending posts are dropped and the renderer's
			// instances are cleared. Any failure, including interruption, is only logged.
			FutureTask<Void> futureTask = new FutureTask<>(this::nativeDestroy, null);
			application.queueOnRenderThread(futureTask);
			try
			{
				futureTask.get();
			}
			catch (Exception e)
			{
				Log.d(TAG, "Got unexpected exception", e);
				CrashlyticsManager.logException(e);
			}

			// Remove all pending posts and callbacks as we're closing now
			application.getMainHandler().removeCallbacksAndMessages(null);

			// Clear instances
			if (mGLView.getRenderer() != null)
				mGLView.getRenderer().clearInstances();

			// Prevent further use
			mGLView = null;
		}

		// Runs whether or not the GL view was ever created, so managers started in onCreate are
		// always shut down here.
		application.dispatchMainActivityOnDestroy();
		application.shutdownManagers();
		FMOD.close();

		application.logActivityLifeCycleEvent(this, "onDestroy - end");
		setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_ON_DESTROY_DONE);

		// NEVER LOG ANYTHING AFTER THIS POINT!

		// Allow GC hand this off
		application = null;

		// Called last, after application is nulled. Later calls to setLifeCycleStage become no-ops
		// through its null check.
		super.onDestroy();
	}

	/**
	 * Invoked when the process lifecycle state changes
	 */
	@Override
	public void onStateChanged(@NonNull LifecycleOwner source, Lifecycle.Event event)
	{
		// Only the process-wide ON_START and ON_STOP events are acted on. Every other event is
		// ignored.
		if (event.equals(Lifecycle.Event.ON_START))
		{
			// App has moved to foreground
			onMoveToForeground();
		}
		else if (event.equals(Lifecycle.Event.ON_STOP))
		{
			// App has moved to background
			onMoveToBackground();
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig)
	{
		// Pass on to super method
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * A long MENU press that the superclass did not handle is still reported as handled, so the
	 * system gets no default action for it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
	{
		boolean result = super.onKeyDown(keyCode, event);

		// Consume a long press of the MENU key
		if (!result && (keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress())
		{
			return true;
		}

		return result;
	}

	/**
	 * Releasing BACK is always reported as consumed, even when the superclass returns false.
	 */
	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event)
	{
		boolean result = super.onKeyUp(keyCode, event);

		// Always consume the release of the BACK key
		return result || (keyCode == KeyEvent.KEYCODE_BACK);
	}

	// This may be used to hide system Action/Navigation/Status bars
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// The application gets the first chance. Immersive mode is reapplied only if it declines
		// and focus was gained, because regaining focus can bring the system bars back.
		application.logActivityLifeCycleEvent(this, String.format("onWindowFocusChanged(%b) - begin", hasFocus));

		if (!application.dispatchMainActivityOnWindowFocusChanged(hasFocus))
		{
			if (hasFocus)
				SetMainViewUIVisibility(true);
		}

		application.logActivityLifeCycleEvent(this, String.format("onWindowFocusChanged(%b) - end", hasFocus));
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture)
	{
		super.onPointerCaptureChanged(hasCapture);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// The superclass handles the result only when the application's dispatch returns false.
		if (!application.dispatchMainActivityOnRequestPermissionsResult(requestCode, permissions, grantResults))
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void finish()
	{
		Log.d(TAG, "finish");

		application.logActivityLifeCycleEvent(this, "finish - begin");
		super.finish();
		application.logActivityLifeCycleEvent(this, "finish - end");
	}

	/**
	 * Managers see the result before the superclass does. The superclass is called whatever the
	 * managers do.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on to managers
		application.dispatchMainActivityOnActivityResult(requestCode, resultCode, data);

		// Pass on to superclass
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The UI work is posted to the main handler, so this can be called from a thread other than
	 * the UI thread. If the splash is still shown and its end animation loaded, that animation's
	 * listener calls onSplashEnded. Otherwise onSplashEnded is called directly.
	 */
	public void onLoadingCompleted()
	{
		setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_LOADING_COMPLETE);

		application.getMainHandler().post(() -> {
			if (splashView != null && splashEndAnimation != null)
				splashView.startAnimation(splashEndAnimation);
			else
				onSplashEnded();
		});
	}

	/**
	 * @return Language of the device's default locale
	 */
	public String getCurrentLanguage()
	{
		// Returns a language code such as "en" or "de", not the full locale.
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Returns true if the package manager knows the package and false when it throws
	 * NameNotFoundException.
	 */
	public boolean isPackageInstalled(String packageName)
	{
		try
		{
			getPackageManager().getPackageInfo(packageName, 0);

			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Do nothing
		}

		return false;
	}

	/**
	 * The null check lets stage updates be called after onDestroy has cleared application, or
	 * before onCreate sets it, without failing.
	 */
	void setLifeCycleStage(String method)
	{
		if (application != null)
			application.setLifeCycleStage(method);
	}

	public FrameLayout getGlViewFrameLayout()
	{
		return glViewLayout;
	}

	public Handler getMainHandler()
	{
		return application.getMainHandler();
	}

	public RelativeLayout getHelpLayout()
	{
		return helpLayout;
	}

	/***
	 * @return Returns current application version code
	 */
	public long getVersionCode()
	{
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

			// Returns the long version code, which includes the major part on platforms that have
			// one.
			return PackageInfoCompat.getLongVersionCode(pi);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.d(TAG, "Got unexpected exception", e);

			// A lookup failure yields 0 rather than an exception.
			return 0;
		}
	}

	/***
	 * @return Returns current application version name
	 */
	public String getVersionName()
	{
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

			return pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.d(TAG, "Got unexpected exception", e);

			// A lookup failure yields an empty string.
			return "";
		}
	}

	/**
	 * Reads the display cutout's safe insets in pixels and queues them to native code in the order
	 * top, bottom, left, right. Below API 28, or when the decor view has no root insets yet or no
	 * cutout, all four values stay 0.
	 */
	public void UpdateSafeInsets()
	{
		int topInset = 0;
		int bottomInset = 0;
		int leftInset = 0;
		int rightInset = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			DisplayCutout displayCutout = null;
			WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
			if (windowInsets != null)
			{
				displayCutout = windowInsets.getDisplayCutout();
				if (displayCutout != null)
				{
					topInset = displayCutout.getSafeInsetTop();
					bottomInset = displayCutout.getSafeInsetBottom();
					leftInset = displayCutout.getSafeInsetLeft();
					rightInset = displayCutout.getSafeInsetRight();
				}
			}
		}

		// The lambda below needs effectively final copies, because the originals are reassigned
		// above.
		final int finalTopInset = topInset;
		final int finalBottomInset = bottomInset;
		final int finalLeftInset = leftInset;
		final int finalRightInset = rightInset;
		application.queueOnRenderThread(() -> nativeSetWindowSafeInsets(finalTopInset, finalBottomInset, finalLeftInset, finalRightInset));
	}

	private void continueCreating()
	{
		// Delay until the activity is resumed
		if (isPaused)
		{
			// Nothing is built in this case. onResume sees the flag and calls this method again.
			setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_CONTINUE_CREATING_DELAYED);
			needsToInvokeContinueCreating = true;

			return;
		}

		setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_CONTINUE_CREATING);

		// Setup GL view
		mGLView = new DinHunterGLSurfaceView(this);
		// The GL view fills the frame layout it is added to.
		ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mGLView.setLayoutParams(lp);

		// Perform UI visibility initial update
		SetMainViewUIVisibility(true);

		// Add the view to the layout
		glViewLayout.addView(mGLView);

		// Comes from a boolean resource, so its value depends on the configuration qualifiers the
		// device matches.
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		try
		{
			String externalStoragePath;

			try
			{
				// A failure falls back to an empty path, and startup continues.
				externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to get external storage directory.");
				CrashlyticsManager.log(Log.ERROR, TAG, "Failed to get external storage directory.");
				externalStoragePath = "";
			}

			String applicationInternalPath;

			try
			{
				applicationInternalPath = getPackageManager().getApplicationInfo(getPackageName(), 0).sourceDir;
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to get APK path.");
				CrashlyticsManager.log(Log.ERROR, TAG, "Failed to get APK path.");
				applicationInternalPath = "";
			}

			final boolean isGooglePlayVersion = true;
			// A false return records the failure stage, logs it and shows a dialog whose button
			// exits the process with status 254. The early return skips observer registration and
			// postInitialize.
			if (!nativeApplicationDidFinishLaunching(this, application, externalStoragePath, applicationInternalPath, getFilesDir().getAbsolutePath(), expansionFilePath, isTablet, isGooglePlayVersion))
			{
				setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_STARTUP_FAILURE);

				CrashlyticsManager.logException(new RuntimeException("nativeApplicationDidFinishLaunching() failed!"));

				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("")
					.setMessage(R.string.init_failed_message)
					.setPositiveButton(getString(R.string.close), (dialog, which) -> {
						setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_STARTUP_FAILURE_EXIT);
						System.exit(254);
					})
					.create()
					.show();

				return;
			}
		}
		catch (Exception e)
		{
			CrashlyticsManager.logException(e);
			// After logging, the exception is rethrown as unchecked and propagates out of the
			// animation or handler callback that called this method.
			throw new RuntimeException(e);
		}

		LifecycleOwner processOwner = ProcessLifecycleOwner.get();
		// Registered only after native launch succeeds, so foreground and background events reach
		// native code only once it is running.
		processOwner.getLifecycle().addObserver(this);

		setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_CONTINUE_CREATING_DONE);

		// Post initialize for Application-derived classes, all resources should be loaded
		application.postInitialize(mGLView);
	}

	/**
	 * Adds a full-screen splash image and plays the start animation. When that animation ends,
	 * continueCreating runs. The end animation is only loaded here and is played later by
	 * onLoadingCompleted.
	 */
	private void showSplash()
	{
		// Start the intro that will initialize the required stuff
		// Prepare initial splash
		splashView = new ImageView(this);
		splashView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		splashView.setImageResource(R.drawable.splash);

		Animation splashStartAnimation = null;

		try
		{
			splashStartAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_start);
			splashStartAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					Log.d(TAG, "splash started");
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The GL view is added during continueCreating. Bringing the splash to the
					// front afterwards keeps it covering the GL view until loading completes.
					continueCreating();

					if (splashView != null)
						splashView.bringToFront();
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}
			});
			// Resets the animation before startAnimation is called on it below.
			splashStartAnimation.reset();
		}
		catch (Exception e)
		{
			CrashlyticsManager.logException(e);
			// Without a start animation the branch below continues creating, once.
			splashStartAnimation = null;
		}

		try
		{
			// If this fails, splashEndAnimation stays null and onLoadingCompleted removes the
			// splash without animating.
			splashEndAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_end);
			splashEndAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					onSplashEnded();
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}
			});
			splashEndAnimation.reset();
		}
		catch (Exception e)
		{
			CrashlyticsManager.logException(e);
		}

		// Do we have a splash set up?
		if (splashView != null && splashStartAnimation != null)
		{
			// Add it to the layout
			glViewLayout.addView(splashView);

			// Now start animating
			splashView.startAnimation(splashStartAnimation);
		}
		else
		{
			// Nope, continue creating right here
			splashView = null;
			// Both are posted to the same handler in this order, so continueCreating runs before
			// onSplashEnded.
			application.getMainHandler().post(this::continueCreating);
			application.getMainHandler().post(this::onSplashEnded);
		}
	}

	/**
	 * Removes the splash if it is still attached, records the main-menu stage, installs back
	 * handling and marks the activity fully initialized.
	 */
	private void onSplashEnded()
	{
		if (splashView != null)
		{
			// Remove it from the layout
			glViewLayout.removeView(splashView);
			splashView = null;
		}

		setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_MAIN_MENU);

		// Created enabled. A back press is ignored until the GL view exists, initialization is
		// complete and the activity is not destroyed. Managers are asked first, then native code
		// on the render thread, and the quit dialog is shown on the UI thread if neither handles
		// it.
		onBackPressedCallback = new OnBackPressedCallback(true)
		{
			@Override
			public void handleOnBackPressed()
			{
				// Pressed back
				if (mGLView != null && DinHunterAndroid.this.isFullyInitialized && !DinHunterAndroid.this.isDestroyed())
					if (!application.dispatchMainActivityOnBackPressed())
						application.queueOnRenderThread(() -> {
							// Native code has to handle it, if it can't - show exit dialog
							boolean handledByNative = nativeOnBackPressed();
							if (!handledByNative)
								application.runOnUiThread(() -> {
									// Create quit dialog once
									if (quitDialog == null)
										quitDialog = createQuitDialog();

									// Show quit dialog
									quitDialog.show();
								});
						});
			}
		};

		// Set this callback
		getOnBackPressedDispatcher().addCallback(onBackPressedCallback);

		// Now the activity is fully initialized
		isFullyInitialized = true;
	}

	/**
	 * Must run before any content view is set, because requestWindowFeature fails once content
	 * exists.
	 */
	private void setActivityOptions()
	{
		// Set the window pixel format before the first visible element appears
		getWindow().setFormat(PixelFormat.TRANSPARENT);

		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Lock landscape orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	/**
	 * Yes records the quit stage and finishes the activity, and No just dismisses the dialog. The
	 * More Games button is added only when DifferentFeaturesManager is registered and
	 * canShowMoreGames returns true.
	 */
	private AlertDialog createQuitDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("")
			.setMessage(R.string.exit_warning)
			.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
				setLifeCycleStage(LIFE_CYCLE_STAGE_ACTIVITY_QUIT);
				finish();
			})
			.setNegativeButton(getString(R.string.no), null);

		// Check if More Games button should be shown
		DifferentFeaturesManager differentFeaturesManager = application.getManager(DifferentFeaturesManager.class);
		if (differentFeaturesManager != null && differentFeaturesManager.canShowMoreGames())
		{
			builder.setNeutralButton(getString(R.string.more_games), (dialog, which) -> differentFeaturesManager.showMoreGames());
		}

		return builder.create();
	}

	private void onMoveToForeground()
	{
		Log.d(TAG, "onMoveToForeground");
		// Queued on the render thread, which is where the other native life-cycle calls also run.
		application.queueOnRenderThread(this::nativeMoveToForeground);
	}

	private void onMoveToBackground()
	{
		Log.d(TAG, "onMoveToBackground");
		application.queueOnRenderThread(this::nativeMoveToBackground);
	}

	/**
	 * Reminder: make sure that all the calls below are invoked on Main (UI) thread (when it is possible at all and still there)
	 */
	public void SetMainViewUIVisibility(boolean shouldBeImmersive)
	{
		final Window window = getWindow();

		// This is required by new WindowInsetsControllerCompat.hide() / WindowInsetsControllerCompat.show()
		WindowCompat.setDecorFitsSystemWindows(window, false);

		// Display cutout mode is available since API 28
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// Let the window extend into the display cutout area when immersive
			WindowManager.LayoutParams lp = window.getAttributes();
			// On API 30 and above, immersive mode uses ALWAYS. On API 28 and 29 it uses
			// SHORT_EDGES. Non-immersive mode uses DEFAULT on both.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				lp.layoutInDisplayCutoutMode = shouldBeImmersive ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			else
				lp.layoutInDisplayCutoutMode = shouldBeImmersive ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			window.setAttributes(lp);
		}

		final WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(window, window.getDecorView());
		if (shouldBeImmersive) // We want the immersive mode, let's try to conceal it
		{
			// Hide the system bars, they are shown transiently by swipe
			windowInsetsControllerCompat.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			// All system bars are hidden. A swipe shows them again transiently.
			windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars());
		}
		else // We want to show the nav bar, let's do it
		{
			// Show the navigation bar
			windowInsetsControllerCompat.show(WindowInsetsCompat.Type.navigationBars());
			// Only the navigation bar is shown again here. The status bar is not shown by this
			// branch.
			windowInsetsControllerCompat.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
		}
	}

	public void showOfflineNotification(boolean shouldShow)
	{
		// Passing false does nothing, and no native call is made to hide the notification.
		if (shouldShow)
			application.queueOnRenderThread(this::nativeShowOfflineNotification);
	}
}
