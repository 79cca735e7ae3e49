package co.fensanor.mg.ui.editor;

import co.fensanor.mg.shapes.TextItem;

/**
 * Each method receives the state of one sheet event. The sized and panned callbacks also carry the
 * view.
 */
public interface SheetListener {
	void onSheetSized(SheetGraphView sheetView, int oldW, int oldH, int w, int h);
	void onSheetRendered(SheetGraphView sheetView, TextItem title, boolean opening, float fromZoom, float towardsZoom, float aHalfBoxWidth, float aHalfBoxHeight);
	void onSheetOpened();
	void onSheetClosed();
	void onSheetPanned(SheetGraphView sheetView, float sx, float sy, float ex, float ey);
	void onSheetSelected();
	void onSheetDismissed();
	
	void onSheetRefreshed();	
}
