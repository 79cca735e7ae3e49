// Stand-in for the Google Analytics tracker: sends nothing; it only keeps the last hit it was
// given, so a caller can see what reached it.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	public Map<String, String> lastHit;

	/** Sends a hit built by HitBuilders. */
	public void send(Map<String, String> hit) {
		// The hit is only stored here, unlike the real Tracker, which sends it to Google
		// Analytics.
		lastHit = hit;
	}
}
