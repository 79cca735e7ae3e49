/*
 * Draws an editor view of a graph of sheet nodes onto an Android Canvas. configure must run first
 * each frame: it stores the canvas, the world origin and the pixel offset, and derives every
 * stroke width and spacing from the zoom scale. The draw methods then map each node's world
 * location through scale.toPixels relative to that origin, add the offset, and share one Paint
 * whose color, style and stroke width each call resets before drawing. drawCards lazily builds
 * each node's Label and fits its text size, and drawTitles reads those labels back, so drawCards
 * must run before drawTitles. release drops the canvas reference after the frame.
 */
package co.fensanor.mg.ui.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.List;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Rect2;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.Label;
import co.fensanor.mg.layout.LayoutSlot;
import co.fensanor.mg.layout.Link;
import co.fensanor.mg.layout.SheetNode;
import co.fensanor.mg.layout.ZoomScale;
import co.fensanor.mg.shapes.Layer;
import co.fensanor.mg.ui.ColorSets;
import co.fensanor.mg.ui.Theme;

public class GraphRenderer {
    /**
     * Converts world distances to pixels; every measurement and position on screen goes through
     * it.
     */
    private ZoomScale scale;
    /**
     * World point that maps to the pixel offset; set by configure and subtracted from every node
     * location before scaling.
     */
    Vector2 origin;
    /**
     * Pixel shift added after scaling, so a world point equal to origin lands at (offsetX,
     * offsetY).
     */
    float offsetX;
    float offsetY;
    /**
     * Target of all drawing; only valid between configure and release.
     */
    Canvas canvas;
    private Theme palette;
    /**
     * Single Paint shared by every method, so each method sets color, style and stroke width
     * before it draws rather than relying on what an earlier call left behind.
     */
    Paint paint;
    /**
     * Right-angle triangle with its corner at (0,0) and legs 30 pixels up and 30 pixels left;
     * handed to Layer.drawOverlay only when drawCard is asked for a vector part.
     */
    Path arrowPath;
    /**
     * The following measurements are pixel sizes recomputed by configure from fixed world sizes,
     * so they follow the zoom; all of them are zero until configure has run.
     */
    float unitSize;
    float inset;
    float lineWidth;
    float textPadding;
    float spacing;
    float selectionWidth;
    /**
     * Starting text size that drawCards shrinks from when fitting a label; never above 128.
     */
    float maxTextSize;
    int width;
    int height;

    public GraphRenderer(int width, int height, ZoomScale scale, Theme palette){
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.palette = palette;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        // drawCards fits titles before drawTitles draws them, so both use the bold typeface.
        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
        this.arrowPath = new Path();
        this.arrowPath.moveTo(0, 0);
        this.arrowPath.lineTo(0, -30);
        this.arrowPath.lineTo(-30, 0);
    }

    public int getWidth(){ return this.width; }

    public int getHeight(){ return this.height; }

    /**
     * Integer division floors the result, e.g. width 1080 and w 301 give (779)/2 = 389.
     */
    public int centerX(int w){ return (width-w)/2; }

    public int centerY(int l){ return (height-l)/2; }

    public void setSize(int w, int h){ this.width = w; this.height = h; }

    /**
     * Outlines a node in teal at selection width, grown by inset on every side; the -1 on the far
     * edges keeps the outline ending at the last pixel column and row inside the node.
     */
    public void drawFrame(SheetNode node){
        Vector2 v = node.location.getText();
        Point dim = node.getSize();
        float zx0 = (float)scale.toPixels(v.coords[0]-origin.coords[0])+offsetX, zy0 = (float)scale.toPixels(v.coords[1]-origin.coords[1])+offsetY;
        float zx1 = zx0 + (float)scale.toPixels(dim.x), zy1 = zy0 + (float)scale.toPixels(dim.y);
        paint.setColor(palette.getAccentTeal());
        paint.setStrokeWidth(selectionWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(zx0-inset, zy0-inset, zx1-1+inset, zy1-1+inset, paint);
    }

    /**
     * Draws two handles, one beside the right edge and one below the bottom edge, each a short
     * line with a dot at both ends; hub is a world distance, and half of it in pixels pushes the
     * handles away from the node.
     */
    public void drawEndpoints(SheetNode selectedNode, float hub){
        float eWdth = (float)scale.toPixels(hub) * 0.5f;
        paint.setStrokeWidth(unitSize * 0.6f);
        paint.setColor(palette.getMuted());
        // Dot radius of each handle end, twice the stroke width set just above.
        float r = unitSize * 1.2f;
        // draw selected line
        if(selectedNode != null){
            Vector2 v = selectedNode.location.getText();
            Point sheetSize = selectedNode.getSize();
            float zx0 = (float)scale.toPixels(v.coords[0]-origin.coords[0])+offsetX;
            float zy0 = (float)scale.toPixels(v.coords[1]-origin.coords[1])+offsetY;
            float wdt = (float)scale.toPixels(sheetSize.x);
            float lng = (float)scale.toPixels(sheetSize.y);
            // The vertical handle spans the middle half of the node's height, from 25% to 75%,
            // e.g. a 200 px tall node gets a handle from zy0+50 to zy0+150.
            float px = zx0 + wdt + eWdth; float py = zy0 + lng*0.25f; float py2 = zy0 + lng*0.75f;
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(px, py, px, py2, paint); // draw select line
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(px, py, r, paint);
            canvas.drawCircle(px, py2, r, paint);
            // draw horiz select line
            py = zy0 + lng + eWdth;
            // Mirrors the vertical case: the horizontal handle spans the middle half of the width
            // below the node.
            px = zx0 + wdt*0.25f; float px2 = zx0 + wdt*0.75f;
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(px, py, px2, py, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(px, py, r, paint);
            canvas.drawCircle(px2, py, r, paint);
        }
    }

    /**
     * Highlights the node under the cursor: grip adds a blue plus sign in the center; with a layer
     * it asks the layer to draw its own blue overlay, otherwise it draws a blue rectangle grown by
     * inset.
     */
    public void drawCard(SheetNode cursorNode, Layer draw, boolean grip, boolean vectorPart){
        // draw cursor node
        if(cursorNode != null){
            Vector2 v = cursorNode.location.getText();
            Point dim = cursorNode.getSize();
            float zx0 = (float)scale.toPixels(v.coords[0]-origin.coords[0])+offsetX, zy0 = (float)scale.toPixels(v.coords[1]-origin.coords[1])+offsetY;
            float zx1 = zx0 + (float)scale.toPixels(dim.x), zy1 = zy0 + (float)scale.toPixels(dim.y);
            // The plus sits in a square whose side is a third of the node width, centered in the
            // node; e.g. a 90 px wide node gives a 30 px square and bars 2.5 px thick (cH/12) that
            // stop 2.5 px short of the square's edges.
            if(grip) {
                rect.left = zx0 + ((float) scale.toPixels(dim.x) / 3f);
                rect.right = rect.left + ((float) scale.toPixels(dim.x) / 3f);
                float cH = rect.right - rect.left;
                rect.top = zy0 + ((float) scale.toPixels(dim.y) / 2f) - (cH / 2f);
                rect.bottom = zy0 + ((float) scale.toPixels(dim.y) / 2f) + (cH / 2f);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(palette.getAccentBlue());
                float crossWdt = cH/12f;
                canvas.drawRect(rect.left + crossWdt, (rect.top + rect.bottom - crossWdt) / 2f,
                        rect.right - crossWdt, (rect.top + rect.bottom + crossWdt) / 2f, paint);
                canvas.drawRect((rect.left + rect.right - crossWdt) / 2f, rect.top + crossWdt,
                        (rect.left + rect.right + crossWdt) / 2f, rect.bottom - crossWdt, paint);
            }
            if(draw != null){
                paint.setColor(palette.getAccentBlue());
                paint.setStrokeWidth(lineWidth);
                paint.setStyle(Paint.Style.STROKE);
                // Only the vector-part case passes the arrow path and an accent color; otherwise
                // null and -1 are passed in their place.
                if(vectorPart) {
                    draw.drawOverlay(canvas, paint, zx0, zy0, scale, arrowPath, palette.getAccentBlue());
                } else {
                    draw.drawOverlay(canvas, paint, zx0, zy0, scale, null, -1);
                }
            } else {
                paint.setColor(palette.getAccentBlue());
                paint.setStrokeWidth(lineWidth);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(zx0-inset, zy0-inset, zx1-1+inset, zy1-1+inset, paint);
            }
        }
    }

    /**
     * Draws a layer at an arbitrary world position rather than a node's location, then traces its
     * overlay in teal at selection width over it.
     */
    public void drawPieceAt(Layer draw, Vector2 absolutePosition){
        float zx0 = (float)scale.toPixels(absolutePosition.coords[0]-origin.coords[0])+offsetX, zy0 = (float)scale.toPixels(absolutePosition.coords[1]-origin.coords[1])+offsetY;
        draw.drawAt(canvas, zx0, zy0, scale);
        paint.setColor(palette.getAccentTeal());
        paint.setStrokeWidth(selectionWidth);
        paint.setStyle(Paint.Style.STROKE);
        draw.drawOverlay(canvas, paint, zx0, zy0, scale, null, -1);
    }

    /**
     * Must be called before any draw method each frame; a later zoom change has no effect on the
     * stored sizes until it is called again.
     */
    public void configure(Vector2 absoluteLocalOrigin, float left, float top, Canvas canvas){
        origin = absoluteLocalOrigin;
        offsetX = left;
        offsetY = top;
        this.canvas = canvas;
        // measurements
        unitSize = (float)scale.toPixels(0.034);
        inset = (float)scale.toPixels(0.01);
        lineWidth = (float)scale.toPixels(0.015300000000000001);
        textPadding = (float)scale.toPixels(0.08);
        spacing = (float)scale.toPixels(0.01);
        selectionWidth = (float)scale.toPixels(0.02142);
        maxTextSize = (float)scale.toPixels(0.144);
        // text size is capped at 128
        if(maxTextSize > 128)
            maxTextSize = 128;
    }

    /**
     * Draws a blue guide line along an edge of a frame; orientation -1 draws nothing, 0 a
     * horizontal line and 1 a vertical one, and any other value sets up the paint but draws no
     * line.
     */
    public void drawEdge(Rect2 frame, int orientation, Point sheetSize){
        if(orientation != -1) {
            float zx0 = offsetX + (float) scale.toPixels(frame.left - origin.coords[0]);
            float zx1 = (float) scale.toPixels(frame.right - origin.coords[0]) + offsetX;
            float zy0 = (float) scale.toPixels(frame.top - origin.coords[1]) + offsetY;
            float zy1 = (float) scale.toPixels(frame.bottom - origin.coords[1]) + offsetY;
            paint.setColor(palette.getAccentBlue());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((float) scale.toPixels(0.03));
            if (orientation == 0) {
                // Horizontal case: the line runs at half a sheet height below the frame top and
                // extends one sheet width past the frame's right side, e.g. with a 100 px sheet it
                // ends 100 px beyond frame.right.
                zy0 += (float) scale.toPixels(sheetSize.y) * 0.5f;
                zx1 = zx1 + (float) scale.toPixels(sheetSize.x);
                canvas.drawLine(zx0, zy0, zx1, zy0, paint);
            } else if (orientation == 1) {
                // Vertical case: the line runs half a sheet width right of the frame's left side
                // and extends one sheet height past its bottom.
                zx0 += (float) scale.toPixels(sheetSize.x) * 0.5f;
                zy1 = zy1 + (float) scale.toPixels(sheetSize.y);
                canvas.drawLine(zx0, zy0, zx0, zy1, paint);
            }
        }
    }

    /**
     * Draws each visible node's card: a border, notches or bars for its two child links, and a
     * notch on the side named by its label kind; it also creates and sizes any missing Label on
     * the node.
     */
    public void drawCards(List<SheetNode> nodes){
        for (SheetNode node : nodes) {
            // skip over hidden nodes
            if ((node.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden)
                continue;
            Vector2 v = node.location.getText();
            Point dim = node.getSize();
            float zx0 = (float) scale.toPixels(v.coords[0] - origin.coords[0]) + offsetX;
            float zy0 = (float) scale.toPixels(v.coords[1] - origin.coords[1]) + offsetY;
            float zx1 = zx0 + (float) scale.toPixels(dim.x);
            float zy1 = zy0 + (float) scale.toPixels(dim.y);
            float mx = zx0 + 0.5f * (float) scale.toPixels(dim.x);
            float my = zy0 + 0.5f * (float) scale.toPixels(dim.y);
            // label
            Label label = node.label;
            // A label is built only once and then kept on the node, so a renamed node keeps its
            // old text and size until node.label is cleared.
            if(label == null){
                node.label = new Label();
                label = node.label;
                // The node's index in its parent is stored as the label kind, which picks the
                // inner-edge notch further down: 0 the left side, 1 the top.
                node.label.kind = node.indexInParent();
                // initialize label string
                label.text = node.getName();
                // Names longer than 100 characters are cut to 100; an empty name becomes
                // "untitled".
                if(label.text.length() > 100){
                    label.text = label.text.substring(0, 100);
                } else if(label.text.length() == 0){
                    label.text = "untitled";
                }
                // label.x holds the text size and label.y a measured width.
                label.x = maxTextSize;
                paint.setTextSize(label.x);
                label.y = paint.measureText(label.text);
                // resize text to fit
                while(label.x > 9) {
                    paint.setTextSize(label.x);
                    float measured = paint.measureText(label.text);
                    if(measured <= (float) scale.toPixels(dim.x) - 2*textPadding)
                        break;
                    label.x--;
                    label.y = measured;
                }
            } else {
                // Reused labels still set the text size so later measuring and drawing in this
                // frame use the fitted size.
                paint.setTextSize(label.x);
            }
            // choose appropriate color
            int borderTone;
            // A node with no links gets a full border in the card color; any other node gets only
            // a bottom line in the border color, inset 8% of the width from each end.
            if(node.hasNoLinks()) {
                borderTone = palette.getCard();
                // normal border
                paint.setColor(borderTone);
                paint.setStrokeWidth(lineWidth);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(zx0 - inset, zy0 - inset, zx1 - 1 + inset, zy1 - 1 + inset, paint);
            } else {
                borderTone = palette.getBorder();
                // draw at bottom
                paint.setColor(borderTone);
                float inset2 = (float) scale.toPixels(dim.x) * 0.08f;
                paint.setStrokeWidth(lineWidth);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(zx0 + inset2, zy1 - 1 + inset, zx1 - 1 - inset2, zy1 - 1 + inset, paint);
            }
            // l is half the length of a link notch (8 insets in all) and l2 three times that, for
            // the longer bars drawn when a link is empty.
            float l = inset * 4;
            float l2 = 3*l;
            // outer edges
            if (((Link) node.getChildren().get(0)).to != null) {
                paint.setStrokeWidth(lineWidth + 2);
                paint.setColor(palette.getBackground());
                canvas.drawLine(zx1 - 1 + inset, my - l, zx1 - 1 + inset, my + l, paint);
            } else {
                paint.setStrokeWidth(lineWidth);
                paint.setColor(palette.getCard());
                canvas.drawLine(zx1 + 3 * inset, my - l2, zx1 + 3 * inset, my + l2, paint);
            }
            // Same for the second link on the bottom edge, except the empty-link bar takes the
            // border tone chosen above.
            if (((Link) node.getChildren().get(1)).to != null) {
                paint.setStrokeWidth(lineWidth + 2);
                paint.setColor(palette.getBackground());
                canvas.drawLine(mx - l, zy1 - 1 + inset, mx + l, zy1 - 1 + inset, paint);
            } else {
                paint.setStrokeWidth(lineWidth);
                paint.setColor(borderTone);
                canvas.drawLine(mx - l2, zy1 + 3 * inset, mx + l2, zy1 + 3 * inset, paint);
            }
            // inner edges
            paint.setStrokeWidth(lineWidth + 2);
            if(label.kind == 0){
                paint.setColor(palette.getBackground());
                canvas.drawLine(zx0 - inset, my - l, zx0 - inset, my + l, paint);
            } else if(label.kind == 1){
                paint.setColor(palette.getBackground());
                canvas.drawLine(mx - l, zy0 - inset, mx + l, zy0 - inset, paint);
            }
        }
    }

    /**
     * Draws straight lines from each node's center to its parent's center and to the centers of
     * its two linked children, all in exprColor at unitSize width; unlike drawCards, hidden nodes
     * are not skipped.
     */
    public void drawLinks(List<SheetNode> nodes, int exprColor){
        paint.setColor(exprColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unitSize);
        float radius = unitSize * 0.5f;
        for (SheetNode node : nodes) {
            Vector2 v = node.location.getText();
            Point dim = node.getSize();
            float zx0 = (float) scale.toPixels(v.coords[0] - origin.coords[0]) + offsetX;
            float zy0 = (float) scale.toPixels(v.coords[1] - origin.coords[1]) + offsetY;
            float mx0 = zx0 + 0.5f * (float) scale.toPixels(dim.x);
            float my0 = zy0 + 0.5f * (float) scale.toPixels(dim.y);
            // draw parent link
            SheetNode parent = node.getParent();
            // The parent line is left out when the parent carries flagFour.
            if (parent != null && (parent.getFlags() & SheetNode.flagFour) != SheetNode.flagFour) {
                Vector2 v2 = parent.location.getText();
                Point dim2 = parent.getSize();
                float zx2 = (float) scale.toPixels(v2.coords[0] - origin.coords[0]);
                float zy2 = (float) scale.toPixels(v2.coords[1] - origin.coords[1]);
                float zx3 = zx2 + (float) scale.toPixels(dim2.x);
                float zy3 = zy2 + (float) scale.toPixels(dim2.y);
                // The offset is added after averaging the two corners, which gives the same point
                // as offsetting each corner first.
                float mx = 0.5f * (zx2 + zx3) + offsetX;
                float my = 0.5f * (zy2 + zy3) + offsetY;
                paint.setColor(exprColor);
                canvas.drawLine(mx0, my0, mx, my, paint);
            }
            // draw first child link
            SheetNode child = ((Link) node.getChildren().get(0)).to;
            if (child != null) {
                Vector2 v2 = child.location.getText();
                Point dim2 = child.getSize();
                float zx2 = (float) scale.toPixels(v2.coords[0] - origin.coords[0]);
                float zy2 = (float) scale.toPixels(v2.coords[1] - origin.coords[1]);
                float zx3 = zx2 + (float) scale.toPixels(dim2.x);
                float zy3 = zy2 + (float) scale.toPixels(dim2.y);
                float mx = 0.5f * (zx2 + zx3) + offsetX;
                float my = 0.5f * (zy2 + zy3) + offsetY;
                paint.setColor(exprColor);
                // The two child lines are shifted by half a stroke, one sideways and one
                // vertically, so they do not sit on top of the parent line between the same
                // centers.
                canvas.drawLine(mx0 - radius, my0, mx + radius, my, paint);
            }
            // draw second child link
            child = ((Link) node.getChildren().get(1)).to;
            if (child != null) {
                Vector2 v2 = child.location.getText();
                Point dim2 = child.getSize();
                float zx2 = (float) scale.toPixels(v2.coords[0] - origin.coords[0]);
                float zy2 = (float) scale.toPixels(v2.coords[1] - origin.coords[1]);
                float zx3 = zx2 + (float) scale.toPixels(dim2.x);
                float zy3 = zy2 + (float) scale.toPixels(dim2.y);
                float mx = 0.5f * (zx2 + zx3) + offsetX;
                float my = 0.5f * (zy2 + zy3) + offsetY;
                paint.setColor(exprColor);
                canvas.drawLine(mx0, my0 - radius, mx, my + radius, paint);
            }
        }
    }

    /**
     * Draws a close button on every visible node, then redraws the selected node's button on top
     * with a blue center instead of the muted one.
     */
    public void drawCloseButtons(List<SheetNode> nodes, SheetNode selectedNode){
        paint.setStrokeWidth(unitSize);
        for (SheetNode node : nodes){
            // skip over hidden nodes
            if ((node.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden)
                continue;
            Vector2 v = node.location.getText();
            Point dim = node.getSize();
            float zx0 = (float) scale.toPixels(v.coords[0] - origin.coords[0]) + offsetX;
            float zy0 = (float) scale.toPixels(v.coords[1] - origin.coords[1]) + offsetY;
            float zx1 = zx0 + (float) scale.toPixels(dim.x);
            // A background disc with a smaller colored disc inside and a background-colored X
            // across it, e.g. with unitSize 4 px: outer radius 20, inner 14.4, X arms reaching 7.2
            // px from the center.
            float rad = unitSize*5; // button radius
            float miniRad = unitSize*3.6f; // inside button radius
            float cshrD = unitSize*1.8f;
            // The center sits one radius in from the right edge and 0.4 radius above the top edge,
            // so the button overlaps the card's top-right corner.
            float cx = zx1 - rad;
            float cy = zy0 - rad * 0.4f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(palette.getBackground());
            canvas.drawCircle(cx, cy, rad, paint);
            paint.setColor(palette.getMuted());
            canvas.drawCircle(cx, cy, miniRad, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(palette.getBackground());
            canvas.drawLine(cx - cshrD, cy - cshrD, cx + cshrD, cy + cshrD, paint); // \
            canvas.drawLine(cx - cshrD, cy + cshrD, cx + cshrD, cy - cshrD, paint); // /
        }
        // draw selected button
        if(selectedNode != null){
            Vector2 v = selectedNode.location.getText();
            Point dim = selectedNode.getSize();
            float zx0 = (float) scale.toPixels(v.coords[0] - origin.coords[0]) + offsetX;
            float zy0 = (float) scale.toPixels(v.coords[1] - origin.coords[1]) + offsetY;
            float zx1 = zx0 + (float) scale.toPixels(dim.x);
            float rad = unitSize*5; // button radius
            float miniRad = unitSize*3.6f; // inside button radius
            float cshrD = unitSize*1.8f;
            float cx = zx1 - rad;
            float cy = zy0 - rad * 0.4f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(palette.getBackground());
            canvas.drawCircle(cx, cy, rad, paint);
            paint.setColor(palette.getAccentBlue());
            canvas.drawCircle(cx, cy, miniRad, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(palette.getBackground());
            canvas.drawLine(cx - cshrD, cy - cshrD, cx + cshrD, cy + cshrD, paint); // \
            canvas.drawLine(cx - cshrD, cy + cshrD, cx + cshrD, cy - cshrD, paint); // /
        }
    }

    /**
     * Draws layout slots as muted lines with dots at both ends, then the selected slot in blue
     * with a thicker line, bigger dots and a line back to its node. Slot bounds are used as pixels
     * as they are, with only the offset added, and hub is added in pixels, unlike drawEndpoints
     * where hub is converted from world units.
     */
    public void drawJoins(List<LayoutSlot> joins, LayoutSlot selectedNode, float hub){
        paint.setColor(palette.getMuted());
        paint.setStrokeWidth(unitSize*0.6f);
        float r = unitSize * 1.2f;
        for(LayoutSlot node : joins){
            // Orientation -1 is a vertical line through the slot's horizontal center and 1 a
            // horizontal line through its vertical center; any other value draws nothing.
            switch(node.orientation){
                case -1:{ // vertical line
                    paint.setStyle(Paint.Style.STROKE);
                    float px = (node.left + node.right) * 0.5f + offsetX + hub;
                    canvas.drawLine(px, node.top + offsetY, px, node.bottom + offsetY, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(px, node.top + offsetY, r, paint);
                    canvas.drawCircle(px, node.bottom + offsetY, r, paint);
                    break;
                }
                case 1: { // horizontal line
                    paint.setStyle(Paint.Style.STROKE);
                    float py = (node.top + node.bottom) * 0.5f + offsetY + hub;
                    canvas.drawLine(node.left + offsetX, py, node.right + offsetX, py, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(node.left+offsetX, py, r, paint);
                    canvas.drawCircle(node.right+offsetX, py, r, paint);
                    break;
                }
            }
        }
        // draw selected slot
        if(selectedNode != null) {
            paint.setColor(palette.getAccentBlue());
            paint.setStrokeWidth(unitSize * 0.8f);
            // Selected dots are 1.4 times the normal radius, e.g. 4.8 px becomes 6.72 px.
            r = r * 1.4f;
            switch(selectedNode.orientation) {
                case -1: { // vertical line
                    paint.setStyle(Paint.Style.STROKE);
                    float px = (selectedNode.left + selectedNode.right) * 0.5f + offsetX + hub;
                    canvas.drawLine(px, selectedNode.top + offsetY, px, selectedNode.bottom + offsetY, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(px, selectedNode.top + offsetY, r, paint);
                    canvas.drawCircle(px, selectedNode.bottom + offsetY, r, paint);
                    break;
                }
                case 1: { // horizontal line
                    paint.setStyle(Paint.Style.STROKE);
                    float py = (selectedNode.top + selectedNode.bottom) * 0.5f + offsetY + hub;
                    canvas.drawLine(selectedNode.left + offsetX, py, selectedNode.right + offsetX, py, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(selectedNode.left + offsetX, py, r, paint);
                    canvas.drawCircle(selectedNode.right + offsetX, py, r, paint);
                    break;
                }
            }
            SheetNode node = selectedNode.node;
            Vector2 v = node.location.getText();
            Point dim = node.getSize();
            float zx0 = (float) scale.toPixels(v.coords[0] - origin.coords[0]) + offsetX;
            float zy0 = (float) scale.toPixels(v.coords[1] - origin.coords[1]) + offsetY;
            float zWd = (float) scale.toPixels(dim.x), zLn = (float) scale.toPixels(dim.y);
            // The selected slot's payload must be a Vector2 world position; it is used as the
            // top-left corner of a box the same size as the node.
            Vector2 v2 = (Vector2) selectedNode.payload;
            dim = selectedNode.node.getSize();
            float zx2 = (float) scale.toPixels(v2.coords[0] - origin.coords[0]) + offsetX;
            float zy2 = (float) scale.toPixels(v2.coords[1] - origin.coords[1]) + offsetY;
            float zWd2 = (float) scale.toPixels(dim.x), zLn2 = (float) scale.toPixels(dim.y);
            // line from the node to the slot position
            paint.setStrokeWidth(unitSize);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(zx0 + zWd * 0.5f, zy0 + zLn * 0.5f,
                    zx2 + zWd2 * 0.5f, zy2 + zLn2 * 0.5f, paint);
        }
    }

    /**
     * Scratch rectangle reused by drawCard and drawTitles for the plus sign, so those calls do not
     * allocate during drawing.
     */
    private RectF rect = new RectF();

    /**
     * Reads node.label, which drawCards creates, so drawCards must have run on the same nodes
     * first. The bold typeface set here is the one the constructor gives the shared paint, which
     * drawCards measures with.
     */
    public void drawTitles(List<SheetNode> nodes, boolean self) {
        // Stroke width set here only lasts until a colored node resets it for its outline.
        paint.setStrokeWidth(unitSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        for (SheetNode node : nodes) {
            if ((node.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden)
                continue;
            Vector2 v = node.location.getText();
            float zx0 = (float) scale.toPixels(v.coords[0] - origin.coords[0]) + offsetX;
            float zy0 = (float) scale.toPixels(v.coords[1] - origin.coords[1]) + offsetY;
            // display titles
            Label label = node.label;
            if(label != null){
                paint.setTextSize(label.x);
            }
            float canvasX = zx0 + textPadding;
            // Text sits above the card: the baseline is 0.6 text sizes above the card's top, and
            // it starts one text padding in from the left edge.
            float canvasY = zy0 - label.x * 0.6f;
            // For a color-tagged node the tag indexes ColorSets.COLORS and draws a marker near the
            // text: a colored disc, a card-colored disc at 80% shifted slightly left, and a
            // colored disc at 80% centered, which leaves a thin card-colored crescent on the left
            // inside the outer ring.
            if (node.getColorTag() != -1) {
                paint.setStyle(Paint.Style.FILL);
                float radius = label.x * 0.9f;
                float cx = canvasX + 5 * spacing;
                float cy = canvasY - 7 * spacing;
                paint.setColor(ColorSets.COLORS[node.getColorTag()]);
                canvas.drawCircle(cx, cy, radius, paint);
                paint.setColor(palette.getCard());
                radius = radius * 0.8f;
                canvas.drawCircle(cx - 0.1f * radius, cy, radius, paint);
                paint.setColor(ColorSets.COLORS[node.getColorTag()]);
                canvas.drawCircle(cx, cy, radius, paint);
                // The title is first stroked in the background color at a sixteenth of the text
                // size, so the filled text drawn next has an outline only on tagged nodes.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(label.x / 16f);
                paint.setColor(palette.getBackground());
                canvas.drawText(label.text, canvasX, canvasY, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(palette.getText());
            canvas.drawText(label.text, canvasX, canvasY, paint);
            // With self set, a node without links shows a muted plus sign sized and placed like
            // the grip in drawCard; otherwise each layer from getLinks is drawn at the card's
            // top-left corner.
            if (node.hasNoLinks() && self) {
                Point dim = node.getSize();
                float zWd = (float) scale.toPixels(dim.x), zLn = (float) scale.toPixels(dim.y);
                paint.setColor(palette.getMuted());
                rect.left = zx0 + (zWd / 3f);
                rect.right = rect.left + (zWd / 3f);
                float cH = rect.right - rect.left;
                rect.top = zy0 + (zLn / 2f) - (cH / 2f);
                rect.bottom = zy0 + (zLn / 2f) + (cH / 2f);
                paint.setStyle(Paint.Style.FILL);
                float crossWdt = cH/12f;
                canvas.drawRect(rect.left + crossWdt, (rect.top + rect.bottom - crossWdt) / 2f,
                        rect.right - crossWdt, (rect.top + rect.bottom + crossWdt) / 2f, paint);
                canvas.drawRect((rect.left + rect.right - crossWdt) / 2f, rect.top + crossWdt,
                        (rect.left + rect.right + crossWdt) / 2f, rect.bottom - crossWdt, paint);
            } else {
                // draw vector points
                List<Layer> points = node.getLinks();
                for(Layer point : points){
                    point.drawAt(canvas, zx0, zy0, scale);
                }
            }
        }
    }

    /**
     * Takes the first two nodes of the array, draws a blue circle whose diameter is the segment
     * between their centers, and places a dot on it for each center rotated by theta radians about
     * the midpoint.
     */
    public void drawOrbit(SheetNode[] nodes, double theta){
        // centers of both nodes
        Vector2 v = nodes[0].location.getText();
        Point dim = nodes[0].getSize();
        float ax = (float) scale.toPixels(v.coords[0] - origin.coords[0]);
        float ay = (float) scale.toPixels(v.coords[1] - origin.coords[1]);
        ax += offsetX;
        ay += offsetY;
        ax += (float) scale.toPixels(dim.x * 0.5);
        ay += (float) scale.toPixels(dim.y * 0.5);
        v = nodes[1].location.getText();
        dim = nodes[1].getSize();
        float bx = (float) scale.toPixels(v.coords[0] - origin.coords[0]);
        float by = (float) scale.toPixels(v.coords[1] - origin.coords[1]);
        bx += offsetX;
        by += offsetY;
        bx += (float) scale.toPixels(dim.x * 0.5);
        by += (float) scale.toPixels(dim.y * 0.5);
        // Midpoint of the two centers and, below, half their distance give the circle's center and
        // radius, so both centers lie on it.
        float cx = 0.5f*(ax+bx), cy = 0.5f*(ay+by);
        // circle through both centers
        float dx = (ax-bx), dy = (ay-by);
        float k = (float)Math.sqrt(dx*dx + dy*dy)*0.5f;
        paint.setColor(palette.getAccentBlue());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) scale.toPixels(0.02));
        canvas.drawCircle(cx, cy, k, paint);
        // rotate both centers by theta around the midpoint
        ax -= cx; ay -= cy;
        dx = (float) (ax * Math.cos(theta) - ay * Math.sin(theta));
        dy = (float) (ax * Math.sin(theta) + ay * Math.cos(theta));
        bx -= cx; by -= cy;
        float ex = (float) (bx * Math.cos(theta) - by * Math.sin(theta));
        float ey = (float) (bx * Math.sin(theta) + by * Math.cos(theta));
        // The first node's dot keeps the blue already set for the circle; the second is teal.
        paint.setStyle(Paint.Style.FILL);
        float radius  = (float) scale.toPixels(0.08);
        canvas.drawCircle(cx + dx, cy + dy, radius, paint);
        paint.setColor(palette.getAccentTeal());
        canvas.drawCircle(cx + ex, cy + ey, radius, paint);
    }

    /**
     * Clears only the canvas; origin, offsets and sizes stay until the next configure.
     */
    public void release(){
        canvas = null;
    }
}
