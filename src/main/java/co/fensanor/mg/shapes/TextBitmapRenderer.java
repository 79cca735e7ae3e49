/*
 * Renders a TextItem's text into a bitmap, wrapping by character and switching text size at span
 * boundaries, then masks it with the item's outline shapes. The constructor runs the whole
 * pipeline in a fixed order. fitSize measures the wrapped text and sets document.anchor;
 * computeBounds intersects the fill and rounded shapes to set origin; toPixelRect scales that area
 * to pixels; renderTextBitmap draws the text there; applyShapes applies each outline in turn.
 * Measuring and drawing walk the text the same way and share paint and runIndex, so their wrapping
 * rules must stay in step or the drawn text will not match the measured height.
 */
package co.fensanor.mg.shapes;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.ZoomScale;
import co.fensanor.mg.ui.Theme;

import java.util.List;

class TextBitmapRenderer {
    /**
     * Shared by measuring and drawing, and exists only during construction. Its text size tracks
     * the span at runIndex.
     */
    Paint paint;
    final TextItem document;
    /**
     * Index into document.mSpans of the span whose size paint currently has. Measuring and drawing
     * both advance it as they walk the text, so spans must be sorted by start.
     */
    private int runIndex;
    /**
     * Result of rendering: the text area after every outline has been applied.
     */
    Bitmap bitmap;
    /**
     * Top-left of the rendered area in document units. Shape vertices are shifted by it before
     * scaling, so origin lands at pixel (0,0) of the bitmap.
     */
    Vector2 origin;

    public TextBitmapRenderer(TextItem doc, ZoomScale zoom, Theme theme) {
        runIndex = 0;
        document = doc;
        bitmap = null;
        paint = null;
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        // Text is drawn in the style's stroke color; drawTextBlock paints the background in its
        // fill color.
        paint.setColor(document.mStyle.getStrokeColor());
        origin = new Vector2(0, 0);
        // Must run first: it sets document.anchor, which toPixelRect and the vertical alignment in
        // drawTextBlock both read.
        float  textHeight = fitSize(document.size.x, document.size.y, zoom);
        // Also sets origin, which the shape passes in applyShapes rely on.
        Vec4 boundsRatio = computeBounds();
        Rect  bboxPixels =  toPixelRect(boundsRatio);
        Bitmap textBox = renderTextBitmap(document.size.x, document.size.y, zoom, textHeight, bboxPixels);
        bitmap = applyShapes(textBox, zoom, theme);

        // Only bitmap and origin outlive construction; the Paint is released.
        paint = null;
    }

    /**
     * Measures the text and stores the item's pixel size in document.anchor, returning the text
     * height alone. Text wraps inside the width less a margin on each side. The height adds four
     * margins and is raised to the minimum piece height. Example: width 300 px, margin 20 and text
     * height 100 give height 180; with a 200 px minimum, anchor becomes (300, 200).
     */
    private float fitSize(double widthR, double minHeightR, ZoomScale zoom) {
        float  margin = (float)zoom.toPixels(document.mStyle.getMarginRatio());
        float    gap = (float)zoom.toPixels(document.mStyle.getGapRatio());
        float  widthToSet = (float)zoom.toPixels(widthR);

        float  textHeight = measureTextHeight(
                widthToSet - 2.0f * margin,
                gap,
                zoom);

        float  height = textHeight + margin * 4.0f;
        float  minHeight = (float)zoom.toPixels(document.mStyle.getMinPieceHeightRatio() * minHeightR);
        float  anchorHeight = height < minHeight ? minHeight : height;

        document.anchor = new Point(
                (int)widthToSet,
                (int)anchorHeight);

        return textHeight;
    }

    /**
     * Splits the text at '\n' and sums measureLineHeight for each paragraph, starting from the
     * first span's size. The part after the last newline is measured only if it is non-empty, so a
     * trailing newline adds nothing. Empty text gives 0, but mSpans[0] is still read.
     */
    private float measureTextHeight(float slideWidth, float gap, final ZoomScale zoom) {
        float  textHeight = 0;
        runIndex = 0;
        paint.setTextSize((float)zoom.toPixels(document.mSpans[runIndex].ratio));

        int  lineStart = 0;
        int  lastNewLine = -1;
        int  length = document.mText.length();
        for ( int  i = 0; i < length; i += 1) {
            if (document.mText.charAt(i) == '\n') {
                textHeight += measureLineHeight(lineStart, i, slideWidth, gap, zoom);
                lineStart = i + 1;
                lastNewLine = i;
            }
        }

        if (lastNewLine < length - 1) {
            textHeight += measureLineHeight(lineStart, length, slideWidth, gap, zoom);
        }

        return textHeight;
    }

    /**
     * Returns the height of one paragraph wrapped by character; each visual line adds its tallest
     * size plus gap, the last line included. Line height is font bottom minus top. It moves
     * runIndex past the span starts it reaches and leaves paint at that span's size. Example: with
     * one size, four characters 30 px wide in 100 px wrap after the third, giving 2 * (height +
     * gap).
     */
    private float  measureLineHeight(int  start, int  end, float  slideWidth, float  gap,
                                    final ZoomScale  zoom)
    {
        Paint.FontMetrics  metrics = paint.getFontMetrics();
        float  ascent = -metrics.top;
        float  height = metrics.bottom + ascent;
        float  totalHeight;

        // An empty paragraph, as between two newlines, still takes one line of the current size
        // plus gap.
        if (start >= end) {
            totalHeight = height + gap;
        } else {
            // Switching before the loop makes a span that begins at the paragraph start set the
            // first line's height, rather than the previous span's size.
            if (runIndex + 1 < document.mSpans.length && start >= document.mSpans[runIndex + 1].start) {
                runIndex += 1;
                paint.setTextSize((float)zoom.toPixels(document.mSpans[runIndex].ratio));
                metrics = paint.getFontMetrics();
                ascent = -metrics.top;
                height = metrics.bottom + ascent;
            }

            float  currentLineHeight = height;
            float  lineLength = 0;
            totalHeight = 0;
            while (start < end) {
                // Moves at most one span per character; a taller size raises the current line's
                // height.
                if (runIndex + 1 < document.mSpans.length && start >= document.mSpans[runIndex + 1].start) {
                    runIndex += 1;
                    paint.setTextSize((float)zoom.toPixels(document.mSpans[runIndex].ratio));
                    metrics = paint.getFontMetrics();
                    ascent = -metrics.top;
                    height = metrics.bottom + ascent;
                    if (currentLineHeight < height) {
                        currentLineHeight = height;
                    }
                }

                // Width of one character at the current size; wrapping is by character, not by
                // word.
                float  charLen = paint.measureText(document.mText, start, start + 1);
                // The overflowing character becomes the first one of the next line.
                if (lineLength + charLen > slideWidth) {
                    // wrap: the character starts a new line
                    if (currentLineHeight < height) {
                        currentLineHeight = height;
                    }

                    // Closes the finished line with its height and the gap; the new line starts at
                    // the current size.
                    totalHeight = currentLineHeight + totalHeight;
                    paint.setTextSize((float)zoom.toPixels(document.mSpans[runIndex].ratio));
                    totalHeight = totalHeight + gap;
                    currentLineHeight = height;
                    lineLength = charLen;
                } else {
                    lineLength += charLen;
                }

                start += 1;
            }

            // Adds the last line and its gap.
            totalHeight =
                (currentLineHeight < height ? height : currentLineHeight) + totalHeight + gap;

            paint.setTextSize((float)zoom.toPixels(document.mSpans[runIndex].ratio));
        }

        return totalHeight;
    }

    /**
     * Applies outlines in list order, each pass reading the previous result. Id 0 keeps text only
     * inside a polygon, 1 clears a polygon, and 2 keeps text only inside a rounded rectangle. Any
     * other id draws nothing into the target. With no outlines, the text bitmap is returned
     * unchanged.
     */
    private Bitmap  applyShapes(Bitmap textBitmap, final ZoomScale  zoom, final Theme theme) {
        // apply shapes (0: fill, 1: erase, 2: rounded rectangle)
        if (document.outlines.size() != 0) {
            // Pixels per document unit, used to scale shape vertices.
            double  unit = zoom.toPixels(1.0);
            int  nShapes = document.outlines.size();
            if (nShapes == 1) {
                // A single shape needs only one target, sized like the text bitmap.
                Bitmap  shaped = Bitmap.createBitmap(textBitmap.getWidth(), textBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Stroke  shape = (Stroke)document.outlines.get(0);
                if (shape.id == 0) {
                    drawShapeFill(textBitmap, shaped, shape, unit);
                } else if (shape.id == 1) {
                    eraseShape(textBitmap, shaped, shape, unit);
                } else if (shape.id == 2) {
                    drawRoundedShape(textBitmap, shaped, shape, unit);
                }

                textBitmap = shaped;
            } else {
                Bitmap  shape1 = Bitmap.createBitmap(textBitmap.getWidth(), textBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Stroke  stroke1 = (Stroke)document.outlines.get(0);

                if (stroke1.id == 0) {
                    drawShapeFill(textBitmap, shape1, stroke1, unit);
                } else if (stroke1.id == 1) {
                    eraseShape(textBitmap, shape1, stroke1, unit);
                } else if (stroke1.id == 2) {
                    drawRoundedShape(textBitmap, shape1, stroke1, unit);
                }

                Bitmap  shape2 = Bitmap.createBitmap(textBitmap.getWidth(), textBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Bitmap  src = shape1;
                Bitmap  dst = shape2;
                // Later passes alternate between two buffers: read src, write dst, then swap, so
                // no bitmap is allocated per shape.
                for (int  i = 1; i < nShapes; i += 1) {
                    Stroke  stroke = (Stroke)document.outlines.get(i);
                    if (stroke.id == 0) {
                        drawShapeFill(src, dst, stroke, unit);
                    } else if (stroke.id == 1) {
                        eraseShape(src, dst, stroke, unit);
                    } else if (stroke.id == 2) {
                        drawRoundedShape(src, dst, stroke, unit);
                    }

                    // The last written buffer is the result. Each of the three draws clears its
                    // target first, so reusing the older buffer does not mix in stale pixels.
                    textBitmap = dst;
                    Bitmap  temp = src;
                    src = dst;
                    dst = temp;
                }
            }
        }

        return textBitmap;
    }

    /**
     * Returns the area to render in document units, with min x/y in x,y and max x/y in w,h. It is
     * the whole item narrowed to the intersection of each fill and rounded shape's bounding box;
     * erase shapes do not narrow it. Example: a 10x6 item with one fill shape over x 2..8 and y
     * 1..5 gives (2,1,8,5) and origin (2,1).
     */
    private Vec4 computeBounds() {
        Vec4 body;
        int  n = document.outlines.size();
        if (n == 0) {
            origin = new Vector2(0, 0);
            body = new Vec4(0, 0, document.size.x, document.size.y);
        } else {
            body = new Vec4(0, 0, document.size.x, document.size.y);
            // intersect with the bounds of every filled or rounded shape
            for (Stroke o : (List<Stroke>) document.outlines) {
                if (o.id != 0 && o.id != 2) {
                    continue;
                }

                Vec4 polyBody = computeShapeBounds(o);
                if (body.x < polyBody.x) {
                    body.x = polyBody.x;
                }

                if (body.w > polyBody.w) {
                    body.w = polyBody.w;
                }

                if (body.y < polyBody.y) {
                    body.y = polyBody.y;
                }

                if (body.h > polyBody.h) {
                    body.h = polyBody.h;
                }
            }

            // The render area's top-left becomes the coordinate origin for shape drawing.
            origin = new Vector2(body.x, body.y);
            if (origin.coords[0] < 0) {
                origin.coords[0] = 0;
            }

            if (origin.coords[1] < 0) {
                origin.coords[1] = 0;
            }
        }

        return body;
    }

    /**
     * Axis-aligned bounding box of the shape's points, seeded from the first point, so points must
     * be non-empty. The else-if suffices because the min never exceeds the max.
     */
    private Vec4 computeShapeBounds(Stroke shape) {
        Vector2  vertex = (Vector2)shape.points.get(0);
        Vec4 body = new Vec4(vertex.coords[0], vertex.coords[1], vertex.coords[0], vertex.coords[1]);
        for (Vector2 next : (List<Vector2>) shape.points) {
            if (body.x > next.coords[0]) {
                body.x = next.coords[0];
            } else if (body.w < next.coords[0]) {
                body.w = next.coords[0];
            }

            if (body.y > next.coords[1]) {
                body.y = next.coords[1];
            } else if (body.h < next.coords[1]) {
                body.h = next.coords[1];
            }
        }

        return body;
    }

    /**
     * Keeps text only inside a rounded rectangle built from three points: left and top from point
     * 0, right from point 1, bottom from point 2. The corner radius is a tenth of the width, e.g.
     * 20 px for a 200 px rectangle.
     */
    private void drawRoundedShape(Bitmap textBitmap, Bitmap shaped, Stroke shape, double unit) {
        RectF  rect = new RectF();
        Vector2  leftTop = (Vector2)shape.points.get(0); // left top
        float x = (float)((leftTop.coords[0]  - origin.coords[0]) * unit);
        float y = (float)((leftTop.coords[1]  - origin.coords[1]) * unit);
        rect.left = x;
        rect.top = y;

        Vector2  rightTop = (Vector2)shape.points.get(1);
        x = (float)((rightTop.coords[0] - origin.coords[0]) * unit);
        y = (float)((rightTop.coords[1] - origin.coords[1]) * unit);
        rect.right = x;

        Vector2  bottom = (Vector2)shape.points.get(2);
        x = (float)((bottom.coords[0]  - origin.coords[0]) * unit);
        y = (float)((bottom.coords[1] - origin.coords[1]) * unit);
        rect.bottom = y;

        Canvas  canvas = new Canvas(shaped);
        // Clears the target so only the shape's fill remains visible.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // The text bitmap becomes the fill pattern, so each text pixel keeps its own position
        // inside the rectangle.
        Shader  shader = new BitmapShader(textBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Paint  p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setShader(shader);

        float  width = rect.right - rect.left;
        float  rad = width / 10;
        canvas.drawRoundRect(rect, rad, rad, p);
    }

    /**
     * Paints the background, then draws each paragraph from the first span on, placing the first
     * line's top by vertical alignment. Example: anchor height 200, text height 100 and margin 20
     * give 50 when centered, 80 at bottom and 20 at top. bboxPixels.top is then subtracted to
     * shift into bitmap coordinates.
     */
    private void drawTextBlock(Bitmap bitmap, Canvas canvas, float slideWidth, float margin, float  textHeight, float gap, final ZoomScale zoom, Rect bboxPixels) {
        canvas.drawColor(document.mStyle.getFillColor());
        runIndex = 0;
        paint.setTextSize((float)zoom.toPixels(document.mSpans[runIndex].ratio));

        float y;
        switch (document.mStyle.getVAlign()) {
            case 0:
                // centered
                y = ((float)document.anchor.getY() - textHeight) * 0.5f;
                break;
            case 2:
                // bottom
                y = ((float)document.anchor.getY() - textHeight) - 1.0f * margin;
                break;
            default:
                // top
                y = 1.0f * margin;
                break;
        }

        y = y - bboxPixels.top;
        int lineStart = 0;
        int lastNewLine = -1;
        int length = document.mText.length();
        for (int i = 0; i < length; i += 1) {
            if (document.mText.charAt(i) == '\n') {
                // drawLines returns the y below the paragraph, where the next paragraph starts.
                y = drawLines(canvas, y, lineStart, i, slideWidth, margin, gap, zoom, bboxPixels);
                lineStart = i + 1;
                lastNewLine = i;
            }
        }

        // As in measuring, a trailing newline adds no further paragraph.
        if (lastNewLine < length - 1) {
            drawLines(canvas, y, lineStart, length, slideWidth, margin, gap, zoom, bboxPixels);
        }
    }

    /**
     * Draws one paragraph with the same by-character wrapping as measureLineHeight and returns the
     * y after it plus gap. Each line's baseline sits at its top plus its tallest height.
     */
    private float  drawLines(Canvas bitmapCanvas, float y, int start, int  end, float  slideWidth, float  margin,
                             float  gap, final ZoomScale  zoom, Rect bboxPixels) {
        Paint.FontMetrics  metrics = paint.getFontMetrics();
        float        ascent = -metrics.top;
        float  height = metrics.bottom + ascent;

        if (start >= end) {
            y = height + y + gap;
        } else {
            // Equals the width measureLineHeight wrapped against (it received the width minus both
            // margins), so lines break at the same characters.
            float  availableLineWidth = slideWidth - 2.0f * margin;

            if (runIndex + 1 < document.mSpans.length && start >= document.mSpans[runIndex + 1].start) {
                runIndex += 1;
                paint.setTextSize((float)zoom.toPixels(document.mSpans[runIndex].ratio));
                metrics = paint.getFontMetrics();
                ascent = -metrics.top;
                height = metrics.bottom + ascent;
            }

            // lineStartRun and runStart record where the current line began, so drawTextRun can
            // replay its size changes.
            int  lineStartRun = runIndex;
            int  runStart = start;
            float lineWidth = 0.0f;
            float  currentLineHeight = height;
            while (start < end) {
                if (runIndex + 1 < document.mSpans.length && start >= document.mSpans[runIndex + 1].start) {
                    runIndex += 1;
                    paint.setTextSize((float)zoom.toPixels(document.mSpans[runIndex].ratio));
                    metrics = paint.getFontMetrics();
                    ascent = -metrics.top;
                    height = metrics.bottom + ascent;
                    if (currentLineHeight < height) {
                        currentLineHeight = height;
                    }
                }

                float characterLen = paint.measureText(document.mText, start, start + 1);
                if (lineWidth + characterLen > availableLineWidth) {
                    // wrap: draw the finished line, the character starts a new one
                    if (currentLineHeight < height) {
                        currentLineHeight = height;
                    }
                    // Baseline of the finished line.
                    y += currentLineHeight;
                    // Text starts at the left margin, shifted left by the bitmap's pixel offset.
                    drawTextRun(
                            bitmapCanvas,
                            runStart,
                            start,
                            margin - bboxPixels.left,
                            lineStartRun,
                            y,
                            zoom);

                    paint.setTextSize((float)zoom.toPixels(document.mSpans[runIndex].ratio));
                    // The overflowing character begins the next line under the current span.
                    lineStartRun = runIndex;
                    runStart = start;
                    y += gap;
                    currentLineHeight = height;
                    lineWidth = characterLen;
                } else {
                    lineWidth += characterLen;
                }

                start += 1;
            }

            float  lineHeightX =
                    currentLineHeight < height ?
                            height :
                            currentLineHeight;

            y += lineHeightX;
            drawTextRun(
                    bitmapCanvas,
                    runStart,
                    end,
                    margin - bboxPixels.left,
                    lineStartRun,
                    y,
                    zoom);

            y += gap;
            paint.setTextSize((float)zoom.toPixels(document.mSpans[runIndex].ratio));
        }

        return y;
    }

    private void drawTextRun(Canvas bitmapCanvas, int start, int end, float x, int currentRun, float y, final ZoomScale zoom) {
        paint.setTextSize((float)zoom.toPixels(document.mSpans[currentRun].ratio));
        int textStart = start;
        while (start < end) {
            if (currentRun + 1 < document.mSpans.length && start >= document.mSpans[currentRun + 1].start) {
                bitmapCanvas.drawText(document.mText, textStart, start, x, y, paint);
                x += paint.measureText(document.mText, textStart, start);
                if (currentRun + 1 < document.mSpans.length) {
                    currentRun += 1;
                    paint.setTextSize((float)zoom.toPixels(document.mSpans[currentRun].ratio));
                    textStart = start;
                }
            }

            start += 1;
        }

        if (textStart < end) {
            paint.setTextSize((float)zoom.toPixels(document.mSpans[currentRun].ratio));
            bitmapCanvas.drawText(document.mText, textStart, end, x, y, paint);
        }
    }

    /**
     * Keeps text only inside the polygon through the shape's points, shifted by origin and scaled
     * by unit; the rest of the target is cleared. Filling closes the contour, so the final moveTo
     * adds no edge.
     */
    private void drawShapeFill(Bitmap textBitmap, Bitmap secondaryBitmap, Stroke shape, double unit) {
        Path  path = new Path();
        Vector2  vertex = (Vector2)shape.points.get(0);
        float x = (float)((vertex.coords[0] - origin.coords[0]) * unit);
        float y = (float)((vertex.coords[1] - origin.coords[1]) * unit);
        path.moveTo(x, y);
        int  n = shape.points.size();

        for (int  i = 1; i < n; i += 1) {
            vertex = (Vector2)shape.points.get(i);
            x = (float)((vertex.coords[0] - origin.coords[0]) * unit);
            y = (float)((vertex.coords[1] - origin.coords[1]) * unit);
            path.lineTo(x, y);
        }

        vertex = (Vector2)shape.points.get(0);
        x = (float)((vertex.coords[0] - origin.coords[0]) * unit);
        y = (float)((vertex.coords[1] - origin.coords[1]) * unit);
        path.moveTo(x, y);
        Canvas  canvas = new Canvas(secondaryBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        Shader  shader = new BitmapShader(textBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setShader(shader);
        canvas.drawPath(path, p);
    }

    /**
     * Copies the source bitmap, then clears the polygon to transparent, cutting a hole in the
     * text.
     */
    private void eraseShape(Bitmap textBitmap, Bitmap eraseTargetBitmap, Stroke shape, double unit) {
        Path  path = new Path();
        Vector2  vertex = (Vector2)shape.points.get(0);
        float x = (float)((vertex.coords[0] - origin.coords[0]) * unit);
        float y = (float)((vertex.coords[1] - origin.coords[1]) * unit);
        path.moveTo(x, y);
        int  n = shape.points.size();

        for (int  i = 1; i < n; i += 1) {
            vertex = (Vector2)shape.points.get(i);
            x = (float)((vertex.coords[0] - origin.coords[0]) * unit);
            y = (float)((vertex.coords[1] - origin.coords[1]) * unit);
            path.lineTo(x, y);
        }

        vertex = (Vector2)shape.points.get(0);
        x = (float)((vertex.coords[0] - origin.coords[0]) * unit);
        y = (float)((vertex.coords[1] - origin.coords[1]) * unit);
        path.moveTo(x, y);
        Canvas  canvas = new Canvas(eraseTargetBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(textBitmap, 0.0f, 0.0f, null);
        Paint  p = new Paint();
        p.setAntiAlias(true);
        // CLEAR mode removes the pixels under the path whatever the paint color is.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        p.setColor(Color.TRANSPARENT);
        p.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, p);
    }

    /**
     * Creates a bitmap the size of bboxPixels and draws the text into it. createBitmap throws
     * IllegalArgumentException if the width or height is not positive, as with an empty shape
     * intersection.
     */
    private Bitmap renderTextBitmap(double widthX, double minHeightX, final ZoomScale zoom, float textHeight, Rect bboxPixels) {
        float  margin = (float)zoom.toPixels(document.mStyle.getMarginRatio());
        float  gap = (float)zoom.toPixels(document.mStyle.getGapRatio());
        float slideWidth = (float)zoom.toPixels(widthX);
        Bitmap  bitmap = Bitmap.createBitmap(bboxPixels.right - bboxPixels.left, bboxPixels.bottom - bboxPixels.top, Bitmap.Config.ARGB_8888);
        Canvas  bitmapCanvas = new Canvas(bitmap);
        drawTextBlock(
                bitmap,
                bitmapCanvas,
                slideWidth,
                margin,
                textHeight,
                gap,
                zoom,
                bboxPixels);

        return bitmap;
    }

    /**
     * Scales a document-unit area to pixels at anchor.x / size.x per unit and clamps it inside the
     * anchor. Example: anchor width 300 and size.x 10 give 30 per unit, so (2,1,8,5) becomes
     * (60,30,240,150), a 180x120 bitmap. With no outlines, the area spans the anchor up to anchor
     * - 1 on each axis.
     */
    public Rect  toPixelRect(final Vec4  rr) {
        if (document.outlines.size() == 0) {
            return new Rect(0, 0, (int)document.anchor.x - 1, (int)document.anchor.y - 1);
        } else {
            double  unit = document.anchor.x / document.size.x;
            Rect   r = new Rect(
                    (int)(rr.x * unit),
                    (int)(rr.y * unit),
                    (int)(rr.w * unit),
                    (int)(unit * rr.h));

            if (r.left < 0) {
                r.left = 0;
            }
            if (r.right >= (int)document.anchor.x) {
                r.right = (int)document.anchor.x - 1;
            }

            if (r.top < 0) {
                r.top = 0;
            }
            if (r.bottom >= (int)document.anchor.y) {
                r.bottom = (int)document.anchor.y - 1;
            }

            return r;
        }
    }

}
