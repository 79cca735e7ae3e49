/*
 * Opens the terms-of-use page named by a string resource with an ACTION_VIEW intent when the
 * preference is clicked.
 */
package co.fensanor.sheetviewer;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class TermsOfUseClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsFragment fragment;

	TermsOfUseClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference arg0) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse
				(fragment.getString(R.string.term_of_use_web_page_url)));
		fragment.startActivity(viewIntent);
		// false reports the click as not handled by this listener.
		return false;
	}

}
