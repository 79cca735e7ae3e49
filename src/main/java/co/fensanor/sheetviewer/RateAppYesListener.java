/*
 * Handles the yes button of the rate-app dialog. It writes the same status as the no button and
 * sends a yes event with the given value, then opens the app page URI from resources with an
 * ACTION_VIEW intent.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;

class RateAppYesListener implements DialogInterface.OnClickListener {
	final SheetGraphViewerActivity activity;
	private final int value;

	RateAppYesListener(SheetGraphViewerActivity target, int paramInt) {
		activity = target;
		value = paramInt;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		long l = System.currentTimeMillis();
		// The status is written before the event and the intent, so it is saved even if opening
		// the page fails.
		activity.writeStatus(l, 21, 1);
	    ((MgApplication) activity.getApplication()).getTracker(AnalyticsTracker.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory(activity.getString(R.string.gaevt__cat__rate_app_request)).setAction(activity.getString(R.string.gaevt__act__rate_app_request_dlg__yes)).setLabel(activity.getString(R.string.gaevt__act__rate_app_request_dlg__yes)).setValue(value).build());

		Intent localIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.google_play__app_page)));
		activity.startActivity(localIntent);
	}
}
