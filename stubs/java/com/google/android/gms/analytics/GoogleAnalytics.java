package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Analytics (an analytics service, not rebuilt here). Nothing is sent: every
 * hit is kept in memory and logged.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance = null;
	private final List<String> hits = new ArrayList<String>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public void reportActivityStart(Activity activity) {
		keep("activity start: " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		keep("activity stop: " + activity.getClass().getSimpleName());
	}

	public Tracker newTracker(int configResId) {
		return new Tracker(this);
	}

	synchronized void keep(String hit) {
		hits.add(hit);
		Log.i("GoogleAnalytics", hit);
	}
}
