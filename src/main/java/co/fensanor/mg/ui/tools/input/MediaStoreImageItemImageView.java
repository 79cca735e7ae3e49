/*
 * Square image view for a media store picture chosen by id. Setting the id clears the bitmap and
 * flags a reload. The next draw starts a MediaStoreImageLoadTask for this view and then paints a
 * frame in the stored background color over the edges of the image.
 */
package co.fensanor.mg.ui.tools.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MediaStoreImageItemImageView extends ImageView
{
    int backgroundColor;
    Paint paint = null;
    long imageId;
    int borderLineColor;
    /**
     * Set by clear and consumed by the next onDraw, so each id change starts one load no matter
     * how often the view redraws.
     */
    boolean reloadPending = false;


    public MediaStoreImageItemImageView(Context context) {
        super(context);
    }
    public MediaStoreImageItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MediaStoreImageItemImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void clear()
    {
        reloadPending = true;
        setImageBitmap(null);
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

            // Loading starts only from drawing. The flag is cleared first, so redraws while the
            // task runs do not start another.
            new MediaStoreImageLoadTask(this).execute(this);
        }

        // Four 12-pixel bands along the edges, painted after the image so they cover its outer
        // rim.
        int frameWidth = 12;
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), frameWidth, paint);
        canvas.drawRect(0, getHeight() - frameWidth, getWidth(), getHeight(), paint);
        canvas.drawRect(0, 0, frameWidth, getHeight(), paint);
        canvas.drawRect(getWidth() - frameWidth, 0, getWidth(), getHeight(), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height copies width: a default width of 200 px measures as 196 × 196.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec) - 4;
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width is passed for both sizes, matching the square from onMeasure.
        super.onSizeChanged(w, w, oldw, oldh);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only stores the color for the painted frame; the view's own background is not set.
        backgroundColor = color;
    }

    public void setBorderLineColor(int color) {
        borderLineColor = color;
    }

    public void setImageId(long _id) {
        imageId = _id;
        clear();
    }
}
