/*
 * Lets the user draw a polygon outline by tapping, drag its vertices, and pan, rotate or
 * pinch-scale the whole outline. Single-finger events go through a GestureDetector to onDown,
 * onScroll and onSingleTapUp, while two-finger events are measured directly in onTouchEvent. Pans,
 * rotations and scales stay pending in translateX, translateY, boxRotationAngle and scale, and
 * onDraw previews them as a canvas matrix. On ACTION_UP, finishGesture moves the points themselves
 * and resetTransform clears the pending values. centroid holds the running sum of the points, and
 * each place that changes a point updates it.
 */
package co.fensanor.mg.ui.tools.cut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import co.fensanor.sheetviewer.R;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.ZoomScale;

import java.util.ArrayList;

public class CutView extends View implements GestureDetector.OnGestureListener {

    private Paint paint;
    private Matrix matrix;
    private Bitmap cutOffIcon;

    protected CutListener listener;

    /**
     * Set when the user taps the first point again after placing at least three; taps then add no
     * points, and the closing edge is drawn.
     */
    boolean closed;
    /**
     * Sum of all points, not their mean; readers divide it by points.size() to get the pivot for
     * rotation and scale.
     */
    Vector2 centroid;

    /**
     * Outline vertices in view pixels, in tap order; each element is a Vector2.
     */
    private ArrayList points;
    /**
     * Vertex grabbed by onDown and moved by onScroll; cleared on tap-up or by finishGesture.
     */
    Vector2 selectedPoint = null;
    /**
     * Armed when onDown hits the first vertex of an open outline with three or more points, so the
     * following tap-up closes it.
     */
    boolean closeReady = false;
    /**
     * Position of selectedPoint at touch-down; a drag adds the total finger offset to it.
     */
    Vector2 dragStart = new Vector2();

    private GestureDetector gestureDetector;
    /**
     * Angle of the finger vector at the previous multi-touch event, in radians as returned by
     * Vector2.angle().
     */
    private double lastAngle = 0;
    /**
     * True until a two-finger event fixes the pointers and baselines; resetTransform sets it
     * again.
     */
    private boolean pinchPending = true;
    /**
     * While true, onScroll and onSingleTapUp do nothing, so a finger left down after a pinch
     * neither pans nor adds points.
     */
    private boolean pinching;
    private int firstPointerId;
    private int secondPointerId;
    /**
     * Scratch vector: the finger vector in onTouchEvent and a segment direction in drawSegment.
     * onTouchEvent sets it before each read, so drawing does not disturb a pinch.
     */
    Vector2 pinchVector = new Vector2();
    /**
     * Finger distance that maps to scale 1; see onTouchEvent.
     */
    private double initialLength;
    /**
     * Pending rotation in radians, kept within [-π, π].
     */
    private double boxRotationAngle;

    /**
     * Pending pan in pixels: the finger's offset from where the drag began.
     */
    public float translateX;
    public float translateY;
    /**
     * Pending uniform scale factor; 1 means none.
     */
    private float scale;

    public ActionMode.Callback actionModeCallback = new CutActionCallback(this);

    public CutView(Context context, CutListener listener) {
        super(context);
        this.listener = listener;

        gestureDetector = new GestureDetector(context, this);

        paint = new Paint();
        paint.setAntiAlias(true);

        matrix = new Matrix();

        points = new ArrayList();
        centroid = new Vector2();

        // reset needs points and centroid to exist, so it runs after both are created.
        reset();
        cutOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cut_off_line);
    }

    /**
     * Draws a vertex as a 16 px disc with an 8 px disc of the second color on top.
     */
    private void drawPoint(Canvas canvas, Vector2 point, int colorLarge, int colorSmall) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorLarge);
        canvas.drawCircle((float) point.coords[0], (float) point.coords[1], 16, paint);
        paint.setColor(colorSmall);
        canvas.drawCircle((float) point.coords[0], (float) point.coords[1], 8, paint);
    }

    /**
     * Draws a wide light-grey underlay, then a thin colored line over it. With drawArrow, the
     * cut-off icon is placed at the segment's midpoint, turned to the segment's direction.
     */
    private void drawSegment(Canvas canvas, Vector2 a, Vector2 b, int lineColor, boolean drawArrow) {
        paint.setColor(Color.rgb(200, 200, 200));
        paint.setStrokeWidth(8);
        paint.setStyle(Paint.Style.STROKE);
        float x1 = (float) a.coords[0];
        float y1 = (float) a.coords[1];
        float x2 = (float) b.coords[0];
        float y2 = (float) b.coords[1];
        canvas.drawLine(x1, y1, x2, y2, paint);

        paint.setColor(lineColor);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1, y1, x2, y2, paint);

        if (drawArrow) {
            Vector2.difference(pinchVector, b, a);
            double angle = pinchVector.angle() / Math.PI * 180.0;
            matrix.reset();
            // Rotates the icon in degrees about its own center, then moves that center onto the
            // midpoint.
            matrix.preRotate((float) angle, cutOffIcon.getWidth() / 2f, cutOffIcon.getHeight() / 2f);
            matrix.postTranslate((x1 + x2) / 2f - cutOffIcon.getWidth() / 2f, (y1 + y2) / 2f - cutOffIcon.getHeight() / 2f);
            canvas.drawBitmap(cutOffIcon, matrix, null);
        }
    }

    /**
     * Returns null until the outline is closed. Otherwise returns a new list of new Vector2s, each
     * point scaled by the factor from scale.toScale(1) and then offset by topLeftD.
     */
    public ArrayList getTransformedPoints(Vector2 topLeftD, ZoomScale scale) {

        if (closed){
            ArrayList result = new ArrayList();
            for (Vector2 point : (ArrayList<Vector2>)points) {
                Vector2 mp = new Vector2(point);
                mp.scale(scale.toScale(1));
                Vector2.sum(mp, mp, topLeftD);
                result.add(mp);
            }
            return result;
        }

        return null;
    }

    /**
     * Clears the outline and any pending transform; the caller still has to invalidate to redraw.
     */
    public void reset() {
        points.clear();
        closed = false;
        centroid.set(0, 0);
        resetTransform();
    }

    // Applies the pending rotation, scale and translation to the points themselves.
    public boolean finishGesture(MotionEvent event) {
        selectedPoint = null;
        closeReady = false;
        double angle = getBoxRotationAngle();
        // Skipped when nothing is pending, so a plain tap or a vertex drag only clears the
        // selection.
        if (angle != 0.0f || translateX != 0 || translateY != 0 || scale != 1) {
            // The pivot is the mean point, the same one onDraw used for the preview. Example:
            // points (0,0), (100,0) and (100,100) give the sum (200,100) and the pivot (66.7,
            // 33.3).
            double x = centroid.coords[0] / (float) points.size();
            double y = centroid.coords[1] / (float) points.size();
            for (Vector2 point : (ArrayList<Vector2>) points) {
                if (angle != 0.0f || scale != 1)
                    point.rotateScaledAround(angle, x, y, scale);
                point.translate(translateX, translateY);
            }
            // Rebuilds the sum from the moved points so the next pivot is right.
            centroid.set(0, 0);
            for (Vector2 pt : (ArrayList<Vector2>)points)
                centroid.add(pt);
        }

        // Clears the pending values so the points are not transformed twice and the next pinch
        // starts fresh.
        resetTransform();
        return false;
    }

    public void resetTransform() {
        boxRotationAngle = 0.0f;
        translateX = 0;
        translateY = 0;
        pinching = false;
        scale = 1;
        // Makes the next two-finger event take new pointers and baselines.
        pinchPending = true;
    }

    /**
     * Clears the outline and reports the change to the listener through onCut.
     */
    public void cancelCut() {
        reset();
        if (listener != null) {
            listener.onCut(this);
        }
    }

    public ActionMode.Callback getActionModeCallback() {
        return actionModeCallback;
    }

    public double getBoxRotationAngle() {
        return  boxRotationAngle;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Hit test with a 32 px radius, in list order; the earliest matching vertex wins.
        int size = points.size();
        for (int i=0; i<size; ++i) {
            Vector2 point = (Vector2) points.get(i);
            if (point.isWithin(e.getX(), e.getY(), 32.0)) {
                selectedPoint = point;
                dragStart.copyFrom(selectedPoint);
                // Touching the first vertex once there are three or more arms closing for the
                // tap-up.
                if (points.size() >= 3 && i == 0) {
                    closeReady = true;
                }
                invalidate();
                // Return values of these callbacks go unused, since onTouchEvent drops the
                // detector's result.
                return false;
            }
        }
        // A miss starts a pan: it drops the selection and any leftover pan and rotation.
        selectedPoint = null;
        translateX = 0;
        translateY = 0;
        boxRotationAngle = 0;
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Previews the pending transform with one canvas matrix: rotate about the mean point, then
        // pan, then scale about that same point.
        double angle = getBoxRotationAngle();

        int size = points.size();
        float x = (float) centroid.coords[0] / (float) size;
        float y = (float) centroid.coords[1] / (float) size;

        if (angle != 0.0f || translateX != 0 || translateY != 0 || scale != 1) {
            matrix.reset();
            if (angle != 0.0f)
                matrix.preRotate((float) ((angle / Math.PI) * 180.0), x, y);
            if (translateX != 0 || translateY != 0)
                matrix.postTranslate(translateX, translateY);
            if (scale != 1)
                matrix.postScale(scale, scale, x, y);
            canvas.concat(matrix);
        }

        int foreground;
        // Cyan marks a closed outline, black an open one.
        if (closed) {
            foreground = Color.CYAN;
        } else {
            foreground = Color.BLACK;
        }

        // The cut-off icon rides on the first segment only while no rotation or pan is pending.
        if (size >= 2) {
            if (angle == 0.0f && translateX == 0 && translateY == 0)
                drawSegment(canvas,
                        (Vector2) points.get(0), ((Vector2) points.get(1)),
                        foreground, true);
            else
                drawSegment(canvas,
                        (Vector2) points.get(0), ((Vector2) points.get(1)),
                        foreground, false);
        }

        for (int i = 2; i < size; ++i) {
            drawSegment(canvas,
                    (Vector2) points.get(i - 1), ((Vector2) points.get(i)),
                    foreground, false);
        }

        // Closing edge from the last vertex back to the first.
        if (closed)
            drawSegment(canvas, (Vector2) points.get(size - 1), (Vector2) points.get(0), foreground, false);

        // A closed outline shows every vertex green. An open one shows its first vertex green, the
        // one to tap to close, and the rest blue.
        if (closed) {
            for (int i=0; i<size; ++i) {
                drawPoint(canvas, (Vector2) points.get(i),Color.rgb(0, 190, 120), Color.rgb(140, 200, 100));
            }
            return;
        }

        if (size >= 1)
            drawPoint(canvas, (Vector2) points.get(0), Color.rgb(0, 190, 120), Color.rgb(140, 200, 100));

        for (int i=1; i<size; ++i)
            drawPoint(canvas, (Vector2) points.get(i), Color.rgb(0, 167, 251), Color.rgb(83, 180, 255));
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Ignored while a pinch is running.
        if (!pinching) {
            if (selectedPoint != null) {
                // Uses the whole offset since the gesture began, added to the snapshot from
                // onDown, rather than summing distanceX steps. centroid trades the old place for
                // the new one, so it stays the sum of the points.
                centroid.subtract(selectedPoint.coords[0], selectedPoint.coords[1]);
                selectedPoint.coords[0] = dragStart.coords[0] + (e2.getX() - e1.getX());
                selectedPoint.coords[1] = dragStart.coords[1] + (e2.getY() - e1.getY());
                centroid.add(selectedPoint);
                invalidate();
            } else {
                // The pan is the whole finger offset since touch-down, not a sum of steps.
                translateX = e2.getX() - e1.getX();
                translateY = e2.getY() - e1.getY();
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
        if (!pinching) {
            // A tap on empty space while the outline is open appends a vertex and adds it to the
            // sum in centroid.
            if (selectedPoint == null && !closed) {
                points.add(new Vector2(e.getX(), e.getY()));
                centroid.translate(e.getX(), e.getY());
                invalidate();
            } else {
                // A tap on the first vertex, armed by onDown, closes the outline; other taps on a
                // vertex just drop the selection.
                if (closeReady) {
                    closed = true;
                    closeReady = false;
                    invalidate();
                }
                selectedPoint = null;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Two or more fingers: the pinch is tracked here, and the GestureDetector does not see
        // these events.
        if (event.getPointerCount() >= 2) {

            // The first multi-touch event after resetTransform fixes the pointers and the
            // baseline angle and length. So does the first one after a fixed pointer has lifted:
            // the pinch goes on with the fingers still down, from the rotation and scale reached.
            if (pinchPending || event.findPointerIndex(firstPointerId) < 0
                    || event.findPointerIndex(secondPointerId) < 0) {
                pinchPending = false;
                pinching = true;
                // Only pointers 0 and 1 are used; any further fingers are ignored.
                firstPointerId = event.getPointerId(0);
                secondPointerId = event.getPointerId(1);
                // keep the pointer with the larger x as the first one
                if (event.getX(0) < event.getX(1)) {
                    secondPointerId = event.getPointerId(0);
                    firstPointerId = event.getPointerId(1);
                }
                int first = event.findPointerIndex(firstPointerId);
                int second = event.findPointerIndex(secondPointerId);
                pinchVector.set(event.getX(first) - event.getX(second),
                                event.getY(first) - event.getY(second));
                lastAngle = pinchVector.angle();
                // Dividing by the current scale keeps a resumed pinch continuous. At scale 2 with
                // fingers 300 px apart, initialLength becomes 150, so the scale stays 2 until the
                // fingers move.
                initialLength = pinchVector.length() / scale;
            } else {
                // getX and getY take the pointer's index in this event, not its id.
                int first = event.findPointerIndex(firstPointerId);
                int second = event.findPointerIndex(secondPointerId);
                pinchVector.set(event.getX(first) - event.getX(second),
                                event.getY(first) - event.getY(second));
                double angle = pinchVector.angle();
                // Only the step since the last event is added, so the total is relative to the
                // event that fixed the pointers.
                double change = angle - lastAngle;
                lastAngle = angle;

                boxRotationAngle += change;
                // Wraps into [-π, π]: for example, 3.0 + 0.3 = 3.3 exceeds π and becomes 3.3 - 2π
                // ≈ -2.98.
                if (boxRotationAngle < -Math.PI) {
                    boxRotationAngle += 2.0f * Math.PI;
                } else if (boxRotationAngle > Math.PI) {
                    boxRotationAngle -= 2.0f * Math.PI;
                }

                double length = pinchVector.length();
                // Example: an initialLength of 200 with fingers 300 px apart gives a scale of 1.5.
                scale = (float) (length / initialLength);
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    finishGesture(event);
                    break;
            }

            invalidate();
        } else {
            // The detector runs first so onSingleTapUp sees selectedPoint and closeReady before
            // finishGesture clears them.
            gestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Lifting the last finger applies any pending pan, rotation or scale to the
                    // points.
                    finishGesture(event);
                    invalidate();
                    break;
            }
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
