/*
 * Two-component vector in a coords array, index 0 for x and 1 for y, mostly changed in place. The
 * static addScaled, difference and sum write into tg; each output component reads only the
 * same-index inputs, so tg may also be one of the operands. toString emits the "x,y" form that the
 * String constructor parses.
 */
package co.fensanor.mg.geometry;

public class Vector2 {

	public static int DIMENSIONS = 2;

	public double[] coords;

	public Vector2() {
		coords = new double[DIMENSIONS];
	}

	public Vector2(double x, double y) {
		coords = new double[DIMENSIONS];
		coords[0] = x;
		coords[1] = y;
	}

	public Vector2(Vector2 vector) {
		coords = new double[DIMENSIONS];
		coords[0] = vector.coords[0];
		coords[1] = vector.coords[1];
	}

	/**
	 * Fewer than two comma-separated parts leaves the zero vector.
	 */
	public Vector2(String s) {
		coords = new double[DIMENSIONS];
		String[] parts = s.split(",");
		
		if (parts.length >= DIMENSIONS) {
			coords[0] = Double.valueOf(parts[0]);
			coords[1] = Double.valueOf(parts[1]);
		}
	}

	public static void addScaled(Vector2 tg, Vector2 vecA, double scale,
			Vector2 vecB) {
		tg.coords[0] = vecA.coords[0] + scale * vecB.coords[0];
		tg.coords[1] = vecA.coords[1] + scale * vecB.coords[1];
	}

	public static void difference(Vector2 tg, Vector2 vecA, Vector2 vecB) {
		tg.coords[0] = vecA.coords[0] - vecB.coords[0];
		tg.coords[1] = vecA.coords[1] - vecB.coords[1];
	}

	public static void sum(Vector2 tg, Vector2 vecA, Vector2 vecB) {
		tg.coords[0] = vecA.coords[0] + vecB.coords[0];
		tg.coords[1] = vecA.coords[1] + vecB.coords[1];
	}

	public void abs() {
		coords[0] = Math.abs(coords[0]);
		coords[1] = Math.abs(coords[1]);
	}

	public void scale(double scale) {
		coords[0] *= scale;
		coords[1] *= scale;
	}

	public void set(double x, double y) {
		coords[0] = x;
		coords[1] = y;
	}

	/**
	 * Theta is in radians: shift so (x0, y0) is the origin, rotate, scale, then shift back.
	 * Example: (2,0) around (1,0) with theta π/2 and scale 2 gives offset (1,0), rotated (0,2),
	 * result (1,2).
	 */
	public void rotateScaledAround(double theta, double x0, double y0,
			double scale) {
		coords[0] -= x0;
		coords[1] -= y0;

		// The old x is kept because coords[0] is overwritten before coords[1] is computed from it.
		double tmpx = coords[0];
		double tmpy = coords[1];

		coords[0] = scale
				* (Math.cos(theta) * tmpx - Math.sin(theta) * tmpy);
		coords[1] = scale
				* (Math.sin(theta) * tmpx + Math.cos(theta) * tmpy);

		coords[0] += x0;
		coords[1] += y0;
	}

	/**
	 * Blends from vec toward this: t = 1 keeps this, t = 0 yields vec; this 10, vec 0, t 0.25
	 * gives 2.5.
	 */
	public void lerp(double t, Vector2 vec) {
		coords[0] = vec.coords[0] + (coords[0] - vec.coords[0]) * t;
		coords[1] = vec.coords[1] + (coords[1] - vec.coords[1]) * t;
	}

	public void copyFrom(Vector2 vec) {
		coords[0] = vec.coords[0];
		coords[1] = vec.coords[1];
	}

	/**
	 * Squared distance against rad squared avoids a square root; a point exactly rad away counts
	 * as within.
	 */
	public boolean isWithin(double x, double y, double rad) {
		double dx = coords[0] - x;
		double dy = coords[1] - y;
		double d = dx * dx + dy * dy;

		return !(d > rad * rad);
	}

	public double length() {
		return Math.sqrt(coords[0] * coords[0] + coords[1] * coords[1]);
	}

	public void subtract(double x, double y) {
		coords[0] -= x;
		coords[1] -= y;
	}

	public void rotateAround(double theta, double x0, double y0) {
		coords[0] -= x0;
		coords[1] -= y0;

		double tmpx = coords[0];
		double tmpy = coords[1];

		coords[0] = (Math.cos(theta) * tmpx - Math.sin(theta) * tmpy);
		coords[1] = (Math.sin(theta) * tmpx + Math.cos(theta) * tmpy);

		coords[0] += x0;
		coords[1] += y0;
	}

	public void add(Vector2 vec) {
		coords[0] += vec.coords[0];
		coords[1] += vec.coords[1];
	}

	/**
	 * Radians in (-π, π] measured from the +x axis; x == 0 gives ±π/2 directly and the zero vector
	 * gives 0.
	 */
	public double angle() {
		double result = 0.0;

		if (coords[0] == 0.0f) {
			if (coords[1] == 0.0f)
				return result;
			if (coords[1] < 0.0f)
				result = -Math.PI / 2;
			else
				result = Math.PI / 2;
		} else {
			result = Math.atan2(coords[1], coords[0]);
		}

		return result;
	}

	public void translate(double x, double y) {
		coords[0] += x;
		coords[1] += y;
	}

	public String toString() {
		return coords[0] + "," + coords[1];
	}

}
