package com.tormetia.appregistration.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences { 	
	public static final String TAG = "Preferences";
	private static final String IS_PAUSED = "pref_is_paused";

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(String key, Context context){
		return getPrefs(context).getString(key, "");
	}

	public static void saveString(String key, String value, Context context) {
		final SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	public static boolean commandIdExists(String commandid, Context context) {
		SharedPreferences sp = getPrefs(context);
		boolean exist = sp.getBoolean(commandid, false);
		if (exist == false){
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(commandid, true);
			editor.commit();
		}
		
		return exist;	
	}
	
	public static boolean isPaused(Context context) {
	    return getPrefs(context).getBoolean(IS_PAUSED, false);
	}

	public static void setPaused(Context context, boolean isPaused) {
	    getPrefs(context).edit().putBoolean(IS_PAUSED, isPaused).commit();
	}
}
