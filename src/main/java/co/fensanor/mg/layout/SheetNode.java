/*
 * Represents one node of a sheet graph: its size, location, name, color tag, bit flags and an
 * ordered list of Layer links, plus a parent Link and a list of child Links that tie nodes into a
 * tree. Nodes are built from explicit values, by copying another node, or by parsing "&"-separated
 * key=value strings of the kind toParamString and serializeColorTag write. Flags are combined with
 * OR in addFlag and trimmed with AND in keepFlags. The layer and index of the last indexed removal
 * are remembered so restoreRemovedLink can put that layer back.
 */
package co.fensanor.mg.layout;

import android.content.Context;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.shapes.Layer;
import co.fensanor.mg.ui.BitmapCache;
import co.fensanor.mg.ui.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the sheet graph with its layers, its parent link and the links
 * to its children.
 */
public class SheetNode {
    /**
     * Bit values, each a distinct power of two, so several can be held in flags at once; e.g.
     * selected and hidden together give 1 | 128 = 129.
     */
    public static int flagNone = 0;
    public static int flagSelected = 1;
    public static int flagTwo = 2;
    public static int flagFour = 4;
    public static int flagEight = 8;
    public static int flagDragged = 16;
    public static int flagWholeSheet = 32;
    public static int flagSkipOwnArea = 64;
    public static int flagHidden = 128;

    String name;
    public int flags;

    int colorTag;
    /**
     * Raw list holding Layer objects in the order they were added, unless one is removed or
     * restored at an index.
     */
    private List links;
    Link parentLink;
    List<Link> children;
    Point size;
    public Item location;
    public Label label;

    /**
     * Position and layer from the last removeLink call made with with_index set; read by
     * restoreRemovedLink.
     */
    private int removedIndex;
    /**
     * Stays -1 until setTimestamp is called.
     */
    private long timestamp = -1;
    private Layer removedLink = null;

    public SheetNode(Point size, Item location, String name) {
        init(size, location, name, -1, flagNone);
    }

    /**
     * Copies size, location, name and color tag; flags restart at none except hidden, which is
     * carried over, and links, parent and children start empty.
     */
    public SheetNode(SheetNode sheet) {
        init(new Point(sheet.size), sheet.location.copy(), sheet.name, sheet.colorTag, flagNone);
        if ((sheet.getFlags() & flagHidden) == flagHidden) {
            this.addFlag(flagHidden);
        }
    }

    /**
     * parseState runs first and fills size, location and the hidden flag; init then keeps them,
     * since it is handed those same values.
     */
    public SheetNode(String param_string, String color_string, String name, SheetLayouter layouter) {
        parseState(param_string, layouter);
        int color_tag = parseColorTag(color_string);
        init(size, location, name, color_tag, flags);
    }

    /**
     * Starts from the layouter's defaults, then applies each key=value entry in order; unknown
     * keys and entries without "=" are ignored, and a later duplicate key wins. Boolean.valueOf is
     * true only for "true" in any case, so "visible=no" also hides the node. If any entry throws,
     * parsing stops, the values set so far stay, and false is returned.
     */
    private boolean parseState(String state, SheetLayouter layouter) {
        try {
            location = layouter.createDefaultLocation();
            size = layouter.getDefaultSize();

            String[] state_params = state.split("&");

            for (int i = 0; i < state_params.length; i++) {
                String[] param_value = state_params[i].split("=");
                if (param_value.length >= 2) {
                    if (param_value[0].compareTo("left_top") == 0) {
                        location = layouter.parseLocation(param_value[1]);
                    } else if (param_value[0].compareTo("size") == 0) {
                        size = new Point(param_value[1]);
                    } else if (param_value[0].compareTo("visible") == 0) {
                        boolean value = Boolean.valueOf(param_value[1]);
                        if (!value) {
                            this.addFlag(flagHidden);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Returns the first color_tag value found, e.g. "color_tag=7&x=1" gives 7; a missing key or a
     * non-integer value gives -1.
     */
    private int parseColorTag(String color_string) {
        // "color_tag" ("=") -> ("colortagID") -> "&"
        int color_tag = -1;
        try {
            String[] tags = color_string.split("&");
            for (int i = 0; i < tags.length; i++) {
                String[] tagid_tagvalue = tags[i].split("=");
                if (tagid_tagvalue.length >= 2) {
                    if (tagid_tagvalue[0].compareTo("color_tag") == 0) {
                        int id = Integer.valueOf(tagid_tagvalue[1]);
                        return id;
                    }
                }
            }

        } catch (Exception ex) {
            return color_tag;
        }
        return color_tag;
    }

    /**
     * Creates fresh links and children lists and clears the parent, so every constructor starts
     * unattached; size gets a new Point built from the one passed.
     */
    private void init(Point size, Item location, String name, int color_tag,
            int flags) {
        links = new ArrayList();
        parentLink = null;
        children = new ArrayList();
        this.size = new Point(size);
        this.location = location;
        this.name = name;
        this.colorTag = color_tag;
        this.flags = flags;
    }

    private void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Moves p into node-local coordinates by subtracting the location, e.g. location (10, 5) and p
     * (12, 9) give (2, 4), then tests layers from last to first, so the most recently added layer
     * containing the point is returned; null if none does.
     */
    public Layer findLinkAt(Vector2 p, ZoomScale zoom) {
        double x = p.coords[0] - this.location.text.coords[0];
        double y = p.coords[1] - this.location.text.coords[1];
        for (int i = this.links.size() - 1; i >= 0; i--) {
            Layer link = (Layer) this.links.get(i);
            if (link.contains(x, y, zoom)) {
                return link;
            }
        }
        return null;
    }

    public String toParamString() {
        // generates "size=...&left_top=..." (plus "&visible=false" when hidden)
        // ~ to match to layouter.parseLocation
        String hidden = "";
        if ((this.getFlags() & flagHidden) == flagHidden) {
            hidden = "&visible=" + Boolean.toString(false);
            return "size=" + this.size.toString() + "&left_top="
                    + this.location.toString() + hidden;
        } else
            return "size=" + this.size.toString() + "&left_top="
                    + this.location.toString();
    }

    public void setColorTag(int i) {
        this.colorTag = i;
    }

    public void setTimestamp(long l) {
        this.timestamp = l;

    }

    /**
     * Exchanges links, size, name, color tag and flags with s, while location, parent and children
     * stay with each node; both labels are dropped, as setName does when a name changes.
     */
    public void swapContents(SheetNode s) {
        s.label = null;
        this.label = null;
        List temp_links = this.links;
        this.links = s.links;
        s.links = temp_links;

        Point temp_size = this.size;
        this.size = s.size;
        s.size = temp_size;

        String temp_name = this.name;
        this.name = s.name;
        s.name = temp_name;

        int color_tag = this.colorTag;
        this.colorTag = s.colorTag;
        s.colorTag = color_tag;

        int temp_flags = this.flags;
        this.flags = s.flags;
        s.flags = temp_flags;
    }

    /**
     * Takes over the i-th child slot of sheet: that slot's Link now points to this node and
     * becomes its parent link; i must be a valid index into sheet's children.
     */
    public void attachTo(SheetNode sheet, int i) {
        ((Link) sheet.children.get(i)).to = this;
        this.parentLink = (Link) sheet.children.get(i);
        this.parentLink.from = sheet;
    }

    public void drawLinks(ZoomScale zoom, Theme theme, BitmapCache cache,
            Context context, boolean withMainColor) {
        // An exception from one layer is printed and the loop goes on, so the remaining layers are
        // still prepared.
        for (Layer link : (List<Layer>) this.links) {
            try {
                link.prepareWithCache(zoom, theme, cache, context, withMainColor);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void addLink(Layer layer) {
        this.links.add(layer);
    }

    /**
     * With with_index, the position and layer are recorded first so restoreRemovedLink can put the
     * layer back at the same place; without it, only the first equal element is removed and
     * nothing is recorded.
     */
    public void removeLink(Layer link, boolean with_index) {
        if (with_index) {
            removedIndex = this.links.indexOf(link);
            removedLink = (Layer) this.links.get(removedIndex);
            this.links.remove(removedIndex);
        } else {
            this.links.remove(link);
        }
    }

    /**
     * Empties the layer list in place, renames the node, which drops its label, and resets the
     * color tag to -1, the same value used when no tag is parsed.
     */
    public void reload(String label) {
        this.getLinks().clear();
        this.setName(label);
        this.setColorTag(-1);
    }

    /**
     * Asks every layer without stopping early and returns false if any is not ready; a layer that
     * throws is printed and does not count as unready, and an empty list gives true.
     */
    public boolean validateLinks(ZoomScale zoom, Theme theme, BitmapCache cache) {
        boolean ready = true;
        for (Layer link : (List<Layer>) this.links) {
            try {
                if (!link.isReady(zoom, theme, cache)) {
                    ready = false;
                }
            } 
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ready;
    }

    public String serializeColorTag() {
        // "color_tag" ("=") -> ("colortagID")
        return "color_tag=" + colorTag;
    }

    public void addFlag(int flag) {
        setFlags(this.flags | flag);
    }

    public void addChild(SheetNode child) {
        Link link = new Link(this, child);
        this.children.add(link);
        // A null child is allowed and leaves a slot whose Link has no target, which attachTo can
        // fill later.
        if(child != null)
        {
            child.parentLink = link;
        }
    }

    public void setName(String name) {
        this.name = name;
        this.label = null;
    }

    /**
     * The clone lists the same Layer objects as this node, so changes to a layer show in both;
     * deepCopy instead gives the clone its own copies.
     */
    public SheetNode shallowCopy() {
        SheetNode clone = new SheetNode(this);
        for (Layer layer : (List<Layer>) this.links) {
            clone.links.add(layer);
        }

        return clone;
    }

    /**
     * Clears every bit that is not in mask, e.g. flags 129 with mask 128 leaves 128.
     */
    public void keepFlags(int mask) {
        setFlags(this.flags & mask);
    }

    public SheetNode deepCopy() {
        SheetNode clone = new SheetNode(this);
        for (Layer layer : (List<Layer>) this.links) {
            // Each layer is replaced by a copy of it.
            Layer link = layer.copy();
            clone.links.add(link);
        }
        return clone;
    }

    /**
     * Only direct children are changed; empty slots are skipped.
     */
    public void keepFlagsOnChildren(int mask) {
        for (Link link : (List<Link>) this.children) {
            if(link.to != null) {
                link.to.keepFlags(mask);
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Link getParentLink() {
        return parentLink;
    }
    public SheetNode getParent() {
        return parentLink != null ? parentLink.from : null;
    }
    /**
     * Clears the from end of the parent link and this node's reference to it; afterwards getParent
     * returns null and indexInParent returns -1.
     */
    public void detach() {
        if(parentLink != null) {
            parentLink.from = null;
        }
        parentLink = null;
    }

    public List getChildren() {
        return children;
    }

    /**
     * Position of this node's Link in the parent's children list, or -1 when unattached.
     */
    public int indexInParent() {
        return parentLink == null ? -1 : parentLink.from.children.indexOf(parentLink);
    }

    /**
     * Inserts the layer recorded by the last indexed removeLink back at its old index.
     */
    public void restoreRemovedLink() {
        links.add(removedIndex, removedLink);
    }

    public void clearRemovedLink() {
        removedLink = null;
    }

    /**
     * Returns the live list, so callers such as reload change this node's layers directly.
     */
    public List getLinks() {
        return links;
    }
    /**
     * Calls refresh on each layer in list order.
     */
    public void resetLinks() {
        for (Layer link : (List<Layer>) this.links) {
            link.refresh();
        }
    }

    public boolean hasNoLinks() {
        return this.links.size() == 0;
    }

    public Point getSize() {
        return size;
    }
    public String getName() {
        return name;
    }
    public int getColorTag() {
        return colorTag;
    }
    public int getFlags() {
        return flags;
    }
}
