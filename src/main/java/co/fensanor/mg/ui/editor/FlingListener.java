/*
 * Drives a view pan through a spring animation's callbacks for a SheetGestureListener, reading and
 * writing that listener's fields and its view's fields directly. onTick turns the animation
 * position into a scroll offset measured from scrollStartX/Y. Once the offset passes the model's
 * default sheet size, onTick moves it into viewBounds, so the offset stays small. onFinished
 * settles whatever offset is left, then either animates to the saved bounds or snaps onto a centre
 * sheet. Both callbacks need view.flingAnimation to be set, and onFinished leaves it null.
 */
package co.fensanor.mg.ui.editor;

import co.fensanor.mg.ui.SpringAnimationCallback;
import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.SheetNode;

class FlingListener implements SpringAnimationCallback {
	final SheetGestureListener owner;
	
	FlingListener( SheetGestureListener _owner ) {
		owner = _owner;
	}
	
	/**
	 * Ends a pan. The leftover scroll offset is folded into viewBounds and clamped to the graph.
	 * Then the view either animates to the target (when relayout() returns 0) or snaps onto a
	 * sheet.
	 */
	@Override
	public void onFinished() {
		owner.panning = false;
		
		owner.tempPoint.copyFrom( owner.view.viewBounds.bounds );
		// The offset is converted to model units and subtracted, the same sign onTick uses when it
		// moves the bounds.
		owner.tempPoint.coords[0] -= owner.view.unitConverter.toScale(owner.view.scrollX);
		owner.tempPoint.coords[1] -= owner.view.unitConverter.toScale(owner.view.scrollY);
		owner.view.viewBounds.setPositionFromSheet( owner.tempPoint, owner.view.sheetGraph );
		// Reset once folded in, so the same offset is not counted a second time.
		owner.view.resetScrollOffset();
		
		if( owner.view.relayout() == 0 ) {
			// The offset is read before flingAnimation is cleared; in the other order this line
			// would dereference null.
			Vector2 disp = new Vector2( owner.view.flingAnimation.velocity );	
			// abs makes both axes positive before the unit conversion; the result serves as the
			// speed of the following animation or snap.
			disp.abs();
			owner.view.unitConverter.applyTo( disp );
			owner.view.flingAnimation = null;
					
			owner.view.animateViewTo( owner.view.viewBounds.getSavedBounds(), disp, false );
		} else {
			// A selected sheet that is no longer visible loses its selection, and so does its
			// piece.
			if( owner.view.hasSelectedSheet() ) {
				if( !owner.view.isSheetVisible( owner.view.getSelectedSheet() ) ) {
					owner.view.setSelectedSheet(null);		// De-select when the previously selected sheet is now outside the screen
					owner.view.setSelectedPiece(null);
				}
			}
			
			Vector2 disp = new Vector2( owner.view.flingAnimation.velocity );	
			disp.abs();
			owner.view.unitConverter.applyTo( disp );
			owner.view.flingAnimation = null;
			
			if( owner.view.drawSheets ) {			// snap the view onto the sheet at the center
				// flingAxis 0 snaps horizontally, 1 vertically and 2 to the center sheet. Any
				// other value only redraws.
				switch( owner.flingAxis ) {
				case 0:
				{
					SheetNode sht = owner.view.getHCenterSheet();
					if( sht != null ) {
						// The two booleans differ by axis: the horizontal case passes false, true,
						// the vertical case true, false, and the centre case false, false.
						owner.view.scrollSheetIntoViewAt( sht, disp.length(), false, true );
					} else {
						owner.view.invalidate();
					}
				}
				
				break;
				
				case 1:
				{
					SheetNode sht = owner.view.getVCenterSheet();
					if( sht != null ) {
						owner.view.scrollSheetIntoViewAt( sht, disp.length(), true, false );
					} else {
						owner.view.invalidate();
					}
				}
				
				break;
				
				case 2:
				{
					SheetNode sht = owner.view.getCenterSheet();
					if( sht != null ) {
						owner.view.scrollSheetIntoViewAt( sht, disp.length(), false, false );
					} else {
						owner.view.invalidate();
					}
				}
				
				break;
				
				default:
					owner.view.invalidate();
					break;
				}
			} else {
				owner.view.invalidate();
			}
		}
	}
	
	@Override
	public void onTick() {
		// Measured from scrollStartX/Y, which moves each time the offset is folded into viewBounds
		// below.
		owner.view.scrollX = (float)owner.view.flingAnimation.position.coords[0] - owner.scrollStartX;
		owner.view.scrollY = (float)owner.view.flingAnimation.position.coords[1] - owner.scrollStartY;
		// Axis 0 locks vertical scrolling and axis 1 locks horizontal scrolling.
		if( owner.flingAxis == 0 ) {
			owner.view.scrollY = 0;
		} else if( owner.flingAxis == 1 ) {
			owner.view.scrollX = 0;
		}
		
		double scrollX = owner.view.unitConverter.toScale(owner.view.scrollX);
		double scrollY = owner.view.unitConverter.toScale(owner.view.scrollY);
		Point drag_thld = owner.view.sheetGraph.getModel().getDefaultSize();
		
		// Once the offset reaches the threshold on either axis, it moves into viewBounds and the
		// scroll origin restarts at the current position. With a threshold of 10, an offset of 12
		// shifts the bounds by -12 and resets the offset to 0.
		if( (Math.abs(scrollX) >= drag_thld.x) || (Math.abs(scrollY) >= drag_thld.y) ) {
			owner.view.viewBounds.move( -scrollX, -scrollY );
			owner.view.resetScrollOffset();
			// The scroll origin restarts at the animation's current position, so the next tick's
			// offset starts from zero.
			owner.scrollStartX = (float)owner.view.flingAnimation.position.coords[0];
			owner.scrollStartY = (float)owner.view.flingAnimation.position.coords[1];
			
			// The bounds are saved only when relayoutSheets reports a positive count; onFinished
			// later animates back to these saved bounds.
			if( owner.view.relayoutSheets(false) > 0 ) {
				owner.view.viewBounds.saveBounds();
			}
		}
		
		owner.view.invalidate();
	}
}
