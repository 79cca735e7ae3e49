/*
 * Handles a tap on the review entry: it records a status entry, sends an analytics event and opens
 * the app's store page.
 */
package co.fensanor.sheetviewer;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.google.android.gms.analytics.HitBuilders;

class RateAppClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsFragment fragment;

	RateAppClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference arg0) {
		// The current time in milliseconds is passed along with the two fixed arguments.
		MgPreferenceActivity.writeStatus(fragment.getActivity(),
				System.currentTimeMillis(),
				21,
				1);
		MgApplication app = (MgApplication)fragment.getActivity().getApplication();
		// The label reuses the action string, so both fields carry the same text.
		app.getTracker(AnalyticsTracker.APP_TRACKER).send(new HitBuilders.EventBuilder()
			.setCategory(fragment.getString(R.string.gaevt__cat__rate_app_request))
			.setAction(fragment.getString(R.string.gaevt__act__rate_app_request__from_preference))
			.setLabel(fragment.getString(R.string.gaevt__act__rate_app_request__from_preference))
			.build());
		// ACTION_VIEW with the URL from resources lets the system choose which app opens the store
		// page.
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse
				(fragment.getString(R.string.google_play__app_page)));
		fragment.startActivity(viewIntent);
		// false leaves the click unconsumed, so default preference handling continues.
		return false;
	}

}
