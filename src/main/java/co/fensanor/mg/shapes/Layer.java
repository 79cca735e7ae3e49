/*
 * Declares what a drawable layer offers: placement through an origin, an offset and a stretch,
 * integer flag masks, strokes tagged with an integer id, bitmap preparation against a ZoomScale,
 * Theme and BitmapCache, drawing onto a Canvas, hit testing and conversion to strings. The
 * geometry queries getRight, getBottom, fillBounds and contains all take a ZoomScale, so what they
 * return depends on the zoom passed in.
 */
package co.fensanor.mg.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Rect2;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.ZoomScale;
import co.fensanor.mg.ui.BitmapCache;
import co.fensanor.mg.ui.Theme;

import java.io.IOException;
import java.util.List;

/**
 * Contract for a drawable layer. applyStretch, stretchToFill, rotateRight and prepareWithCache declare
 * IOException, so callers must handle read or decode failures.
 */
public interface Layer {
	void setOrigin(final Vector2 origin);
	void addFrame(final Point size);
	void addFlags(final int mask);
	void setTrimmedBySheet(final boolean value);
	void setTimestamp(long timestamp);
	
	Point getSize();
	boolean rollBackStrokes();
	boolean isReady(ZoomScale zoom, Theme theme, BitmapCache cache);
	void refresh();
	
	void markStrokes();
	void removeFrame();
	
	/**
	 * The points list is a raw List, so the compiler does not check its element type and callers
	 * must pass what implementations expect.
	 */
	void addStroke(final List points, final int id);
	void fillBounds(Vector2 offset, ZoomScale zoom, Rect2 bounds);
	void clearStrokes();
	
	void applyStretch(float scale, double angle, ZoomScale zoom, Theme theme, Point sheetSize, BitmapCache cache, Context ctx) throws IOException;
	void setOffset(final double x, final double y);
	void setStretch(final float scale, final double angle);
	void keepFlags(int mask);
	
	void stretchToFill(Point area, ZoomScale scale, Theme theme, BitmapCache cache, Context ctx) throws IOException;
	void rotateRight(ZoomScale scale, Theme theme, BitmapCache cache, Context ctx) throws IOException;
	/**
	 * Takes the same ZoomScale, Theme, BitmapCache and Context as stretchToFill and rotateRight,
	 * plus an overwrite flag that only this preparation method has.
	 */
	void prepareWithCache(ZoomScale scale, Theme theme, BitmapCache cache, Context ctx, boolean overwrite) throws IOException;
	
	void drawAt(Canvas canvas, final float xOffset, final float yOffset, final ZoomScale scale);
	void drawOverlay(final Canvas canvas, final Paint paint, final float xOffset, final float yOffset, final ZoomScale scale, Path mark, final int color);
	
	double getRight(ZoomScale zoom);
	double getBottom(ZoomScale zoom);
	
	Layer copy();
	
	boolean contains(final double x, final double y, final ZoomScale zoom);
	
	String getName();
	String toParamString();
	String toStrokeString();
	String[] toDataStrings();
	int getFlags();
	long getTimestamp();
	
	boolean isTrimmedBySheet();
	Vector2 getOrigin();
	Vector2 getBitmapOrigin();
}
