package co.fensanor.sheetviewer;

import co.fensanor.mg.shapes.TextItem;
import co.fensanor.mg.ui.tools.cut.TextEditListener;

/**
 * Once editing finishes, places the edited item as a new text piece or stores the edited one,
 * according to the flag from onEditText.
 */
class ShapeChosenListener implements TextEditListener {
	private final boolean isNew;
	final ViewerCallbacks owner;
	
	ShapeChosenListener(ViewerCallbacks owner, boolean isNew) {
		this.owner = owner;
		this.isNew = isNew;
	}

	@Override
	public void onFinishedEditing(TextItem item, boolean textChanged) {
		owner.activity.sheet_graph_view_.placePiece(item, textChanged, isNew);
		owner.activity.postUpdate();
	}
}
