/*
 * Keeps a selection rectangle in sheet coordinates as a top-left point, a size and a derived far
 * corner, and gathers the layout nodes it overlaps. setBounds, resize, setPosition,
 * setPositionFromSheet and move each update bounds and corner together, so the overlap test always
 * sees one consistent rectangle. Writing to the public bounds field directly leaves corner behind.
 * collectAll and collectFrom walk dendrogram trees through collectSheets, which asks the layouter
 * for each node's rectangle and prunes the branches that lie outside the window. saveBounds takes
 * a snapshot of bounds that callers read back through getSavedBounds.
 */
package co.fensanor.mg.ui.editor;

import java.util.List;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Rect2;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.Link;
import co.fensanor.mg.layout.SheetLayouter;
import co.fensanor.mg.layout.SheetNode;

/**
 * Selection rectangle in sheet coordinates, from bounds (top-left) to corner (bounds plus size).
 * It collects the nodes whose boxes touch it. The methods that move it keep corner in step with
 * bounds.
 */
public class SheetWindow {
    /**
     * Reused for every node that is visited. It first holds the layouter's rectangle for the node
     * and is then narrowed to the node's own box, so its contents last only until the next
     * fillBounds call.
     */
    private Rect2 scratch;

    public Vector2 bounds;
    /**
     * Holds the copy made by saveBounds, not a midpoint. getCenterX and getCenterY compute the
     * midpoint.
     */
    private Vector2 savedBounds;
    private Point size;
    /**
     * Always bounds plus size. intersects reads it as the bottom-right point, so it relies on a
     * size that is not negative.
     */
    private Vector2 corner;

    public SheetWindow() {
        scratch = new Rect2();
        bounds = new Vector2();
        corner = new Vector2();
        size = new Point(0, 0);
        savedBounds = new Vector2(0, 0);
    }

    /**
     * Children are visited only when the layouter's rectangle for root meets the selection, so a
     * descendant is reached only through ancestors whose rectangles meet it. Collected nodes have
     * their label cleared.
     */
    private void collectSheets(List<SheetNode> pieces, SheetNode root, SheetLayouter layouter) {
        // If this rectangle misses the selection, the whole subtree is skipped. It must therefore
        // enclose every descendant's box for those descendants to be found.
        layouter.fillBounds(root, scratch);
        if (intersects(scratch.left, scratch.top, scratch.right, scratch.bottom)) {
            Point boxSize = root.getSize();
            // The second test uses root's own box: the same top-left with root's own size.
            scratch.right = scratch.left + boxSize.x;
            scratch.bottom = scratch.top + boxSize.y;
            if (intersects(scratch.left, scratch.top, scratch.right, scratch.bottom)) {
                root.label = null;
                pieces.add(root);
            }
            // Nodes are appended in pre-order, so a node comes before its descendants in the list.
            for (Link child : (List<Link>) root.getChildren()) {
                // Links with no target node are skipped.
                if (child.to != null) {
                    collectSheets(pieces, child.to, layouter);
                }
            }
        }
    }

    /**
     * Inclusive overlap test. It checks for a corner of either rectangle inside the other, or an
     * edge of one crossing an edge of the other. The edge case covers a tall thin box crossing a
     * wide thin selection with no corner inside. Both rectangles need left <= right and top <=
     * bottom.
     */
    private boolean intersects(double rectLeft, double rectTop, double rectRight, double rectBottom) {
        // Example: selection 0..10 by 0..10 and box 4..6 by -5..15. No corner of either lies
        // inside the other, but the box's left edge at x 4 crosses the selection's top edge at y
        // 0, so overlapsSegment(4, -5, 15, 0, 0, 10) returns true.
        return (containsPoint(rectLeft, rectTop, rectRight, rectBottom, bounds.coords[0], bounds.coords[1])) ||
                (containsPoint(rectLeft, rectTop, rectRight, rectBottom, corner.coords[0], corner.coords[1])) ||
                (containsPoint(rectLeft, rectTop, rectRight, rectBottom, bounds.coords[0], corner.coords[1])) ||
                (containsPoint(rectLeft, rectTop, rectRight, rectBottom, corner.coords[0], bounds.coords[1])) ||
                (containsCorner(bounds, corner, rectLeft, rectTop)) ||
                (containsCorner(bounds, corner, rectLeft, rectBottom)) ||
                (containsCorner(bounds, corner, rectRight, rectTop)) ||
                (containsCorner(bounds, corner, rectRight, rectBottom)) ||
                (overlapsSegment(rectLeft, rectTop, rectBottom, bounds.coords[1], bounds.coords[0], corner.coords[0])) ||
                (overlapsSegment(rectLeft, rectTop, rectBottom, corner.coords[1], bounds.coords[0], corner.coords[0])) ||
                (overlapsSegment(rectRight, rectTop, rectBottom, bounds.coords[1], bounds.coords[0], corner.coords[0])) ||
                (overlapsSegment(rectRight, rectTop, rectBottom, corner.coords[1], bounds.coords[0], corner.coords[0])) ||
                (overlapsSegment(bounds.coords[0], bounds.coords[1], corner.coords[1], rectTop, rectLeft, rectRight)) ||
                (overlapsSegment(bounds.coords[0], bounds.coords[1], corner.coords[1], rectBottom, rectLeft, rectRight)) ||
                (overlapsSegment(corner.coords[0], bounds.coords[1], corner.coords[1], rectTop, rectLeft, rectRight)) ||
                (overlapsSegment(corner.coords[0], bounds.coords[1], corner.coords[1], rectBottom, rectLeft, rectRight));
    }

    private boolean containsPoint(double rectLeft, double rectTop, double rectRight, double rectBottom,
                                  double px, double py) {
        // Points on an edge count as inside.
        return !(px < rectLeft || px > rectRight || py < rectTop || py > rectBottom);
    }

    private boolean containsCorner(Vector2 p1, Vector2 p2, double px, double py) {
        // Tests the point against the selection, with p1 as its top-left and p2 as its
        // bottom-right.
        return !(px < p1.coords[0] || px > p2.coords[0] || py < p1.coords[1] || py > p2.coords[1]);
    }

    /**
     * True when the vertical edge at px1, spanning py1 to py2, crosses the horizontal edge at py,
     * spanning boundLeft to boundRight.
     */
    private boolean overlapsSegment(double px1, double py1, double py2, double py, double boundLeft, double boundRight) {
        // Touching endpoints count as crossing.
        return !(px1 < boundLeft || boundRight < px1 || py < py1 || py2 < py);
    }

    public double relativeX(double dpX) {
        // Converts to a window-relative x, e.g. 150 with bounds x 100 gives 50.
        return dpX - bounds.coords[0];
    }

    public void saveBounds() {
        savedBounds.copyFrom(bounds);
    }

    public void move(double dx, double dy) {
        // Both points shift by the same delta, so size stays the same. savedBounds is not changed.
        bounds.translate(dx, dy);
        corner.translate(dx, dy);
    }

    public void resize(double x, double y, Point newSize) {
        bounds.set(x, y);
        size.copyFrom(newSize);
        corner.set(x, y);
        // The corner is recomputed from the new x and y, not from the old bounds.
        corner.translate(newSize.x, newSize.y);
    }

    public void setPosition(Vector2 pos) {
        // Passes the current size, so only the position changes.
        setBounds(pos, size);
    }

    /**
     * Keeps the current size.
     */
    public void setPositionFromSheet(Vector2 sheetPos, Dendrogram graph) {
        resize(sheetPos.coords[0], sheetPos.coords[1], size);
    }

    public void setBounds(Vector2 pos, Point newSize) {
        bounds.copyFrom(pos);
        size.copyFrom(newSize);
        corner.copyFrom(pos);
        corner.translate(newSize.x, newSize.y);
    }

    /**
     * Clears the list first, whereas collectFrom appends to it.
     */
    public void collectAll(List<SheetNode> pieces, Dendrogram graph) {
        pieces.clear();
        // Each root's tree is walked in the order getRoots returns.
        for (SheetNode root : (List<SheetNode>) graph.getRoots()) {
            collectSheets(pieces, root, graph.getModel());
        }
    }

    public void collectFrom(List<SheetNode> pieces, Dendrogram graph, SheetNode root) {
        // Nothing is cleared, so repeated calls can add the same node more than once.
        collectSheets(pieces, root, graph.getModel());
    }

    public double relativeY(double dpY) {
        return dpY - bounds.coords[1];
    }

    public Vector2 getSavedBounds() {
        // Returns the field itself, so a later saveBounds changes what the caller holds.
        return savedBounds;
    }

    public Vector2 getBounds() {
        return bounds;
    }

    public Point getSize() {
        return size;
    }

    public double getCenterX() {
        // Midpoint from the stored size, e.g. x 100 and width 50 give 125.
        return bounds.coords[0] + size.x / 2.0;
    }

    public double getCenterY() {
        return bounds.coords[1] + size.y / 2.0;
    }
}
