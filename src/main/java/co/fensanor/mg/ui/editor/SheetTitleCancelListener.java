/*
 * Cancel handler for the sheet title dialog; it leaves the sheet's name and color tag unchanged.
 */
package co.fensanor.mg.ui.editor;

import android.content.DialogInterface;

class SheetTitleCancelListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick( DialogInterface dialog, int which ) {
		; // nothing...
	}
}
