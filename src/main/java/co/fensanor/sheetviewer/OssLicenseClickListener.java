/*
 * Opens the license dialog of the settings fragment when the open-source licenses entry is tapped.
 */
package co.fensanor.sheetviewer;

import android.preference.Preference;

class OssLicenseClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsFragment fragment;

	OssLicenseClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onPreferenceClick(Preference arg0) {
		fragment.showOssLicense();
		// false leaves the click unconsumed, so the default preference handling still runs.
		return false;
	}

}
