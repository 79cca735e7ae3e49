/*
 * Events from ScalarAnimation.update: onTick per running frame, onFinished on stopping.
 */
package co.fensanor.mg.ui;

public interface AnimationCallback {

	public void onFinished();
	public void onTick();
	
}
