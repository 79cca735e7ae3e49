/*
 * Builds a masked bitmap for one ImagePiece in its constructor, in a fixed order. computeBounds
 * intersects the bounds of the piece's shapes in piece units and sets origin. toRect maps those
 * bounds to image pixels. decodeRegion decodes only that pixel region, then rotates and scales it
 * to display size. applyShapes then runs each stroke in list order, each one reading the previous
 * step's output. The draw methods subtract origin from every point, so origin must be set before
 * any of them runs.
 */
package co.fensanor.mg.shapes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.ParcelFileDescriptor;

import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.ZoomScale;
import co.fensanor.mg.ui.Theme;

import java.io.IOException;
import java.io.InputStream;

class TileMasker {
	
	/**
	 * Vec4 values here hold left, top, right and bottom in piece units, not a position and an
	 * extent, as computeShapeBounds fills them.
	 */
	final ImagePiece source;
	Vector2 origin;
	Bitmap  result;
	
	public TileMasker(ImagePiece piece, ZoomScale scale, Theme theme, Context ctx) throws IOException {
		source = piece;
		result = null;
		
		Vec4 shapeBounds = computeBounds();
		Bitmap original  = decodeRegion(toRect(shapeBounds), shapeBounds, scale, ctx);
		result = applyShapes(original, scale, theme);
	}


	// shape ids: 0 = filled polygon, 1 = polygon cut-out, 2 = rounded rectangle
	private Bitmap applyShapes(Bitmap original, ZoomScale scale, Theme theme) {
		
		// With no strokes the decoded region is returned as it is, with no copy and no mask.
		if (source.strokes.size() == 0) {
			return original;
		}
		
		Bitmap masked = null;
		Bitmap temp1 = null;
		Bitmap temp2 = null;
		
		// The pixel count for one piece unit, used as a linear factor to turn point coordinates
		// into bitmap pixels.
		double pixels = scale.toPixels(1.0);
		int shapeCount = source.strokes.size();
		
		// A stroke id other than 0, 1 or 2 draws nothing, so the cleared, fully transparent temp1
		// is what gets returned.
		if (shapeCount == 1) { // single shape
			temp1  = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
			
			Stroke stroke = source.strokes.get(0);
			if (stroke.id == 0) {
				drawPathShape(original, temp1, stroke, pixels);
			}
			else if (stroke.id == 1) {
				drawPathCutout(original, temp1, stroke, pixels);
			}
			else if (stroke.id == 2) {
				drawRoundedShape(original, temp1, stroke, pixels);
			}
			masked = temp1;
		}
		else {
			temp1  = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
			temp2  = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
			
			Stroke stroke = source.strokes.get(0);
			if (stroke.id == 0) {
				drawPathShape(original, temp1, stroke, pixels);
			}
			else if (stroke.id == 1) {
				drawPathCutout(original, temp1, stroke, pixels);
			}
			else if (stroke.id == 2) {
				drawRoundedShape(original, temp1, stroke, pixels);
			}
			
			// Ping-pong between two buffers: each later stroke reads temp1 and writes temp2, then
			// the swap makes that output the next input. masked keeps the latest output. With two
			// strokes, stroke 0 writes temp1, stroke 1 writes temp2, and temp2 is returned.
			for (int i=1; i < shapeCount; i++) {
				stroke = source.strokes.get(i);
				if (stroke.id == 0) {
					drawPathShape(temp1, temp2, stroke, pixels);
				}
				else if (stroke.id == 1) {
					drawPathCutout(temp1, temp2, stroke, pixels);
				}
				else if (stroke.id == 2) {
					drawRoundedShape(temp1, temp2, stroke, pixels);
				}
				masked = temp2;
				
				Bitmap temp = temp1;
				temp1 = temp2;
				temp2 = temp;
				
			}
		}
		
		return masked;
	}

	
	
	private Bitmap decodeRegion(Rect rect, Vec4 shapeBounds, ZoomScale scale, Context ctx) throws IOException {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		int displayWidth  = 0;
		int displayHeight = 0;
		int imageWidth    = 0;
		int imageHeight   = 0;
		
		// Display size comes from the bound edges, for example right minus left. Any rotation
		// other than 0 or 180 swaps the axes, so width and height match the stored, unrotated
		// image.
		if (source.rotation == 0 || source.rotation == 180) {
			displayWidth  = (int)scale.toPixels(shapeBounds.w - shapeBounds.x);
			displayHeight = (int)scale.toPixels(shapeBounds.h - shapeBounds.y);
			
			imageWidth  = (int) source.imageSize.x;
			imageHeight = (int) source.imageSize.y;
		}
		else {
			// rotated 90 degrees we flip width/height of image wrt display
			displayWidth   = (int)scale.toPixels(shapeBounds.h - shapeBounds.y);
			displayHeight  = (int)scale.toPixels(shapeBounds.w - shapeBounds.x);
			
			imageWidth  = (int) source.imageSize.y;
			imageHeight = (int) source.imageSize.x;
		}
		
		// Example: with a region 2000 pixels wide and a display width of 500, the ratio is 4.0,
		// which rounds to 4, and 4 minus 1 gives a sample size of 3. BitmapFactory may round this
		// down to a power of two. The larger of the two axis ratios decides.
		if (imageWidth <= displayWidth && imageHeight <= displayHeight) {
			options.inSampleSize = 1;
		}
		else {
			float xSampleSize = (float)(rect.right - rect.left)  / (float)displayWidth;
			float ySampleSize = (float)(rect.bottom - rect.top) / (float)displayHeight;
			
			if (xSampleSize >= ySampleSize) {
				options.inSampleSize = Math.round(xSampleSize) - 1;
			}
			else if (xSampleSize < ySampleSize) {
				options.inSampleSize = Math.round(ySampleSize) - 1;
			}
			
			// Ratios below 1.5 round to 1 or less after the subtraction, so the clamp keeps the
			// sample size at least 1.
			if (options.inSampleSize < 1) options.inSampleSize = 1; 
		}
		
		options.inJustDecodeBounds = false;
		
		ParcelFileDescriptor pfd = null;
		InputStream cached = null;
		BitmapRegionDecoder decoder = null;
		
		// Source choice: a content URI is read through a file descriptor, any other file path is
		// opened directly, and a set cachePath reads the app's private file of that name instead.
		if (source.cachePath == null) {
			if (source.filePath.startsWith("content://")) {
				pfd = source.openDescriptor(ctx);
				decoder = BitmapRegionDecoder.newInstance(pfd.getFileDescriptor(), false);
			}
			else {
				decoder = BitmapRegionDecoder.newInstance(source.filePath, false);
			}
		}
		else {
			cached = ctx.openFileInput(source.cachePath);
			decoder = BitmapRegionDecoder.newInstance(cached, false);
		}
		
		// Turns the pixel rect by the piece rotation, in 90-degree steps against the image size,
		// before the region is decoded.
		if (source.rotation > 0) {
			rotateRect(rect, (int)source.imageSize.x, (int)source.imageSize.y);
		}
		
		Bitmap region;
		try {
			region = decoder.decodeRegion(rect, options);
		} finally {
			decoder.recycle();
			if (pfd != null) {
				pfd.close();
			}
			if (cached != null) {
				cached.close();
			}
		}
		
		Matrix matrix = new Matrix();
		// The scale factor uses the unrotated region width. This matches displayWidth, because
		// that width was swapped for 90-degree rotations. Example: a region 1000 pixels wide with
		// a displayWidth of 400 gives a factor of 0.4 on both axes.
		float scaleFactor = (float)displayWidth / (float)region.getWidth();
		
		if (source.rotation != 0) {
			matrix.setRotate(source.rotation);
			matrix.postScale(scaleFactor, scaleFactor);
		}
		else {
			matrix.setScale(scaleFactor, scaleFactor);
		}
		
		return Bitmap.createBitmap(region, 0, 0, region.getWidth(), region.getHeight(), matrix, false);
	}
	
	/**
	 * The tile starts as the whole piece, then shrinks to the overlap of every filled shape (ids 0
	 * and 2). Cut-outs (id 1) are skipped here, since they only remove pixels. The origin becomes
	 * the overlap's top-left corner.
	 */
	private Vec4 computeBounds() {
		
		Vec4 tileBounds = null;
		
		if (source.strokes.size() != 0) {
			tileBounds = new Vec4(0d, 0d, source.size.x, source.size.y);
			
			for (Stroke stroke : source.strokes) { // intersection of the shape bounds
				if (stroke.id == 0 || stroke.id == 2) {
					Vec4 shapeBounds = computeShapeBounds(stroke);
					if (tileBounds.x < shapeBounds.x) tileBounds.x = shapeBounds.x; // max
					if (tileBounds.w > shapeBounds.w) tileBounds.w = shapeBounds.w; // min
					if (tileBounds.y < shapeBounds.y) tileBounds.y = shapeBounds.y; // max
					if (tileBounds.h > shapeBounds.h) tileBounds.h = shapeBounds.h; // min
				}
			}
			
			origin = new Vector2(tileBounds.x, tileBounds.y);
			
			if (origin.coords[0] < 0) origin.coords[0] = 0;
			if (origin.coords[1] < 0) origin.coords[1] = 0;
		}
		else {
			// Without strokes the tile covers the whole piece, and the origin is its corner.
			origin = new Vector2(0d, 0d); 
			tileBounds =  new Vec4(0d, 0d, source.size.x, source.size.y);
		}
		
		return tileBounds;
	}
	
	
	/**
	 * Needs at least one point. Starting from point 0, a point cannot be both below the minimum
	 * and above the maximum, so else-if is enough.
	 */
	private Vec4 computeShapeBounds(Stroke stroke) {
		Vector2 p0 = stroke.points.get(0);
		Vec4 bounds = new Vec4(p0.coords[0], p0.coords[1], p0.coords[0], p0.coords[1]);
		
		for (Vector2 p : stroke.points) {
			if (bounds.x > p.coords[0]) {
				bounds.x = p.coords[0];
			}
			else if (bounds.w < p.coords[0]) {
				bounds.w = p.coords[0];
			}
			
			if (bounds.y > p.coords[1]) {
				bounds.y = p.coords[1];
			}
			else if (bounds.h < p.coords[1]) {
				bounds.h = p.coords[1];
			}
		}
		
		return bounds;
	}


	/**
	 * Point 0 gives the top-left corner, the x of point 1 gives the right edge and the y of point
	 * 2 gives the bottom edge, each relative to origin and in pixels.
	 */
	private void drawRoundedShape(Bitmap input, Bitmap output, Stroke stroke, double pixelsPerMeter) {
		RectF rect = new RectF();
		
		Vector2 p0 = stroke.points.get(0);
		float left = (float)((p0.coords[0] - origin.coords[0]) * pixelsPerMeter);
		float top  = (float)((p0.coords[1] - origin.coords[1]) * pixelsPerMeter);
		rect.left = left;
		rect.top  = top;
		
		Vector2 p1 = stroke.points.get(1);
		float right  = (float)((p1.coords[0] - origin.coords[0]) * pixelsPerMeter);
		float rightY = (float)((p1.coords[1] - origin.coords[1]) * pixelsPerMeter);
		rect.right = right;
		
		Vector2 p2 = stroke.points.get(2);
		float bottomX = (float)((p2.coords[0] - origin.coords[0]) * pixelsPerMeter);
		rect.bottom = (float)((p2.coords[1] - origin.coords[1]) * pixelsPerMeter);
		
		Canvas canvas = new Canvas(output);
		// Clears the output first, because with several strokes it still holds the output from two
		// steps earlier.
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		
		BitmapShader shader = new BitmapShader(input, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(shader);
		
		// The corner radius is one tenth of the width. Example: a rect 200 pixels wide gets
		// corners of 20 pixels.
		float modifier = (rect.right - rect.left) / 10.0f;
		canvas.drawRoundRect(rect, modifier, modifier, paint);
	}
	
	
	/**
	 * w and h are the image width and height before any rotation.
	 */
	private void rotateRect(Rect rect, int w, int h) {
		rotateRectBy(rect, w, h, source.rotation);
	}
	
	
	// turns the rect by 90 degrees per step until the angle is used up
	private void rotateRectBy(Rect rect, int w, int h, int angle) {
		// One 90-degree step: the vertical extent becomes the horizontal one, and the horizontal
		// extent is mirrored against w. Example: with w=100, left 10, right 30, top 0 and bottom
		// 50, the result is left 0, right 50, top 70 and bottom 90.
		int top = rect.top;
		int bottom  = rect.bottom;
		int left    = w - rect.right;
		int right   = w - rect.left;
		
		rect.left = top;
		rect.right = bottom;
		rect.top   = left;
		rect.bottom = right;
		
		// Each further step swaps w and h, because the frame of reference has turned. The
		// recursion stops once the leftover angle is no longer above zero.
		int residual = angle - 90;
		if (residual > 0) {
			rotateRectBy(rect, h, w, residual);
		}
	}


	/**
	 * Fills the polygon through all the points with the input, which is tiled by a repeat shader.
	 * The fill closes the outline, and the final moveTo adds no edge.
	 */
	private void drawPathShape(Bitmap input, Bitmap output, Stroke stroke, double pixelsPerMeter) {
		Path path = new Path();
		
		Vector2 p0 = stroke.points.get(0);
		path.moveTo((float)((p0.coords[0] - origin.coords[0]) * pixelsPerMeter), 
				    (float)((p0.coords[1] - origin.coords[1]) * pixelsPerMeter));
		
		int pointCount = stroke.points.size();
		for (int i=1; i<pointCount; i++) {
			Vector2 p = stroke.points.get(i);
			path.lineTo((float)((p.coords[0] - origin.coords[0]) * pixelsPerMeter), 
					    (float)((p.coords[1] - origin.coords[1]) * pixelsPerMeter));
		}
		path.moveTo((float)((p0.coords[0] - origin.coords[0]) * pixelsPerMeter), 
				    (float)((p0.coords[1] - origin.coords[1]) * pixelsPerMeter));
		
		Canvas canvas = new Canvas(output);
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		
		BitmapShader shader = new BitmapShader(input, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(shader);
		
		canvas.drawPath(path, paint);
	}
	
	/**
	 * Copies the input unchanged, then erases the polygon with CLEAR, leaving a transparent hole
	 * in the output.
	 */
	private void drawPathCutout(Bitmap input, Bitmap output, Stroke stroke, double pixelsPerMeter) {
		Path path = new Path();
		
		Vector2 p0 = stroke.points.get(0);
		path.moveTo((float)((p0.coords[0] - origin.coords[0]) * pixelsPerMeter), 
				    (float)((p0.coords[1] - origin.coords[1]) * pixelsPerMeter));
		
		int pointCount = stroke.points.size();
		for (int i=1; i<pointCount; i++) {
			Vector2 p = stroke.points.get(i);
			path.lineTo((float)((p.coords[0] - origin.coords[0]) * pixelsPerMeter), 
					    (float)((p.coords[1] - origin.coords[1]) * pixelsPerMeter));
		}
		path.moveTo((float)((p0.coords[0] - origin.coords[0]) * pixelsPerMeter), 
				    (float)((p0.coords[1] - origin.coords[1]) * pixelsPerMeter));
		
		Canvas canvas = new Canvas(output);
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(input, 0f, 0f, null);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		paint.setColor(Color.TRANSPARENT);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}

	/**
	 * Turns piece-unit bounds into image pixels with one factor, taken from the x axis and applied
	 * to both axes. Example: an image 4000 pixels wide on a piece 2.0 units wide gives 2000 pixels
	 * per unit, so a left edge at 0.5 becomes pixel 1000.
	 */
	public Rect toRect(Vec4 bounds) {
		Rect r = null;
		
		if (source.strokes.size() == 0) {
			r = new Rect(0, 0, (int) source.imageSize.x - 1, (int) source.imageSize.y - 1);
		}
		else {
			double scale = source.imageSize.x / source.size.x;
			r = new Rect((int)(bounds.x * scale), 
						  (int)(bounds.y * scale),
						  (int)(bounds.w * scale),
						  (int)(bounds.h * scale));
			if (r.left < 0) r.left = 0;
			// Clamps the edges inside the image, so the right and bottom edges are at most the
			// size minus one.
			if (r.right >= (int)source.imageSize.x) r.right = (int)source.imageSize.x - 1;
			if (r.top < 0) r.top = 0;
			if (r.bottom >= (int)source.imageSize.y) r.bottom = (int)source.imageSize.y - 1;
		}
		
		return r;
	}
}
