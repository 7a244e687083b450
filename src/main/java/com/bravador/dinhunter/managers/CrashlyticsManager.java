/*
 * Forwards app diagnostics to Firebase Crashlytics through static, synchronized helpers. These
 * cover log lines, recorded exceptions, the user id and typed custom keys that attach to later
 * reports. Non-fatal problems can be reported with a hand-built single-frame stack trace instead
 * of the caller's real one. The instance method reportMemoryInfo reads heap, native-heap and
 * system memory figures via the main activity from the shared Managers and logs them as one line.
 * The static methods lock on the class, while reportMemoryInfo locks on the instance.
 */
package com.bravador.dinhunter.managers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;
import java.util.Map;

public final class CrashlyticsManager extends ManagerBase {
	private static final String TAG = CrashlyticsManager.class.getSimpleName();
	/**
	 * Maps android.util.Log priority constants to the one-letter codes logcat uses, so forwarded
	 * lines keep a familiar prefix.
	 */
	static final Map<Integer, String> LOG_PRIORITY_MAP =
			new ImmutableMap.Builder<Integer, String>()
							.put(Log.VERBOSE, "V")
							.put(Log.DEBUG, "D")
							.put(Log.INFO, "I")
							.put(Log.WARN, "W")
							.put(Log.ERROR, "E")
							.put(Log.ASSERT, "A")
							.build();

	public CrashlyticsManager(Managers managers, Context context) {
		super(managers);

		init(context);
	}
	
	public static synchronized void init(Context context) {	}
	
	public static synchronized void crash () {
		Log.w(TAG, "crash!");
        // Throws unconditionally on the calling thread, so any caller that does not catch it
        // brings the app down.
        throw new RuntimeException("Crashlytics Test Crash");		// Force a crash
	}
    
    public static synchronized void setUserIdentifier (String userId) {
		Log.d(TAG, String.format("setUserIdentifier: userId: %s", userId));
    	FirebaseCrashlytics.getInstance().setUserId(userId);
    }
    
    public static synchronized void logException (Throwable throwable) {
    	FirebaseCrashlytics.getInstance().recordException(throwable);
    }
    
    public static synchronized void log (String message) {
    	FirebaseCrashlytics.getInstance().log(message);
    }

	public static synchronized void log (int priority, String tag, String message) {
		// Unknown priorities fall back to "?". For example, (Log.WARN, "Net", "timeout") becomes
		// "W/Net: timeout", while priority 42 becomes "?/Net: timeout".
		String priorityAsString = LOG_PRIORITY_MAP.containsKey(priority)
				? LOG_PRIORITY_MAP.get(priority)
				: "?";

		FirebaseCrashlytics.getInstance().log(String.format("%s/%s: %s", priorityAsString, tag, message));
	}

	public static synchronized void logNonFatalException (String className, String methodName,
														  String fileName, int lineNumber,
														  String message) {
		// The exception is built rather than thrown, so the report points at the supplied class,
		// method, file and line instead of this helper.
		NonFatalException nonFatalException =
				new NonFatalException(className, methodName, fileName, lineNumber, message);
		FirebaseCrashlytics.getInstance().recordException(nonFatalException);
	}

	// Adds a custom string value that will be associated with subsequent fatal and non-fatal reports
	public static synchronized void setString (String key, String value) {
		Log.d(TAG, String.format("setString: key: %s, value: %s", key, value));
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	// Adds a custom boolean value that will be associated with subsequent fatal and non-fatal reports
	public static synchronized void setBool (String key, boolean value) {
		Log.d(TAG, String.format("setBool: key: %s, value: %b", key, value));
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	// Adds a custom double value that will be associated with subsequent fatal and non-fatal reports
	public static synchronized void setDouble (String key, double value) {
		Log.d(TAG, String.format("setDouble: key: %s, value: %f", key, value));
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	// Adds a custom float value that will be associated with subsequent fatal and non-fatal reports
	public static synchronized void setFloat (String key, float value) {
		Log.d(TAG, String.format("setFloat: key: %s, value: %f", key, value));
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	// Adds a custom int value that will be associated with subsequent fatal and non-fatal reports
	public static synchronized void setInt (String key, int value) {
		Log.d(TAG, String.format("setInt: key: %s, value: %d", key, value));
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	// Adds a custom long value that will be associated with subsequent fatal and non-fatal reports
	public static synchronized void setLong (String key, long value) {
		Log.d(TAG, String.format("setLong: key: %s, value: %d", key, value));
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public synchronized void reportMemoryInfo () {
		FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();

		// Stays null if there is no main activity, no ActivityManager, or the lookup throws; the
		// message below then reports zeros for those fields.
		ActivityManager.MemoryInfo memoryInfo = null;
		try {
			Activity activity = mManagers.getMainActivity();
			if (activity != null) {
				ActivityManager activityManager =
						(ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
				if (activityManager != null) {
					memoryInfo = new ActivityManager.MemoryInfo();
					activityManager.getMemoryInfo(memoryInfo);
				}
			}
		}
		catch (Exception exception) {
			// A failure here is recorded but does not stop the runtime and native-heap figures
			// from being logged.
			firebaseCrashlytics.recordException(exception);
		}

		try {
			Runtime runtime = Runtime.getRuntime();

			// Locale.ENGLISH fixes the grouping separator to a comma regardless of device locale,
			// so 1234567 is always written as "1,234,567".
			String message = String.format(Locale.ENGLISH,
					"RT [Total: %,d; Free: %,d; Max: %,d] " +
					"Dbg.Native [Alloc: %,d; Free: %,d; Size: %,d] " +
					"MemInfo [Total: %,d; Avail: %,d; Thresh: %,d; LowMem: %b];",
					runtime.totalMemory(), runtime.freeMemory(), runtime.maxMemory(),
					Debug.getNativeHeapAllocatedSize(),
					Debug.getNativeHeapFreeSize(), Debug.getNativeHeapSize(),
					memoryInfo != null ? memoryInfo.totalMem : 0,
					memoryInfo != null ? memoryInfo.availMem : 0,
					memoryInfo != null ? memoryInfo.threshold : 0,
					memoryInfo != null && memoryInfo.lowMemory
			);

			// Uses the static single-argument log, so the line carries no priority/tag prefix.
			log(message);
		}
		catch (Exception exception) {
			firebaseCrashlytics.recordException(exception);
		}
	}

	//
	// Nested Types
	//

	public static final class NonFatalException extends RuntimeException {

		/**
		 * The stack trace is replaced with exactly one synthetic frame built from the given
		 * location.
		 */
		public NonFatalException(String className, String methodName, String fileName, int lineNumber, String message) {
			super(message);

			setStackTrace(new StackTraceElement[] {
					new StackTraceElement(className, methodName, fileName, lineNumber) });
		}

		/**
		 * Returning this without capturing skips the costly stack walk at construction; the
		 * constructor then installs its own frame.
		 */
		@Override
		public Throwable fillInStackTrace() {
			// Note: skipping any stack trace - setStackTrace will be used later
			return this;
		}
	}
}
