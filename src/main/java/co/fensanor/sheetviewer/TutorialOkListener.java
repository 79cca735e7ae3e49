/*
 * Yes-button listener of the tutorial offer; it opens the layout-mode help page from a string
 * resource through ACTION_VIEW.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class TutorialOkListener implements DialogInterface.OnClickListener {
	final TutorialHandler owner;
	
	TutorialOkListener(TutorialHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse
				(owner.activity.getString(R.string.layout_mode_help_web_page_url)));
		owner.activity.startActivity(viewIntent);
		return;
	}

}
