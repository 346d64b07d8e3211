/*
 * Shows the about layout as this activity's whole screen.
 */
package com.elviza.gpstrip;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the about text, opened from GPSTrip's menu.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
