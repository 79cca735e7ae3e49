/*
 * Run on the activity's handler, it shares owner.progressDialog with the finisher and clears it
 * after dismissing it.
 */
package co.fensanor.sheetviewer;

import android.widget.Toast;

/**
 * Posted when a deletion fails. It closes the progress dialog, which can't be cancelled, tells
 * the user and refreshes the drawer list.
 */
class SheetGraphDeleteFailed implements Runnable {

	final SheetGraphDeleteTask owner;

	SheetGraphDeleteFailed(SheetGraphDeleteTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.progressDialog != null) {
			owner.progressDialog.dismiss();
			owner.progressDialog = null;
		}
		Toast.makeText(owner.activity, "The note could not be deleted.", Toast.LENGTH_LONG).show();
		// The list is refreshed even though nothing was deleted, so it shows what the database now
		// holds.
		owner.activity.refreshDrawerList();
	}

}
