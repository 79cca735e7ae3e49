package co.fensanor.sheetviewer;

import co.fensanor.mg.shapes.TextItem;
import co.fensanor.mg.ui.tools.cut.TextEditListener;

/**
 * Once editing finishes, places the edited item as an image or a text piece, according to the flag
 * from onEditText.
 */
class ShapeChosenListener implements TextEditListener {
	private final boolean isImage;
	final ViewerCallbacks owner;
	
	ShapeChosenListener(ViewerCallbacks owner, boolean isImage) {
		this.owner = owner;
		this.isImage = isImage;
	}

	@Override
	public void onFinishedEditing(TextItem item, boolean isNew) {
		owner.activity.sheet_graph_view_.placePiece(item, isNew, isImage);
		owner.activity.postUpdate();
	}
}
