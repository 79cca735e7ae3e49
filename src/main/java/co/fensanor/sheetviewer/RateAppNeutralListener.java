package co.fensanor.sheetviewer;

import android.content.DialogInterface;

/**
 * Only logs a neutral event with value. Unlike yes and no, it makes no writeStatus call.
 */
class RateAppNeutralListener implements DialogInterface.OnClickListener {
	final SheetGraphViewerActivity activity;
	private final int value;

	RateAppNeutralListener(SheetGraphViewerActivity target, int paramInt) {
		activity = target;
		value = paramInt;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	    ((MgApplication) activity.getApplication()).getTracker(AnalyticsTracker.APP_TRACKER).a(new com.google.android.gms.b.f().a(activity.getString(R.string.gaevt__cat__rate_app_request)).b(activity.getString(R.string.gaevt__act__rate_app_request_dlg__neautral)).c(activity.getString(R.string.gaevt__act__rate_app_request_dlg__neautral)).a(value).a());
	}
}
