package co.fensanor.mg.ui.editor;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final SheetGraphView sheetView;
	
	DismissClickListener(SheetGraphView sheetView) {
		this.sheetView = sheetView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Deletes the selected subgraph whichever dialog button was pressed.
		sheetView.deleteSelectedSubGraph();
	}
}
