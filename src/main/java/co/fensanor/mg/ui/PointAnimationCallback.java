package co.fensanor.mg.ui;

/**
 * Events from PointAnimation.update: onTick while an axis moves, onFinished once both stop.
 */
public interface PointAnimationCallback {

	public void onFinished();
	public void onTick();
	
}
