/*
 * Axis-aligned rectangle held as four public doubles, with y growing downward so top is the
 * smaller y. intersects first asks whether any corner of either rectangle lies inside the other,
 * then tests edge crossings to catch the cross-shaped overlap where no corner is enclosed. Every
 * comparison is inclusive, so rectangles that only touch count as intersecting.
 */
package co.fensanor.mg.geometry;

public class Rect2 {

	public double left, top, right, bottom;

	public Rect2() {

	}

	public Rect2(double l, double t, double r, double b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}

	private boolean contains(double x, double y) {
		if (x < left)
			return false;
		if (x > right)
			return false;
		if (y < top)
			return false;
		if (y > bottom)
			return false;
		return true;
	}

	/**
	 * Treats x1 with y1..y2 as a vertical edge and e with w..z as a horizontal edge at y = e
	 * spanning x from w to z; true when w <= x1 <= z and y1 <= e <= y2.
	 */
	private static boolean segmentsCross(double x1, double y1, double y2,
			double e, double w, double z) {
		if (x1 < w)
			return false;
		if (z < x1)
			return false;
		if (e < y1)
			return false;
		if (y2 < e)
			return false;
		return true;
	}

	public static boolean intersects(Rect2 a, Rect2 b) {
		if (a.contains(b.left, b.top))
			return true;
		if (a.contains(b.right, b.bottom))
			return true;
		if (a.contains(b.left, b.bottom))
			return true;
		if (a.contains(b.right, b.top))
			return true;

		if (b.contains(a.left, a.top))
			return true;
		if (b.contains(a.right, a.bottom))
			return true;
		if (b.contains(a.left, a.bottom))
			return true;
		if (b.contains(a.right, a.top))
			return true;

		// Example: a = (0,4)-(10,6) and b = (4,0)-(6,10) form a cross with no corner inside the
		// other; the test of b.left (x = 4, y 0..10) against a.top (y = 4, x 0..10) succeeds.
		if (Rect2.segmentsCross(a.left, a.top, a.bottom, b.top, b.left,
				b.right))
			return true;
		if (Rect2.segmentsCross(a.left, a.top, a.bottom, b.bottom, b.left,
				b.right))
			return true;
		if (Rect2.segmentsCross(a.right, a.top, a.bottom, b.top, b.left,
				b.right))
			return true;
		if (Rect2.segmentsCross(a.right, a.top, a.bottom, b.bottom, b.left,
				b.right))
			return true;

		if (Rect2.segmentsCross(b.left, b.top, b.bottom, a.top, a.left,
				a.right))
			return true;
		if (Rect2.segmentsCross(b.left, b.top, b.bottom, a.bottom, a.left,
				a.right))
			return true;
		if (Rect2.segmentsCross(b.right, b.top, b.bottom, a.top, a.left,
				a.right))
			return true;
		if (Rect2.segmentsCross(b.right, b.top, b.bottom, a.bottom, a.left,
				a.right))
			return true;

		return false;
	}

	public void set(double l, double t, double r, double b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}

	public void copyFrom(Rect2 r) {
		left = r.left;
		top = r.top;
		right = r.right;
		bottom = r.bottom;
	}
	
	public String toString() {
		return "[ (" + left + ", " + top + ") - (" + right + ", " + bottom + ") ]";
	}
	
}
