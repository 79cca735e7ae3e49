/*
 * Holds four public doubles, set once by the constructor.
 */
package co.fensanor.mg.shapes;

public class Vec4 {
    public double x, y, w, h;


    public Vec4(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
