/*
 * SheetGraphView.startShakeTimer schedules this task to run first after one second and then every
 * three seconds, until stopShakeTimer cancels the timer.
 */
package co.fensanor.mg.ui.editor;

import java.util.TimerTask;

/**
 * Runs on the Timer thread, so it hands the start of the animation to the view's handler.
 */
class ShakeTimerTask extends TimerTask {
	final SheetGraphView view;

	ShakeTimerTask(SheetGraphView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		view.handler.post(new AnimationStarter(this));
	}
}
