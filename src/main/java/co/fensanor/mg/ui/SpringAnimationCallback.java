package co.fensanor.mg.ui;

/**
 * Events from SpringAnimation.update: onTick while an axis moves, onFinished once both stop.
 */
public interface SpringAnimationCallback {

	public void onFinished();
	public void onTick();
	
}
