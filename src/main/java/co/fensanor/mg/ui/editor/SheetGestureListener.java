/*
 * Turns GestureDetector callbacks on the sheet graph into changes of SheetGraphView state:
 * selection, panning, flinging, dragging a pressed sheet or a moving piece, insert-mode slots, sub
 * graph roots and the radial guide. Every callback reads and writes fields and methods of the one
 * view passed to the constructor, and all of them reuse a single scratch Vector2 for coordinate
 * conversions. The branches turn on three view flags: pasteResolved (false while a pasted piece is
 * being placed), drawSheets (sheet view versus graph layout) and isInsertMode. A gesture normally
 * runs onDown, then onScroll or onFling, then endGesture, which commits or cancels what the drag
 * started. Pinches go through handleTwoFingerDown and handleScale before endGesture applies the
 * final scale.
 */
package co.fensanor.mg.ui.editor;

import android.view.GestureDetector;
import android.view.MotionEvent;

import co.fensanor.mg.ui.SpringAnimation;
import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Rect2;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.LayoutSlot;
import co.fensanor.mg.layout.SheetNode;
import co.fensanor.mg.shapes.Layer;
import co.fensanor.mg.shapes.TextItem;

import java.util.List;

/**
 * Handles touch gestures on the sheet graph: taps, double taps, long presses, scrolls, flings and pinch zooms.
 * */
public class SheetGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener{

    /**
     * The view whose state every callback reads and changes; this listener holds no sheet data of
     * its own.
     */
    SheetGraphView view;

    /**
     * Set in onDown when the press grabs the moving piece or a pressed sheet; onScroll,
     * handleScale and endGesture take their drag branches while it is true, and endGesture clears
     * it only when no fling animation is running.
     */
    public boolean dragging;
    /**
     * panning is set by the first non-drag onScroll; rotating is set by handleScale once a
     * two-sheet twist passes its tilt limit and is cleared at the end of every endGesture;
     * skipNextTap is set by onSingleTapUp after a guide action so the following
     * onSingleTapConfirmed or onDoubleTap is ignored once.
     */
    boolean panning, rotating, skipNextTap;
    /**
     * Shared scratch vector that every method overwrites. selectSheet reads it for findLinkAt, so
     * callers must have just set it to the tap point in graph units.
     */
    Vector2 tempPoint;

    /**
     * Axis lock for the current pan: 0 horizontal only, 1 vertical only, 2 free. Chosen at the
     * start of each pan in onScroll and reused by onFling.
     */
    int flingAxis = 0;
    /**
     * Screen pixel the current pan offset is measured from; onScroll moves it to the finger each
     * time the pan is folded into the view bounds.
     */
    float scrollStartX, scrollStartY;

    public SheetGestureListener(SheetGraphView view){
        this.view = view;
        tempPoint = new Vector2();
        panning = dragging = skipNextTap = rotating = false;
    }

    /**
     * Returns the first slot, in list order, that isHandleHit accepts, or null. The caller must
     * already have shifted the screen point into the slots' space. Outside insert mode the
     * tolerance is 1.5 slot thicknesses across and no overhang along the slot; insert mode widens
     * it to 4 thicknesses and half the slot length of overhang.
     */
    private LayoutSlot findHandleAt(List<LayoutSlot> slots, float screenX, float screenY){
        float stub_depth = 1.5f;
        float stub_length = 0;

        if(view.isInsertMode()){
            stub_depth = 4.0f;      //wider for insert mode
            stub_length = 0.5f;
        }
        // First match wins, so where tolerance zones of two slots overlap, the earlier slot in the
        // list takes the touch.
        for(LayoutSlot slot : slots){
            if(this.isHandleHit(slot, screenX, screenY, stub_depth, stub_length))
                return slot;
        }
        return null;
    }

    /**
     * Null-tolerant wrapper: a missing sheet means no piece, without calling findLinkAt.
     */
    private Layer pieceOnSheet(SheetNode node, Vector2 point){
        if(node != null)
            return node.findLinkAt(point, view.unitConverter);
        else
            return null;
    }

    /**
     * Coordinates are screen pixels; callers convert a sheet's graph-unit centre with
     * graphToPixelX and graphToPixelY first.
     */
    private void showGuideAt(float x, float y){
        view.guide.start(x, y);
        view.invalidate();
    }

    /**
     * Returns true when a sheet was selected or an earlier selection was cleared, and false only
     * when node is null and nothing was selected; the piece selection is cleared in that case too.
     * For a non-null node the result is always true.
     */
    private boolean selectSheet(SheetNode node, boolean animate){
        boolean change = false;
        if(node != null) {
            view.setSelectedSheet(node);
            // The piece is looked up at tempPoint, so the caller must set tempPoint to the tap
            // point in graph units before calling.
            view.setSelectedPiece(view.getSelectedSheet().findLinkAt(tempPoint, view.unitConverter));

            // Animated selection goes through bringSheetIntoView. Otherwise the sheet is moved and the
            // layout rebuilt at once.
            if (animate)
                view.bringSheetIntoView(view.getSelectedSheet(), false, false);
            else{
                view.moveSheetTo(view.getSelectedSheet(), 0, 0);
                view.relayout();
            }

            change = true;
        }
        else if(view.getSelectedSheet() != null) {
            view.setSelectedSheet(null);
            view.setSelectedPiece(null);
            change = true;
        }
        else{   //clear selections anyway
            view.setSelectedSheet(null);
            view.setSelectedPiece(null);
        }
        return change;
    }

    /**
     * Hit test in the coordinate space of insertSlots. For orientation 1, x may fall outside [left,
     * right] by at most width*stub_length, and |y - centre| must be at most height*stub_depth.
     * Orientation -1 swaps the axes. Any other orientation skips both tests and counts as a hit.
     */
    private boolean isHandleHit(LayoutSlot slot, float screenX, float screenY, float stub_depth, float stub_length){
        if(slot.orientation == 1) {
            double offx;
            if(screenX < slot.left)
                offx = slot.left - screenX;
            else if(screenX > slot.right)
                offx = screenX - slot.right;
            else
                offx = 0;

            // A zero stub_length allows no overhang, so the point must lie between left and right.
            float shorter = (slot.right - slot.left) * stub_length;
            if(offx > shorter) return false;

            float c = (slot.bottom + slot.top) * 0.5f;

            float offy = screenY - c;
            if(offy < 0) offy = -offy;

            float shorter2 = (slot.bottom - slot.top) * stub_depth;
            if(offy > shorter2) return false;
        }
        else if(slot.orientation == -1) {
            // Same test with the axes swapped: the overhang is measured along y against the slot's
            // height, and the distance from the centre along x against its width.
            double offy;
            if (screenY < slot.top)
                offy = slot.top - screenY;
            else if (screenY > slot.bottom)
                offy = screenY - slot.bottom;
            else
                offy = 0;

            float shorter = (slot.bottom - slot.top) * stub_length;
            if (offy > shorter) return false;

            float c = (slot.right + slot.left) * 0.5f;

            float offx = screenX - c;
            if (offx < 0) offx = -offx;

            float shorter2 = (slot.right - slot.left) * stub_depth;
            if (offx > shorter2) return false;
        }
        return true;
    }

    /**
     * True only when a sheet and a piece are both selected and the piece under the point on that
     * sheet is the same object as the selected piece.
     */
    private boolean isSelectedPieceAt(Vector2 point){
        if(view.hasSelectedSheet()){
            Layer link = view.getSelectedSheet().findLinkAt(point, view.unitConverter);
            if(view.hasSelectedPiece() && link == view.getSelectedPiece())
                return true;
        }
        return false;
    }

    /**
     * Replaces the piece selection with whatever lies under the point on the selected sheet, and
     * clears it when there is no selected sheet. Returns true only when a piece was found.
     * relayout runs only for a found piece with animate false; with animate true the caller
     * handles the redraw.
     */
    private boolean selectPieceAt(Vector2 point, boolean animate){
        boolean success = false;
        if(view.hasSelectedSheet()) {
            view.setSelectedPiece(pieceOnSheet(view.getSelectedSheet(), point));
            success = view.getSelectedPiece() != null;
            if(success && !animate)
                view.relayout();
        }
        else
            view.setSelectedPiece(null);
        return success;
    }

    /**
     * Finds the sheet under a point within the sub graph selected for insert mode.
     */
    private SheetNode findSheetForInsert(Vector2 point){
        return view.sheetGraph.findMatch(point, view.getSelectedSubGraphRootForSheetInsertMode(), SheetNode.flagSelected);
    }

    /**
     * Returns the sheet findFirst reports at the point. With skipHidden, a hidden sheet there
     * gives null; the lookup does not move on to another sheet.
     */
    private SheetNode findSheetAt(Vector2 point, boolean skipHidden){
        SheetNode node = view.sheetGraph.findFirst(point);
        if(skipHidden && node != null && (node.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden)
            return null;
        return node;
    }

    /**
     * Moves dragOrigin so the moving piece sits centred on the selected sheet, unless the piece is
     * already over the selected sheet and the sheet did not change. Example: a sheet at (10, 20)
     * of size 100 by 60 and a piece of 40 by 20 give an origin of (40, 40). Requires a selected
     * sheet and a non-null movingPiece, which the caller checks.
     */
    private void centerOnSheet(Vector2 point, boolean differentSheet){
        SheetNode node = view.getSelectedSheet();
        if(!view.isPieceOverSelected() || differentSheet){
            //Place piece in center of sheet
            view.dragOrigin.copyFrom(node.location.getText());
            view.dragOrigin.translate((node.getSize().x - view.movingPiece.getSize().x) * 0.5,
                    (node.getSize().y - view.movingPiece.getSize().y) * 0.5);
        }
    }

    /**
     * Live pinch update. Without a drag it only stores scale in zoomScale for drawing; endGesture
     * later applies it with zoomAround. During a drag, the target depends on the mode: the moving
     * piece's stretch while pasting, and in graph layout either a twist of two pinned sheets or a
     * zoom.
     */
    public void handleScale(float scale, Vector2 focalPoint, double offset, double tilt){

        if(dragging){
            // Mid-paste the pinch resizes the moving piece instead of the view.
            if(!view.pasteResolved){
                // Mid-paste the pinch stretches the moving piece instead of zooming the view;
                // applyStretch in endGesture makes it permanent.
                view.hasPendingChange = true;
                view.movingPiece.setStretch(scale, offset);
                view.invalidate();
            }
            else if(!view.drawSheets){
                // With two pinned sheets and scale inside 0.8 to 1.2, the pinch is read as a twist
                // and zoomScale stays 1. A tilt above pi/32 enters rotation; above pi/8 the
                // rotation is reset, any sub graph is cancelled and the two sheets are merged.
                if(scale <= 1.2 && scale >= 0.8 && view.pinnedSheets[0] != null && view.pinnedSheets[1] != null){
                    if(Math.abs(tilt) > Math.PI/32){
                        view.zoomScale = 1;
                        rotating = true;
                        if(Math.abs(tilt) > Math.PI/8){
                            view.zoomScale = 1;
                            view.resetRotation();
                            view.cancelSubGraph(false);
                            view.sheetGraph.mergeNodes(view.pinnedSheets[0], view.pinnedSheets[1]);
                        }
                    }
                    else
                        view.zoomScale = 1;

                    view.invalidate();
                }
                else if(!rotating){
                    // Scale leaving the 0.8 to 1.2 band releases the pins, so the pinch becomes a
                    // zoom. Once rotating is set, zooming is refused for the rest of the gesture.
                    if(view.pinnedSheets[0] != null && view.pinnedSheets[1] != null && (scale > 1.2 || scale < 0.8))
                        view.pinnedSheets[0] = view.pinnedSheets[1] = null;

                    if(view.pinnedSheets[0] == null && view.pinnedSheets[1] == null){
                        view.zoomScale = scale;
                        view.invalidate();
                    }
                }
            }
        }
        else{
            // Not dragging: the pinch only previews the zoom.
            view.zoomScale = scale;
            view.invalidate();
        }
    }

    /**
     * Acts only in graph layout while a pressed sheet is dragged outside insert mode. If the first
     * two pointers land on two different visible sheets, the pressed sheet is dropped, insert mode
     * is cleared and both sheets are pinned so handleScale can twist them.
     */
    public void handleTwoFingerDown(MotionEvent event){
        if(view.drawSheets || !dragging || view.isInsertMode())
            return;

        // getX and getY take the index of a pointer in the event, not its id.
        int fingerOne = 0;
        int fingerTwo = 1;

        // Pointer positions are converted to graph units before the sheet lookup.
        tempPoint.set(view.pixelToGraphX(event.getX(fingerOne)), view.pixelToGraphY(event.getY(fingerOne)));
        SheetNode sheet = findSheetAt(tempPoint, true);

        if(sheet != null){
            tempPoint.set(view.pixelToGraphX(event.getX(fingerTwo)), view.pixelToGraphY(event.getY(fingerTwo)));
            SheetNode sheet2 = findSheetAt(tempPoint, true);

            // Nothing is pinned when the second finger is on empty space or on the same sheet as
            // the first.
            if(sheet2 != null && sheet != sheet2){
                view.dropPressedSheet();
                view.cancelInsertMode();
                view.resetInsertMode();
                view.pinnedSheets[0] = sheet;
                view.pinnedSheets[1] = sheet2;
                view.invalidate();
            }
        }
    }

    /**
     * Finishes a gesture. scale and offset are the final pinch values, with scale 1 meaning no
     * pinch. It commits the drag, zoom or pan the gesture built up, clears press and hover
     * feedback, and redraws once at the end if anything changed.
     */
    public void endGesture(MotionEvent event, float scale, Vector2 focalPoint, double offset){
        boolean needsRedraw = false;

        // pendingSheet is the press feedback set by onDown in sheet view; it only lasts for the
        // gesture.
        if(view.pendingSheet != null){
            view.pendingSheet = null;
            needsRedraw = true;
        }

        if(view.guide.getSelected() != -1) {
            view.guide.setSelected(-1);
            needsRedraw = true;
        }

        if(dragging) {

            if(!view.pasteResolved){
                // A pinch during paste makes the stretch permanent, and dragOrigin is shifted by
                // the change in the piece's bitmap origin. If applyStretch throws, the dragOrigin
                // adjustment is skipped.
                if(scale != 1){
                    try {
                        tempPoint.copyFrom(view.movingPiece.getBitmapOrigin());
                        view.movingPiece.applyStretch(scale, offset, view.unitConverter, view.colorSet, view.sheetGraph.getModel().getDefaultSize(), view.bitmapCache, view.getContext());
                        Vector2.difference(tempPoint, view.movingPiece.getBitmapOrigin(), tempPoint);
                        Vector2.difference(view.dragOrigin, view.dragOrigin, tempPoint);
                    }
                    catch (Exception e){}
                }
                else {
                    // Without a pinch the drop picks the visible sheet under the finger. When
                    // there is none, selectSheetAtMovingPiece chooses from the piece's position,
                    // unless the piece already sits over the selected sheet.
                    tempPoint.set(view.pixelToGraphX(event.getX()), view.pixelToGraphY(event.getY()));
                    SheetNode sheet = this.findSheetAt(tempPoint, true);
                    if(sheet == null){
                        if(view.getSelectedSheet() != null){
                            if(!view.isPieceOverSelected() ){
                                view.selectSheetAtMovingPiece();
                            }
                        }
                        else
                            view.selectSheetAtMovingPiece();
                    }
                    else
                        view.setSelectedSheet(sheet);
                }
                needsRedraw = true;
            }
            else if (!view.drawSheets) {

                // A pinch in graph layout with no pins and no rotation becomes a real zoom about
                // the focal point. The drag is dropped, insert mode ends and the bitmap cache is
                // cleared before relaying out. needsRedraw is reset here, but the closing block
                // sets it again when no fling is running, because drawSheets is false on this
                // branch.
                if (scale != 1 && !rotating && (view.pinnedSheets[0] == null && view.pinnedSheets[1] == null)) {
                    tempPoint.set(view.pixelToGraphX(focalPoint.coords[0]), view.pixelToGraphY(focalPoint.coords[1]));
                    view.resetZoom();
                    view.zoomAround(scale, tempPoint);

                    view.dropPressedSheet();

                    view.cancelInsertMode();
                    view.resetInsertMode();
                    view.bitmapCache.clear();
                    view.layoutSheets(true, true);
                    needsRedraw = false;
                }
                else if(!view.isInsertMode()){
                    if(view.dropPressedSheet()){

                        if(view.isPastingGraph)
                            view.updatePastedGraph();

                        view.relayout();
                    }
                    view.resetInsertMode();
                    needsRedraw = true;
                }
                else{
                    // In insert mode, pasting onto the hovered slot is tried first and committing
                    // the insert second. Either success ends a sub graph or paste in progress;
                    // when both fail, insert mode is cancelled.
                    if(view.pasteSubGraph(view.hoverSlot)){
                        if((view.subGraphRoot != null) || view.isPastingGraph)
                            view.cancelSubGraph(false);
                    }
                    else if(view.commitInsertMode()){
                        if((view.subGraphRoot != null) || view.isPastingGraph)
                            view.cancelSubGraph(false);
                    }
                    else
                        view.cancelInsertMode();

                    view.resetInsertMode();
                    view.relayout();
                    needsRedraw = true;
                }
                // Pins never outlive a layout-mode drag.
                view.pinnedSheets[0] = view.pinnedSheets[1] = null;
            }
        }
        else {
            // Not dragging: a finished pinch applies the zoom about the focal point in graph units
            // and drops bitmaps cached at the old scale.
            if (scale != 1) {
                tempPoint.set(view.pixelToGraphX(focalPoint.coords[0]), view.pixelToGraphY(focalPoint.coords[1]));
                view.resetZoom();
                view.zoomAround(scale, tempPoint);

                view.bitmapCache.clear();
                view.layoutSheets(true, true);
                needsRedraw = true;
            }
            else if (panning) {
                // A finished pan folds the pixel scroll offset, converted with toScale, into the
                // view bounds and zeroes the offset. This is skipped while a fling runs, because
                // the fling carries on the motion.
                if(view.flingAnimation == null){

                    tempPoint.copyFrom(view.viewBounds.bounds);
                    tempPoint.coords[0] -= view.unitConverter.toScale(view.scrollX);
                    tempPoint.coords[1] -= view.unitConverter.toScale(view.scrollY);

                    view.viewBounds.setPosition(tempPoint);
                    view.resetScrollOffset();

                    // When relayout returns 0, the view animates back to the last position that
                    // showed sheets instead of redrawing directly.
                    if (view.relayout() == 0) {
                        view.animateViewTo(view.viewBounds.getSavedBounds(), new Vector2(view.unitConverter.toScale(3), view.unitConverter.toScale(3)), false);
                    } else {
                        // A selected sheet that the pan moved off screen is deselected together
                        // with its piece.
                        if (view.hasSelectedSheet() && !view.isSheetVisible(view.getSelectedSheet())) {
                            view.setSelectedSheet(null);
                            view.setSelectedPiece(null);
                        }
                        needsRedraw = true;
                    }
                }
            }
        }

        if(view.hoverSlot != null){
            view.hoverSlot = null;
            needsRedraw = true;
        }

        if(view.highlightedSheet != null){
            view.highlightedSheet = null;
            needsRedraw = true;
        }
        // Cleared every time so a twist never carries over into the next gesture.
        rotating = false;

        // While a fling runs, dragging and panning stay set, so isActive keeps reporting true.
        if(view.flingAnimation == null){
            panning = dragging = false;
            if(!view.drawSheets)
                needsRedraw = true;
        }

        if(needsRedraw)
            view.invalidate();
    }

    /**
     * Non-short-circuit OR of two booleans; the result is the same as with ||.
     */
    public boolean isActive(){
        return panning | dragging;
    }

    /**
     * Sheet view only, with no moving piece: selects the visible sheet under the tap without
     * animation, then either recentres or scrolls to it depending on isPanning. A tap on empty
     * space recentres. A tap flagged by skipNextTap only clears the flag.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event){
        //Just enter sheets
        if(skipNextTap)
            skipNextTap = false;
        else {
            if(view.drawSheets && view.movingPiece == null) {
                tempPoint.set(view.pixelToGraphX(event.getX()), view.pixelToGraphY(event.getY()));
                SheetNode sheet = this.findSheetAt(tempPoint, true);
                if(selectSheet(sheet, false)) {
                    if(view.isPanning)
                        view.recenterView();
                    else
                        view.scrollToSheet(view.getSelectedSheet());
                    view.invalidate();
                }
                else {
                    view.recenterView();
                    view.invalidate();
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event){

        return false;
    }

    /**
     * Runs on every press unless the view is rotating. It first ends a running fling by folding
     * its scroll offset into the view bounds, then decides by mode what the press grabs. It always
     * returns false.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        boolean redraw = true;

        // When the view is rotating, the whole press is ignored, including the reset of dragging
        // and panning.
        if(!view.rotating){
            panning = dragging = false;

            if(view.flingAnimation != null){

                tempPoint.copyFrom(view.viewBounds.bounds);
                tempPoint.coords[0] -= view.unitConverter.toScale(view.scrollX);
                tempPoint.coords[1] -= view.unitConverter.toScale(view.scrollY);

                view.viewBounds.setPosition(tempPoint);
                view.resetScrollOffset();

                view.relayout();
                view.flingAnimation = null;
                view.invalidate();
            }

            float llx = event.getX();
            float lly = event.getY();
            tempPoint.set(view.pixelToGraphX(llx), view.pixelToGraphY(lly));

            // No redraw on this branch: grabbing the piece changes nothing visible until it moves.
            if(!view.pasteResolved) {
                redraw = false;
                // Mid-paste, a press can only grab the moving piece. dragging is set only
                // when isOnMovingPiece accepts the point.
                if (view.movingPiece != null) {
                    if (view.isOnMovingPiece(tempPoint)) {
                        dragging = true;
                        return false;
                    }
                }
            }
            else if(view.drawSheets){
                redraw = false;

                float vx = event.getX();
                float vy = event.getY();

                // The guide is hit-tested in raw screen pixels, unlike the sheets.
                tempPoint.set(vx, vy);

                int whichLink = view.guide.hitTest(tempPoint);
                if(whichLink == -1){      //hide the guide when touching outside it
                    if(view.guide.isVisible()) {
                        redraw = true;
                        view.guide.reset();
                    }
                }
                else{
                    redraw = true;
                    view.guide.setSelected(whichLink);
                }
                if(view.guide.getSelected() == -1){        //make sure we didnt hit guide
                    // Sheets are looked up in graph units.
                    tempPoint.set(view.pixelToGraphX(vx), view.pixelToGraphY(vy));
                    SheetNode sheet = view.sheetAt(tempPoint);
                    if(sheet != null) {
                        // Press feedback only; endGesture clears it.
                        view.pendingSheet = sheet;
                        redraw = true;
                    }
                }
            }
            else{
                //look for a stub first
                float ox = view.scrollX - view.renderer.centerX((int) view.viewWidth);
                // These offsets map screen pixels into insertSlots space: x minus (scrollX minus
                // centreX). Example: centreX 360, scrollX 20 and touch x 100 give 440. A slot is
                // checked first, then a close button, then a sheet.
                float oy = view.scrollY - view.renderer.centerY((int) view.viewHeight);
                LayoutSlot stub = findHandleAt(view.insertSlots, event.getX() - ox, event.getY() - oy);

                if(stub != null)
                    view.hoverSlot = stub;
                else{
                    SheetNode node = view.findCloseButtonAt(tempPoint);
                    if(node != null)
                        view.highlightedSheet = node;
                    else{
                        node = findSheetAt(tempPoint, false);
                        if(node != null){

                            // A sheet press counts only inside a circle at the sheet's centre
                            // whose radius is half its width. For a sheet at (0, 0) of size 100 by
                            // 60, a press at (90, 30) is 40 from the centre and grabs it; a press
                            // at (5, 5) is about 51.5 away and does not.
                            Vector2.difference(tempPoint, tempPoint, node.location.getText());
                            tempPoint.subtract(node.getSize().x * 0.5, node.getSize().y * 0.5);
                            double radius = tempPoint.length();
                            if(radius < node.getSize().x * 0.5){
                                view.setPressedSheet(node);
                                dragging = true;
                            }
                            else
                                redraw = false;
                        }
                        else
                            redraw = false;
                    }
                }
            }
            if (redraw)
                view.invalidate();
        }
        return false;

    }

    /**
     * Ignored while rotating, dragging or while a guide item is selected. The speed threshold
     * scales with view width: 300 pixels per second at 720 wide, 450 at 1080.
     */
    @Override
    public boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float vx,
                           float vy) {

        if(view.rotating || dragging || view.guide.getSelected() != -1)
            return false;

        float threshold = 300 * view.viewWidth / 720;

        // The test follows the axis locked by onScroll; for the free axis, squared speed is
        // compared with the squared threshold.
        if((flingAxis == 0 && Math.abs(vx) <= threshold) ||
                (flingAxis == 1 && Math.abs(vy) <= threshold) ||
                (flingAxis == 2 && (vx * vx + vy * vy) <= (threshold * threshold)))
            return false;

        // The pending scroll offset is folded into the view bounds through setPositionFromSheet
        // before the fling starts from a zero offset.
        tempPoint.copyFrom(view.viewBounds.bounds);
        tempPoint.coords[0] -= view.unitConverter.toScale(view.scrollX);
        tempPoint.coords[1] -= view.unitConverter.toScale(view.scrollY);

        view.viewBounds.setPositionFromSheet(tempPoint, view.sheetGraph);
        view.resetScrollOffset();

        view.relayoutSheets(false);

        scrollStartX = 0;
        scrollStartY = 0;

        // GestureDetector velocities are pixels per second; dividing by 1000 gives pixels per
        // millisecond. The component on the locked-off axis is then zeroed.
        double ex = vx / 1000;
        double ey = vy / 1000;
        switch (flingAxis) {
            case 0:
                ey = 0;
                break;
            case 1:
                ex = 0;
                break;
            default:
                break;
        }


        double magslide = Math.sqrt(ex * ex + ey * ey);
        // Slow flings are raised to a magnitude of 0.8 while faster ones are kept. Example: vx 400
        // on axis 0 gives 0.4, which is doubled to 0.8; vx 2000 gives 2.0, which is kept.
        double normalslide = (magslide <= (0.8)) ? 0.8 / magslide : 1.0;
        ex *= normalslide;
        ey *= normalslide;

        // The acceleration opposes the velocity at 1/500 of it, and the distance is half the
        // speed. Example: speed 0.8 gives acceleration -0.0016 and distance 0.4.
        double ax = -ex / 500;
        double ay = -ey / 500;
        Vector2 a = new Vector2(ax, ay);
        Vector2 v = new Vector2(ex, ey);

        double distance = v.length() / 2.0;
        // A non-null flingAnimation is what makes onDown stop the fling and makes endGesture leave
        // panning set.
        view.flingAnimation = new SpringAnimation(new Vector2(0, 0), v, a,
                distance, new FlingListener(this));
        view.invalidate();

        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        /**
         * Lets you add and remove sheets as a sub graph
         */
        if(view.guide.getSelected() != -1) return;

        // In graph layout the long press toggles sub graph roots. In sheet view with no paste in
        // progress, it opens the guide on a sheet or selects a piece; during a paste it does
        // nothing.
        if(!view.drawSheets) {
            boolean onSheet = false;
            SheetNode n = null;

            tempPoint.set(view.pixelToGraphX(event.getX()), view.pixelToGraphY(event.getY()));
            // Removal takes priority: with a sub graph active, a sheet matched for insert mode is
            // removed as a root. If the removal fails, the code falls through and tries to select
            // the sheet as a root.
            if(view.getSelectedSubGraphRootForSheetInsertMode() != null) {
                n = this.findSheetForInsert(tempPoint);
                if(n != null) onSheet = true;

                if(onSheet) {
                    boolean success = view.removeSubGraphRoot(n);
                    if(success) {
                        view.invalidate();
                        return;
                    }
                }
            }
            n = this.findSheetAt(tempPoint, true);
            if(n != null) {
                boolean success = view.selectSubGraphRoot(n);
                if(success)
                    view.invalidate();
            }
            else
                view.finishActionMode();
        }
        else if(view.pasteResolved){
            tempPoint.set(view.pixelToGraphX(event.getX()), view.pixelToGraphY(event.getY()));
            // sheetAt is tried first, and a sheet it finds gets the guide at its centre. Otherwise
            // the lookup falls back to findSheetAt for piece selection.
            SheetNode sheet = view.sheetAt(tempPoint);

            if(sheet != null){
                if (sheet != view.getSelectedSheet()) view.setSelectedSheet(sheet);

                // The centre is computed in graph units and converted to pixels because the guide
                // works in screen coordinates.
                double midX = sheet.location.text.coords[0] + sheet.getSize().x * 0.5;
                double midY = sheet.location.text.coords[1] + sheet.getSize().y * 0.5;
                showGuideAt((float) view.graphToPixelX(midX), (float) view.graphToPixelY(midY));
            }
            else{
                sheet = findSheetAt(tempPoint, true);
                if(sheet != null){
                    // selectSheet is always true for a non-null sheet, so the listener is told
                    // only when selectPieceAt finds a piece. animate true skips relayout.
                    if(selectSheet(sheet, false) && selectPieceAt(tempPoint, true)){
                        view.invalidate();
                        if(view.viewListener != null)
                            view.viewListener.onPieceLongPress();
                    }
                }
                else if(view.viewListener != null)
                    view.viewListener.onBackgroundLongPress();
            }
        }
    }

    /**
     * distX and distY are the finger movement since the previous call, positive when the finger
     * moves left or up, so their negation is the movement. Drags of the moving piece or of a
     * pressed sheet, and insert-mode drags, return early; anything else pans the view.
     */
    @Override
    public boolean onScroll(MotionEvent event0, MotionEvent event1, float distX,
                            float distY) {

        // Blocked while a scroll animation runs or a guide item is selected. hoverSlot is cleared
        // on every call and set again below only in insert mode.
        if(view.scrollAnimation != null || view.guide.getSelected() != -1) return false;

        view.hoverSlot = null;

        if(!view.rotating) {

            if(dragging) {

                // Mid-paste: the piece's origin follows the finger, converted to graph units.
                if(!view.pasteResolved){
                    tempPoint.set(-distX, -distY);
                    view.unitConverter.applyTo(tempPoint);
                    view.dragOrigin.add(tempPoint);
                    view.hasPendingChange = true;
                    view.invalidate();
                    return false;
                }
                else if(!view.drawSheets) {

                    if (!view.isInsertMode()) {

                        // The pressed sheet follows the finger. Insert mode starts once the total
                        // movement since the press passes the drag threshold.
                        tempPoint.set(-distX, -distY);
                        view.unitConverter.applyTo(tempPoint);
                        view.dragPressedSheet(tempPoint);

                        tempPoint.set(event1.getX() - event0.getX(), event1.getY() - event0.getY());
                        view.unitConverter.applyTo(tempPoint);
                        if(view.isDragBeyondThreshold(tempPoint)){        //Avoid insert mode if its just a slight tremor
                            view.enterInsertMode();
                            view.refreshInsertSlots(); //refresh so we can see the stubs when in insert mode
                        }

                        view.invalidate();
                        return false;
                    }

                    // In insert mode the lifted branch follows the finger in graph units.
                    tempPoint.set(view.pixelToGraphX(event1.getX()), view.pixelToGraphY(event1.getY()));
                    view.moveLiftedBranchTo(tempPoint);

                    boolean autoscroll = false;
                    int dir = 0;      //let invalidate() update the screen if autoscrolling
                    Point sheetSize = view.sheetGraph.getModel().getDefaultSize();

                    // Edge zones are 6% of the view: on a 1200-pixel-high view the top zone is y
                    // below 72. They are checked in the order top, bottom, left, right. Codes are
                    // -3 up, -4 down, -1 left and -2 right. dir stays 0 when scrollDirection
                    // already holds the code, so no new animation starts and the slot hover test
                    // runs instead.
                    if(event1.getY() < view.viewHeight * 0.06f){
                        autoscroll = true;

                        tempPoint.set(0, -sheetSize.y);
                        if(view.scrollDirection != -3)
                            dir = -3;
                    }
                    else if(event1.getY() > view.viewHeight * (1.0f - 0.06f)){
                        autoscroll = true;
                        tempPoint.set(0, sheetSize.y);
                        if(view.scrollDirection != -4)
                            dir = -4;
                    }
                    else if(event1.getX() < view.viewWidth * 0.06f){
                        autoscroll = true;
                        tempPoint.set(-sheetSize.x, 0);
                        if(view.scrollDirection != -1)
                            dir = -1;
                    }
                    else if(event1.getX() > (1.0f - 0.06f) * view.viewWidth){
                        autoscroll = true;
                        tempPoint.set(sheetSize.x, 0);
                        if(view.scrollDirection != -2)
                            dir = -2;
                    }

                    if(autoscroll && dir != 0){
                        view.viewBounds.saveBounds();
                        // The inserted sub graph and the view target both move one default sheet
                        // size in the edge's direction, from the bounds saved just before.
                        view.moveInsertedSubGraph(tempPoint);
                        tempPoint.add(view.viewBounds.getSavedBounds());
                        view.animateViewTo(tempPoint, new Vector2(view.unitConverter.toScale(1), view.unitConverter.toScale(1)), true);
                        return false;
                    }
                    else{
                        //look for a stub
                        float ox = view.scrollX - view.renderer.centerX((int) view.viewWidth);
                        float oy = view.scrollY - view.renderer.centerY((int) view.viewHeight);
                        // Same mapping into slot space as in onDown, using the current finger
                        // position.
                        LayoutSlot stub = findHandleAt(view.insertSlots, event1.getX() - ox, event1.getY() - oy);
                        view.hoverSlot = stub;
                    }

                    view.invalidate();
                    return false;
                }
            }

            // The first move of a pan records the start point and locks the axis from the angle of
            // (|distX|, |distY|): below pi/6 horizontal, above pi/3 vertical, otherwise free. The
            // bounds are saved as the fallback that endGesture animates back to.
            if (!panning) {
                this.panning = true;
                scrollStartX = event0.getX();
                scrollStartY = event0.getY();

                tempPoint.set(Math.abs(distX), Math.abs(distY));
                double angle = tempPoint.angle();
                if (angle < Math.PI / 6)
                    flingAxis = 0;
                else if (angle > Math.PI / 3)
                    flingAxis = 1;
                else
                    flingAxis = 2;

                view.viewBounds.saveBounds();
            }

            // The offset is the total pixel movement since scrollStart; the locked-off axis is
            // forced to 0.
            view.scrollX = event1.getX() - scrollStartX;
            view.scrollY = event1.getY() - scrollStartY;


            if (flingAxis == 0)
                view.scrollY = 0;
            else if (flingAxis == 1)
                view.scrollX = 0;

            double gx = view.unitConverter.toScale(view.scrollX);
            double gy = view.unitConverter.toScale(view.scrollY);

            Point unit = view.sheetGraph.getModel().getDefaultSize();
            // Once the offset reaches one default sheet size on either axis, it moves into the
            // view bounds and scrollStart jumps to the finger, so the pixel offset always stays
            // under one sheet. Example: sheet width 4 and an offset of 4.2 move the bounds by -4.2
            // and reset the offset to 0.
            if (Math.abs(gx) >= unit.x || Math.abs(gy) >= unit.y) {

                view.viewBounds.move(-gx, -gy);
                view.resetScrollOffset();

                scrollStartX = event1.getX();
                scrollStartY = event1.getY();

                // Bounds are saved again only when relayoutSheets reports shifted sheets.
                int shifted = view.relayoutSheets(false);
                if (shifted > 0)
                    view.viewBounds.saveBounds();
            }
            view.invalidate();
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    /**
     * Acts only in sheet view. A tap flagged by skipNextTap only clears the flag.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event){

        if(skipNextTap){
            skipNextTap = false;
            return false;
        }
        if(view.drawSheets){
            // Mid-paste a tap chooses the target sheet with animation, and the moving piece is
            // centred on it.
            if(!view.pasteResolved){
                tempPoint.set(view.pixelToGraphX(event.getX()), view.pixelToGraphY(event.getY()));
                SheetNode sheet = this.findSheetAt(tempPoint, true);
                SheetNode old = view.getSelectedSheet();
                if(selectSheet(sheet, true)){
                    if(view.movingPiece != null && view.getSelectedSheet() != null){
                        centerOnSheet(tempPoint, sheet != old);
                        view.hasPendingChange = true;
                    }

                    view.invalidate();
                }
            }
            else {
                tempPoint.set(view.pixelToGraphX(event.getX()), view.pixelToGraphY(event.getY()));
                SheetNode sheet = view.sheetAt(tempPoint);

                // A sheet found by sheetAt gets the guide at its centre, and the piece selection
                // is cleared.
                if(sheet != null){
                    if (sheet != view.getSelectedSheet()) view.setSelectedSheet(sheet);
                    view.setSelectedPiece(null);

                    double midX = sheet.location.text.coords[0] + sheet.getSize().x * 0.5;
                    double midY = sheet.location.text.coords[1] + sheet.getSize().y * 0.5;
                    showGuideAt((float) view.graphToPixelX(midX), (float) view.graphToPixelY(midY));
                }
                else if(!view.isPointNearPiece(tempPoint) && !view.handleSheetTap(tempPoint)){
                    if(isSelectedPieceAt(tempPoint)){
                        // Only a piece named "text" gets the menu. If the cast or the menu throws,
                        // the exception is printed and the tap is otherwise ignored.
                        if(view.getSelectedPiece().getName().compareTo("text") == 0) {
                            try{
                                view.showPieceMenu((TextItem)view.getSelectedPiece(), false);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    else{
                        if(selectPieceAt(tempPoint, true))
                            view.invalidate();
                        else {
                            SheetNode candidate = view.findSheetByTitleAt(tempPoint);
                            if(candidate != null) {
                                SheetDialogs.showSheetTitleDialog(candidate, view.getContext(), view);
                            }
                            else{
                                sheet = this.findSheetAt(tempPoint, true);
                                // A tap on empty space of the already selected sheet keeps the
                                // selection instead of reselecting it.
                                boolean emptySpotOnSelected = (sheet != null && view.getSelectedSheet() == sheet && this.pieceOnSheet(
                                        view.getSelectedSheet(), tempPoint) == null);

                                if(!emptySpotOnSelected && selectSheet(sheet, true))
                                    view.invalidate();
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * In graph layout, taps insert sheets at slots, delete or unhide sheets, or toggle sub graph
     * roots. In sheet view, a tap up on the open guide runs the chosen item.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event){

        if(!view.drawSheets){
            tempPoint.set(view.pixelToGraphX(event.getX()), view.pixelToGraphY(event.getY()));

            // With no sub graph, a tap on a slot creates a sheet there. The model is notified
            // before relayout, and the new sheet's bounds in graph units are highlighted.
            if(!view.hasSubGraphRoot()){
                float leftx = view.scrollX - view.renderer.centerX((int) view.viewWidth);
                float topy = view.scrollY - view.renderer.centerY((int) view.viewHeight);
                LayoutSlot handle = findHandleAt(view.insertSlots, event.getX() - leftx, event.getY() - topy);
                if(handle != null){

                    //Add sheet back to connect
                    SheetNode node = view.sheetGraph.getModel().createSheetForInsert(handle, view.sheetGraph);
                    view.sheetGraph.notifyModel();
                    view.relayout();

                    if(node != null){
                        Vector2 loc = node.location.text;
                        Point size = node.getSize();
                        view.sheetHighlight.startAnimation(new Rect2(loc.coords[0], loc.coords[1],
                                loc.coords[0] + size.x, loc.coords[1] + size.y));
                        view.invalidate();
                    }
                }
                else{
                    // A close button deletes its sheet. Otherwise a tap on a hidden sheet clears
                    // its hidden bit with keepFlags and sets flagEight.
                    SheetNode node = view.findCloseButtonAt(tempPoint);

                    if(node != null)
                        view.deleteSheet(node);
                    else{
                        node = this.findSheetAt(tempPoint, false);
                        if(node != null && (node.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden) {
                            node.keepFlags(~SheetNode.flagHidden);
                            node.addFlag(SheetNode.flagEight);

                            view.invalidate();
                        }
                    }
                }
            }
            else if(view.isPastingGraph){
                float leftx = view.scrollX - view.renderer.centerX((int) view.viewWidth);
                float topy = view.scrollY - view.renderer.centerY((int) view.viewHeight);
                LayoutSlot handle = findHandleAt(view.insertSlots, event.getX() - leftx, event.getY() - topy);

                if(handle != null){
                    view.sheetGraph.getModel().appendSubGraph(handle, view.pastedGraph, view.sheetGraph, false, view.copyWithPieces, view.unitConverter, view.colorSet);
                    view.sheetGraph.notifyModel();
                    view.relayout();
                    view.invalidate();
                }
                else {

                    boolean onSheet = false;
                    SheetNode n = null;

                    n = this.findSheetForInsert(tempPoint);
                    if(n != null) onSheet = true;

                    if(onSheet){
                        if(view.removeSubGraphRoot(n)) {
                            view.updatePastedGraph();
                            view.refreshInsertSlots();
                            view.invalidate();
                        }
                    }
                    else {
                        n = this.findSheetAt(tempPoint, true);
                        if (n != null) {
                            if (view.selectSubGraphRoot(n)) {
                                view.updatePastedGraph();
                                view.refreshInsertSlots();
                                view.invalidate();
                            }
                        }
                    }
                }
            }
            //test if we're in connection mode and should be taking out a connection
            else if(view.hasSubGraphRoot()){
                // Sub graph mode without a paste: the tap only toggles roots, removing a matched
                // sheet first, else selecting the visible sheet under the finger.
                boolean onSheet = false;
                SheetNode n = null;

                n = this.findSheetForInsert(tempPoint);
                if(n != null) onSheet = true;

                if(onSheet){
                    if(view.removeSubGraphRoot(n))
                        view.invalidate();
                }
                else {
                    n = this.findSheetAt(tempPoint, true);
                    if (n != null) {
                        if (view.selectSubGraphRoot(n))
                            view.invalidate();
                    }
                }
            }
        }
        else {
            // Acts only when a guide item is selected and the tap up lands on an item. skipNextTap
            // stops the confirmed or double tap that follows from acting again. The guide is reset
            // before the menu action runs.
            if (view.guide.getSelected() == -1) return false;

            tempPoint.set(event.getX(), event.getY());
            int index = view.guide.hitTest(tempPoint);
            if (index == -1) return false;

            skipNextTap = true;
            view.guide.reset();
            view.invalidate();
            view.onSheetMenuAction(view.getSelectedSheet(), index);
        }
        return false;
    }

}
