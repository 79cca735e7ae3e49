/*
 * Animation callback that redraws the view of the shake task, both on each tick and when the
 * animation finishes.
 */
package co.fensanor.mg.ui.editor;

import co.fensanor.mg.ui.AnimationCallback;

class InvalidatingListener implements AnimationCallback {
    final AnimationStarter owner;

    InvalidatingListener(AnimationStarter owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {
        owner.task.view.invalidate();
    }

    @Override
    public void onTick() {
        owner.task.view.invalidate();
    }
}
