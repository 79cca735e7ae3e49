package co.fensanor.sheetviewer;

import android.content.DialogInterface;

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
		// Makes the same writeStatus call as the yes listener, but it only logs a no event and
		// does not open the app page.
		activity.writeStatus(l, 21, 1);
	    ((MgApplication) activity.getApplication()).getTracker(AnalyticsTracker.APP_TRACKER).a(new com.google.android.gms.b.f().a(activity.getString(R.string.gaevt__cat__rate_app_request)).b(activity.getString(R.string.gaevt__act__rate_app_request_dlg__no)).c(activity.getString(R.string.gaevt__act__rate_app_request_dlg__no)).a(value).a());
	}

}
