/*
 * Custom view that frames the current tool, draws its title and attaches the tool to a layout.
 * attach gives the current tool the layout, theme, listener and margins taken from the frame;
 * onSizeChanged resets the frame from the view size and forwards it to the tool's onResize; detach
 * lets the tool detach and clears the stored references. onDraw draws a still frame, pulsed by the
 * pulse animation, or, when an offset is set, a slide that shows the previous, current and next
 * titles in stacked frames. startCycling schedules a CycleTask every two seconds.
 */
package co.fensanor.mg.ui.tools.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import co.fensanor.mg.ui.ScalarAnimation;
import co.fensanor.mg.ui.Theme;

import java.util.Timer;

public class ToolSwitcherView extends View implements GestureDetector.OnGestureListener
{
    /**
     * Frame rectangle in view pixels; right and bottom are always left or top plus a width or
     * height.
     */
    float width, height, left, top, right, bottom;

    Paint paint;
    Tool[] tools;
    /**
     * Index into tools of the tool that is shown and attached; drawSlide wraps its neighbours
     * around the ends of the array.
     */
    int currentIndex;
    Theme colorSet;
    String toolTitle;
    float titleTextSize;
    GestureDetector gestureDetector;
    public ActionMode.Callback actionModeCallback;
    FrameLayout layout;
    Context context;
    Timer timer;
    ToolListener listener;
    /**
     * Bound to the looper of the thread that constructs the view.
     */
    Handler handler = new Handler();
    ScalarAnimation pulse, slideX, slideY;
    boolean scrolled = false;
    float offsetX, offsetY;
    int tapCount = 0;
    /**
     * When set, onTouchEvent ignores touches but still consumes them.
     */
    boolean touchDisabled = false;

    public ToolSwitcherView(Context context,
                            Theme colorSet,
                            Tool[] tools)
    {
        super(context);

        setFocusable(true);
        this.actionModeCallback = new ToolActionModeCallback(this);

        this.slideX = null;
        this.slideY = null;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;

        this.width = this.height = 0.0f;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);

        this.colorSet = colorSet;
        this.pulse = null;
        this.timer = null;
        this.currentIndex = 0;
        this.tools = tools;

        // This view receives its own gesture callbacks.
        this.gestureDetector = new GestureDetector(context, this);
    }

    public void startCycling() {
        if (timer == null) {
            // Daemon timer, so it does not keep the process alive. The first run is immediate,
            // then every 2000 ms, and a second call while it runs does nothing.
            timer = new Timer(true);
            timer.schedule(new CycleTask(this), 0, 2000);
        }
    }

    /**
     * onSizeChanged later resets right and bottom from left and top plus the view size, replacing
     * the width and height given here.
     */
    public void setBounds(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.right = this.left + width;
        this.bottom = this.top + height;
    }

    public void attach(Context context,
                       FrameLayout layout,
                       float textSize,
                       ToolListener listener)
    {
        this.listener = listener;
        this.context = context;
        this.layout = layout;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;

        // Takes the title from the current tool and stores the text size that both draw paths use.
        setToolTitle(this.tools[this.currentIndex].getTitle(), textSize);

        // getWidth and getHeight are 0 before the first layout. onSizeChanged later passes the
        // real sizes to onResize.
        this.tools[this.currentIndex].attach(
                context,
                layout,
                getWidth(),
                getHeight(),
                colorSet,
                getToolViewLeftMargin(),
                getToolViewTopMargin(),
                getToolViewRightMargin(),
                getToolViewBottomMargin(),
                listener
        );
    }

    public void handleTouchUp(MotionEvent e) {
    }

    public void detach(FrameLayout layout)
    {
        // Only the current tool is detached, so currentIndex must still name the tool that was
        // attached.
        this.tools[this.currentIndex].detach(layout);
        this.context = null;
        this.layout = null;
        this.listener = null;
    }


    public void setToolTitle(String title, float textSize) {
        this.titleTextSize = textSize;
        setCurrentToolTitle(title);
    }

    public void stopCycling() {
        if (timer != null) {
            // A cancelled Timer cannot be reused, so the next startCycling creates a new one.
            timer.cancel();
            timer = null;
            // Clearing pulse makes the next draw show the still frame.
            pulse = null;
        }
    }

    public ActionMode.Callback getActionModeCallback() {
        return this.actionModeCallback;
    }

    public int getBackgroundColor() {
        return colorSet.getBackground();
    }

    /**
     * Each margin insets the tool 48 px from the frame. After onSizeChanged sets right to left
     * plus the view width, the right margin becomes 48 minus left, for example 28 when left is 20;
     * bottom works the same way with top.
     */
    public float getToolViewBottomMargin() {
        return height - bottom + 48;
    }

    public float getToolViewLeftMargin() {
        return this.left + 48;
    }

    public float getToolViewRightMargin() {
        return width - right + 48;
    }

    public float getToolViewTopMargin() {
        return this.top + 48;
    }


    @Override
    public boolean onDown(MotionEvent e) {
        // Clears the scroll flag at the start of each gesture. The false result does not stop the
        // events, because onTouchEvent itself returns true.
        scrolled = false;
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(colorSet.getBackground());

        // Any nonzero offset selects the slide drawing, which also refreshes the offsets from the
        // slide animations.
        if (offsetX == 0.0f && offsetY == 0.0f) {
            drawCurrentTool(canvas);
        } else {
            drawSlide(canvas);
        }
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
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The frame takes the view size, offset by left and top, replacing any size from
        // setBounds.
        this.width = w;
        this.height = h;
        this.right = this.left + width;
        this.bottom = this.top + height;

        // layout is null before attach and after detach, and is passed to the tool as it is.
        this.tools[this.currentIndex].onResize(
                getContext(),
                layout,
                getWidth(),
                getHeight(),
                colorSet,
                getToolViewLeftMargin(),
                getToolViewTopMargin(),
                getToolViewRightMargin(),
                getToolViewBottomMargin()
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true in both cases, so this view keeps receiving the gesture.
        if (!touchDisabled) {
            gestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    handleTouchUp(event);
                    break;
            }
        }
        return true;
    }


    private void drawCurrentTool(Canvas canvas) {
        // While the pulse runs, the frame is inset by 8 × sin(position) on each side, so a
        // position of π/2 gives an 8 px inset; once it has finished, or with no pulse, the frame
        // is drawn at full size.
        if (pulse != null) {
            if (!pulse.isFinished()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.0f);
                paint.setColor(colorSet.getSurface());
                float diff = 8.0f * (float) Math.sin(pulse.position);
                canvas.drawRect(left + diff, top + diff, right - diff, bottom - diff, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.0f);
                paint.setColor(colorSet.getSurface());
                canvas.drawRect(left, top, right, bottom, paint);
            }
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            paint.setColor(colorSet.getSurface());
            canvas.drawRect(left, top, right, bottom, paint);
        }

        float labelLeft = left + 48f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorSet.getText());
        paint.setTextSize(titleTextSize);

        Paint.FontMetrics fm = paint.getFontMetrics();
        float y = top + 24 - (fm.ascent + fm.descent) / 2;

        canvas.drawText(toolTitle, labelLeft, y, paint);

        // Updated once per draw, after this frame has used the current position.
        if (pulse != null) {
            pulse.update();
        }
    }

    private void drawSlide(Canvas canvas) {
        if (slideX != null) {
            // The offsets follow the slide animations when they exist; otherwise the stored
            // offsets are kept.
            offsetX = (float) slideX.position;
        }

        if (slideY != null) {
            offsetY = (float) slideY.position;
        }

        // Spacing between stacked frames is the frame height plus 16 px, so a 100 px frame gives
        // 116.
        float gap = (bottom - top + 16);

        // Three frames are filled with the background and then outlined: the current one, one a
        // gap above it and one a gap below it.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorSet.getBackground());
        canvas.drawRect(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY, paint);
        canvas.drawRect(left + offsetX, top + offsetY - gap, right + offsetX, bottom + offsetY - gap, paint);
        canvas.drawRect(left + offsetX, top + offsetY + gap, right + offsetX, bottom + offsetY + gap, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(colorSet.getSurface());
        paint.setStrokeWidth(2.0f);
        canvas.drawRect(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY, paint);
        canvas.drawRect(left + offsetX, top + offsetY - gap, right + offsetX, bottom + offsetY - gap, paint);
        canvas.drawRect(left + offsetX, top + offsetY + gap, right + offsetX, bottom + offsetY + gap, paint);

        float labelLeft = left + 48;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorSet.getText());
        paint.setTextSize(titleTextSize);

        Paint.FontMetrics fm = paint.getFontMetrics();
        float y = top + 24 - (fm.ascent + fm.descent) / 2;

        canvas.drawText(toolTitle, labelLeft + offsetX, y + offsetY, paint);
        // The current title is drawn twice: below the top edge, and with its baseline the same
        // distance above the bottom edge.
        canvas.drawText(toolTitle, labelLeft + offsetX, bottom - (24 - (fm.ascent + fm.descent) / 2) + offsetY, paint);

        // The next title, wrapping to the first tool, goes near the bottom of the frame above; the
        // previous title, wrapping to the last tool, goes near the top of the frame below. With 3
        // tools and currentIndex 2, next is 0 and previous is 1.
        int i = this.currentIndex + 1;
        if (i >= this.tools.length) {
            i = 0;
        }
        canvas.drawText(this.tools[i].getTitle(), labelLeft + offsetX, bottom - (24 - (fm.ascent + fm.descent) / 2) - gap + offsetY, paint);

        i = this.currentIndex - 1;
        if (i < 0) {
            i = this.tools.length - 1;
        }
        canvas.drawText(this.tools[i].getTitle(), labelLeft + offsetX, y + offsetY + gap, paint);

        if (slideX != null) {
            slideX.update();
        }

        if (slideY != null) {
            slideY.update();
        }
    }

    private void setCurrentToolTitle(String title) {
        this.toolTitle = title;
    }


    /**
     * Used from the next draw on; the current tool keeps the theme it was attached with until its
     * next onResize.
     */
    public void setColorSet(Theme colorSet) {
        this.colorSet = colorSet;
    }
}
