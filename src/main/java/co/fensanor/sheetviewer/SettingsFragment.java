/*
 * Builds the settings screen from the preference XML and connects each entry to its listener.
 * Account data comes from static fields of MgPreferenceActivity: accounts fills the Drive account
 * list and syncAccount decides the summary. When no account is set, removeGdriveSyncIfUnset takes
 * the sync on/off checkbox off the screen. It runs once during onCreate and again after each
 * account change. The OSS license dialog reads its text from a raw resource.
 */
package co.fensanor.sheetviewer;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SettingsFragment extends PreferenceFragment {

	@SuppressWarnings("deprecation")
	final void removeGdriveSyncIfUnset() {
		// A null account and the value "-1" both count as unset; "-1" is the value onCreate gives
		// the single entry when the device has no accounts.
		boolean hasGoogleAccount = (MgPreferenceActivity.syncAccount != null
				&& MgPreferenceActivity.syncAccount.compareTo("-1") != 0);
		if (!hasGoogleAccount) {
			PreferenceCategory gdrivePrefCat =
					(PreferenceCategory)findPreference("gdrive_pref_cat");
			Preference gdriveSyncOnOffCheckbox =
					getPreferenceManager().
							findPreference("gdrive_sync_enabled");
			// The null check covers the case where the checkbox is not found.
			if (gdriveSyncOnOffCheckbox != null)
				gdrivePrefCat.removePreference(gdriveSyncOnOffCheckbox);
		}
	}

	public void showOssLicense() {
		// Reads the license bundled as a raw resource.
		InputStream inputStream = getResources().openRawResource(R.raw.gson_jar__license);
		String licenseText = "";
	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	    String line;
	    try {
	        // Adds each line back with "\n", so a three-line file gives text ending in a newline.
	        while (( line = reader.readLine()) != null) {
	        	licenseText += (line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    // Closed in a separate try, so a read failure still closes the reader; the dialog then
	    // shows whatever text was read.
	    try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    AlertDialog.Builder builder =
	    		new AlertDialog.Builder(getActivity())
	    			.setTitle(getString(R.string.pref_oss_dlg) + " : gson.jar")
	    			.setMessage(licenseText)
	    			.setCancelable(true)
	    			.setPositiveButton(getString(R.string.ok_button_title), new OssLicenseDismissListener(this));
	    AlertDialog dialogAlert = builder.create();
	    dialogAlert.show();
	    // The message view is looked up after show(), once the dialog's content exists;
	    // setTextSize(14) is in scaled pixels.
	    TextView textView = (TextView) dialogAlert.findViewById(android.R.id.message);
	    textView.setTextSize(14);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
        ListPreference gdriveAccountPref =
        		(ListPreference) getPreferenceManager().findPreference("gdrive_sync_account");
		// With accounts, both the displayed entries and the stored values are the account names,
		// so the stored value is the name itself.
		if (MgPreferenceActivity.accounts.length != 0) {
			// at least one google account exist on this device
			String[] entries = new String[MgPreferenceActivity.accounts.length];
			for (int i = 0; i < MgPreferenceActivity.accounts.length; ++i) {
				entries[i] = MgPreferenceActivity.accounts[i].name;
			}
			gdriveAccountPref.setEntries(entries);
			gdriveAccountPref.setEntryValues(entries);
			gdriveAccountPref.setSummary(R.string.pref_gdrive_sync_account_smry);
			// Shows the saved account name instead of the generic summary when one is set.
			if (MgPreferenceActivity.syncAccount != null
					&& MgPreferenceActivity.syncAccount.compareTo("-1") != 0) {
				gdriveAccountPref.setSummary(MgPreferenceActivity.syncAccount);
			}
			gdriveAccountPref.setOnPreferenceChangeListener(
					new GdriveAccountChangeListener(this));
		} else {
			// no google account exist on this device
			String[] entries = {"no accounts."};
			// A single disabled entry stores "-1", which removeGdriveSyncIfUnset treats as no
			// account.
			String[] entryValues = {"-1"};
			gdriveAccountPref.setEntries(entries);
			gdriveAccountPref.setEntryValues(entryValues);
			gdriveAccountPref.setEnabled(false);
			gdriveAccountPref.setSummary(R.string.pref_gdrive_sync_account_no_account_msg);
		}
		// Must run after the account list is set up, since it may take the sync checkbox off the
		// screen.
		removeGdriveSyncIfUnset();

		Preference preference = getPreferenceManager().findPreference("oss_dlg");
		preference.setOnPreferenceClickListener(
				new OssLicenseClickListener(this));
        // The version entry shows the version and counts taps only when a version string is
        // available.
        if (MgPreferenceActivity.appVersion != null) {
        	preference = getPreferenceManager().findPreference("version");
            preference.setSummary(MgPreferenceActivity.appVersion);
            preference.setOnPreferenceClickListener(
            		new VersionClickListener(this));
        }
		
        preference = getPreferenceManager().findPreference("term_of_use");
        preference.setOnPreferenceClickListener(
        		new TermsOfUseClickListener(this));
        preference = getPreferenceManager().findPreference("review_page");
        preference.setOnPreferenceClickListener(
        		new RateAppClickListener(this));
	}
}
