/*
 * Shows a long toast naming the graph by its label, posted by SheetGraphLoadTask when loading
 * fails after the graph object was obtained.
 */
package co.fensanor.sheetviewer;

import android.widget.Toast;

class CorruptedTitleToast implements Runnable {
	final SheetGraphLoadTask owner;
	
	CorruptedTitleToast(SheetGraphLoadTask owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		// Reads owner.sheetGraph, so it is only posted when that field is non-null.
		Toast.makeText(owner.activity,
				"\"" + owner.sheetGraph.getLabel()
				+ "\" is corrupted.", Toast.LENGTH_LONG).show();
	}

}
