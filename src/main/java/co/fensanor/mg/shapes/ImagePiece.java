/*
 * Represents one image layer on a canvas, together with the strokes drawn over it. The image's
 * pixel bounds come from a content URI, a plain file path or a cached copy in app-private storage.
 * Its settings, strokes and paths are saved as text joined with "&": toParamString, toStrokeString
 * and toDataStrings write that text, and load reads it back through parseAttributes,
 * parseFilePaths, parseStrokes and then loadBounds. prepareWithCache renders the bitmap into a
 * TileMasker, records the pixel ratio in baseScale and stores the bitmap in BitmapCache. The
 * drawing, bounds and hit-test methods then rescale piece.result whenever the zoom or scale differ
 * from build time. getRight, getBottom and getBitmapOrigin read piece without a null check, so
 * prepareWithCache must run before them.
 */
package co.fensanor.mg.shapes;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Rect2;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.ZoomScale;
import co.fensanor.mg.ui.BitmapCache;
import co.fensanor.mg.ui.Theme;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePiece
    implements Layer
{
    /**
     * Stays -1 until setTimestamp runs; the class itself only stores and returns it.
     */
    private long timestamp = -1;
    /**
     * Reused by drawAt for scaled draws and reset before each use, so no transform carries over
     * between calls.
     */
    Matrix matrix = new Matrix();
    String filePath;
    /**
     * Name of a file opened through Context.openFileInput; while non-null, loadBounds reads it
     * instead of filePath.
     */
    String cachePath = null;

    /**
     * Layer size in canvas units, set by fitting in the constructor, by the "size" attribute, or
     * multiplied by applyStretch.
     */
    Point size = new Point(0, 0);
    /**
     * Decoded pixel width and height, already swapped when rotation is 90 or 270; stays null until
     * loadBounds runs.
     */
    Point imageSize;
    /**
     * Top-left position in canvas units; getOrigin hands out this same object and setOrigin copies
     * into it.
     */
    private Vector2 offset = new Vector2(0, 0);
    /**
     * Temporary multiplier set by setStretch and applied only at draw, bounds and hit-test time;
     * applyStretch folds zoom into size and resets it to 1.
     */
    private float scale = 1.0f;
    /**
     * Scratch value that getSize returns; each scaled call overwrites it.
     */
    private Point scaledSize = new Point(0, 0);

    public int flags;
    /**
     * Degrees, cycled through 0, 90, 180 and 270 by rotateRight.
     */
    int rotation = 0;
    /**
     * Returned by isTrimmedBySheet, set by setTrimmedBySheet, and gates removeFrame.
     */
    private boolean trimmedBySheet = true;


    /**
     * Holds zoomScale.toPixels(1) from the moment the bitmap was built. When the current ratio
     * matches and scale is 1, the bitmap is used as is; otherwise it is scaled by current /
     * baseScale * scale, so built at 2 and now at 3 gives 1.5.
     */
    private double baseScale;
    /**
     * Holds the rendered bitmap (result) and its origin; it is null until prepareWithCache runs,
     * and copies start with it null.
     */
    private TileMasker piece = null;

    /**
     * Stroke points are relative to offset: addFrame subtracts offset, and rotateRight turns them
     * about the local origin.
     */
    List<Stroke> strokes = new ArrayList();
    /**
     * Stroke count recorded by markStrokes; rollBackStrokes drops strokes past it.
     */
    private int strokeMark = 0;


    /**
     * Used by load, which leaves every field at its default until the parsers fill it in.
     */
    private ImagePiece()
    {
    }


    /**
     * Deep-copies the geometry and the strokes but leaves piece null, so a copy needs
     * prepareWithCache before it can be drawn; flags, timestamp, strokeMark and baseScale are not
     * copied.
     */
    public ImagePiece(ImagePiece imagePiece)
    {
        cachePath = imagePiece.cachePath;
        filePath = imagePiece.filePath;
        size = new Point(imagePiece.size);
        offset = new Vector2(imagePiece.offset);
        scale = imagePiece.scale;
        scaledSize = new Point(0, 0);
        imageSize = new Point(imagePiece.imageSize);
        rotation = imagePiece.rotation;
        trimmedBySheet = imagePiece.trimmedBySheet;
        piece = null;

        strokes = new ArrayList();
        for (Stroke stroke : (List<Stroke>) imagePiece.strokes) {
            strokes.add(new Stroke(stroke));
        }
    }


    /**
     * Rotates landscape images into portrait, fits them to drawnArea and centres them; bounds are
     * read twice in that case so that imageSize shows the swap.
     */
    public ImagePiece(String filePath, Point drawnArea, Context context)
        throws IOException
    {
        this.filePath = filePath;
        size = new Point(0, 0);
        offset = new Vector2(0, 0);
        scale = 1.0f;
        scaledSize = new Point(0, 0);

        rotation = 0;
        trimmedBySheet = true;
        loadBounds(context);

        // A 2000x1000 image sets rotation to 90, and the second loadBounds then makes imageSize
        // 1000x2000.
        if (imageSize.x > imageSize.y) {
            rotation = 90;
            loadBounds(context);
        }

        // Fits the image inside drawnArea and keeps its aspect. Image 1000x2000 in area 500x800: 2
        // >= 2.5 fails, so size becomes 400x800.
        if (imageSize.x / drawnArea.x >= imageSize.y / drawnArea.y) {
            size.set(drawnArea.x, drawnArea.x * (imageSize.y / imageSize.x));
        } else {
            size.set(drawnArea.y * (imageSize.x / imageSize.y), drawnArea.y);
        }

        // Area 500x800 with size 400x800 gives an offset of (50, 0).
        centerOn(drawnArea);

        piece = null;

        strokes = new ArrayList();
        strokeMark = 0;
    }


    ParcelFileDescriptor openDescriptor(Context context)
        throws IOException
    {
        ParcelFileDescriptor result = null;

        Uri uri = Uri.parse(filePath);
        if (filePath.startsWith("content://")) {
            result = context
                .getContentResolver()
                .openFileDescriptor(uri, "r");
        } else {
            throw new IOException("image_piece has unknown content path.");
        }

        return result;
    }    
 

    /**
     * Returns null when any parse step fails. Paths are parsed before loadBounds because it needs
     * them, and piece stays null until prepareWithCache runs.
     */
    public static ImagePiece load(String metaData, String strokeText, String otherText, Context context)
        throws IOException
    {
        ImagePiece result = null;
        ImagePiece newPiece = new ImagePiece();

        // parseAttributes and parseStrokes fail only on an exception; parseFilePaths also fails
        // when neither file_path nor cache_path is present.
        if (newPiece.parseAttributes(metaData)) {
            if (newPiece.parseFilePaths(otherText)) {
                if (newPiece.parseStrokes(strokeText)) {
                    newPiece.loadBounds(context);
                    result = newPiece;
                }
            }
        }
        return result;
    }


    /**
     * Rewrites the value of every cache_path pair and keeps the other tokens in order, so
     * "file_path=a&cache_path=b" with "c" gives "file_path=a&cache_path=c". It adds no key when
     * none is present, and it returns the input unchanged on any exception.
     */
    public static String withCachePath(String inputText, String cachePath)
    {
        String outputText = inputText;
        try {
            outputText = "";
            boolean first = true;

            String [] tokens = inputText.split("&");            
            for (int i = 0; i < tokens.length; ++i) {
                String [] pair = tokens[i].split("=");
                if (pair.length >= 2 && pair[0].compareTo("cache_path") == 0) {
                    if (first == false) {
                        outputText += "&cache_path=" + cachePath;
                    } else {
                        first = false;
                        outputText = "cache_path=" + cachePath;
                    }
                } else {
                    if (first == false) {
                        outputText += "&" + tokens[i];
                    } else {
                        first = false;
                        outputText = tokens[i];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            outputText = inputText;
        }

        return outputText;
    }


    /**
     * With inJustDecodeBounds set, only the header is read and no bitmap is allocated; the size
     * arrives in outWidth and outHeight.
     */
    private void loadBounds(Context context)
        throws IOException
    {
        imageSize = new Point(0, 0);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // A cached copy takes precedence over the original path.
        if (cachePath == null) {
            if (filePath.startsWith("content://")) {
                ParcelFileDescriptor descriptor = openDescriptor(context);
                BitmapFactory.decodeFileDescriptor(
                    descriptor.getFileDescriptor(), null, options);
                descriptor.close();
            } else {
                BitmapFactory.decodeFile(filePath, options);
            }
        } else {
            InputStream cached = context.openFileInput(cachePath);
            BitmapFactory.decodeStream(cached, null, options);
            cached.close();
        }

        imageSize.x = options.outWidth;
        imageSize.y = options.outHeight;

        // The stored size is post-rotation, so rotateRight only has to swap it.
        if (rotation == 90 || rotation == 270) {
            swapDimensions(imageSize);
        }
    }

 
    /**
     * Returns the first cache_path value, or null when there is none or parsing throws; the value
     * is returned as stored, without unescaping.
     */
    public static String extractCachePath(String inputText)
    {
        String outputText = null;
        try {
            String [] tokens = inputText.split("&");            
            for (int i = 0; i < tokens.length; ++i) {
                String [] pair = tokens[i].split("=");
                if (pair.length >= 2 && pair[0].compareTo("cache_path") == 0) {
                    outputText = pair[1];
                    break;
                }
            }
        } catch (Exception e) {
        }

        return outputText;
    }


    /**
     * Swaps in place, so the caller's Point is changed.
     */
    private void swapDimensions(Point point)
    {
        double temp = point.x;
        point.x = point.y;
        point.y = temp;
    }


    /**
     * Unknown keys are ignored and missing keys keep their current values. Only a parse exception,
     * such as a non-integer rotate_flag, makes it return false; Boolean.valueOf gives false for
     * any text other than "true" in any case.
     */
    private boolean parseAttributes(String text)
    {
        boolean result = true;
        try {
            String [] tokens = text.split("&");            
            for (int t = 0; t < tokens.length; ++t) {
                String [] pair = tokens[t].split("=");
                if (pair.length >= 2) {
                    if (pair[0].compareTo("left_top") == 0) {
                        offset = new Vector2(pair[1]);
                    }
                    else if (pair[0].compareTo("size") == 0) {
                        size = new Point(pair[1]);
                    }
                    else if (pair[0].compareTo("trimmed_by_sheet_size_flag") == 0) {
                        trimmedBySheet = Boolean.valueOf(pair[1]);
                    }
                    else if (pair[0].compareTo("rotate_flag") == 0) {
                        rotation = Integer.valueOf(pair[1]);
                    }
                }
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Appends to the existing list. Tokens that Stroke.parse rejects are skipped, so empty text
     * yields no strokes and still returns true.
     */
    private boolean parseStrokes(String text)
    {
        boolean result = false;
        try {
            String [] tokens = text.split("&");            
            for (int t = 0; t < tokens.length; ++t) {
                Stroke stroke = Stroke.parse(tokens[t]);
                if (stroke != null) {
                    strokes.add(stroke);
                }
            }            
            result = true;
        } catch (Exception e) {
        }

        return result;
    }


    private String escapeAmpersand(String source)
    {
        return source.replace("&", "\\u0026");
    }

    
    private String unescapeAmpersand(String source)
    {
        return source.replace("\\u0026", "&");
    }
    

    /**
     * Returns true when either key is found; each value is taken after the first "=".
     */
    private boolean parseFilePaths(String text)
    {
        boolean result = false;
        try {
            String [] tokens = text.split("&");            
            for (int t = 0; t < tokens.length; ++t) {
                String [] pair = tokens[t].split("=");
                if (pair.length >= 2) {
                    if (pair[0].compareTo("file_path") == 0) {
                        filePath = unescapeAmpersand(pair[1]);
                        result = true;
                    } else if (pair[0].compareTo("cache_path") == 0) {
                        cachePath = unescapeAmpersand(pair[1]);
                        result = true;
                    }
                }
            }            
        } catch (Exception e) {
            result = false;
        }

        return result;
    }


    /**
     * Returns the left edge (offset plus bitmap origin) plus the bitmap width converted with
     * toScale. The width is first multiplied by toPixels(1) / baseScale * scale, so with baseScale
     * 2, a current ratio of 4, scale 1 and width 200, toScale gets 400. Without a bitmap it
     * returns only the left edge.
     */
    @Override
    public double getRight(ZoomScale zoomScale)
    {
        double result = offset.coords[0] + piece.origin.coords[0];
        if (piece.result != null) {
            if (baseScale == zoomScale.toPixels(1) && scale == 1) {
                result += (zoomScale.toScale(piece.result.getWidth()));
            } else {
                result +=
                    (zoomScale.toScale((float) (zoomScale.toPixels(1) / baseScale) * scale
                                       *
                        piece.result.getWidth()));
            }
        }

        return result;
    }


    public String getFilePath()
    {
        return filePath;
    }


    @Override
    public void setOffset(double x, double y)
    {
        offset.set(x, y);
    }

    
    /**
     * Only the scale is kept, and the angle is ignored. The change shows in drawing until
     * applyStretch makes it permanent.
     */
    @Override
    public void setStretch(float scale, double angle)
    {
        this.scale = scale;
    }

    
    /**
     * Folds zoom into size and into every stroke, resets scale and rebuilds the bitmap with
     * cleared set, so the old cache entry is replaced; the angle is unused.
     */
    @Override
    public void applyStretch(
        float zoom,
        double angle,
        ZoomScale zoomScale,
        Theme theme,
        Point pageSize,
        BitmapCache cache,
        Context context
        )
        throws IOException
    {
        scale = 1;
        // Caps the shorter side at twice the page's matching side. Size 400x800, zoom 3 and page
        // 500x800 give 1200 > 1000, so zoom becomes 2.5 and size 1000x2000.
        if (size.x >= size.y) {
            if (size.y * zoom > pageSize.y * 2.0) {
                zoom = (float) (pageSize.y * 2.0 / size.y);
            }
        } else if (size.x * zoom > pageSize.x * 2.0) {
            zoom = (float) (pageSize.x * 2.0 / size.x);
        }
        size.x *= zoom;
        size.y *= zoom;

        for (Stroke stroke : (List<Stroke>) strokes) {
            stroke.scale(zoom);
        }
        prepareWithCache(zoomScale, theme, cache, context, true);
    }


    public void setFlags(int value)
    {
        flags = value;
    }


    @Override
    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;    
    }

    
    /**
     * Adds offset and bitmap origin, converted to pixels, to the given left and top; it draws
     * nothing until prepareWithCache has produced a bitmap.
     */
    @Override
    public void drawAt(Canvas canvas, float left, float top, ZoomScale zoomScale)
    {
        if (piece != null && piece.result != null) {
            float margin = (float) zoomScale.toPixels(offset.coords[0]);
            float baseline = (float) zoomScale.toPixels(offset.coords[1]);

            float leftMargin = (float) zoomScale.toPixels(piece.origin.coords[0]);
            float baseLoad = (float) zoomScale.toPixels(piece.origin.coords[1]);

            left = margin + left + leftMargin;
            top = baseline + top + baseLoad;

            if (baseScale == zoomScale.toPixels(1) && scale == 1) {
                canvas.drawBitmap(piece.result, left, top, null);
            } else {
                float useScale = (float) (zoomScale.toPixels(1) / baseScale) * scale;
                // Scaling before postTranslate keeps the top-left corner at (left, top);
                // translating first would scale the position as well.
                matrix.reset();
                matrix.setScale(useScale, useScale);
                matrix.postTranslate(left, top);
                canvas.drawBitmap(piece.result, matrix, null);
            }
        }
    }

    
    /**
     * Frames the bitmap's on-screen rectangle with the caller's paint, then fills path at the
     * bottom-right corner. The path is moved back afterwards, but paint is left in FILL style with
     * the given color.
     */
    @Override
    public void drawOverlay(Canvas canvas, Paint paint, float left, float top,
                            ZoomScale zoomScale, Path path, int color)
    {
        if (piece != null && piece.result != null) {
            float margin = (float) zoomScale.toPixels(offset.coords[0]);
            float baseline = (float) zoomScale.toPixels(offset.coords[1]);

            float leftMargin = (float) zoomScale.toPixels(piece.origin.coords[0]);
            float baseLoad = (float) zoomScale.toPixels(piece.origin.coords[1]);

            left = margin + left + leftMargin;
            top = top + baseline + baseLoad;
            float right;
            float bottom;

            if (baseScale == zoomScale.toPixels(1) && scale == 1) {
                right = left + piece.result.getWidth();
                bottom = top + piece.result.getHeight();
            } else {
                float scaleFactor = (float) (zoomScale.toPixels(1) / baseScale) * scale;
                right = left + scaleFactor * piece.result.getWidth();
                bottom = top + scaleFactor * piece.result.getHeight();
            }

            canvas.drawRect(left, top, right, bottom, paint);

            if (path != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                path.offset(right, bottom);
                canvas.drawPath(path, paint);
                path.offset(-right, -bottom);
            }
        }
    }


    /**
     * Sets the bits in mask and leaves the others unchanged.
     */
    @Override
    public void addFlags(int mask)
    {
        setFlags(flags | mask);
    }


    @Override
    public void keepFlags(int mask)
    {
        // Keeps only the flags bits also set in mask.
        setFlags(flags & mask);
    }


    /**
     * Copies values into the existing offset, so references from getOrigin stay valid.
     */
    @Override
    public void setOrigin(Vector2 offset)
    {
        this.offset.copyFrom(offset);
    }


    /**
     * Fills testRect in canvas units, shifted by offset, using the same scale rule as getRight; it
     * leaves testRect untouched when there is no bitmap.
     */
    @Override
    public void fillBounds(Vector2 offset, ZoomScale zoom, Rect2 testRect)
    {
        if (piece != null && piece.result != null) {
            testRect.left = this.offset.coords[0] + piece.origin.coords[0] + offset.coords[0];
            testRect.top = this.offset.coords[1] + piece.origin.coords[1] + offset.coords[1];

            if (baseScale == zoom.toPixels(1) && scale == 1) {
                testRect.right = testRect.left + zoom.toScale(piece.result.getWidth());
                testRect.bottom = testRect.top + zoom.toScale(piece.result.getHeight());
            } else {
                double scaleFactor = zoom.toPixels(1) / baseScale;
                testRect.right = testRect.left + scale * zoom.toScale(piece.result.getWidth() * scaleFactor);
                testRect.bottom = testRect.top + scale * zoom.toScale(piece.result.getHeight() * scaleFactor);
            }
        }
    }


    /**
     * Offsets become negative when size exceeds drawnArea, which centres an oversized image.
     */
    public void centerOn(Point drawnArea)
    {
        offset.set(
            (drawnArea.x - size.x) * 0.5,
            (drawnArea.y - size.y) * 0.5
            );
    }

    
    @Override
    public void stretchToFill(Point drawnArea, ZoomScale zoomScale, Theme theme, BitmapCache cache,
                         Context context)
        throws IOException
    {
        // Optimal zoom factor.
        double nx = drawnArea.x / size.x;
        // The larger ratio fills drawnArea rather than fitting inside it. applyStretch then caps it.
        // Area 1000x800 with size 400x800 gives zoom 2.5.
        double ny = drawnArea.y / size.y;

        // drawnArea is also passed as pageSize, so applyStretch caps the result at twice the area.
        if (nx > ny) {
            applyStretch((float) nx, 0, zoomScale, theme, drawnArea, cache, context);
        } else {
            applyStretch((float) ny, 0, zoomScale, theme, drawnArea, cache, context);
        }
    }


    /**
     * Does not reload bounds; they are re-read only when loadBounds runs again.
     */
    public void setCachePath(String path)
    {
        cachePath = path;
    }


    /**
     * The stroke copies the given points, so later changes to data do not reach it.
     */
    @Override
    public void addStroke(List data, int id)
    {
        Stroke stroke = new Stroke(data, id);
        strokes.add(stroke);
    }


    @Override
    public void setTrimmedBySheet(boolean value)
    {
        trimmedBySheet = value;
    }


    /**
     * Reverses the drawAt transform to map the canvas point into bitmap pixels. The result is true
     * only inside the bitmap on a pixel whose ARGB value is non-zero.
     */
    @Override
    public boolean contains(double canvas_x, double canvas_y, ZoomScale zoom)
    {
        boolean result = false;
        if (piece != null) {
            if (piece.result != null) {
                double x = canvas_x - offset.coords[0];
                double y = canvas_y - offset.coords[1];

                x = zoom.toPixels(x - piece.origin.coords[0]);
                y = zoom.toPixels(y - piece.origin.coords[1]);

                // Undoes the draw factor toPixels(1) / baseScale * scale, so a factor of 1.5 at
                // draw time becomes 1/1.5 here.
                double scaleFactor = baseScale / zoom.toPixels(1) / scale;

                x *= scaleFactor;
                y *= scaleFactor;

                result =
                    (x < 0 ||
                     y < 0 ||
                     x >= piece.result.getWidth() ||
                     y >= piece.result.getHeight()) ?
                    false :
                    (piece.result.getPixel((int) x, (int) y) != 0);
            }
        }

        return result;
    }


    /**
     * Re-reads the bitmap from the cache on every call; it returns false if the layer was never
     * prepared or the entry has gone.
     */
    @Override
    public boolean isReady(ZoomScale zoomScale, Theme theme, BitmapCache cache)
    {
        if (piece != null) {
            // The key is the toString inherited from Object, which is based on this instance's
            // identity hash code.
            piece.result = cache.getBitmap(toString());
            if (piece.result != null) {
                return true;
            }
        }

        return false;
    }


    /**
     * Bottom edge in canvas units, the vertical twin of getRight. piece must be set.
     */
    @Override
    public double getBottom(ZoomScale zoomScale)
    {
        double result = offset.coords[1] + piece.origin.coords[1];
        if (piece.result != null) {
            if (baseScale == zoomScale.toPixels(1) && scale == 1) {
                result += (zoomScale.toScale(piece.result.getHeight()));
            } else {
                result +=
                    (zoomScale.toScale((float) (zoomScale.toPixels(1) / baseScale) * scale
                                       *
                        piece.result.getHeight()));
            }
        }
        return result;
    }


    public String getCachePath()
    {
        return cachePath;
    }


    /**
     * Adds a four-vertex rectangle stroke with id 2 that spans sourceSize from the canvas origin,
     * written relative to offset. Offset (50, 0) and size 500x800 give (-50,0), (450,0), (450,800)
     * and (-50,800).
     */
    @Override
    public void addFrame(Point sourceSize)
    {
        Stroke frame = new Stroke(2);
        Vector2 vertex = new Vector2(-offset.coords[0], -offset.coords[1]);
        frame.points.add(vertex);
        vertex = new Vector2(vertex);
        vertex.coords[0] += sourceSize.x;
        frame.points.add(vertex);
        vertex = new Vector2(vertex);
        vertex.coords[1] += sourceSize.y;
        frame.points.add(vertex);
        vertex = new Vector2(vertex);
        vertex.coords[0] -= sourceSize.x;
        frame.points.add(vertex);
        // Inserted at the front, which removeFrame removes. rollBackStrokes trims by count from the end, so it
        // does not remove this frame.
        strokes.add(0, frame);
    }


    public void setFilePath(String path)
    {
        filePath = path;
    }

    /**
     * Writes the keys that parseAttributes reads; scale, flags and strokes are not included.
     */
    @Override
    public String toParamString()
    {
        return "left_top=" + offset.toString()
            + "&size=" + size.toString()
            + "&trimmed_by_sheet_size_flag=" + Boolean.toString(trimmedBySheet)
            + "&rotate_flag="
            + rotation;
    }


    /**
     * Joins strokes with "&", matching the split in parseStrokes; with no strokes it returns an
     * empty string.
     */
    @Override
    public String toStrokeString()
    {
        String outputText = "";
        int count = strokes.size();
        if (count > 0) {
            outputText = ((Stroke) strokes.get(0)).toString();
            for (int i = 1; i < count; ++i) {
                outputText += ("&" + ((Stroke) strokes.get(i)).toString());
            }
        }
        return outputText;
    }


    /**
     * Always returns one element, with escaped paths so that parseFilePaths can split the result
     * on "&".
     */
    @Override
    public String[] toDataStrings()
    {
        String tags[] = new String[1];
        if (cachePath == null) {
            tags[0] = "file_path=" + escapeAmpersand(filePath);
        } else {
            tags[0] = "file_path=" + escapeAmpersand(filePath) + "&cache_path=" + escapeAmpersand(cachePath);
        }
        return tags;
    }


    @Override
    public Layer copy()
    {
        return new ImagePiece(this);
    }


    @Override
    public String getName()
    {
        return "image";
    }

    @Override
    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public boolean isTrimmedBySheet()
    {
        return trimmedBySheet;
    }

    @Override
    public void markStrokes()
    {
        // Marks the point that rollBackStrokes rolls back to.
        strokeMark = strokes.size();
    }


    @Override
    public boolean rollBackStrokes()
    {
        // Removes strokes added since markStrokes and returns true if any were removed. Mark 3 with 5
        // strokes removes 2. A second call returns false. If strokes fell below the mark, nothing
        // is removed.
        boolean result = false;

        if (strokes.size() > strokeMark) {
            int removeCount = strokes.size() - strokeMark;
            for (int i = 0; i < removeCount; ++i) {
                strokes.remove(strokes.size() - 1);
            }
            result = true;
        }
        
        return result;
    }


    /**
     * Removes whichever stroke is first, and only when trimmedBySheet is true.
     */
    @Override
    public void removeFrame()
    {
        // Index 0 holds the frame when addFrame has run.
        if (trimmedBySheet) {
            if (strokes.size() > 0) {
                strokes.remove(0);
            }
        }
    }


    @Override
    public void clearStrokes()
    {
        // The mark is kept, so strokes later added up to the mark survive rollBackStrokes.
        strokes.clear();
    }


    /**
     * Returns the live offset, so a caller that changes it moves the layer.
     */
    @Override
    public Vector2 getOrigin()
    {
        return offset;
    }


    /**
     * Requires piece to be set, that is, prepareWithCache must have run.
     */
    @Override
    public Vector2 getBitmapOrigin()
    {
        return piece.origin;
    }


    /**
     * Returns the live size object when scale is exactly 1, and otherwise the shared scratch
     * point.
     */
    @Override
    public Point getSize()
    {
        if (scale == 1.0f) {
            return size;
        } else {
            scaledSize.copyFrom(size);
            scaledSize.scale(scale);
            return scaledSize;
        }
    }

    
    /**
     * Drops only the reference to the bitmap; the cache entry is kept, so isReady can fetch it
     * again.
     */
    @Override
    public void refresh()
    {
        if (piece != null) {
            if (piece.result != null) {
                piece.result = null;
            }
        }
    }


    @Override
    public int getFlags()
    {
        return flags;
    }


    /**
     * Steps rotation by 90 and wraps it to 0 at 360.
     */
    @Override
    public void rotateRight(ZoomScale zoomScale, Theme theme, BitmapCache cache, Context context)
        throws IOException
    {
        rotation += 90;
        if (rotation >= 360) {
            rotation = 0;
        }

        // Each stroke turns a quarter turn about the local origin and then shifts along x by the
        // old height, using the height from before the swap. For a size of 400x800 the shift is
        // 800, and the size becomes 800x400.
        double originY = size.y;
        for (Stroke stroke : (List<Stroke>) strokes) {
            stroke.moveTo(originY, 0);
        }

        swapDimensions(imageSize);
        swapDimensions(size);

        prepareWithCache(zoomScale, theme, cache, context, true);
    }

    
    /**
     * Returns early with a bitmap that is still cached only when cleared is false and a piece
     * exists; otherwise it builds a new TileMasker from this layer, records baseScale and caches
     * the result.
     */
    @Override
    public void prepareWithCache(ZoomScale zoomScale, Theme theme, BitmapCache cache, Context context,
                                 boolean cleared)
        throws IOException
    {
        if (piece != null && !cleared) {
            piece.result = cache.getBitmap(toString());
            if (piece.result != null) {
                return;
            }
        }

        piece = new TileMasker(this, zoomScale, theme, context);
        baseScale = zoomScale.toPixels(1);
        cache.putBitmap(toString(), piece.result);
    }
}
