/*
 * Holds two kiosk display settings, display mode and coverflow position, for the whole process,
 * backed by the private SharedPreferences file "kioskPreferences". The first getInstance call
 * creates the single instance, which loads both values from that file. After that, the setters
 * change memory only until savePreferences writes both values back. The static putPreference and
 * getPreference read and write arbitrary string keys in the same file without using the instance.
 */
package com.ralvavan.dp.template.kiosk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class KioskPreferences {
	

	/**
	 * Public and mutable. Once set, getInstance returns it and ignores the context it is given.
	 */
	public static KioskPreferences instance = null;

	private int displayMode = 0;
	private int coverflowPosition = 0;

	private KioskPreferences(Context applicationContext) {
		loadPreferences(applicationContext);
	}
	
	public static KioskPreferences getInstance(Context applicationContext) {
		if(instance == null){
			instance = new KioskPreferences(applicationContext);
		}
		return instance;
	}

	/**
	 * Load shared preferences
	 */
	private void loadPreferences(Context applicationContext) {
		SharedPreferences kioskSharedPrefs = applicationContext.getSharedPreferences("kioskPreferences", Context.MODE_PRIVATE);

		// The second argument of each getInt is the value used when the key is absent.
		int mode = kioskSharedPrefs.getInt("pref_displayMode", 20);
		setDisplayMode(mode);

		int coverflowPos = kioskSharedPrefs.getInt("pref_coverflow_position", 0);
		setCoverflowPosition(coverflowPos);
	}

	/**
	 * Save shared preferences
	 */
	public void savePreferences(Context applicationContext) {
		SharedPreferences kioskSharedPrefs = applicationContext.getSharedPreferences("kioskPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = kioskSharedPrefs.edit();
		
		editor.putInt("pref_displayMode", displayMode);
		editor.putInt("pref_coverflow_position", coverflowPosition);
				
		// commit() writes to disk before returning, on the calling thread.
		editor.commit();
	}
	
	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public int getCoverflowPosition() {
		return coverflowPosition;
	}

	public void setCoverflowPosition(int position) {
		coverflowPosition = position;
	}

	/**
	 * Store a preference into the application preferences
	 */
	public static void putPreference(Context context, String key, String value) {
		SharedPreferences kioskSharedPrefs = context.getSharedPreferences("kioskPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = kioskSharedPrefs.edit();
	
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Retrieve a preference from application preferences
	 */
	public static String getPreference(Context context, String key) {
		SharedPreferences kioskSharedPrefs = context.getSharedPreferences("kioskPreferences", Context.MODE_PRIVATE);
		// Returns null when the key has never been stored.
		String stringValue = kioskSharedPrefs.getString(key, null);
	
		return stringValue;
	}
	
}
