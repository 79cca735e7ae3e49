/*
 * Shows a long toast saying the data is corrupted, posted by SheetGraphLoadTask when loading fails
 * before any graph object was obtained.
 */
package co.fensanor.sheetviewer;

import android.widget.Toast;

class CorruptedDataToast implements Runnable {
	final SheetGraphLoadTask owner;
	
	CorruptedDataToast(SheetGraphLoadTask owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		Toast.makeText(owner.activity,
				"This data is corrupted.",
				Toast.LENGTH_LONG).show();
	}

}
