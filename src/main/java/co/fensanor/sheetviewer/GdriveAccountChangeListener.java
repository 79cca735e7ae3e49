/*
 * Runs when the user picks a Google Drive sync account: it shows the chosen account name as the
 * summary and re-checks whether the sync checkbox should be removed.
 */
package co.fensanor.sheetviewer;

import android.preference.ListPreference;
import android.preference.Preference;

class GdriveAccountChangeListener implements Preference.OnPreferenceChangeListener {
	private final SettingsFragment fragment;

	GdriveAccountChangeListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		ListPreference gdriveAccountPref = (ListPreference) pref;
		gdriveAccountPref.setSummary((String)newValue);
		fragment.removeGdriveSyncIfUnset();
		// Returning true accepts the change, so the preference stores newValue.
		return true;
	}

}
