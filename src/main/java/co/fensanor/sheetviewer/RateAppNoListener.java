/*
 * Handles the no button of the rate-app dialog. It records the current time through the activity's
 * writeStatus with 21 and 1, then sends an event through the app tracker with the no string as
 * action and label and the given value.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;

import com.google.android.gms.analytics.HitBuilders;

class RateAppNoListener	implements DialogInterface.OnClickListener
{
	final SheetGraphViewerActivity	activity;
	private final int value;

	RateAppNoListener(SheetGraphViewerActivity target, int paramInt) {
		activity = target;
		value = paramInt;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		long l = System.currentTimeMillis();
		activity.writeStatus(l, 21, 1);
	    ((MgApplication) activity.getApplication()).getTracker(AnalyticsTracker.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory(activity.getString(R.string.gaevt__cat__rate_app_request)).setAction(activity.getString(R.string.gaevt__act__rate_app_request_dlg__no)).setLabel(activity.getString(R.string.gaevt__act__rate_app_request_dlg__no)).setValue(value).build());
	}

}
