/*
 * Redraws the input-mode selector on each animation tick. On finish it nulls the selector's
 * animator before a last redraw, so draw uses scale 1 and start can place the row again.
 */
package co.fensanor.mg.ui.editor;

import co.fensanor.mg.ui.AnimationCallback;

class SelectorListener implements AnimationCallback {
    final InputModeSelector owner;

    SelectorListener(InputModeSelector owner) {
        this.owner = owner;
    }

    @Override
    public void onTick() {
        owner.view.invalidate();
    }

    @Override
    public void onFinished() {
        owner.animator = null;
        owner.view.invalidate();
    }
}
