/*
 * Keeps a forest of binary trees of SheetNode, listed in order in roots, and edits their shape.
 * Each edit links a child through the same three writes: the parent's slot link gets the child as
 * to, the child's parentLink becomes that link, and the link's from becomes the parent. Nodes that
 * are touched get SheetNode.flagEight. Nodes removed by rebalance and collapse go to detached, and
 * the Layer links of nodes reset to placeholders go to droppedPieces. Most structural edits end by
 * asking SheetLayouter to lay out the whole forest, through notifyModel or layoutAll. Labels are
 * read from and written to a "col_lab_name=index,name,..." spec held in labelSet.
 */
package co.fensanor.mg.layout;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.shapes.Layer;
import co.fensanor.mg.ui.ColorSets;
import co.fensanor.mg.ui.Theme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Dendrogram
{
    /**
     * Name given to nodes made by newNode and to nodes reset by reload in rebalance and collapse;
     * it is static, so a change applies to every Dendrogram.
     */
    public static String defaultName = "untitled";
    
    /**
     * Top-level nodes in order; attachLeft, attachRight, wrapLeft and wrapRight put their result
     * at the index of the root they replace, so this order survives those edits.
     */
    List roots; // of SheetNode
    private SheetLayouter model;
    /**
     * Set and returned only through setTimestamp and getTimestamp; it is separate from the node
     * timestamps that findNode compares.
     */
    private long timestamp;
    /**
     * Set true by attachLeft, attachRight, wrapLeft, wrapRight and by collapse when it removes a
     * root; rebalance does not change it.
     */
    private boolean modified;
    String label; 
    /**
     * Nodes taken out by rebalance and collapse, in removal order; getDetached returns this same
     * list, not a copy.
     */
    private List detached;   
    /**
     * Layer links gathered from nodes just before they are reset to placeholders; getDroppedPieces
     * returns this same list.
     */
    private List droppedPieces; 
    
    // label spec:
    public ColorSets labelSet;
    
    /**
     * Used only for the split, copy and remove results. It leaves label, labelSet, detached and
     * droppedPieces null, so rebalance, collapse and formatLabels cannot run on such a Dendrogram.
     */
    private Dendrogram(SheetLayouter model)
    {
        this.model = model;
        this.modified = false;
        roots = new ArrayList();
    }
    
    /**
     * With domainTree false the forest starts as one fresh root; with true, roots starts empty and
     * the caller adds roots, for example through addRoot or linkChild.
     */
    public Dendrogram(String label, SheetLayouter model, String localTableSpec, boolean domainTree)
    {
        this.modified = false;
        this.model = model;
        roots = new ArrayList();
        setLabel( label );
        
        if( !domainTree )
        {
            SheetNode root = newNode();
            root.addFlag( SheetNode.flagEight );
            roots.add( root );
        }
        
        detached = new ArrayList();
        droppedPieces = new ArrayList(); 
        
        // labelSet must exist before parseLabels runs, because that method writes into
        // labelSet.labels; a null spec keeps the labels ColorSets starts with.
        labelSet = new ColorSets();
        if( localTableSpec != null )
        {
            parseLabels( localTableSpec );
        }        
    }
    
    /**
     * Depth-first search in pre-order, slot 0 before slot 1, that returns the first node whose
     * timestamp matches, or null. Every node it reaches must have both slots, because get(0) and
     * get(1) are called without a size check.
     */
    private SheetNode findNode( long timestamp, SheetNode subTree )
    {
        if( subTree.getTimestamp() == timestamp )
        {
            return subTree;
        }
        else if( subTree.children.get( 0 ).to != null )
        {
            SheetNode fromLeft = findNode( timestamp, 
                    subTree.children.get( 0 ).to );
            if( fromLeft != null )
            {
                return fromLeft;
            }
        }
            
        if( subTree.children.get( 1 ).to != null )
        {
            return findNode( timestamp, subTree.children.get( 1 ).to );
        }
        
        return null;
    }
    
    /**
     * Builds a tree of three fresh nodes, a root with one new child in slot 0 and one in slot 1.
     * Each addChild call also runs a full layout.
     */
    public static Dendrogram create( String label, SheetLayouter model )
    {
        Dendrogram d = new Dendrogram( label, model, null, false );
        
        SheetNode root = d.rootAt( 0 );
        d.addChild( 0, root, root.getSize() );
        d.addChild( 1, root, root.getSize() );
        
        return d;
    }
    
    /**
     * Deep-copies the subtree below model into copy, recursing slot 0 before slot 1. When deepCopy
     * throws, that node falls back to the SheetNode copy constructor and the stack trace is
     * printed, so the copy still finishes.
     */
    private void cloneBranch( SheetNode copy, SheetNode model, ZoomScale scale, 
            Theme theme )
    {
        if( model.children.get( 0 ).to != null )
        {
            SheetNode child;
            
            try
            {
                child = model.children.get( 0 ).to.deepCopy();
            }
            catch( Exception e )
            {
                child = new SheetNode( model.children.get( 0 ).to );
                e.printStackTrace();
            }
            
            // Two slots are appended to the child before it is linked, and the recursive call
            // below then fills the child's slots 0 and 1.
            child.addChild( null );
            child.addChild( null );
            copy.children.get( 0 ).to = child;
            child.parentLink = copy.children.get( 0 );
            child.parentLink.from = copy;
            cloneBranch( child, model.children.get( 0 ).to, scale, theme );
        }
        
        if( model.children.get( 1 ).to != null )
        {
            SheetNode child;
            
            try
            {
                child = model.children.get( 1 ).to.deepCopy();    
            }
            catch( Exception e )
            {
                child = new SheetNode( model.children.get( 1 ).to );
                e.printStackTrace();
            }
            
            child.addChild( null );
            child.addChild( null );            
            copy.children.get( 1 ).to = child;
            child.parentLink = copy.children.get( 1 );
            child.parentLink.from = copy;
            cloneBranch( child, model.children.get( 1 ).to, scale, theme );
        }        
    }
    
    /**
     * Copies the subtree below model with shallowCopy, keeping only children whose flags hold
     * every bit of mask. A child that fails the test is dropped together with its whole subtree,
     * even if nodes below it would pass. For example, with mask 6, a child with flags 7 is kept
     * and a child with flags 4 is dropped.
     */
    private void copyMasked( SheetNode copy, SheetNode model, int mask )
    {
        if( model.children.get( 0 ).to != null )
        {
            if( (model.children.get( 0 ).to.getFlags() & mask) == mask )
            {
                SheetNode child = model.children.get( 0 ).to.shallowCopy();
                child.addChild( null );
                child.addChild( null );            
                copy.children.get( 0 ).to = child;
                child.parentLink = copy.children.get( 0 );
                child.parentLink.from = copy;
                copyMasked( child, model.children.get( 0 ).to, mask );
            }
        }
        
        if( model.children.get( 1 ).to != null )
        {
            if( (model.children.get( 1 ).to.getFlags() & mask) == mask )
            {
                SheetNode child = model.children.get( 1 ).to.shallowCopy();
                child.addChild( null );
                child.addChild( null );            
                copy.children.get( 1 ).to = child;
                child.parentLink = copy.children.get( 1 );
                child.parentLink.from = copy;
                copyMasked( child, model.children.get( 1 ).to, mask );
            }
        }        
    }
    
    /**
     * Splits the spec on "&", then each part on "=". For col_lab_name, the value is split on ","
     * into index,name pairs: "col_lab_name=0,Red,2,Blue" sets labels[0] to "Red" and labels[2] to
     * "Blue". Indices outside the labels array are skipped, and empty names leave a label as it
     * was. An exception, such as from a non-numeric index or an odd number of fields, stops
     * parsing and makes the method return false; labels written before that point are kept.
     */
    private boolean parseLabels( String descriptor )
    {
        try
        {
            String params[] = descriptor.split( "&" );
            for( int i = 0; i < params.length; i++ )
            {
                String fields[];
                fields = params[i].split( "=" );
                if( fields.length >= 2 && fields[0].compareTo( "col_lab_name" ) == 0 )
                {
                    fields = fields[1].split( "," );
                    for( int j = 0; j < fields.length; j += 2 )
                    {
                        int index = Integer.valueOf( fields[j] );
                        if( index < 0 || index >= labelSet.labels.length )
                        {
                            continue;
                        }
                        
                        if( fields[j + 1].length() > 0 )
                        {
                            labelSet.labels[index] = fields[j + 1];
                        }
                    }
                }
            }
            
            return true;
        }
        catch( Exception e )
        {
        }
        return false;
    }
    
    /**
     * Copies the subtree below model with the SheetNode copy constructor, using the same linking
     * and slot setup as cloneBranch but with no fallback path.
     */
    private void copyBranch( SheetNode copy, SheetNode model )
    {
        if( model.children.get( 0 ).to != null )
        {
            SheetNode child = new SheetNode( model.children.get( 0 ).to );
            child.addChild( null );
            child.addChild( null );            
            copy.children.get( 0 ).to = child;
            child.parentLink = copy.children.get( 0 );
            child.parentLink.from = copy;
            copyBranch( child, model.children.get( 0 ).to );
        }
        
        if( model.children.get( 1 ).to != null )
        {
            SheetNode child = new SheetNode( model.children.get( 1 ).to );
            child.addChild( null );
            child.addChild( null );            
            copy.children.get( 1 ).to = child;
            child.parentLink = copy.children.get( 1 );
            child.parentLink.from = copy;
            copyBranch( child, model.children.get( 1 ).to );
        }        
    }
    
    /**
     * Not a pure query: in post-order it recurses into children whose flags hold all of mask, then
     * calls rebalance(node, false) on node itself, which can detach node or turn it into a hidden
     * placeholder. It returns true when some rebalance in that matching subtree kept its node.
     * Because rebalance reads the parent, node must not be a root.
     */
    private boolean hasMatchingBranch( SheetNode node, int mask )
    {
        boolean caughtOne = false;
        
        if( node.children.get( 0 ).to != null )
        {
            SheetNode left = node.children.get( 0 ).to;
            if( ((left.getFlags() & mask) == mask) && hasMatchingBranch( left, mask ) )
            {
                caughtOne = true;
            }
        }
        
        if( node.children.get( 1 ).to != null )
        {
            SheetNode right = node.children.get( 1 ).to;
            if( ((right.getFlags() & mask) == mask) && hasMatchingBranch( right, mask ) )
            {
                caughtOne = true;
            }            
        }
        
        // This runs after both children are handled, so node is judged by the children left once
        // the nodes below it have been rebalanced.
        if( rebalance( node, false ) )
        {
            caughtOne = true;
        }
        
        return caughtOne;
    }
    
    /**
     * Cuts a non-root node off its parent while keeping its own subtree. Roots and nodes with no
     * slot in a parent are left as they are, and the node is not added to detached.
     */
    private void detach( SheetNode node )
    {
        if( isRoot( node ) )
        {
            return;
        }
        
        int srcSlot = node.indexInParent();
        if( srcSlot == -1 )
        {
            // This node is already detached.
            return;
        }
        
        // The parent's slot is cleared through parentLink.from before parentLink and from are
        // nulled; in the other order the parent could no longer be reached.
        node.parentLink.from.children.get( srcSlot ).to = null;
        node.parentLink.from = null;
        node.parentLink = null;
    }
    
    /**
     * Pre-order check that returns true as soon as one node in the subtree holds links.
     */
    private boolean hasPiecesInBranch( SheetNode node )
    {
        if( !node.hasNoLinks() )
        {
            return true;
        }
        
        if( node.children.get( 0 ).to != null && hasPiecesInBranch( node.children.get( 0 ).to ) )
        {
            return true;
        }
        
        if( node.children.get( 1 ).to != null && hasPiecesInBranch( node.children.get( 1 ).to ) )
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Appends every piece of node to droppedPieces; duplicates are not filtered.
     */
    private void collectDroppedPieces( SheetNode node )
    {
        for( Iterator it = node.getLinks().iterator(); it.hasNext(); )
        {
            Layer layer = (Layer)it.next();
            droppedPieces.add( layer );
        }
    }
    
    /**
     * Returns null for an index past the end; a negative index throws from List.get.
     */
    public SheetNode rootAt( int index )
    {
        if( index < roots.size() )
        {
            return (SheetNode)roots.get( index );
        }
        
        return null;
    }
    
    /**
     * Puts node, with its subtree, into dest's slot. Whatever was in that slot before is hung at
     * the end of node's chain along the same slot. For example, if dest's slot 1 holds X and node
     * N has only M in slot 1, the result is dest→N→M→X along slot 1. A full layout follows.
     */
    public SheetNode attachAt( int slot, SheetNode node, SheetNode dest )
    {
        SheetNode last;
        SheetNode orphan = dest.children.get( slot ).to;
        
        last = node;
        
        SheetNode next;
        // The end of the chain is found before dest is relinked; it is the first node along this
        // slot whose same slot is empty.
        while( (next = last.children.get( slot ).to) != null )
        {
            last = next;
        }
        
        dest.addFlag( SheetNode.flagEight );
        dest.children.get( slot ).to = node;
        node.parentLink = dest.children.get( slot );
        node.parentLink.from = dest;
        
        if( orphan != null )
        {
            last.children.get( slot ).to = orphan;
            orphan.parentLink = last.children.get( slot );
            orphan.parentLink.from = last;
            orphan.addFlag( SheetNode.flagEight );        
        }
        
        getModel().layoutAll( this );

        return node;
    }
    
    /**
     * Returns a new node placed in node's slot. If the slot already holds a child, the new node is
     * put between them: the old child moves to the new node's same slot and its subtree is shifted
     * out of the way. A full layout runs at the end.
     */
    public SheetNode addChild( int slot, SheetNode node, Point pt )
    {
        SheetNode newNode = newNode();
        
        if( node.children.get( slot ).to == null )
        {
            node.children.get( slot ).to = newNode;
            newNode.parentLink = node.children.get( slot );
            newNode.parentLink.from = node;
            model.alignToPrevious( newNode );
            
            node.addFlag( SheetNode.flagEight );
            newNode.addFlag( SheetNode.flagEight );
        }
        else
        {
            SheetNode orphan = node.children.get( slot ).to;
            node.children.get( slot ).to = newNode;
            newNode.parentLink = node.children.get( slot );
            newNode.parentLink.from = node;
            newNode.children.get( slot ).to = orphan;
            orphan.parentLink = newNode.children.get( slot );
            orphan.parentLink.from = newNode;
            model.alignToPrevious( newNode );
            
            // For slot 0 the old subtree moves along x by the new node's size.x plus hMargin; for
            // slot 1 it moves along y by size.y plus vMargin. For example, size (120, 80) with
            // hMargin 10 moves a slot-0 subtree by (130, 0).
            if( slot == 0 )
            {
                model.moveTree( orphan, 
                        newNode.size.x + model.hMargin, 0, 
                        SheetNode.flagEight );
            }
            else if( slot == 1 )
            {
                model.moveTree( orphan, 
                        0, newNode.size.y + model.vMargin, 
                        SheetNode.flagEight );        
            }
            
            node.addFlag( SheetNode.flagEight );
            newNode.addFlag( SheetNode.flagEight );
            orphan.addFlag( SheetNode.flagEight );    
        }
        
        notifyModel();        
        
        return newNode;
    }
    
    /**
     * Links a new node at the given position only when the slot is empty. When the slot is taken,
     * the new node is returned without being linked into the tree, and layout still runs.
     */
    public SheetNode addChildAnchored( int slot, SheetNode node, Point pt, 
            Vector2 position )
    {
        SheetNode newNode = newNode();
        
        if( node.children.get( slot ).to == null )
        {
            node.children.get( slot ).to = newNode;
            newNode.parentLink = node.children.get( slot );
            newNode.parentLink.from = node;
            model.setPosition( newNode, position );
            
            newNode.addFlag( SheetNode.flagEight );
            node.addFlag( SheetNode.flagEight );
        }
        
        notifyModel();
        
        return newNode;
    }
    
    /**
     * Follows getParent upward and returns the topmost node; a node with no parent returns itself.
     */
    public SheetNode findTop( SheetNode node )
    {
        SheetNode parent;
        
        while( (parent = node.getParent()) != null )
        {
            node = parent;
        }
        
        return node;
    }
    
    /**
     * Hangs right at the end of left's slot-0 chain, then puts left in right's place in roots.
     * right should be in roots: otherwise indexOf gives -1 and roots.add throws, and this happens
     * after the tree links were already changed.
     */
    public SheetNode attachLeft( SheetNode left, SheetNode right )
    {
        SheetNode last = left;
        SheetNode next;
        
        while( (next = last.children.get( 0 ).to) != null )
        {
            last = next;
        }
        
        last.children.get( 0 ).to = right;
        right.parentLink = last.children.get( 0 );
        right.parentLink.from = last;
        
        right.addFlag( SheetNode.flagEight );
        setModified( true );
        
        // Find the original root at this index:
        int index = roots.indexOf( right );
        
        // Removing before inserting keeps the position. For example, roots [A, right, C] becomes
        // [A, C] and then [A, left, C].
        roots.remove( right );
        roots.add( index, left);
        getModel().layoutAll( this );        
        
        return left;
    }
    
    /**
     * Asks the model for a sheet at pt under each root in list order, so an earlier root wins
     * where roots overlap.
     */
    public SheetNode findFirst( Vector2 pt )
    {
        SheetNode sheet;
            
        for( Iterator it = roots.iterator(); it.hasNext(); )
        {
            SheetNode root = (SheetNode)it.next();

            if( (sheet = model.findSheetAt( pt, root )) != null )
            {
                return sheet;
            }
        }
        
        return null;
    }
    
    /**
     * A sheet is returned only when it carries every bit of flags; with flags 0, any sheet found
     * is returned.
     */
    public SheetNode findMatch( Vector2 pt, SheetNode root, int flags )
    {
        SheetNode sheet = model.findSheetAt( pt, root ); 
        if( (sheet != null) && ((sheet.getFlags() & flags) == flags) )
        {
            return sheet;
        }
        return null;
    }
    
    /**
     * Creates a new root that holds the old root in slot 0, places it at position, and puts it at
     * the old root's index in roots. root must be in roots for that index to be valid.
     */
    public SheetNode wrapLeft( Point mappedPt, Vector2 position, SheetNode root )
    {
        SheetNode newRoot;

        newRoot = newNode();
        
        int index = roots.indexOf( root );

        newRoot.children.get( 0 ).to = root;
        root.parentLink = newRoot.children.get( 0 );
        root.parentLink.from = newRoot;
        
        model.setPosition( newRoot, position );
        
        roots.remove( root ); 
        roots.add( index, newRoot );
        
        // Layout runs here, before the flags and the modified mark are set below.
        notifyModel(); 
        
        newRoot.addFlag( SheetNode.flagEight );
        root.addFlag( SheetNode.flagEight );
        setModified( true );
        
        return newRoot;
    }
    
    /**
     * Returns a new Dendrogram whose single root is a shallow copy of root, followed by the
     * descendants that pass the mask as copyMasked filters them. root itself is copied whatever
     * its flags are, and the source tree is not changed.
     */
    public Dendrogram splitAt( SheetNode root, int mask )
    {
        Dendrogram dg = new Dendrogram( model );
        SheetNode copy = root.shallowCopy();
        dg.roots.add( copy );
        
        copy.addChild(  null );
        copy.addChild( null );
        
        copyMasked( copy, root, mask ); 
        
        return dg;
    }
    
    /**
     * Returns a new Dendrogram holding a full deep copy of the subtree; each node falls back to
     * the copy constructor if its deepCopy throws.
     */
    public Dendrogram detachCopy( SheetNode root, ZoomScale scale, Theme theme )
    {
        Dendrogram dg = new Dendrogram( this.model );
        SheetNode d_root;
        try
        {
            d_root = root.deepCopy();
        }
        catch( Exception e)
        {
            d_root = new SheetNode( root );
            e.printStackTrace();
        }
        dg.roots.add( d_root );
        
        d_root.addChild(  null );
        d_root.addChild( null );
        
        cloneBranch( d_root, root, scale, theme );
        
        return dg;
    }
    
    /**
     * The name comes from the model's settings, not from label.
     */
    public String getName()
    {
        return( model.describeSettings() );
    }
    
    /**
     * ORs mark into the flags of every node in the subtree, in pre-order; recursion depth equals
     * the tree height.
     */
    public void markBranch( int mark, SheetNode root )
    {
        root.addFlag( mark );
        if( root.children.get( 0 ).to != null )
        {
            markBranch( mark, root.children.get( 0 ).to );
        }
        if( root.children.get( 1 ).to != null )
        {
            markBranch( mark, root.children.get( 1 ).to );
        }        
    }
    
    public void setTimestamp( long timestamp )
    {
        this.timestamp = timestamp;
    }
    
    /**
     * With a null parent the child becomes a new root at the end of roots. With a parent whose
     * children list is null nothing happens. The slot number is not range-checked.
     */
    public void linkChild( SheetNode child, SheetNode parent, int slot )
    {
        if( parent == null )
        {
            addRoot( child );
        }
        else if( parent != null && parent.children != null ) 
        {
            parent.children.get( slot ).to = child;
            child.parentLink = parent.children.get( slot );
            child.parentLink.from = parent;
        }
    }
    
    public void setLabel( String name )
    {
        this.label = name;
    }

    public void setModified( boolean flag )
    {
        this.modified = flag;
    }
    
    /**
     * A child may take node's place only if it hangs from the same slot node does, which keeps its
     * axis. In that case node goes to detached and false is returned. If node has a child in the
     * other slot, or two children, it stays as a hidden placeholder reset to defaultName, with its
     * links moved to droppedPieces; this returns true. A childless node is unlinked and detached. The
     * removal branches dereference the parent, so node must have one there.
     */
    public boolean rebalance( SheetNode node, boolean detachEmpty )
    {
        boolean preserved = true;
        
        // Slot and parent are read before any branch runs, because the removal branches null
        // node.parentLink.
        int srcSlot = node.indexInParent();
        SheetNode alwaysParent = node.getParent();
        
        // Two children cannot both move into one parent slot, so node stays as a hidden
        // placeholder.
        if( (node.children.get( 0 ).to != null) && (node.children.get( 1 ).to != null) )
        {
            // Links are gathered before reload, so droppedPieces keeps what the node held.
            collectDroppedPieces( node );
            node.reload( defaultName );
            node.addFlag( SheetNode.flagHidden | SheetNode.flagEight );
            
            preserved = true;
        }
        else if( (node.children.get( 0 ).to != null) && (srcSlot == 0) )
        {
            SheetNode orphan = node.children.get( 0 ).to;
            
            alwaysParent.children.get( 0 ).to = orphan;
            orphan.parentLink = alwaysParent.children.get( 0 );
            orphan.parentLink.from = alwaysParent;   
            
            // Clearing node's own slot keeps the detached node from still pointing into the live
            // tree.
            node.children.get( 0 ).to = null; 
            node.parentLink = null;
            
            alwaysParent.addFlag( SheetNode.flagEight );
            orphan.addFlag( SheetNode.flagEight );       
            
            detached.add( node );
            
            preserved = false;
        } 
        else if( (node.children.get( 0 ).to != null) && (srcSlot == 1) )
        {
            collectDroppedPieces( node );
            node.reload( defaultName );
            node.addFlag( SheetNode.flagHidden | SheetNode.flagEight );
            
            preserved = true;
        }        
        else if( (node.children.get( 1 ).to != null) && (srcSlot == 1) )
        {
            SheetNode orphan = node.children.get( 1 ).to;
            
            alwaysParent.children.get( 1 ).to = orphan;
            orphan.parentLink = alwaysParent.children.get( 1 );
            orphan.parentLink.from = alwaysParent;
            
            node.children.get( 1 ).to = null; 
            node.parentLink = null;            
           
            alwaysParent.addFlag( SheetNode.flagEight );
            orphan.addFlag( SheetNode.flagEight );             
            
            detached.add( node );
            
            preserved = false;
        }
        else if( (node.children.get( 1 ).to != null) && (srcSlot == 0) )
        {
            collectDroppedPieces( node );
            node.reload( defaultName );
            node.addFlag( SheetNode.flagHidden | SheetNode.flagEight );
            
            preserved = true;        
        }
        else
        {
            alwaysParent.children.get( srcSlot ).to = null;
            node.parentLink.from = null; 
            node.parentLink = null;
            
            alwaysParent.addFlag( SheetNode.flagEight );           
            
            detached.add( node );
            
            preserved = false;        
        }
        
        // After a removal, the parent may now be a hidden placeholder with one child or none;
        // tryCollapse looks at it, and that can repeat up the tree.
        if( detachEmpty && !preserved )
        {
            if( alwaysParent != null )
            {
                tryCollapse( alwaysParent );
            }
        }        
        
        return preserved;
    }
    
    /**
     * Searches the roots in list order and returns the first node with a matching timestamp, or
     * null.
     */
    public SheetNode findNode( long timestamp )
    {
        SheetNode sheet;
        
        for( Iterator it = roots.iterator(); it.hasNext(); )
        {
            if( (sheet = findNode( timestamp, (SheetNode)it.next() )) != null )
            {
                return sheet;
            }
        }
        
        return null;
    }
    
    /**
     * Same as attachLeft along slot 1: bottom goes to the end of top's slot-1 chain, and top takes
     * bottom's index in roots.
     */
    public SheetNode attachRight( SheetNode top, SheetNode bottom )
    {
        SheetNode last = top;
        SheetNode next;
        
        while( (next = last.children.get( 1 ).to) != null )
        {
            last = next;
        }
        
        last.children.get( 1 ).to = bottom;
        bottom.parentLink = last.children.get( 1 );
        bottom.parentLink.from = last;
        
        bottom.addFlag( SheetNode.flagEight );
        setModified( true );
        
        // Find the original root at this index:
        int index = roots.indexOf( bottom );
        
        roots.remove( bottom );
        roots.add( index, top );
        getModel().layoutAll( this );
        
        return top;
    }
    
    /**
     * Same as wrapLeft, with the old root put in the new root's slot 1.
     */
    public SheetNode wrapRight( Point mappedPt, Vector2 position, SheetNode root )
    {
        SheetNode newRoot;

        newRoot = newNode();
        
        int index = roots.indexOf( root );

        newRoot.children.get( 1 ).to = root;
        root.parentLink = newRoot.children.get( 1 );
        root.parentLink.from = newRoot;
        
        model.setPosition( newRoot, position );
        
        roots.remove( root ); 
        roots.add( index, newRoot );
        
        notifyModel(); 
        
        newRoot.addFlag( SheetNode.flagEight );
        root.addFlag( SheetNode.flagEight );
        setModified( true );
        
        return newRoot;
    }
    
    // Builds the "col_lab_name=index,name,index,name..." spec read by parseLabels.
    public String formatLabels()
    {
        // Leading empty labels are skipped so the spec has no stray comma. For example, labels "",
        // "Red", "", "Blue" give "col_lab_name=1,Red,3,Blue", and all-empty labels give "".
        int index = 0;
        
        while( index < labelSet.labels.length && labelSet.labels[index].length() == 0 )
        {
            index++;
        }
        
        if( index >= labelSet.labels.length )
        {
            return "";
        }
        
        String spec = "col_lab_name=" + Integer.toString( index ) + "," + labelSet.labels[index];
        for( index++; index < labelSet.labels.length; index++ )
        {
            if( labelSet.labels[index].length() > 0 )
            {
                spec = spec + "," + Integer.toString( index ) + "," + labelSet.labels[index];
            }
        }
        
        return spec;
    }
    
    public long getTimestamp()
    {
        return( timestamp );
    }
    
    /**
     * Uses List.indexOf, so membership goes by equals and takes a linear scan of roots.
     */
    public boolean isRoot( SheetNode node )
    {
        return( roots.indexOf( node ) >= 0 );
    }
    
    /**
     * Runs hasMatchingBranch on each child that passes the mask, then handles node itself: a root
     * is collapsed, and a non-root is rebalanced with cascading through tryCollapse. It returns
     * true if a node was kept as a placeholder or if collapse returned false. When collapse
     * returns false, layout is not run.
     */
    public boolean resolveMatch( SheetNode node, int mask )
    {
        boolean caughtOne = false;
        
        if( node.children.get( 0 ).to != null )
        {
            SheetNode left = node.children.get( 0 ).to;
            if( ((left.getFlags() & mask) == mask) && hasMatchingBranch( left, mask ) )
            {
                caughtOne = true;
            }
        }
        if( node.children.get( 1 ).to != null )
        {
            SheetNode right = node.children.get( 1 ).to; 
            if( ((right.getFlags() & mask) == mask) && hasMatchingBranch( right, mask ) )
            {
                caughtOne = true;
            }
        }
        
        if( isRoot( node ) )
        {
            if( collapse( node ) )
            {
                notifyModel();
            }
            else
            {
                caughtOne = true;
            }
        }
        else
        {
            if( rebalance( node, true ) )
            {
                caughtOne = true;
            }
            notifyModel();
        }
        
        return caughtOne;
    }
    
    /**
     * Moves node and its subtree, without copying them, into a new Dendrogram. A non-root is cut
     * from its parent and a root is taken out of roots; neither is added to detached.
     */
    public Dendrogram removeNode( SheetNode node )
    {
        Dendrogram dg;
        
        if( !isRoot( node ) )
        {
            dg = new Dendrogram( this.model );
            dg.roots.add( node );       
            detach( node );
        }
        else
        {
            dg = new Dendrogram( this.model );
            dg.roots.add( node );
            
            roots.remove( node );
        }
               
        return dg;
    }
    
    public List getDetached()
    {
        return( detached );
    }
    
    /**
     * Like detachCopy, but every node is copied with the SheetNode copy constructor instead of
     * deepCopy.
     */
    public Dendrogram detachClone( SheetNode root )
    {
        Dendrogram dg = new Dendrogram( this.model );
        SheetNode copy = new SheetNode( root );
        dg.roots.add( copy );       
        
        copy.addChild( null );
        copy.addChild( null );
        
        copyBranch( copy, root ); 
        
        return dg;
    }
    
    public List getDroppedPieces()
    {
        return( droppedPieces );
    }
    
    /**
     * New nodes get the model's default size and location, defaultName, and two empty slots; they
     * are not linked anywhere.
     */
    public SheetNode newNode()
    {
        SheetNode newNode = new SheetNode( model.getDefaultSize(), 
                model.createDefaultLocation(), defaultName );
        newNode.addChild( null );
        newNode.addChild( null );
        return newNode;
    }

    /**
     * Acts only on hidden nodes. A hidden, childless root is passed to collapse. A hidden non-root
     * is rebalanced, with cascading, when it has no children or a single child in the slot it
     * hangs from. A single child in the other slot, or two children, would only be hidden again by
     * rebalance, so those cases are left alone.
     */
    public void tryCollapse( SheetNode node )
    {
        if( isRoot( node ) )
        {
            if( ((node.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden) && 
                (node.children.get( 1 ).to == null) && (node.children.get( 0 ).to == null) )
            {
                collapse( node );
            }      
        }
        else if( (node.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden )
        {
            int slot = node.indexInParent();
        
            if( (node.children.get( 1 ).to == null) && (node.children.get( 0 ).to != null) && (slot == 0) )
            {
                rebalance( node, true );
            }    
            else if( (node.children.get( 0 ).to == null) && (node.children.get( 1 ).to != null) && (slot == 1) )
            {
                rebalance( node, true );
            }    
            else if( (node.children.get( 0 ).to == null) && (node.children.get( 1 ).to == null) )
            {
                rebalance( node, true );
            }
        }  
    }
    
    public boolean isModified()
    {
        return( modified );
    }
    
    /**
     * For a root node: a single child becomes a root at the end of roots, not at node's index, and
     * node is detached. Two children turn node into a hidden placeholder. A childless root is
     * dropped when at least two roots exist. Otherwise the last root is reset in place, and the
     * call returns false. For example, roots [A, B] with A holding only slot-1 child C becomes [B,
     * C].
     */
    public boolean collapse( SheetNode node )
    {
        SheetNode repl;
        
        if( (node.children.get( 0 ).to != null) && (node.children.get( 1 ).to == null) )
        {
            // Unlink the node and set as the new top:
            repl = node.children.get( 0 ).to;
            // The child's link is cleared before node's slot is nulled, while repl.parentLink is
            // still reachable.
            repl.parentLink.from = null;
            repl.parentLink = null;
            
            node.children.get( 0 ).to = null; 
            
            repl.addFlag( SheetNode.flagEight );

            detached.add( node );  

            setModified( true );   
            
            // Adding before removing appends repl at the end, so it does not keep node's position.
            roots.add( repl );     
            roots.remove( node );   

            return true;
        }
        else if( (node.children.get( 0 ).to == null) && (node.children.get( 1 ).to != null) )
        {
            // Unlink the node and set as the new top:
            repl = node.children.get( 1 ).to;
            repl.parentLink.from = null;
            repl.parentLink = null;
            
            node.children.get( 1 ).to = null; 
            
            repl.addFlag( SheetNode.flagEight );             
            
            detached.add( node );  
            
            setModified( true );   
            
            roots.add( repl );
            roots.remove( node ); 
            
            return true;
        }
        else if( (node.children.get( 0 ).to != null) && (node.children.get( 1 ).to != null) )
        {
            collectDroppedPieces( node );
            node.reload( defaultName );
            node.addFlag( SheetNode.flagHidden | SheetNode.flagEight );
            
            return true;              
        }
        else if( roots.size() >= 2 )
        {
            // Detach this tree node 
            detached.add( node );
            
            setModified( true );
            
            roots.remove( node );        
            
            return true;
        }
        else
        {
            // The sole remaining root is kept: its links go to droppedPieces, it is reset to
            // defaultName, and if hidden it is made visible again.
            collectDroppedPieces( node );
            node.reload( defaultName );
            if( (node.getFlags() & SheetNode.flagHidden) == 
                SheetNode.flagHidden )
            {
                // Keeps every flag bit except flagHidden, which clears only that bit.
                node.keepFlags( ~SheetNode.flagHidden );
                node.addFlag( SheetNode.flagEight );
            }
        }   
        
        return false;
    }
    
    public List getRoots()
    {
        return( roots );
    }
    
    public String getLabel()
    {
        return( label );
    }
    
    public SheetLayouter getModel()
    {
        return model;
    }
    
    /**
     * True once a node under any root holds links.
     */
    public boolean hasPieces()
    {
        for( Iterator it = roots.iterator(); it.hasNext(); )
        {
            if( hasPiecesInBranch( (SheetNode)it.next() ) )
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Lays out the whole forest, not just the changed branch.
     */
    public void notifyModel()
    {
        model.layoutAll( this );
    }
    
    /**
     * Appends without touching the node's parentLink or checking for duplicates.
     */
    public void addRoot( SheetNode root )
    {
        this.roots.add( root );
    }
    
    /**
     * True when node has no links and each child branch that passes the mask is empty too; a child
     * that fails the mask is ignored with its whole subtree. For example, with mask 2, a child
     * with flags 1 that holds links does not make the result false.
     */
    public boolean isBranchEmpty( SheetNode node, int mask )
    {
        if( !node.hasNoLinks() )
        {
            return false;
        }
        
        if( node.children.get( 0 ).to != null )
        {
            if( ((node.children.get( 0 ).to.getFlags() & mask) == mask) && !isBranchEmpty( node.children.get( 0 ).to, mask ) )
            {
                return false;
            }
        }
        
        if( node.children.get( 1 ).to != null )
        {
            if( ((node.children.get( 1 ).to.getFlags() & mask) == mask) && !isBranchEmpty( node.children.get( 1 ).to, mask ) )
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Keeps only the bits of mask on every node of the subtree; recursion depth equals tree height.
     */
    public void keepFlagsInBranch( int mask, SheetNode root )
    {
        root.keepFlags( mask );
        if( root.children.get( 0 ).to != null )
        {
            keepFlagsInBranch( mask, root.children.get( 0 ).to );
        }
        if( root.children.get( 1 ).to != null )
        {
            keepFlagsInBranch( mask, root.children.get( 1 ).to );
        }        
    }
    
    /**
     * After swapContents, both nodes and every link each one then holds get flagEight.
     */
    public void mergeNodes( SheetNode node1, SheetNode node2 )
    {
        node1.swapContents( node2 );
        node1.addFlag( SheetNode.flagEight );
        node2.addFlag( SheetNode.flagEight );
        for( Iterator it = node1.getLinks().iterator(); it.hasNext(); )
        {
            Layer link = (Layer)it.next();
            link.addFlags( SheetNode.flagEight );
        }
        for( Iterator it = node2.getLinks().iterator(); it.hasNext(); )
        {
            Layer link = (Layer)it.next();
            link.addFlags( SheetNode.flagEight );
        }
    }
}
