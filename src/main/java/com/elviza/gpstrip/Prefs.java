/*
 * Provides the settings screen, built from the settings XML resource, and static helpers that read
 * the app's default shared preferences. These cover screen control, per-counter clearing by long
 * press, and a minimal speed that is stored as text and returned as a float.
 */
package com.elviza.gpstrip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * 
 * Handles application settings and preferences
 * 
 */

public class Prefs extends PreferenceActivity {
	
	private static final String OPT_SCREEN_CTRL = "screenCtrl";
	private static final boolean OPT_SCREEN_CTRL_DEF = true;
	private static final String OPT_MIN_SPEED = "min_speed";
	/**
	 * Kept as text because getMinSpeed reads this key with getString before parsing it.
	 */
	private static final String OPT_MIN_SPEED_DEF = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.settings);
	}
	
	private static SharedPreferences getPrefs(Context context) {
	    return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static boolean getScreenCtrl(Context context) {        
	     return getPrefs(context).getBoolean(OPT_SCREEN_CTRL, OPT_SCREEN_CTRL_DEF);
	}
	
	/**
	 * The key takes the counter number, so counter 2 reads "Distance_CleanByLongPress_2"; an
	 * absent key gives false.
	 */
	public static boolean isDistanceCleanByLongPress(Context context, int counter) {        
	     return getPrefs(context).getBoolean("Distance_CleanByLongPress_"+counter, false);
	}

	public static float getMinSpeed(Context context) {        
	     //Take string and cast to float
	     String speedStr = getPrefs(context).getString(OPT_MIN_SPEED, OPT_MIN_SPEED_DEF);
	     // Starts at 1 to match OPT_MIN_SPEED_DEF, so stored text such as "abc" makes parseFloat
	     // throw and 1 is returned.
	     float speed_parsed2float = 1;
	     try {
	    	 speed_parsed2float = Float.parseFloat(speedStr);
	     } catch (Exception e) {
	         /* Use default value given if parsing fails */
	     }
	     return speed_parsed2float;
	}
	
}
