/*
 * OK button listener for the license dialog; it does nothing, so the click just closes the dialog.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;

class OssLicenseDismissListener implements
		DialogInterface.OnClickListener {
	private final SettingsFragment fragment;

	OssLicenseDismissListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// nothing to do
	}

}
