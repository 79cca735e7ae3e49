/*
 * Handles the neutral button of the rate-app dialog by sending one event through the app tracker.
 * The event uses the neutral string as both action and label, plus the given value. Unlike the yes
 * and no buttons, it writes no status.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;

import com.google.android.gms.analytics.HitBuilders;

class RateAppNeutralListener implements DialogInterface.OnClickListener {
	final SheetGraphViewerActivity activity;
	private final int value;

	RateAppNeutralListener(SheetGraphViewerActivity target, int paramInt) {
		activity = target;
		value = paramInt;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	    ((MgApplication) activity.getApplication()).getTracker(AnalyticsTracker.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory(activity.getString(R.string.gaevt__cat__rate_app_request)).setAction(activity.getString(R.string.gaevt__act__rate_app_request_dlg__neautral)).setLabel(activity.getString(R.string.gaevt__act__rate_app_request_dlg__neautral)).setValue(value).build());
	}
}
