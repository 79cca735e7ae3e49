/*
 * Integrates 2D motion with explicit Euler steps: position advances by the current velocity, then
 * velocity changes by the constant force, each scaled by elapsed milliseconds. An axis stops when
 * its speed drops to |threshold| or below, or when its velocity takes the sign of the force.
 * update returns false once both axes stop.
 */
package co.fensanor.mg.ui;

import co.fensanor.mg.geometry.Vector2;

public class SpringAnimation {

	public Vector2 position, target;
	public Vector2 velocity;
	Vector2 force;

	double threshold;
	boolean xMoving, yMoving;
	long lastTime;
	SpringAnimationCallback callback;

	public SpringAnimation(Vector2 position, Vector2 velocity, Vector2 force,
			double threshold, SpringAnimationCallback callback) {
		this.callback = callback;

		lastTime = System.currentTimeMillis();
		xMoving = true;
		yMoving = true;

		this.target = new Vector2(velocity);
		this.velocity = new Vector2(velocity);
		this.threshold = threshold;

		this.force = new Vector2(force);
		this.position = new Vector2(position);
	}

	public boolean isFinished() {
		return !(xMoving | yMoving);
	}

	public boolean update() {
		boolean result = false;

		if (!isFinished()) {

			long sysTime = System.currentTimeMillis();
			double dt = sysTime - lastTime;
			lastTime = sysTime;

			// Order matters: position uses the velocity from before this step. Example: velocity
			// 2, force -0.01, dt 16 moves position by 32 and leaves velocity 1.84.
			Vector2.addScaled(position, position, dt, velocity);
			Vector2.addScaled(velocity, velocity, dt, force);

			if (Math.abs(velocity.coords[0]) <= Math.abs(threshold))
				xMoving = false;
			if (Math.abs(velocity.coords[1]) <= Math.abs(threshold))
				yMoving = false;

			if (Math.signum(velocity.coords[0]) == Math.signum(force.coords[0]))
				xMoving = false;
			if (Math.signum(velocity.coords[1]) == Math.signum(force.coords[1]))
				yMoving = false;

			if (isFinished()) {
				if (callback != null) {
					callback.onFinished();
				}
			} else if (callback != null)
				callback.onTick();

			result = true;
		}

		return result;
	}

}
