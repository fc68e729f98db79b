/*
 * Stores and reads per-issue hash strings in the private "kioskPreferences" shared preferences
 * file, through static methods that each open that file from the given context. A lazily created
 * singleton also exists, but its setup does nothing and its save commits an empty edit.
 */
package com.ralvavan.dp.kioskwidgets.dal;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {

	public static SettingsManager _instance = null;
	
	protected static final String PREFS_NAME = "kioskPreferences";
	
	public static SettingsManager getInstance(Context context)
	{
		// Only the first call's context is used to build the instance; later calls return it
		// whatever context they pass.
		if (_instance == null)
			_instance = new SettingsManager(context);
		return _instance;
	}
	
	protected SettingsManager(Context context)
	{
		initialize(context);
	}
	
	private void initialize(Context context)
	{
		//nothing to be initialized
	}
	
	public void save(Context context)
	{
		//save preferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	   // No values are put before this commit, so stored preferences stay unchanged.
	   editor.commit();
	    
	}
	
	public static void addIssueHash(Context context, String issueHashKey, String storefronthash)
	{
		//save preferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // Writing the same key again replaces the earlier hash.
	    editor.putString(issueHashKey, storefronthash);
	    editor.commit();
	}
	
	public static String getIssueHash(Context context, String issueHashKey)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		   
	    // Yields null when no hash was ever stored for this key.
	    return settings.getString(issueHashKey, null);
	}
	
}
