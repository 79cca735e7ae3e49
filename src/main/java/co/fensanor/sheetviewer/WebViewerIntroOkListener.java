/*
 * OK-button listener of the web-viewer intro. When the checkbox is ticked it saves
 * "show_dlg__webviewer_intro" as false in the default shared preferences.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

class WebViewerIntroOkListener implements DialogInterface.OnClickListener {
	final HelpDialogs owner;
	private final CheckBox checkBox;
	
	WebViewerIntroOkListener(HelpDialogs owner, CheckBox checkBox) {
		this.owner = owner;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		boolean isDoNotShow = checkBox.isChecked();
		// An unticked box leaves the stored preference unchanged.
		if (isDoNotShow) {
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(owner.context);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putBoolean("show_dlg__webviewer_intro", false);
			// apply() writes to disk in the background without blocking the click.
			prefEditor.apply();
		}
	}

}
