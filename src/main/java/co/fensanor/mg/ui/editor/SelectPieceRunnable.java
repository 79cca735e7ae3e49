/*
 * Selects a piece in the owner's sheet view only if its sheet is still the selected one, then
 * redraws the view in either case.
 */
package co.fensanor.mg.ui.editor;

import co.fensanor.mg.shapes.ImagePiece;
import co.fensanor.mg.layout.SheetNode;

class SelectPieceRunnable implements Runnable {
	final RefreshWorker owner;
	private final SheetNode sheet;
	private final ImagePiece piece;
	
	SelectPieceRunnable( RefreshWorker owner, SheetNode sheet, ImagePiece piece ) {
		this.owner = owner;
		
		this.sheet = sheet;
		this.piece = piece;
	}
	
	@Override
	public void run() {
		// Reference comparison: if the selection moved to another sheet meanwhile, the piece is
		// not selected.
		if( owner.owner.sheetView.getSelectedSheet() == sheet ) {
			owner.owner.sheetView.setSelectedPiece( piece );
		}
		owner.owner.sheetView.invalidate();
	}
}
