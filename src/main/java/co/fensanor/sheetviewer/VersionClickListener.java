/*
 * Counts taps on the version entry in a static counter; from the third tap on it finishes the
 * settings activity with result code 2.
 */
package co.fensanor.sheetviewer;

import android.content.Intent;
import android.preference.Preference;

class VersionClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsFragment fragment;

	VersionClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onPreferenceClick(Preference arg0) {
		MgPreferenceActivity.versionTapCount++;
		// The counter is not reset here, so taps 1 and 2 do nothing and every tap from the third
		// on finishes.
		if (MgPreferenceActivity.versionTapCount >= 3) {
			Intent data = new Intent();
			MgPreferenceActivity.instance.setResult(2, data);
			MgPreferenceActivity.instance.finish();
		}
		return false;
	}

}
