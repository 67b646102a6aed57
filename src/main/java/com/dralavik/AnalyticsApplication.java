/*
 * Builds a Google Analytics tracker from the R.xml.analytics configuration and returns null, after
 * logging an error, when creating it throws.
 */
package com.dralavik;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
	public static String TAG = "dralavik";

	/**
	 * Callers must null-check the result. Each call creates a new tracker instead of reusing one,
	 * and synchronized serialises concurrent callers.
	 */
	synchronized public Tracker getTracker() {
		Tracker tracker;
		try{
			tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
		}catch(Exception e){
			 Log.e(TAG, "Failed to initialize Google Analytics V4");
			 return null;
	    }

		return tracker;
	}
}
