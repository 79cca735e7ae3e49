/*
 * Dialog button listener that ignores the click, so the button only closes the dialog.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;

class NoteDialogDismissListener implements
		DialogInterface.OnClickListener {
	final CreateGraphDialog host;
	
	NoteDialogDismissListener(CreateGraphDialog host) {
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// nothing to do
		
	}

}
