/*
 * The selector is hidden while centerY is negative. start places the row and begins a scale-in
 * from 0.6 to 1.0, and SelectorListener clears the animator when it ends. draw and hitTest each
 * recompute the same layout from the view's shorter side, so touches match what is drawn. reset
 * hides the row and clears the selection.
 */
package co.fensanor.mg.ui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import co.fensanor.sheetviewer.R;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.ZoomScale;
import co.fensanor.mg.ui.ScalarAnimation;
import co.fensanor.mg.ui.Theme;

/**
 * Draws a row of three hexagonal buttons (camera, picture, keyboard) with a scale-in
 * animation and hit-tests touches against them.
 */
public class InputModeSelector {
    View view;
    float centerX;
    /**
     * Negative means hidden; reset sets it back to -1 and start sets a real position.
     */
    float centerY = -1;
    /**
     * Built once around the origin; draw offsets it to each button and back.
     */
    private Path hexagon;
    /**
     * Indexed by button position: 0 camera, 1 picture, 2 keyboard.
     */
    Bitmap[] icons;
    /**
     * Shared by loadIcons for scaling the icons and by draw for the scale-in transform, which
     * resets it first.
     */
    Matrix matrix = new Matrix();
    public ScalarAnimation animator;

    /**
     * Index 0 to 2 of the highlighted button, or -1 for none.
     */
    int selected = -1;

    /**
     * Reads the view's width and height here, so icon and hexagon sizes are fixed from the view's
     * size at construction time.
     */
    public InputModeSelector(Context context, View target) {
        view = target;
        int width = view.getWidth() <= view.getHeight() ? view.getWidth() : view.getHeight();
        loadIcons(context, width);
        hexagon = new Path();
        // r equals halfRadius in hitTest. For a shorter side of 1080, r = 1080 * 0.25925925 * 0.5
        // ≈ 140. Vertices sit every 60 degrees starting on the positive x axis, which gives flat
        // top and bottom edges.
        float x = 0, y = 0, r = width * 0.25925925f * .5f, angle = (float)Math.PI/3;
        hexagon.moveTo(x + (float)Math.cos(0) * r, y + (float)Math.sin(0) * r);
        for (int i = 1; i < 6; i++) {
            hexagon.lineTo(x + (float)Math.cos(angle) * r, y + (float)Math.sin(angle) * r);
            angle += (float)Math.PI/3;
        }
        hexagon.lineTo(x + (float)Math.cos(0) * r, y + (float)Math.sin(0) * r);
    }

    private void loadIcons(Context context, double maxEdge) {
        icons = new Bitmap[3];
        icons[2] = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_input_keyboard__white);
        // The factor comes from the keyboard icon and is reused for the other two icons. For a
        // shorter side of 1080, the keyboard icon is scaled to 180 pixels wide.
        float targetWidth = (float)(maxEdge * .1666666716337204);
        float scaleFactor = targetWidth / (float)icons[2].getWidth();
        matrix.setScale(scaleFactor, scaleFactor);
        icons[2] = Bitmap.createBitmap(icons[2],
                0, 0, icons[2].getWidth(), icons[2].getHeight(), matrix, false);

        icons[1] = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_input_picture__white);
        matrix.setScale(scaleFactor, scaleFactor);
        icons[1] = Bitmap.createBitmap(icons[1],
                0, 0, icons[1].getWidth(), icons[1].getHeight(), matrix, false);

        icons[0] = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_input_camera__white);
        matrix.setScale(scaleFactor, scaleFactor);
        icons[0] = Bitmap.createBitmap(icons[0],
                0, 0, icons[0].getWidth(), icons[0].getHeight(), matrix, false);
    }

    /**
     * Returns the first button whose square of side actualRadius around its centre strictly
     * contains pos, or -1. Borders do not count. The animation scale is ignored, so during the
     * scale-in a hit uses the full-size layout.
     */
    public int hitTest(Vector2 pos) {
        if (centerY < 0) {
            return -1;
        }

        float width = view.getWidth() <= view.getHeight()? view.getWidth() : view.getHeight();
        float actualRadius = width * .25925925f;
        float halfRadius = actualRadius * .5f;
        float edgePad = width * 0.02962963f;
        float totalWidth = 3f * actualRadius + 2f * edgePad;
        float left = centerX - 0.5f * totalWidth;
        // Keeps the row inside the view and leaves left at the first button's centre. It must
        // match the same clamp in draw. Example: width 1080, centerX 100 gives actualRadius 280,
        // edgePad 32, totalWidth 904 and left -352, so the first centre is pinned at 140.
        left = left < 0 ? actualRadius * .5f :
                (left + totalWidth < view.getWidth() ? actualRadius * .5f + left :
                        view.getWidth() - totalWidth + actualRadius * .5f);
        float center = left;
        // Button centres are edgePad + actualRadius apart, which is 312 pixels in the example
        // above.
        float itemWidth = edgePad + actualRadius;
        for (int i = 0; i < 3; i++) {
            if (pos.coords[0] <= center - halfRadius || pos.coords[0] >= center + halfRadius
                    || pos.coords[1] <= centerY - halfRadius || pos.coords[1] >= centerY + halfRadius) {
                // keep going
            } else {
                return i;
            }
            center += itemWidth;
        }
        return -1;
    }

    public void reset() {
        centerY = -1f;
        animator = null;
        selected = -1;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    /**
     * Nothing is drawn while hidden. The whole row is scaled about (centerX, centerY) by the
     * animation position, or by 1 when no animation is running.
     */
    public void draw(Theme theme, ZoomScale zoomScaleSource, Canvas destination, Paint scratch) {
        if (centerY < 0) {
            return;
        }
        int minDim = view.getWidth() <= view.getHeight() ? view.getWidth() : view.getHeight();
        float scale = animator == null || animator.isFinished() ?
                1f : (float)animator.position;
        // save and restore keep the scale from affecting later drawing on the same canvas.
        destination.save();
        matrix.reset();
        matrix.setScale(scale, scale, centerX, centerY);
        destination.concat(matrix);

        float actualRadius = minDim * 0.25925925f;
        float edgePad = minDim * 0.02962963f;
        float totalWidth = 3f * actualRadius + 2f * edgePad;
        float left = centerX - 0.5f * totalWidth;
        left = left < 0 ? actualRadius * 0.5f :
                (left + totalWidth < view.getWidth() ? actualRadius * .5f + left :
                        view.getWidth() - totalWidth + actualRadius * .5f);
        float center = left;
        float itemWidth = edgePad + actualRadius;
        float strokeSize = (float)zoomScaleSource.toPixels(0.015300000000000001);
        float labelTextSize = minDim * 0.0046296297f;
        for (int i = 0; i < 3; i++) {
            // Moves the shared path to this button; the matching offset further down moves it back
            // so the next button and the next frame start from the origin.
            hexagon.offset(center, centerY);
            scratch.setStrokeWidth(2 * strokeSize);
            scratch.setStyle(Paint.Style.STROKE);
            scratch.setColor(theme.getBackground());
            destination.drawPath(hexagon, scratch);
            int color;
            // The selected button is filled with the accent colour and its ring uses the card
            // colour; the others use muted and border.
            if (selected != i) {
                color = theme.getMuted();
                scratch.setStyle(Paint.Style.FILL);
                scratch.setColor(color);
                destination.drawPath(hexagon, scratch);
                scratch.setColor(theme.getBorder());
            } else {
                color = theme.getAccentBlue();
                scratch.setStyle(Paint.Style.FILL);
                scratch.setColor(color);
                destination.drawPath(hexagon, scratch);
                scratch.setColor(theme.getCard());
            }
            scratch.setStrokeWidth(labelTextSize * 0.6f);
            scratch.setStyle(Paint.Style.FILL);
            // Direction of the ring in sixths of a turn: button 0 at 150 degrees, 1 at 210, 2 at
            // 30. i stays 0 to 2, so i % 3 is i.
            double sixths = i % 3 == 0 ? 2.5 :
                    (i % 3 == 1 ? 3.5 : 0.5);

            float iconRadius = icons[i].getWidth() * 0.5f;
            float centerRadius = iconRadius * 0.2f;
            // This first circle is offset 0.2 * iconRadius toward that direction. The larger
            // fill-coloured circle drawn next is offset 0.1 * iconRadius the other way. It covers
            // all but a crescent about 0.07 * iconRadius thick on the facing side.
            destination.drawCircle(
                    (float)Math.cos(sixths * ((float)Math.PI/3)) * centerRadius + center,
                    (float)Math.sin(sixths * ((float)Math.PI/3)) * centerRadius + centerY,
                    iconRadius, scratch);

            scratch.setColor(color);
            centerRadius = -0.1f * iconRadius;
            destination.drawCircle(
                    (float)Math.cos((float)Math.PI/3 * sixths) * centerRadius + center,
                    (float)Math.sin((float)Math.PI/3 * sixths) * centerRadius + centerY,
                    1.23f * iconRadius, scratch);

            hexagon.offset(-center,-centerY);
            destination.drawBitmap(icons[i], center - icons[i].getWidth() / 2,
                    centerY - icons[i].getHeight() / 2, null);
            center += itemWidth;
        }
        destination.restore();
    }

    public boolean isVisible() {
        return centerY >= 0f;
    }

    /**
     * The selection is cleared on every call, but the row moves and animates only when animator is
     * null. A call during a running scale-in keeps the old position.
     */
    public void start(float centerX, float centerY) {
        selected = -1;
        if (animator == null) {
            this.centerX = centerX;
            this.centerY = centerY;
            animator = new ScalarAnimation(0.6, 1.0,
                    0.006, 0.0, new SelectorListener(this));
        }
    }

    public boolean isIdle() {
        return animator == null;
    }

    public void cancel() {
        animator.update();
    }
}
