/*
 * Cancel handler for the color label rename dialog; it changes no labels.
 */
package co.fensanor.mg.ui.editor;

import android.content.DialogInterface;

class ColorLabelCancelListener implements DialogInterface.OnClickListener {
	
	@Override
	public void onClick( DialogInterface dlg, int id ) {
		; // nothing...
	}
}
