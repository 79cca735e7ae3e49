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
 * Contract for a drawable layer. loadTile, renderTo, prepare and prepareWithCache declare
 * IOException, so callers must handle read or decode failures.
 */
public interface Layer {
	void setCenter(final Vector2 center);
	void addFrame(final Point size);
	void addFlags(final int mask);
	void setVisible(final boolean value);
	void setTimestamp(long timestamp);
	
	Point getSource();
	boolean rollBackStrokes();
	boolean isReady(ZoomScale zoom, Theme theme, BitmapCache cache);
	void refresh();
	
	void markStrokes();
	void removeFrame();
	
	/**
	 * The shape list is raw, so its element type is not checked at compile time.
	 */
	void addStroke(final List points, final int id);
	void applyShape(Vector2 origin, ZoomScale zoom, Rect2 surface);
	void clearStrokes();
	
	void loadTile(float scale, double degrees, ZoomScale zoom, Theme theme, Point locus, BitmapCache cache, Context ctx) throws IOException;
	void setOffset(final double x, final double y);
	void setZoom(final float scale, final double degrees);
	void keepFlags(int mask);
	
	void renderTo(Point target, ZoomScale scale, Theme theme, BitmapCache cache, Context ctx) throws IOException;
	void prepare(ZoomScale scale, Theme theme, BitmapCache cache, Context ctx) throws IOException;
	void prepareWithCache(ZoomScale scale, Theme theme, BitmapCache cache, Context ctx, boolean overwrite) throws IOException;
	
	void drawAt(Canvas canvas, final float xOffset, final float yOffset, final ZoomScale scale);
	void drawOverlay(final Canvas canvas, final Paint paint, final float xOffset, final float yOffset, final ZoomScale scale, Path toWaypoint, final int color);
	
	double scaleFor(ZoomScale zoom);
	double measureScale(ZoomScale zoom);
	
	Layer getDelegate();
	
	/**
	 * Longitude comes before latitude here, matching x before y.
	 */
	boolean contains(final double lon, final double lat, final ZoomScale scale);
	
	String getName();
	String toParamString();
	String toStrokeString();
	String[] toDataStrings();
	int getFlags();
	long getTimestamp();
	
	boolean isLoaded();
	Vector2 getOrigin();
	Vector2 getExtent();
}
