package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker (see GoogleAnalytics): each hit is handed to it to log.
 */
public class Tracker {
	private final GoogleAnalytics analytics;
	private String screenName;

	Tracker(GoogleAnalytics analytics) {
		this.analytics = analytics;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&cd", screenName);
		// Only logged here; the real Tracker sends the hit to Google Analytics.
		analytics.log(hit.toString());
	}
}
