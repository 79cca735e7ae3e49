/*
 * Mutable 2D point with public x and y fields, changed in place by scale, set and copyFrom;
 * toString writes the comma-separated "x,y" form that the String constructor reads back.
 */
package co.fensanor.mg.geometry;

public class Point {

	public double x;
	public double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Point(Point c) {
		this.x = c.x;
		this.y = c.y;
	}

	/**
	 * Input without a comma leaves both fields at 0.0, and any parts after the second are ignored.
	 */
	public Point(String s) {
		String[] coord = s.split(",");
		if (coord.length >= 2) {
			this.x = Double.valueOf(coord[0]);
			this.y = Double.valueOf(coord[1]);
		}
	}

	public static Point createDefault() {
		return new Point(1.5, 2.0999999999999996);
	}

	public double getY() {
		return y;
	}

	public void scale(double scale) {
		x *= scale;
		y *= scale;
	}

	public void set(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void copyFrom(Point c) {
		this.x = c.x;
		this.y = c.y;
	}

	@Override
	public String toString() {
		return Double.toString(x) + "," + Double.toString(y);
	}

}
