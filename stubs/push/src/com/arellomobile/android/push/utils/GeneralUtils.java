// Stand-in for the push library (no GCM here), written for this project.
package com.arellomobile.android.push.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

public class GeneralUtils {
	private static final String UUID_KEY = "push_stand_in_hwid";

	/** ANDROID_ID, or a random UUID kept in the preferences when there is none. */
	public static synchronized String getDeviceUUID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0) {
			return id;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		id = prefs.getString(UUID_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(UUID_KEY, id).commit();
		}
		return id;
	}
}
