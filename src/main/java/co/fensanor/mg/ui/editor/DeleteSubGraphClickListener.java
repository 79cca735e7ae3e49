/*
 * Connects a dialog to the editor view: the listener keeps the SheetGraphView it was built with
 * and forwards each click to that view's subgraph deletion.
 */
package co.fensanor.mg.ui.editor;

import android.content.DialogInterface;

class DeleteSubGraphClickListener implements DialogInterface.OnClickListener {
	final SheetGraphView sheetView;
	
	DeleteSubGraphClickListener(SheetGraphView sheetView) {
		this.sheetView = sheetView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Deletes the selected subgraph whichever dialog button was pressed.
		sheetView.deleteSelectedSubGraph();
	}
}
