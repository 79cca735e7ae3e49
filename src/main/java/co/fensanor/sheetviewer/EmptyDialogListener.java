/*
 * Dialog button listener that does nothing, so a click just closes the dialog.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;

class EmptyDialogListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
	}
}
