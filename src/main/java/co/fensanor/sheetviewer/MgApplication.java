/*
 * Application class that hands out analytics trackers, creating at most one per AnalyticsTracker
 * key and caching it in a map.
 */
package co.fensanor.sheetviewer;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MgApplication extends Application {
	public static int sessionCount = 0;
	HashMap trackers = new HashMap();

	/**
	 * Synchronized, so two threads asking for the same key cannot both create a tracker.
	 * GLOBAL_TRACKER is built from a property id; APP_TRACKER and every other key load an XML
	 * config.
	 */
	synchronized Tracker getTracker(AnalyticsTracker paramAnalyticsTracker)
	{
		if(!trackers.containsKey(paramAnalyticsTracker))
		{
			GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(this);
			Tracker tracker = paramAnalyticsTracker == AnalyticsTracker.APP_TRACKER ? gaInstance.newTracker(R.xml.app_tracker) : ( paramAnalyticsTracker == AnalyticsTracker.GLOBAL_TRACKER ? gaInstance.newTracker("UA-51281697-1") : gaInstance.newTracker(R.xml.ecommerce_tracker) );
			trackers.put(paramAnalyticsTracker, tracker);
		}
		return (Tracker) trackers.get(paramAnalyticsTracker);
	}
}
