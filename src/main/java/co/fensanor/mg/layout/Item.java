package co.fensanor.mg.layout;

import co.fensanor.mg.geometry.Vector2;

/* An item located by a vector; copied when sheet nodes are duplicated.
 */
public class Item {
    public Vector2 text;

    public Item copy() {
        Item item = new Item();
        item.text = new Vector2(text);
        return item;
    }

	public Vector2 getText() {
		return text;
	}
	
	@Override
	public Object clone(){
		 // Delegates to copy(), so a subclass that overrides copy() is cloned as its own type.
		 return this.copy();
	}
	
	@Override
	public String toString(){
		// Needs text to be set; a null text throws here.
		return text.toString();
	}
}
