/*
 * Animates one double from start toward target at a constant speed per millisecond of wall-clock
 * time. The private reset sets every field and is shared by the constructor and restart, which
 * replays the same run from start with a fresh clock. update returns true only while running, so
 * after the stopping frame it does nothing and fires no callbacks.
 */
package co.fensanor.mg.ui;

public class ScalarAnimation {

	public double position;
	double start, target;
	float speed;
	double direction;
	boolean running;
	long lastTime;
	AnimationCallback callback;
	float epsilon;

	public ScalarAnimation(double start, double target, double speed,
			double epsilon, AnimationCallback callback) {
		reset(start, target, (float) speed, (float) epsilon, callback);
	}

	private void reset(double start, double target, float speed,
			float epsilon, AnimationCallback callback) {
		this.callback = callback;

		lastTime = System.currentTimeMillis();
		running = true;
		this.speed = speed;
		this.epsilon = epsilon;

		this.start = start;
		this.target = target;

		position = this.start;

		if (position < this.target)
			direction = 1.0;
		else
			direction = -1.0;
	}

	public void restart() {
		reset(start, target, speed, epsilon, callback);
	}

	public boolean isFinished() {
		return !running;
	}

	public boolean update() {
		boolean result = false;

		if (running) {
			long sysTime = System.currentTimeMillis();
			double dt = sysTime - lastTime;
			lastTime = sysTime;
			
			position = position + direction * dt * speed;

			// Stops within epsilon of target or once past it; with a callback set, position is set
			// exactly to target before onFinished.
			if (Math.abs(position - target) <= epsilon)
				running = false;
			else if (direction > 0) {
				if (position > target)
					running = false;
			} else {
				if (position < target)
					running = false;
			}

			if (!running) {
				if (callback != null) {
					position = target;
					callback.onFinished();
				}
			} else if (callback != null)
				callback.onTick();

			result = true;

		}

		return result;
	}

}
