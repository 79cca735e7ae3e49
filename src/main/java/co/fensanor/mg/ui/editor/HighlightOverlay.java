/*
 * Draws a pulsing accent-blue outline around a copied rectangle while a ScalarAnimation runs, and
 * draws nothing otherwise. startAnimation creates the animation with an OverlayListener, which
 * invalidates the view on each tick and calls reset when it finishes, so isIdle is true again.
 */
package co.fensanor.mg.ui.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import co.fensanor.mg.geometry.Rect2;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.ZoomScale;
import co.fensanor.mg.ui.ScalarAnimation;
import co.fensanor.mg.ui.Theme;

public class HighlightOverlay {
    View view;
    Rect2 bounds;
    public ScalarAnimation animator;
    public HighlightOverlay(View view) {
        this.view = view;
        bounds = new Rect2();
        animator = null;
    }

    public void reset() {
        animator = null;
    }

    /**
     * The frame is copied into bounds, so later changes to the caller's rectangle do not move the
     * outline.
     */
    public void startAnimation(Rect2 frame) {
        bounds.copyFrom(frame);
        animator = new ScalarAnimation(0.0,
                34.55751918948772,
                0.06283185307179587,
                0, new OverlayListener(this));
    }

    /**
     * Bounds are in model units: the offset is subtracted, zoomScale converts to pixels, then dx
     * and dy are added as pixel shifts, and padding widens every side.
     */
    public void draw(Theme theme, Vector2 offset, float dx, float dy, ZoomScale zoomScale, Canvas destination, Paint scratch) {
        if (animator != null && !animator.isFinished()) {
            // The sine of the animation position shifts the whole rectangle diagonally by the same
            // amount on both axes, between -4 and 4 pixels.
            float dxy = (float) Math.sin(animator.position) * 4;
            float padding = (float)zoomScale.toPixels(0.01);
            float left =  (float)zoomScale.toPixels(bounds.left - offset.coords[0]);
            float top =  (float)zoomScale.toPixels(bounds.top - offset.coords[1]);
            float right =  (float)zoomScale.toPixels(bounds.right - offset.coords[0]);
            float bottom = (float)zoomScale.toPixels(bounds.bottom - offset.coords[1]);
            scratch.setStrokeWidth((float)zoomScale.toPixels(0.02142));
            scratch.setStyle(Paint.Style.STROKE);
            scratch.setColor(theme.getAccentBlue());
            destination.drawRect(left + dx - padding + dxy, top + dy - padding + dxy,
                    right + dx + padding + dxy, bottom + dy + padding + dxy, scratch);
        }
    }

    public boolean isIdle() {
        return animator == null;
    }

    /**
     * Requires a current animation; check isIdle first, because reset sets animator to null.
     */
    public void cancel() {
        animator.update();
    }
}
