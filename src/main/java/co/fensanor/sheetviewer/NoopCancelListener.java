/*
 * Cancel listener that ignores a dialog cancel, so cancelling only closes the dialog.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;

class NoopCancelListener implements DialogInterface.OnCancelListener {
	final SheetGraphViewerActivity activity;
	
	NoopCancelListener(SheetGraphViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// nothing to do
	}

}
