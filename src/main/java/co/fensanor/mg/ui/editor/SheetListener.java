package co.fensanor.mg.ui.editor;

import co.fensanor.mg.shapes.TextItem;

/**
 * Each method receives the state of one sheet event. The sized, text and picture callbacks also
 * carry the view.
 */
public interface SheetListener {
	void onSheetSized(SheetGraphView sheetView, int oldW, int oldH, int w, int h);
	void onEditText(SheetGraphView sheetView, TextItem item, boolean isNew, float x, float y, float width, float height);
	void onTakePhoto();
	void onBackgroundLongPress();
	void onChoosePicture(SheetGraphView sheetView, float x, float y, float width, float height);
	void onPieceSelectionChanged();
	void onToggleSheetTools();
	
	void onPieceLongPress();	
}
