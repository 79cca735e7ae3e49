/*
 * Redraws the highlight overlay on every animation tick. When the animation finishes it redraws
 * once more and calls reset, which nulls the animator so the overlay reports idle.
 */
package co.fensanor.mg.ui.editor;

import co.fensanor.mg.ui.AnimationCallback;

class OverlayListener implements AnimationCallback {
    final HighlightOverlay owner;
    OverlayListener(HighlightOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void onTick() {
        owner.view.invalidate();
    }

    @Override
    public void onFinished() {
        owner.view.invalidate();
        owner.reset();
    }
}
