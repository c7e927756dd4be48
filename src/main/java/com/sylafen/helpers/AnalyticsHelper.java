/*
 * Lazily creates one shared AnalyticsHelper whose Google Analytics Tracker is configured from
 * R.xml.global_tracker, and sends a screen-view hit for a given screen name.
 */
package com.sylafen.helpers;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sylafen.R;

public class AnalyticsHelper  {
	
	private Tracker tracker;
	private static AnalyticsHelper instance = null;
	
	public static AnalyticsHelper getInstance(Context context){
		// The context only matters on the first call; later calls return the same instance
		// whatever context they pass.
		if(instance == null) instance = new AnalyticsHelper(context);
		return instance;
	}

	public AnalyticsHelper(Context context) {
		tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
	}
	
	public void trackScreenView(String screenName) {
	    if (tracker == null) {
	      Log.e("4 Pics 1 Word", "analatics tracker is null");
	    } else {
		    tracker.setScreenName(screenName);
		    tracker.send(new HitBuilders.AppViewBuilder().build());
	    }
	  }

}
