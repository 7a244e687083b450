/*
 * Stores the daily reward date as a string in a private SharedPreferences file.
 */
package com.bravador.dinhunter;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravador.dinhunter.managers.ManagerBase;
import com.bravador.dinhunter.managers.Managers;

public class Preferences extends ManagerBase {
	private static final String PREFS_NAME = "DinHunter prefs";
	private static final String DAILY_REWARD_DATE = "daily_reward_date";

	/**
	 * This field is static, so each construction replaces it. Calling the accessors before any
	 * Preferences has been built throws a NullPointerException.
	 */
	private static SharedPreferences preferences;

	Preferences(Managers parent) {
		super(parent);
		preferences = parent.getMainActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getDailyRewardDate() {
		// Returns null if the date was never set.
		return preferences.getString(DAILY_REWARD_DATE, null);
	}
	public void setDailyRewardDate(String value) {
		// apply() writes to disk asynchronously; the in-memory value updates at once.
		preferences.edit().putString(DAILY_REWARD_DATE,value).apply();
	}
}
