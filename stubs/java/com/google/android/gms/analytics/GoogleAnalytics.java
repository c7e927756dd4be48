package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics (an analytics service, not rebuilt here). Nothing is sent: every
 * hit is logged.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance = null;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public void reportActivityStart(Activity activity) {
		log("activity start: " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		log("activity stop: " + activity.getClass().getSimpleName());
	}

	/**
	 * configResId is ignored here; the real method configures the tracker from that XML resource.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker(this);
	}

	void log(String hit) {
		Log.i("GoogleAnalytics", hit);
	}
}
