/*
 * Directed edge from a parent sheet node to a child; either end may be null.
 */
package co.fensanor.mg.layout;

public class Link {
    public SheetNode from;
    public SheetNode to;
    public Link()
    {
        from = null;
        to = null;
    }
    public Link(SheetNode from, SheetNode to)
    {
        this.from = from;
        this.to = to;
    }
}
