/*
 * Each timer run only posts a step to view.handler, so view.pulse is created and restarted on the
 * handler's thread and never on the timer's. The posted step returns at once when view.timer is
 * null. Otherwise it builds or restarts the pulse and invalidates the view, and the pulse's
 * callback also invalidates on every tick and at the end.
 */
package co.fensanor.mg.ui.tools.input;

import co.fensanor.mg.ui.AnimationCallback;
import co.fensanor.mg.ui.ScalarAnimation;

import java.util.TimerTask;

/**
 * Runs on the switcher's Timer thread every 2 s and hands one pulse of the frame to the view's
 * handler. The pulse is created once and then restarted; each step redraws the view.
 */
class CycleTask extends TimerTask {
    final ToolSwitcherView view;

    CycleTask(ToolSwitcherView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.handler.post(new Runnable() {
            @Override
            public void run() {
                // stopCycling may have run since this was posted.
                if (view.timer == null)
                    return;
                if (view.pulse == null) {
                    view.pulse = new ScalarAnimation(0d, Math.PI, Math.PI / 400d, 0d, new AnimationCallback() {
                        @Override
                        public void onFinished() {
                            view.invalidate();
                        }

                        @Override
                        public void onTick() {
                            view.invalidate();
                        }
                    });
                } else {
                    view.pulse.restart();
                }
                // Invalidates at once so a frame is drawn now, before the animation's first tick.
                view.invalidate();
            }
        });
    }
}
