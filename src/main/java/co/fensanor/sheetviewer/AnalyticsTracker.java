/*
 * Keys for choosing an analytics tracker; the settings screen's rate-app click sends its event
 * through APP_TRACKER.
 */
package co.fensanor.sheetviewer;

public enum AnalyticsTracker {
	APP_TRACKER,
	GLOBAL_TRACKER,
	ECOMMERCE_TRACKER
}
