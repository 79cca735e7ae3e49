/*
 * Stores a node with its rectangle, an index and a payload, and sets orientation once from the
 * rectangle's shape.
 */
package co.fensanor.mg.layout;

public class LayoutSlot 
{
    public SheetNode node;
    public float left, top, right, bottom;
    public int index;
    public Object payload;
    public int orientation;
    
    public LayoutSlot( SheetNode node, float left, float top, float right, float bottom,
            int index, Object payload )
    {
        this.node = node;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.index = index;
        this.payload = payload;
        
        // -1 when the rectangle is narrower than tall, 1 otherwise, squares included. For example,
        // width 50 and height 100 gives -1. Later changes to the bounds do not update orientation.
        if( (this.right - this.left) < (this.bottom - this.top) )
        {
            this.orientation = -1;
        }
        else
        {
            this.orientation = 1;
        }
    }
}
