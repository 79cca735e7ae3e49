/*
 * Moves a Vector2 from start to target at a constant speed per axis, driven by wall-clock time
 * between update calls. Each axis stops on its own once within threshold of the target or past it;
 * the animation finishes when both have stopped. The constructor copies every vector it is given.
 */
package co.fensanor.mg.ui;

import co.fensanor.mg.geometry.Vector2;

public class PointAnimation {

	public Vector2 position;
	Vector2 start, target;
	Vector2 speed;
	Vector2 direction;
	
	float threshold;
	boolean xMoving, yMoving;
	long lastTime;
	PointAnimationCallback callback;

	public PointAnimation(Vector2 start, Vector2 target, Vector2 speed,
			float threshold, PointAnimationCallback callback) {
		this.callback = callback;

		lastTime = System.currentTimeMillis();
		xMoving = true;
		yMoving = true;
		
		this.speed = new Vector2(speed);
		this.threshold = threshold;

		this.start = new Vector2(start);
		this.target = new Vector2(target);
		this.direction = new Vector2();
		this.position = new Vector2(this.start);

		/* Setup direction */
		if (Math.abs(position.coords[0] - this.target.coords[0]) <= this.threshold) {
			position.coords[0] = target.coords[0];
			xMoving = false;
		} else if (position.coords[0] < this.target.coords[0])
			this.direction.coords[0] = 1.0;
		else
			this.direction.coords[0] = -1.0;

		if (Math.abs(position.coords[1] - this.target.coords[1]) <= this.threshold) {
			position.coords[1] = target.coords[1];
			yMoving = false;
		} else if (position.coords[1] < this.target.coords[1])
			this.direction.coords[1] = 1.0;
		else
			this.direction.coords[1] = -1.0;

	}

	public boolean isFinished() {
		return !(xMoving | yMoving);
	}

	/**
	 * dt is in milliseconds, so speed is units per millisecond. Example: x 0, target 10, speed
	 * 0.02, dt 600 gives 12, past a forward target, so x stops.
	 */
	public void advanceX(double dt) {
		position.coords[0] = position.coords[0] + direction.coords[0] * (speed.coords[0] * dt);

		if (Math.abs(position.coords[0] - target.coords[0]) <= threshold)
			xMoving = false;
		else if (direction.coords[0] > 0) {
			if (position.coords[0] > target.coords[0])
				xMoving = false;
		} else if (position.coords[0] < target.coords[0])
			xMoving = false;
	}

	public void advanceY(double dt) {
		position.coords[1] = position.coords[1] + direction.coords[1] * (speed.coords[1] * dt);

		if (Math.abs(position.coords[1] - target.coords[1]) <= threshold)
			yMoving = false;
		else if (direction.coords[1] > 0) {
			if (position.coords[1] > target.coords[1])
				yMoving = false;
		} else if (position.coords[1] < target.coords[1])
			yMoving = false;
	}

	/**
	 * Always returns true; once finished, every further call fires onFinished again. With a
	 * callback set, position snaps exactly to target first.
	 */
	public boolean update() {
		long sysTime = System.currentTimeMillis();
		double dt = sysTime - lastTime;
		lastTime = sysTime;

		if (xMoving) {
			advanceX(dt);

		}
		if (yMoving) {
			advanceY(dt);
		}

		if (isFinished()) {
			if (callback != null) {
				position.copyFrom(target);
				callback.onFinished();
			}
		} else if (callback != null)
			callback.onTick();

		return true;
	}

}
