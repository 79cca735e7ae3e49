/*
 * Square image view for a picture file. It draws a 12-pixel frame in the stored background color
 * and a 2-pixel outline in the border line color over the image. When reloadPending is set, the
 * next draw starts a PictureImageLoadTask for this view.
 */
package co.fensanor.mg.ui.tools.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

public class PictureItemImageView extends ImageView
{
    int backgroundColor;
    Paint paint = null;
    int borderLineColor;
    /**
     * When true, the next onDraw clears it and starts one load task.
     */
    boolean reloadPending = false;
    File file;

    public PictureItemImageView(Context context) {
        super(context);
    }
    public PictureItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PictureItemImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        if (reloadPending) {
            reloadPending = false;
            // Cleared before the task starts, so redraws during loading do not start a second one.
            new PictureImageLoadTask(this).execute(this);
        }

        int frameWidth = 12;
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), frameWidth, paint);
        canvas.drawRect(0, getHeight() - frameWidth, getWidth(), getHeight(), paint);
        canvas.drawRect(0, 0, frameWidth, getHeight(), paint);
        canvas.drawRect(getWidth() - frameWidth, 0, getWidth(), getHeight(), paint);

        // The outline is drawn last, over the frame. Its 2-pixel stroke is centered on the view
        // bounds, so the outer half falls outside the view.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderLineColor);
        paint.setStrokeWidth(2.0f);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height copies width: a default width of 200 px measures as 196 × 196.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec) - 4;
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The height argument is replaced by width to keep the view square.
        super.onSizeChanged(w, w, oldw, oldh);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only stored for the painted frame; the view's real background stays unchanged.
        backgroundColor = color;
    }

    public void setBorderLineColor(int color) {
        borderLineColor = color;
    }
}
