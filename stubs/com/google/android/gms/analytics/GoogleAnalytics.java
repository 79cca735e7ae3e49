// Stand-in for Google Analytics: a plain stand-in that sends nothing. One instance per process,
// handing out trackers (Tracker); it keeps the last activities reported to it,
// so a caller can see what reached it.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	public Activity lastStarted, lastStopped;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public void reportActivityStart(Activity activity) {
		lastStarted = activity;
	}

	public void reportActivityStop(Activity activity) {
		lastStopped = activity;
	}

	/** A tracker configured by an xml resource. */
	public Tracker newTracker(int configResId) {
		// The resource id is ignored here. The real library reads the tracker's settings from it.
		return new Tracker();
	}

	/** A tracker for a tracking id. */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
