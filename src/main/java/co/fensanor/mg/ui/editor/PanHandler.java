package co.fensanor.mg.ui.editor;

import co.fensanor.mg.ui.PointAnimationCallback;
import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Vector2;

class PanHandler implements PointAnimationCallback {
	final SheetGraphView sheetView;
	private final boolean flipping;
	
	PanHandler(SheetGraphView view, boolean flipping) {
		sheetView = view;
		this.flipping = flipping;
	} 

	/**
	 * Moves the view bounds onto the animated position and relayouts. When flipping and the relayout
	 * returns 0, the scroll direction is reversed and the view is animated back to its home point.
	 */
	@Override
	public void onFinished() {
		Vector2 oldViewCenter = sheetView.viewBounds.getSavedBounds();
		// The offset from the view center to the animated point, negated; it is converted to
		// screen units for the scroll offset.
		double oldSceneHalfBoxWidth = sheetView.scrollAnimation.position.coords[0] - oldViewCenter.coords[0];
		double oldSceneHalfBoxHeight = sheetView.scrollAnimation.position.coords[1] - oldViewCenter.coords[1];
		
		double deltaX = -oldSceneHalfBoxWidth;
		double deltaY = -oldSceneHalfBoxHeight;
		
		sheetView.scrollX = (float)sheetView.unitConverter.toPixels(deltaX);
		sheetView.scrollY = (float)sheetView.unitConverter.toPixels(deltaY);

		// Moves the bounds by the full offset, so the view center lands on the animated point and
		// the scroll offset can be cleared.
		sheetView.viewBounds.move(-deltaX, -deltaY);
		sheetView.resetScrollOffset();

		int result = sheetView.relayout();
		
		// A relayout result of 0 while flipping reverses the direction and animates back home
		// instead of ending the scroll.
		if (flipping && result == 0) {
			sheetView.scrollDirection *= -1;
			
			if (sheetView.isInsertMode()) {		
				// In insert mode, the inserted subgraph is moved by the same vector the view is
				// about to travel, from where it is back to home (the saved position).
				Vector2.difference(sheetView.pinchVector, sheetView.viewBounds.getSavedBounds(), sheetView.viewBounds.getBounds());		
				sheetView.moveInsertedSubGraph(sheetView.pinchVector);
			}
			
			sheetView.animateViewTo(sheetView.viewBounds.getSavedBounds(),
					new Vector2(sheetView.unitConverter.toScale(3d), sheetView.unitConverter.toScale(3d)), false);
		} else {
			// Drop the selection if the selected sheet is no longer visible.
			if (sheetView.hasSelectedSheet() && !sheetView.isSheetVisible(sheetView.getSelectedSheet())) {
				sheetView.setSelectedSheet(null);
				sheetView.setSelectedPiece(null);
			} 
			
			// Ends the scroll; onTick reads scrollAnimation.current, so it must not run after
			// this.
			sheetView.scrollAnimation = null;
			sheetView.invalidate();
		}
	}

	/**
	 * Updates the scroll offset on every step and moves the view bounds once the shift
	 * reaches the layout's step size.
	 */
	@Override
	public void onTick() {
		// The offset is recomputed from the current view center on every tick, because the bounds
		// may have moved on an earlier tick.
		Vector2 viewCenter = sheetView.viewBounds.getSavedBounds();
		double sceneHalfBoxWidth = sheetView.scrollAnimation.position.coords[0] - viewCenter.coords[0];
		double sceneHalfBoxHeight = sheetView.scrollAnimation.position.coords[1] - viewCenter.coords[1];
		
		double deltaX = -sceneHalfBoxWidth;
		double deltaY = -sceneHalfBoxHeight;
		
		sheetView.scrollX = (float)sheetView.unitConverter.toPixels(deltaX);
		sheetView.scrollY = (float)sheetView.unitConverter.toPixels(deltaY);
		
		// We reposition only when it will do an actual difference.
		Point respawnLimit = sheetView.sheetGraph.getModel().getDefaultSize();
		// With a step of 100 on x, a shift of 60 only moves the scroll offset, while 120 moves the
		// bounds and relayouts the sheets.
		if (Math.abs(deltaX) >= respawnLimit.x || Math.abs(deltaY) >= respawnLimit.y) {
			sheetView.viewBounds.move(-deltaX, -deltaY);
			sheetView.resetScrollOffset();
			sheetView.relayoutSheets(false);
		}
		
		sheetView.invalidate();
	}
}
