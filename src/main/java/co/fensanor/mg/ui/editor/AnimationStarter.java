/*
 * Starts the view's shake animation or restarts an existing one, then redraws. The animation
 * created on the first run gets a callback that redraws the view on every tick and at the finish.
 */
package co.fensanor.mg.ui.editor;

import co.fensanor.mg.ui.ScalarAnimation;

class AnimationStarter implements Runnable {
    final ShakeTimerTask task;

    AnimationStarter(ShakeTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.view.shakeEffect == null) {
            task.view.shakeEffect = new ScalarAnimation(0d, 31.41592653589793, 0.06283185307179587, 0d, new InvalidatingListener(this));
        } else {
            task.view.shakeEffect.restart();
        }

        task.view.invalidate();
    }
}
