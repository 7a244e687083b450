/*
 * Decides whether a daily reward is due by comparing today's date, formatted as day-month-year,
 * with the date stored at the previous check. The check only happens when the InternetUtils
 * manager reports the device online and a Preferences manager is available. Any exception is
 * logged locally and sent to Crashlytics, and the method then returns false.
 */
package com.bravador.dinhunter.managers;

import android.util.Log;

import com.bravador.dinhunter.Preferences;
import com.bravador.dinhunter.utils.InternetUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DailyRewardManager extends ManagerBase {

    private static final String TAG = DailyRewardManager.class.getSimpleName();

	public DailyRewardManager (Managers managers) {
		super(managers);
	}

    public boolean checkDailyReward() {
	    boolean result = false;

	    try {
    	    InternetUtils internetUtils = mManagers.getManager(InternetUtils.class);
    	    // Offline calls return false without touching the stored date, so they do not consume
    	    // the day.
    	    if (internetUtils != null && internetUtils.isOnline()) {
    	        Preferences preferences = mManagers.getManager(Preferences.class);
    	        if (preferences == null) {
    	            return result;
                }
    	        String previousDate = preferences.getDailyRewardDate();

                SimpleDateFormat sdf =
                        new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT);
                String currentDate = sdf.format(Calendar.getInstance().getTime());
                Log.d(TAG,"Current date: " + currentDate);
                // The new date is stored before the comparison, so a second call on the same day
                // sees an equal date and returns false.
                preferences.setDailyRewardDate(currentDate);

                // A first-ever check, with nothing stored, records today and grants nothing. Any
                // different stored string, earlier or later, counts as a new day.
                if (previousDate != null) {
                    if (!previousDate.equals(currentDate)) {
                        result = true;
                    }
                }
            }
	    }
		catch (Exception exception) {
			Log.d(TAG, "Got unexpected exception", exception);
			CrashlyticsManager.logException(exception);
		}

	    return result;
	}
}
