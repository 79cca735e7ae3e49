/*
 * Draws a two-stage intro screen: a splash with a centred icon and title, then two side-by-side
 * pages the user can drag, fling or tap between, the second holding a hexagonal start button and a
 * link. onSplash selects the stage, and a tap or a fast enough fling calls leaveSplash, which
 * swaps the icon for a screenshot bitmap. After that, scrollX in [-width, 0] is the shared page
 * offset. onScroll moves it with the finger, onFling and taps jump it, and handleTouchUp snaps it
 * to the nearer page on ACTION_UP. onDraw paints page one at scrollX and page two at width +
 * scrollX. Taps on page two are hit-tested against the same button geometry and link bounds that
 * drawPageTwo uses, then forwarded to the listener.
 */
package co.fensanor.mg.ui.delayed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import co.fensanor.sheetviewer.R;
import co.fensanor.mg.ui.Theme;

public class IntroView extends View implements GestureDetector.OnGestureListener {
	/**
	 * Fed every event by onTouchEvent; it calls back the OnGestureListener methods of this view.
	 */
	private GestureDetector gestureDetector;
	private Paint paint;
	/**
	 * Reused by both page draws to translate a page by its horizontal offset.
	 */
	private Matrix matrix;
	/**
	 * True from construction until leaveSplash; while set, scrolling is ignored and only the
	 * splash is drawn.
	 */
	private boolean onSplash;
	private Theme theme;
	protected IntroListener listener;
	private Bitmap iconBitmap;
	/**
	 * Null until leaveSplash decodes it; page one skips the screenshot and its frame while null.
	 */
	private Bitmap pageBitmap;
	/**
	 * Link hit box tested by onSingleTapUp, measured on the first page-two draw after construction
	 * or resetState.
	 */
	private float linkRightX;
	private float linkLeftX;
	private float linkTop;
	private float linkBottom;
	/**
	 * Hexagon in page-two coordinates, built once; resetState nulls it so it is rebuilt at the new
	 * size.
	 */
	private Path arrowPath;
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * view.
	 */
	Handler handler = new Handler();

	/** Set while the start button is pressed; blocks scrolling and flinging. **/
	private boolean startPressed;
	
	/**
	 * One cached rectangle pair shared by the splash icon and the screenshot; a null srcRect makes
	 * the next draw recompute both.
	 */
	Rect srcRect;
	RectF dstRect;
	
	float scrollX;// Horizontal offset of the pages.

	/**
	 * Set in onDown and used by onScroll as the base that the finger displacement is added to.
	 */
	float dragStart;// Offset when the finger went down.

	public IntroView(Context context, IntroListener listener, Theme theme) {
		super(context);
		
		this.listener = listener;
		gestureDetector = new GestureDetector(context, this);
		paint = new Paint();
		paint.setAntiAlias(true);
		matrix = new Matrix();
		onSplash = true;
				
		this.theme = theme;
		
		iconBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.splash_view_icon_400x400);
		
		// -1 is the sentinel that drawPageTwo checks before measuring the link bounds.
		linkLeftX = -1;
		
		arrowPath = null;
		startPressed = false;
		scrollX = 0f;
		
		srcRect = null;
		dstRect = null;
	}

	/**
	 * Fills the background, draws the title, then centres the icon. In portrait the icon width is
	 * 38% of the view width; in landscape its height is 38% of the view height, with the other
	 * side following the bitmap's aspect ratio.
	 */
	private void drawSplash(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(theme.getBackground());
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(0, 182, 136));
		paint.setTextSize(getHeight() * .05f);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Centred horizontally as (width - text width) / 2, with the baseline at 75% of the
		// height.
		canvas.drawText("notes.example", (getWidth() - paint.measureText("notes.example")) * .5f,
				getHeight() * .75f, paint);
		
		// Reset so text drawn later with this shared paint is not bold.
		paint.setTypeface(Typeface.DEFAULT);
		if (iconBitmap != null) {
			
			// Example: a 720x1280 view and a 400x400 icon give w = h = 273.6, so dstRect spans
			// (223.2, 503.2) to (496.8, 776.8).
			if (srcRect == null) {
				float w, h;
				if (getWidth() <= getHeight()) {
					w = getWidth() * .38f;
					h = (float)iconBitmap.getHeight() / (float)iconBitmap.getWidth() * w;
				} else {
					h = getHeight() * .38f;				
					w = (float)iconBitmap.getWidth() / (float)iconBitmap.getHeight() * h;				
				}
				
				srcRect = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
				dstRect = new RectF(getWidth() * .5f - w * .5f,  getHeight() * .5f - h * .5f, 
						getWidth() * .5f + w * .5f,  getHeight() * .5f + h * .5f);
			}
			
			canvas.drawBitmap(iconBitmap, srcRect, dstRect, null);
		}
	}
	
	/**
	 * Draws page one shifted by deltaX: a teal background, a divider at mid-height, three centred
	 * text lines, the framed screenshot, and a two-dot indicator with the first dot filled.
	 */
	private void drawPageOne(Canvas canvas, float deltaX) {
		matrix.reset();
		matrix.setTranslate(deltaX, 0f);
		// save and restore keep the translation from leaking into page two, which onDraw paints
		// afterwards on the same canvas.
		canvas.save();
		canvas.concat(matrix);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(theme.getAccentTeal());
		canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);

		paint.setColor(theme.getBackground());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0.005f * getHeight());
		canvas.drawLine(0f, 0.5f * getHeight(), getWidth(), 0.5f * getHeight(), paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(getHeight() * 0.038f);

		// Line 3 (lowest).
		String line = getContext().getString(R.string.intro_view_line_page_1__line_3);
		canvas.drawText(line, (getWidth() - paint.measureText(line)) * .5f,
				0.825f * getHeight(), paint);

		// Line 1 (highest).
		line = getContext().getString(R.string.intro_view_line_page_1__line_1);
		canvas.drawText(line, (getWidth() - paint.measureText(line)) * .5f,
				0.14f * getHeight(), paint);

		// Line 2 (middle).
		line = getContext().getString(R.string.intro_view_line_page_1__line_2);
		canvas.drawText(line, (getWidth() - paint.measureText(line)) * .5f,
				0.2f * getHeight(), paint);


		// Screenshot.
		if (pageBitmap != null) {
			// Recomputed after leaveSplash nulls srcRect; otherwise the screenshot would reuse the
			// icon's rectangle.
			if (srcRect == null) {
				// In portrait the screenshot is 80% of the width with aspect-ratio height.
				// Example: a 1080x1920 image on a 720x1280 view gives h = 1024, spanning (72, 128)
				// to (648, 1152). In landscape the height is 38% of the view height.
				float w, h;
				if (getWidth() <= getHeight()) {
					h = (float)pageBitmap.getHeight() / (float)pageBitmap.getWidth() * getWidth() * 0.8f;
					
					srcRect = new Rect(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight());
					dstRect = new RectF(0.1f * getWidth(), 0.5f * getHeight() - 0.5f * h, 
								0.9f * getWidth(), 0.5f * getHeight() + 0.5f * h);
				} else {
					h = 0.38f * getHeight();
					w = (float)pageBitmap.getWidth() / (float)pageBitmap.getHeight() * h;
					
					srcRect = new Rect(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight());
					dstRect = new RectF(0.5f * getWidth() - 0.5f * w, 0.5f * getHeight() - 0.5f * h, 
								0.5f * getWidth() + 0.5f * w, 0.5f * getHeight() + 0.5f * h);
				}
			}
			
			canvas.drawBitmap(pageBitmap, srcRect, dstRect, null);
			
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0.005f * getHeight());
			// The white frame is drawn on the same dstRect, so it outlines the scaled screenshot
			// exactly.
			canvas.drawRect(dstRect, paint);
		}

		// Page indicator.
		paint.setStrokeWidth(0.001f * getHeight());

		// Radius is 1.5% of the smaller side, and the dots sit at mid-width ∓ 2r. Example: width
		// 720 gives r = 10.8 and centres at 338.4 and 381.6.
		float radius = getWidth() <= getHeight()? 0.015f * getWidth() : 0.015f * getHeight();
		float ddotx = 0.5f * getWidth() - 2f * radius;
		float ddoty = 0.95f * getHeight();

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(ddotx, ddoty, radius, paint);

		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(ddotx + 4f * radius, ddoty, radius, paint);
		canvas.restore();
	}
	
	/**
	 * Synchronized and guarded by onSplash, so only the first call swaps the bitmaps and redraws;
	 * any later call does nothing.
	 */
	final synchronized void leaveSplash() {
		if (onSplash) {
			onSplash = false;
			iconBitmap = null;
			pageBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_example_screenshot_1);
			srcRect = null;
			invalidate();
		}
	}

	/**
	 * Draws page two shifted by deltaX: the background, a teal divider, two centred lines, and a
	 * fitted two-line block that holds the underlined link. It also draws the start button, filled
	 * when pressed and outlined otherwise, and the indicator with the second dot filled.
	 */
	private void drawPageTwo(Canvas canvas, float deltaX) {
		matrix.reset();
		matrix.setTranslate(deltaX, 0f);
		canvas.save();
		canvas.concat(matrix);

		// onDown and onSingleTapUp recompute these same values for hit-testing, so they must
		// change together. Example: 720x1280 gives radius 79.2 and centre (622.08, 972.8).
		float radius = getWidth() <= getHeight()? 0.11f * getWidth() : 0.11f * getHeight();
		float arrowCenterX = 0.864f * getWidth();
		float arrowCenterY = 0.5f * getHeight() + 0.26f * getHeight();

		// Background and top line.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(theme.getBackground());
		canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(theme.getAccentTeal());

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0.005f * getHeight());
		canvas.drawLine(0f, 0.5f * getHeight(), getWidth(), 0.5f * getHeight(), paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(getHeight() * 0.038f);

		// Line 1 (highest). 
		String line = getContext().getString(R.string.intro_view_line_page_2__line_1);
		// Baselines at 24.5% (this line) and 30.5% (the next) of the height, 3% either side of
		// 27.5%.
		canvas.drawText(line, (getWidth() - paint.measureText(line)) * .5f,
				0.275f * getHeight() - 0.030f * getHeight(), paint);

		// Line 2.
		line = getContext().getString(R.string.intro_view_line_page_2__line_2);
		canvas.drawText(line, (getWidth() - paint.measureText(line)) * .5f,
				0.275f * getHeight() + 0.030f * getHeight(), paint);

		// Line 3 (with link).
		String comp = getContext().getString(R.string.intro_view_line_page_2__line_3_b);
		
		float p = 0.028f;
		float w1;
		float w2;
		float left;
		float right;
		
		while (true) {
			paint.setTextSize(p * getHeight());
			w1 = paint.measureText(comp);
			w2 = paint.measureText(getContext().getString(R.string.intro_view_line_page_2__line_4_b));
			
			// Center the wider of lines 3 and 4 in the space left of the start button.
			if (w1 >= w2) {
				// Example: width 720, radius 79.2, w1 = 300 gives left = 130.8 and right = 430.8,
				// below the limit of 542.88, so the loop stops.
				left = (getWidth() - 2f * radius - w1) * .5f;
				right = w1 + left;
			} else {
				left = 0.5f * (getWidth() - 2f * radius - w2);
				right = left + w2;
			}
			
			if (left < 0f || right > arrowCenterX - radius) {
				// Smaller text is requested.
				p *= 0.8f;
			} else {
				// We managed to fit it.
				break;
			}
		}

		// The three strings share the same left edge and baseline (74.5% of the height), so each
		// later one paints over the start of the earlier ones; how the colours end up depends on
		// the string resources.
		canvas.drawText(comp, left,
				0.275f * getHeight() + 0.47f * getHeight(), paint);

		// Text color applies to two sub-strings.
		paint.setColor(theme.getAccentBlue());
		comp = getContext().getString(R.string.intro_view_line_page_2__line_3_link);
		canvas.drawText(comp, left,
				0.275f * getHeight() + 0.47f * getHeight(), paint);

		paint.setColor(Color.BLACK);
		comp = getContext().getString(R.string.intro_view_line_page_2__line_3_a);
		canvas.drawText(comp, left,
				0.275f * getHeight() + 0.47f * getHeight(), paint);

		// Line 4 (lowest) is aligned to Line 3 left end.
		comp = getContext().getString(R.string.intro_view_line_page_2__line_4_b);
		canvas.drawText(comp, left,
				0.275f * getHeight() + 0.53f * getHeight(), paint);


		// Measured once with the fitted text size. The horizontal span runs from left plus the
		// width of line_3_a to left plus the width of the link string. The vertical span is ±20%
		// of the view width around the line-3 baseline.
		if (linkLeftX == -1f) {
			linkLeftX = left + paint.measureText(getContext().getString(R.string.intro_view_line_page_2__line_3_a));
			linkRightX = left + paint.measureText(getContext().getString(R.string.intro_view_line_page_2__line_3_link));
			
			linkTop = 0.275f * getHeight() + 0.47f * getHeight() - 0.2f * getWidth();
			linkBottom = 0.275f * getHeight() + 0.47f * getHeight() + 0.2f * getWidth();
		}
		
		paint.setColor(theme.getAccentBlue());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0.0025f * getHeight());
		// The underline sits at 75% of the height, just below the line-3 baseline at 74.5%.
		canvas.drawLine(linkLeftX, 0.47f * getHeight() + 0.28f * getHeight(), linkRightX, 0.47f * getHeight() + 0.28f * getHeight(), paint);
		
		// The start button's hexagon. Build the path only once.
		if (arrowPath == null) {
			// Six vertices at 60° steps starting at angle 0, the rightmost point, and closing back
			// to it. Coordinates are page-local because the canvas is already translated.
			arrowPath = new Path();
			arrowPath.moveTo(arrowCenterX + (float) Math.cos(0) * radius, arrowCenterY + (float) Math.sin(0) * radius);

			float angle = (float) Math.PI / 3f;
			for (int i = 1; i < 6; i++, angle += (float) Math.PI / 3f) {
				arrowPath.lineTo(arrowCenterX + (float) Math.cos(angle) * radius, 
						arrowCenterY + (float) Math.sin(angle) * radius);
			}
			arrowPath.lineTo(arrowCenterX + (float) Math.cos(0) * radius, arrowCenterY + (float) Math.sin(0) * radius);
		}
		
		String startText = getContext().getString(R.string.intro_view_line_page_2__start);
		if (startPressed) {
			paint.setColor(theme.getAccentBlue());
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(arrowPath, paint);
			
			// Start text.
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(getHeight() * 0.025f);
			paint.setColor(Color.WHITE);
			
			// Centred on the button horizontally, with the baseline 0.75% of the height below its
			// centre.
			canvas.drawText(startText, arrowCenterX - 0.5f * paint.measureText(startText), 
					arrowCenterY + 0.0075f * getHeight(), paint);
		} else {		
			paint.setColor(theme.getAccentBlue());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0.005f * getHeight());
			canvas.drawPath(arrowPath, paint);
			

			// Inner path.
			paint.setStrokeWidth(0.0025f * getHeight());
			// Uses 80% of the radius. The first segment joins the 60° and 120° vertices, the
			// bottom edge because screen y grows downward. The second joins 300° and 360°, the
			// upper-right edge.
			radius *= 0.8f;
			
			canvas.drawLine(arrowCenterX + (float) Math.cos(1f * ((float) Math.PI / 3f)) * radius, 
					arrowCenterY + (float) Math.sin(1f * ((float) Math.PI / 3f)) * radius,
					arrowCenterX + (float) Math.cos(2f * ((float) Math.PI / 3f)) * radius, 
					arrowCenterY + (float) Math.sin(2f * ((float) Math.PI / 3f)) * radius,
					paint);
			
			canvas.drawLine(arrowCenterX + (float) Math.cos(5f * ((float) Math.PI / 3f)) * radius, 
					arrowCenterY + (float) Math.sin(5f * ((float) Math.PI / 3f)) * radius,
					arrowCenterX + (float) Math.cos(6f * ((float) Math.PI / 3f)) * radius, 
					arrowCenterY + (float) Math.sin(6f * ((float) Math.PI / 3f)) * radius,					
					paint);	
			
			// Start text.
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(getHeight() * 0.025f);
			canvas.drawText(startText, arrowCenterX - 0.5f * paint.measureText(startText), 
					arrowCenterY + 0.0075f * getHeight(), paint);
		}

		// Page indicator.
		paint.setStrokeWidth(0.001f * getHeight());
		// Same dot geometry as page one but in accent blue, with the first dot outlined and the
		// second filled.
		radius = getWidth() <= getHeight()? 0.015f * getWidth() : 0.015f * getHeight();

		float ddotx = 0.5f * getWidth() - 2f * radius;
		float ddoty = 0.95f * getHeight();

		paint.setColor(theme.getAccentBlue());
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(ddotx, ddoty, radius, paint);

		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(ddotx + 4f * radius, ddoty, radius, paint);
		canvas.restore();
	}

	/**
	 * Each call starts another thread running a DelayedRefresh bound to this view.
	 */
	public void launchTask() {
		new Thread(new DelayedRefresh(this)).start();
	}
	
	public void resetState(int orientation) {
		// Only landscape and portrait clear the cached layout; other values do nothing.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
			// After this, the next draws re-measure the link, rebuild the hexagon and recompute
			// the image rectangle, and the view returns to page one unpressed.
			srcRect = null;
			srcRect = null;
			arrowPath = null;
			linkLeftX = -1f;			
			startPressed = false;
			scrollX = 0f;
		}
	}
	
	public boolean handleTouchUp(MotionEvent e) {
		// Snap to the nearest page when the finger is lifted.
		startPressed = false;
		
		// Example: width 720 sends scrollX -400 to -720 (page two) and scrollX -300 to 0 (page
		// one). On the splash scrollX stays 0.
		if (scrollX <= -getWidth() / 2f) {
			scrollX = -getWidth();
		} else {
			scrollX = 0;
		}

		invalidate();
		
		return false;
	}

	/** Releases the page bitmap and the handler. **/
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		pageBitmap = null;
		handler = null;
	}

	/**
	 * On the splash this records nothing, so onScroll has no base to use there.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		if (!onSplash) {
			dragStart = scrollX;
			
			// Only when page two is fully shown. The hit box is a square of ±1.2 × radius around
			// the centre, ±95.04 px for radius 79.2, slightly larger than the hexagon.
			if (scrollX == -getWidth()) {
				// Highlight the start button when pressed on the second page.
				float radius = getWidth() <= getHeight()? 0.11f * getWidth() : 0.11f * getHeight();
				float arrowCenterX = 0.864f * getWidth();
				float arrowCenterY = 0.5f * getHeight() + 0.26f * getHeight();
				
				if (e.getX() > arrowCenterX - 1.2f * radius && e.getX() < arrowCenterX + 1.2f * radius
						&& e.getY() > arrowCenterY - 1.2f * radius && e.getY() < arrowCenterY + 1.2f * radius) {
					
					startPressed = true;
					invalidate();
				}
			}
		}
		
		return false;
	}

	/**
	 * During a drag both pages are drawn. Example: width 720 and scrollX -200 put page one at -200
	 * and page two at 520. At rest only one page passes its test.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (onSplash) {
			drawSplash(canvas);
		} else {
			if (scrollX > -getWidth()) {
				drawPageOne(canvas, scrollX);
			}
			
			if (scrollX < 0) {
				drawPageTwo(canvas, getWidth() + scrollX);
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (!startPressed) {
			// The threshold scales with width: 400 px/s at 720 px, 600 px/s at 1080 px. Slower
			// flings fall back to the snapping done on ACTION_UP.
			float flingVelocity = 400f * getWidth() / 720f;
	
			if (Math.abs(velocityX) < flingVelocity) {
				return false;
			} else {
				if (onSplash) {
					leaveSplash();
				} else {					
					// A negative velocity is a leftward fling, which brings in page two.
					if (velocityX < 0) {// 2nd
						scrollX = -getWidth();
						invalidate();
					} else {	// 1st
						scrollX = 0;
						invalidate();
					}
				}
			}
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		if (!onSplash) {
			if (!startPressed) {
				// e1 is MotionEvent for original finger down and e2 for the current finger position.
				scrollX = dragStart + e2.getX() - e1.getX();
	
				if (scrollX <= -getWidth()) {
					scrollX = -getWidth();
				} else if (scrollX >= 0) {
					scrollX = 0;
				}
	
				invalidate();
			}
		}
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Display page 2 from splash Screen.
		if (onSplash) {
			leaveSplash();
		} else {
			// Only the two rest positions respond; a tap at an intermediate offset is ignored.
			if (scrollX == 0) {
				scrollX = -getWidth();
				invalidate();
			} else if (scrollX == -getWidth()) {
				// Same geometry as drawPageTwo and onDown, so taps match the drawn button.
				float radius = getWidth() <= getHeight()? 0.11f * getWidth() : 0.11f * getHeight();
				float arrowCenterX = 0.864f * getWidth();
				float arrowCenterY = 0.5f * getHeight() + 0.26f * getHeight();
				
				if (e.getX() > arrowCenterX - 1.2f * radius && e.getX() < arrowCenterX + 1.2f * radius
						&& e.getY() > arrowCenterY - 1.2f * radius && e.getY() < arrowCenterY + 1.2f * radius) {
					
					if (listener != null) {
						listener.onStart();
					}
				} else if (e.getX() > linkLeftX && e.getX() < linkRightX
						&& e.getY() > linkTop && e.getY() < linkBottom) {

					listener.onTermsLink();
				}
			}
		}
		
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so a fling or tap sets scrollX before handleTouchUp snaps it. A
		// fling's 0 or -width passes through the snap unchanged.
		gestureDetector.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			handleTouchUp(event);
			invalidate();
			break;
		}
		// Returning true keeps the following events of the gesture coming to this view.
		return true;
	}
}
