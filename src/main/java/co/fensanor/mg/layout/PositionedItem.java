/*
 * Item whose position can be paired with an extent; both constructors start with a zero extent.
 */
package co.fensanor.mg.layout;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Vector2;

/** A piece item that can be placed anywhere in a sheet. 
 */
public class PositionedItem extends Item {
    public Point extent;

    public PositionedItem()
    {
        text = new Vector2();
        extent = new Point(0.0, 0.0);
    }
    
    public PositionedItem(String input)
    {
        text = new Vector2(input);
        extent = new Point(0.0, 0.0);
    }

    @Override
    public Item copy() {
        // Overriding copy keeps the copy a PositionedItem and gives it a new Point built from this
        // extent.
        PositionedItem item = new PositionedItem();
        item.text = new Vector2(text);
        item.extent = new Point(extent);
        return item;
    }
}
