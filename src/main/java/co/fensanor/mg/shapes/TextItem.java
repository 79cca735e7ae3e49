/*
 * Keeps a block of styled text on a sheet as a layer that is rendered once to a bitmap and then
 * drawn, hit-tested and measured from that bitmap. Items come from the constructors, from a copy,
 * or from parse, which reads back the three strings that toParamString, toStrokeString and
 * toDataStrings write. prepareWithCache renders through TextBitmapRenderer, stores the bitmap in
 * the shared BitmapCache under the toString key and records the current pixels per unit as
 * baseScale. Later drawing and bounds compare the live zoom and the pending stretch scale with
 * that baseScale, stretching the bitmap until applyStretch bakes the stretch into size, style and
 * outlines and renders again.
 */
package co.fensanor.mg.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Editable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Rect2;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.ZoomScale;
import co.fensanor.mg.ui.BitmapCache;
import co.fensanor.mg.ui.Theme;

public class TextItem implements Layer {
	/**
	 * Stays -1 until setTimestamp is called; the copy constructor does not carry it over.
	 */
	private long timestamp = -1;
	TextStyle mStyle;
	Span[] mSpans;
	Point size = new Point(0.0, 0.0);
	private Vector2 leftTop = new Vector2(0.0, 0.0);
	/**
	 * Pending stretch factor set by setStretch; 1.0 means nothing is pending, and applyStretch
	 * resets it to 1.0 once the stretch is baked in.
	 */
	private float scale = 1.0f;
	/**
	 * Pixels per unit (zoomScale.toPixels(1.0)) when the bitmap was last rendered; it stays 0
	 * until prepareWithCache runs.
	 */
	private double baseScale;
	/**
	 * Selects which axis a pending stretch uses: 0.0 stretches x only, PI/2 stretches y only, and
	 * -1 (any other value) scales both axes alike.
	 */
	private double rotation = -1.0;
	/**
	 * Reused by drawAt for every scaled draw, so it is reset before each use.
	 */
	Matrix matrix = new Matrix();
	/**
	 * Scratch result returned by getSize when scale is not 1; each call overwrites it.
	 */
	private Point scaledSize = new Point(0.0, 0.0);
	Point anchor = new Point(0.0, 0.0);
	private int rotateFlag = 0;
	private boolean trimmedBySheetSize = true;
	public int flags;
	
	String mText;
	private TextBitmapRenderer bitmapCache = null;
	
	List outlines = new ArrayList();
	/**
	 * Outline count recorded by markStrokes, used as the floor for rollBackStrokes.
	 */
	private int outlineMark = 0;
	
	/**
	 * Leaves mStyle and mSpans null, which parseStyleAndSpans relies on to detect missing entries.
	 */
	private TextItem() {
	}
	
	/**
	 * Deep copies spans, size, position, style and outlines, but not flags, timestamp, baseScale
	 * or outlineMark. The copy has no renderer, so it draws nothing until prepareWithCache runs.
	 */
	public TextItem(TextItem item) {
		mText = item.mText;
		if(item.mSpans != null){
			mSpans = new Span[item.mSpans.length];
			for (int i=0; i < mSpans.length; i++) {
				mSpans[i] = new Span(item.mSpans[i]);
			}			
		}else{
			mSpans = null;
		}
		size = new Point(item.size);
		leftTop = new Vector2(item.leftTop);
		scale = item.scale;
		rotation = -1;
		scaledSize = new Point(0, 0);
		anchor = new Point(item.anchor);
		rotateFlag = item.rotateFlag;
		trimmedBySheetSize = item.trimmedBySheetSize;
		mStyle = new TextStyle(item.mStyle);
		bitmapCache = null;
		outlines = new ArrayList();
		for (Iterator e = item.outlines.iterator(); e.hasNext();) {
			outlines.add(new Stroke((Stroke) e.next()));
		}
	}

	public TextItem(String aText, Point aAnchor, TextStyle aStyle) {
		mText = aText;
		mSpans = new Span[1];
		// One span covering the whole text with size 0.12f; parse uses the same default.
		mSpans[0] = new Span(0, mText.length(), 0.12f);
		mStyle = new TextStyle(aStyle);
		size.copyFrom(aAnchor);
		
		// size has just been copied from aAnchor, so centerOn computes (aAnchor.x - aAnchor.x) *
		// 0.5 on each axis, which leaves leftTop at 0,0.
		centerOn(aAnchor);
		bitmapCache = null;
		outlines = new ArrayList();
	}
	
	/**
	 * Returns null when the attributes or outline string fails to parse. A failed style string
	 * does not reject the item; both style and spans fall back to defaults instead.
	 */
	public static TextItem parse(String aAttributesString, String aSpanString, 
        String aStyleString, String aText) 
	{
        TextItem item = new TextItem();
        if(!item.parseAttributes(aAttributesString)) {
         	return null;
        }                
        if(!item.parseOutlines(aSpanString)) {
        	return null;
        }
        // mText must be set before the fallback below, because the default span takes its end from
        // mText.length().
        item.mText = aText;                
        if(!item.parseStyleAndSpans(aStyleString)) {
        	item.mStyle = TextStyle.defaults();
            item.mSpans = new Span[1];
            item.mSpans[0] = new Span(0, item.mText.length(), 0.12f);                
        }
        return item;
	}
	
	/**
	 * Reads &-separated key=value pairs as written by toParamString. Pairs without '=' and unknown
	 * keys are skipped. Any exception, such as a bad rotate_flag number, returns false, leaving
	 * earlier keys already assigned.
	 */
	private boolean parseAttributes(String aAttributesString) {
        int i;
        try {
        	String[] tokensArray = aAttributesString.split("&");
            for(i = 0; i < tokensArray.length; i++) {
                String[] subtokensArray = tokensArray[i].split("=");
                if(subtokensArray.length < 2) {
                	continue;
                }
                if(subtokensArray[0].compareTo("left_top") == 0) {
                	leftTop = new Vector2(subtokensArray[1]);
                } else if(subtokensArray[0].compareTo("size") == 0) {  
                	size = new Point(subtokensArray[1]);
                } else if(subtokensArray[0].compareTo("trimmed_by_sheet_size_flag") == 0) {               
                	// Boolean.valueOf does not throw; any value other than "true", ignoring case,
                	// gives false.
                	trimmedBySheetSize = Boolean.valueOf(subtokensArray[1]);
                } else if(subtokensArray[0].compareTo("rotate_flag") == 0) {               
                	rotateFlag = Integer.valueOf(subtokensArray[1]);
                } 
            }
        }
        catch(Exception e) {
            return false;
        }
        return true;
	}
	
	/**
	 * Each &-separated token goes through Stroke.parse, and tokens that give null are dropped
	 * rather than failing the whole string.
	 */
	private boolean parseOutlines(String aString) {
        try {
        	String[] tokensArray = aString.split("&");
            for(int i = 0; i < tokensArray.length; i++) {
            	Stroke stroke = Stroke.parse(tokensArray[i]);
            	if(stroke != null) {
            		outlines.add(stroke);
            	}
            }
            return true;
        }
        catch(Exception e) {
        }
        return false;
	}
	
	private boolean parseStyleAndSpans(String aString) {
        try {
        	String[] tokensArray = aString.split("&");
            if(tokensArray.length >= 0) { 
                for(int i = 0; i < tokensArray.length; i++) {
                    String[] subtokensArray = tokensArray[i].split("=");
                    if(subtokensArray.length < 2) {
                    	continue;
                    }
                    if(subtokensArray[0].compareTo("style") == 0) {
                    	TextStyle style = TextStyle.parse(subtokensArray[1]);
                        if(style != null) {
                        	mStyle = style;
                        }
                        else {
                         	return false;
                        }                        
                    } 
                    else if(subtokensArray[0].compareTo("text_size") == 0)
                    {
                    	// Values come in start,end,size triples, and integer division drops a
                    	// trailing partial triple. For "0,5,0.12,5,9,0.2" sizesSize is 2 and spans
                    	// 0–5 and 5–9 are built. A later text_size entry replaces earlier spans.
                    	String[] sizesArray = subtokensArray[1].split(",");
                        int sizesSize = sizesArray.length / 3;
                        mSpans = new Span[sizesSize];                            
                        int k = 0;
                        for(int j = 0; j < sizesSize; j++)
                        {
                        	mSpans[j] = new Span(Integer.valueOf(sizesArray[k++]), Integer.valueOf(sizesArray[k++]), Float.valueOf(sizesArray[k++]));
                        }                            
                    } 
                }
                // A string without a style or a text_size entry counts as failed, so parse fills in
                // both defaults.
                return mStyle != null && mSpans != null;
            }
        }
        catch(Exception e)
        {
        }
        return false;
	}
	
	@Override
	public double getRight(ZoomScale zoomScale) {
		// Needs bitmapCache to be set, so prepareWithCache must have run first. Without a bitmap
		// only the left edge is returned.
		double result = leftTop.coords[0] + bitmapCache.origin.coords[0];
		if(bitmapCache.bitmap != null) {
			if((baseScale == zoomScale.toPixels(1.0)) && (scale == 1.0f)) {
				result += zoomScale.toScale(bitmapCache.bitmap.getWidth());
			} else {
				// coeff is current pixels per unit over the rendered ones, times scale: with
				// baseScale 2, a zoom of 3 and scale 1 it is 1.5, so a 100 px wide bitmap counts
				// as 150 px before toScale.
				float coeff = (float)(zoomScale.toPixels(1.0) / baseScale) * scale;
				result += zoomScale.toScale((rotation == Math.PI / 2.0 ? 1.0f : coeff) * bitmapCache.bitmap.getWidth());
			}
		}
		return result;
	}
	
	public TextStyle getStyle() {
		return mStyle;
	}
	
	@Override
	public void addFrame(Point aAnchor) {
		Stroke outline = new Stroke(2);
		Vector2 v1 = new Vector2(-leftTop.coords[0], -leftTop.coords[1]);
		outline.points.add(v1);
		Vector2 v2 = new Vector2(v1);
		v2.coords[0] += aAnchor.x;
		outline.points.add(v2);
		Vector2 v3 = new Vector2(v2);
		v3.coords[1] += aAnchor.y;
		outline.points.add(v3);
		Vector2 v4 = new Vector2(v3);
		v4.coords[0] -= aAnchor.x;
		outline.points.add(v4);
		
		// The rectangle is inserted at index 0, which is the entry removeFrame removes.
		outlines.add(0, outline);
	}

	@Override
	public void setOffset(double aX, double aY) {
		leftTop.set(aX, aY);
	}
	
	@Override
	public String toParamString()
	{
		return "left_top=" + leftTop.toString() + "&size=" + size.toString()
            + "&trimmed_by_sheet_size_flag=" + Boolean.toString(trimmedBySheetSize) + "&rotate_flag=" + rotateFlag;
	}

	@Override
	public void setStretch(float aMinScale, double aAngle) {
		scale = aMinScale;
		if (Math.abs(Math.abs(aAngle) - Math.PI / 2.0) > Math.PI / 4.0) {
			rotation = 0.0;
		} else {
			rotation = Math.PI / 2.0;
		}
	}

	@Override
	public void applyStretch(float aMinScale, double aAngle, ZoomScale zoomScale, Theme theme, Point size, BitmapCache cache, Context context) {
		scale = 1.0f;
		if (Math.abs(Math.abs(aAngle) - Math.PI / 2.0) > Math.PI / 4.0) {
			this.size.x *= aMinScale;
			if (this.size.x > 2*size.x) {
				this.size.x = 2*size.x;
			}
			for (Iterator e = outlines.iterator(); e.hasNext();) {
				Stroke p = (Stroke) e.next();
				p.scaleX(aMinScale);
			}
		} else {
			mStyle.scaleMinPieceHeight(aMinScale);
			for (Iterator e = outlines.iterator(); e.hasNext();) {
				Stroke p = (Stroke) e.next();
				p.scaleY(aMinScale);
			}
		}
		// Resetting scale and rotation before the forced re-render makes baseScale match the zoom
		// again, so drawAt takes the unscaled path.
		rotation = -1;
		prepareWithCache(zoomScale, theme, cache, context, true);		
	}

	@Override
	public void keepFlags(int aMask) {
		// The AND can only clear bits, while addFlags can only set them.
		this.setFlags(flags & aMask);
	}

	public void setFlags(int aFlags) {
		flags = aFlags;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public void addFlags(int aMask) {
		setFlags(flags | aMask);
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public void setTimestamp(long ms) {
		timestamp = ms;
	}

	@Override
	public String toStrokeString() {
		String result = "";
		int n = outlines.size();
		if(n > 0) {
			result = ((Stroke) outlines.get(0)).toString();
			for(int i = 1; i < n; i++) {
				result += "&" + ((Stroke) outlines.get(i)).toString();
			}
		}
		return result;
	}

	@Override
	public String[] toDataStrings() {
		String[] tagsArray = new String[2];
		tagsArray[0] = "style=" + mStyle.toString();
		int n = mSpans.length;
		if(n > 0)
        {
			tagsArray[0] += "&text_size=" + mSpans[0].toString();
            for(int i = 1; i < n; i++)
            {
            	tagsArray[0] += "," + mSpans[i].toString();
            }
        }
		tagsArray[1] = mText;
		return tagsArray;
	}

	@Override
	public void drawAt(Canvas aCanvas, float aScrollOffsetX, 
	                   float aScrollOffsetY, ZoomScale zoomScale) {
		if(bitmapCache == null || bitmapCache.bitmap == null) {
			return;
		}
        float x = (float) zoomScale.toPixels(leftTop.coords[0]);
        float y = (float) zoomScale.toPixels(leftTop.coords[1]);
        float orgX = (float) zoomScale.toPixels(bitmapCache.origin.coords[0]);
        float orgY = (float) zoomScale.toPixels(bitmapCache.origin.coords[1]);
		float left = x + aScrollOffsetX + orgX;
		float top = y + aScrollOffsetY + orgY;
		// The fast path needs the zoom to be exactly the one rendered at and no pending stretch;
		// any other case goes through the matrix.
		if((baseScale == zoomScale.toPixels(1.0)) && (scale == 1.0f)) {
	        aCanvas.drawBitmap(bitmapCache.bitmap, left, top, null);
		} else {
			float coeff = (float)(zoomScale.toPixels(1.0) / baseScale) * scale;
			matrix.reset();
			if(rotation == 0.0) {
				matrix.setScale(coeff, 1.0f);
			} else if(rotation == Math.PI / 2.0) {
				matrix.setScale(1.0f, coeff);
			} else {
				matrix.setScale(coeff, coeff);
			}
			// Translating after setScale keeps the offset in screen pixels; the scale applies to
			// the bitmap alone.
			matrix.postTranslate(left, top);
			aCanvas.drawBitmap(bitmapCache.bitmap, matrix, null);
		}
	}	

    @Override
    public void drawOverlay(Canvas aCanvas, Paint aPaint, float aScrollOffsetX, 
                            float aScrollOffsetY, ZoomScale zoomScale, 
                            Path aDeleteMark, int aMarkColor) {
		if(bitmapCache == null || bitmapCache.bitmap == null) {
			return;
		}
        float x = (float) zoomScale.toPixels(leftTop.coords[0]);
        float y = (float) zoomScale.toPixels(leftTop.coords[1]);
        float orgX = (float) zoomScale.toPixels(bitmapCache.origin.coords[0]);
        float orgY = (float) zoomScale.toPixels(bitmapCache.origin.coords[1]);
		float left = x + aScrollOffsetX + orgX;
		float top = y + aScrollOffsetY + orgY;
		float right;
		float bottom;
		if((baseScale == zoomScale.toPixels(1.0)) && (scale == 1.0f)) {
			right = left + bitmapCache.bitmap.getWidth();
			bottom = top + bitmapCache.bitmap.getHeight();
		} else {
			float coeff = (float)(zoomScale.toPixels(1.0) / baseScale) * scale;
			if(rotation == 0.0) {
				right = left + coeff * bitmapCache.bitmap.getWidth();
				bottom = top + bitmapCache.bitmap.getHeight();
			} else if(rotation == Math.PI / 2.0) {
				right = left + bitmapCache.bitmap.getWidth();
				bottom = top + coeff * bitmapCache.bitmap.getHeight();
			} else {
				right = left + coeff * bitmapCache.bitmap.getWidth();
				bottom = top + coeff * bitmapCache.bitmap.getHeight();
			}
		}
		
        aCanvas.drawRect(left, top, right, bottom, aPaint);
        if(aDeleteMark != null) {
        	// The paint is left in FILL style with aMarkColor after this call.
        	aPaint.setStyle(Paint.Style.FILL);
        	aPaint.setColor(aMarkColor);
        	aDeleteMark.offset(right, bottom);
        	aCanvas.drawPath(aDeleteMark, aPaint);
        	// Shifting the path back restores the caller's delete mark for its next use.
        	aDeleteMark.offset(-right, -bottom);
        }
    }    
	
 	/**
 	 * Stores the caller's span array without copying it and does not re-render; the bitmap changes
 	 * only after prepareWithCache with reRender set.
 	 */
 	public void setText(Editable aText, Span[] aSpans) {
 		mText = aText.toString();
 		mSpans = aSpans;
	}

	@Override
	public void rotateRight(ZoomScale zoomScale, Theme theme, BitmapCache cache, Context context) {

	}
	
	@Override
	public void prepareWithCache(ZoomScale zoomScale, Theme theme, BitmapCache cache, Context context, boolean reRender) {
		if(bitmapCache != null && !reRender) {
			// toString is not overridden here, so the cache key is per instance and a copy
			// copy never shares this bitmap.
			String mark = toString();
			bitmapCache.bitmap = cache.getBitmap(mark);
			if(bitmapCache.bitmap != null) 
				return;			
		}
		bitmapCache = new TextBitmapRenderer(this, zoomScale, theme);
		// Recorded after rendering so later draws can compare the live zoom against it.
		baseScale = zoomScale.toPixels(1.0);
		cache.putBitmap(toString(), bitmapCache.bitmap);
	}

	@Override
	public void setOrigin(Vector2 aOrigin) {
		leftTop.copyFrom(aOrigin);
	}

	// Places the item so that its size is centered within the given area.
	public void centerOn(Point aSize) {
		leftTop.set((aSize.x - size.x) * 0.5, (aSize.y - size.y) * 0.5);
	}

	@Override
	public void fillBounds(Vector2 aOffset, ZoomScale zoomScale, Rect2 aResult) {
		if(bitmapCache == null || bitmapCache.bitmap == null) {
			return;
		}
		// Leaves aResult untouched when nothing is rendered yet.
		aResult.left = leftTop.coords[0] + bitmapCache.origin.coords[0] + aOffset.coords[0];
		aResult.top = leftTop.coords[1] + bitmapCache.origin.coords[1] + aOffset.coords[1];
		if((baseScale == zoomScale.toPixels(1.0)) && (scale == 1.0f)) {
			aResult.right = aResult.left + zoomScale.toScale(bitmapCache.bitmap.getWidth());
			aResult.bottom = aResult.top + zoomScale.toScale(bitmapCache.bitmap.getHeight());
		} else {
			// Only the axis that drawAt stretches is scaled: rotation 0 stretches x, PI/2 stretches y.
			double coeff = zoomScale.toPixels(1.0) / baseScale * scale;
			double x = zoomScale.toScale((rotation == Math.PI / 2.0 ? 1.0 : coeff) * bitmapCache.bitmap.getWidth());
			aResult.right = aResult.left + x;
			double y = zoomScale.toScale((rotation == 0.0 ? 1.0 : coeff) * bitmapCache.bitmap.getHeight());
			aResult.bottom = aResult.top + y;
		}
	}

	@Override
	public void addStroke(List points, int quality) {
		Stroke item = new Stroke(points, quality);
		outlines.add(item);
	}

	@Override
	public boolean contains(double aX, double aY, ZoomScale zoomScale) {
		if(bitmapCache == null) {
			return false;
		}
		if(bitmapCache.bitmap == null) {
			return false;
		}
		aX -= leftTop.coords[0];
		aY -= leftTop.coords[1];
		double x = zoomScale.toPixels(aX - bitmapCache.origin.coords[0]);
		double y = zoomScale.toPixels(aY - bitmapCache.origin.coords[1]);
		// Maps the scene point into bitmap pixel space, undoing the stretch drawAt applies.
		double coeff = baseScale / zoomScale.toPixels(1.0) / scale;
		if (rotation != Math.PI / 2.0)
			x *= coeff;
		if (rotation != 0.0)
			y *= coeff;
		if((x < 0.0) || (y < 0.0) 
				|| (x >= bitmapCache.bitmap.getWidth()) 
				|| (y >= bitmapCache.bitmap.getHeight())) {
			return false;
		}
		return (bitmapCache.bitmap.getPixel((int)x, (int)y) != 0);
	}

	@Override
	public void setTrimmedBySheet(boolean aVisible) {
		trimmedBySheetSize = aVisible;		
	}

	@Override
	public double getBottom(ZoomScale zoomScale) {
		// Returns the bottom edge in scene units, with the same precondition as getRight.
		double result = leftTop.coords[1] + bitmapCache.origin.coords[1];
		if(bitmapCache.bitmap != null) {
			if((baseScale == zoomScale.toPixels(1.0)) && (scale == 1.0f)) {
				result += zoomScale.toScale(bitmapCache.bitmap.getHeight());
			} else {
                float coeff = (float)(zoomScale.toPixels(1.0) / baseScale) * scale;
                result += zoomScale.toScale((rotation == 0.0 ? 1.0f : coeff) * bitmapCache.bitmap.getHeight());
			}
		}
		return result;
	}

	@Override
	public boolean isTrimmedBySheet() {
		return trimmedBySheetSize;
	}

	@Override
	public void stretchToFill(Point aSize, ZoomScale zoomScale, Theme theme, BitmapCache cache, Context context) {
        double coeffX = aSize.x / size.x; 
        double coeffY = aSize.y / size.y;
        // The larger ratio fills aSize on both axes. For aSize 400x200 and size 100x100, 4 beats
        // 2. The angle 0 always takes the horizontal branch of applyStretch.
        if(coeffX > coeffY) {
        	applyStretch((float) coeffX, 0.0, zoomScale, theme, aSize, cache, context);
        } else {
        	applyStretch((float) coeffY, 0.0, zoomScale, theme, aSize, cache, context);
        }
	}

	@Override
	public boolean isReady(ZoomScale zoomScale, Theme theme, BitmapCache cache) {
		if(bitmapCache != null){
			bitmapCache.bitmap = cache.getBitmap(toString());
	        if(bitmapCache.bitmap != null) 
	        	return true;
		}
		return false;
	}

	@Override
	public void markStrokes() {
		// Marks the current outline count so rollBackStrokes can roll back later additions.
		outlineMark = outlines.size();
	}

	@Override
	public boolean rollBackStrokes() {
        // check mark
        boolean result = false;
        if(outlines.size() > outlineMark) {
                // If the mark is 3 and there are 5 outlines, the last 2 are removed and true is
                // returned. If removeFrame or clearStrokes has left fewer outlines than the mark,
                // nothing is removed.
                int m = outlines.size() - outlineMark;
                for(int i = 0; i < m; i++)
                {
                        outlines.remove(outlines.size() - 1);
                }
                result = true;
        }
        return result;
	}
	
	@Override
	public void removeFrame() {
        // Nothing checks that index 0 holds a frame; without an earlier addFrame the first outline
        // is removed, and nothing is removed while trimmedBySheetSize is false.
        if(trimmedBySheetSize && outlines.size() > 0) {
            outlines.remove(0);
        }
	}

	@Override
	public void clearStrokes() {
		outlines.clear();
	}

	@Override
	public Vector2 getOrigin() {
		// Returns the live position, so changes made by the caller move the item.
		return leftTop;
	}

	@Override
	public Vector2 getBitmapOrigin() {
		// Needs prepareWithCache to have run, as getRight does.
		return bitmapCache.origin;
	}

	@Override
	public Point getSize() {
		// Returns the field itself when no stretch is pending; otherwise both axes are scaled
		// uniformly, even though a pending stretch is drawn along one axis.
		if(scale == 1.0f) {
			return size;
		} else {
			scaledSize.copyFrom(size);
			scaledSize.scale(scale);
			return scaledSize;
		}
	}

	@Override
	public void refresh() {
		// Drops only the bitmap reference; the renderer and origin stay, so isReady or
		// prepareWithCache can restore the bitmap from the cache.
		if(bitmapCache != null && bitmapCache.bitmap != null) {
			bitmapCache.bitmap = null;
		}
	}

	@Override
	public Layer copy() {
		return new TextItem(this);
	}

	@Override
	public String getName() {
		return "text";
	}
	
    public String getText() {
    	return mText;
    }
    
    public Span[] getSpans() 
    {
            return mSpans;
    }
}
