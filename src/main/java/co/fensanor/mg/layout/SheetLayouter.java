/*
 * Lays out binary trees of rectangular sheets on a plane. A child at index 0 sits to the right of
 * its parent and a child at index 1 sits below it, each a margin away. resizeToChildren stores
 * each subtree's extent relative to its own top-left corner. The point and rectangle searches
 * (findOccupant, intersectsRect, findSheetAt) prune by those extents, so moves keep them valid but
 * structural changes need a fresh layoutAll before probing. collectInsertPoints offers LayoutSlots
 * where canSlideIn finds room, the layoutInsertions methods drop slots where a dragged tree would
 * collide, and createSheetForInsert or appendSubGraph turn a chosen slot into sheets. Slot codes
 * are 0 and 1 for children, 16 and 17 for anchored children, and 32 and 33 for wrapping a root
 * from the left or from above.
 */
package co.fensanor.mg.layout;

import android.util.Log;

import co.fensanor.mg.ui.Theme;

import java.util.Iterator;
import java.util.List;

/**
 * Holds only margins, a default sheet size and a probe point; trees reach an instance through
 * Dendrogram.getModel, and collision tests run through the model of the tree being tested against.
 */
public class SheetLayouter {

   /**
    * This probe point is shared by the slide, path and placement routines. Each caller sets it
    * fully before probing, and findOccupant only reads it.
    */
   co.fensanor.mg.geometry.Vector2 scratchPoint = new co.fensanor.mg.geometry.Vector2();

   /**
    * Gap between a sheet and its index-0 neighbour; added to a sheet's width, it is also the x
    * step for probes, slides, shifts and the snap grid.
    */
   public double hMargin = 0.3272727272727272;
   /**
    * Gap between a sheet and its index-1 neighbour; added to a sheet's height, it is also the y
    * step for probes, slides, shifts and the snap grid.
    */
   public double vMargin = 0.3272727272727272;

   /**
    * Size given to every sheet created for an insert, used as the probe size in
    * collectInsertPoints and as the snap grid cell.
    */
   private co.fensanor.mg.geometry.Point defaultSize = co.fensanor.mg.geometry.Point.createDefault();

   /**
    * Asks whether the spot one distance step past node in direction dir could take a sheet. For 0
    * and 1, when node already has a child there, it asks instead whether that child's subtree
    * could move out of the way. For 32 and 33 it probes one spot left of or above node, with no
    * child check. Any other code returns false.
    */
   private boolean isSlideClear(int dir, SheetNode node, co.fensanor.mg.geometry.Point sheetSize, Dendrogram tree, int distance) {
      switch (dir) {
         case 0:
            if (((Link) node.children.get(dir)).to != null) return isPathClear(dir, ((Link) node.children.get(dir)).to, node, sheetSize, tree, distance);
            // The probe is the centre of a sheetSize sheet whose corner sits one step past node.
            // Example: corner x 2, size.x 4, hMargin about 0.33, distance 1 and sheetSize.x 2 give
            // 2 + 4.33 + 1, about 7.33.
            scratchPoint.copyFrom(node.location.text); scratchPoint.coords[0] += ( node.size.x + hMargin ) * distance; scratchPoint.translate(sheetSize.x * 0.5, sheetSize.y * 0.5); return findOccupantIn(scratchPoint, tree) == null;
         case 1:
            if (((Link) node.children.get(dir)).to != null) return isPathClear(dir, ((Link) node.children.get(dir)).to, node, sheetSize, tree, distance);
            scratchPoint.copyFrom(node.location.text); scratchPoint.coords[1] += ( node.size.y + vMargin ) * distance; scratchPoint.translate(sheetSize.x * 0.5, sheetSize.y * 0.5); return findOccupantIn(scratchPoint, tree) == null;
         case 32:
            scratchPoint.copyFrom(node.location.text); scratchPoint.coords[0] -= ( node.size.x + hMargin ) * distance; scratchPoint.translate(sheetSize.x * 0.5, sheetSize.y * 0.5); return findOccupantIn(scratchPoint, tree) == null;
         case 33:
            scratchPoint.copyFrom(node.location.text); scratchPoint.coords[1] -= ( node.size.y + vMargin ) * distance; scratchPoint.translate(sheetSize.x * 0.5, sheetSize.y * 0.5); return findOccupantIn(scratchPoint, tree) == null;
         default:
            return false;
      }
   }

   /**
    * Visits every node of current's subtree, and each node without a child in dir probes the spot
    * one step past it. A spot blocks only when some sheet in tree occupies it and no sheet of
    * skip's subtree does, since skip's sheets are the ones being pushed. The result is true only
    * if every probed spot passes.
    */
   private boolean isPathClear(int dir, SheetNode current, SheetNode skip, co.fensanor.mg.geometry.Point sheetSize, Dendrogram tree, int distance) {
      if (((Link) current.children.get(dir)).to == null) {
         if (dir == 0) {
            scratchPoint.copyFrom(current.location.text); scratchPoint.coords[0] += ( current.size.x + hMargin ) * distance;
         }
         else {
            scratchPoint.copyFrom(current.location.text); scratchPoint.coords[1] += ( current.size.y + vMargin ) * distance;
         }
         scratchPoint.translate(sheetSize.x * 0.5, sheetSize.y * 0.5);
         // findOccupant on skip searches skip's subtree only, so a hit there means the spot is
         // held by a sheet that would slide away too.
         if (findOccupantIn(scratchPoint, tree) != null && findOccupant(scratchPoint, skip) == null) return false;
         // After probing, the walk goes on into the child in the other direction, whose own chain
         // may also need room.
         if (dir == 0) {
            if (((Link) current.children.get(1)).to == null) return true;
            return isPathClear(dir, ((Link) current.children.get(1)).to, skip, sheetSize, tree, distance);
         }
         if (((Link) current.children.get(0)).to == null) return true;
         return isPathClear(dir, ((Link) current.children.get(0)).to, skip, sheetSize, tree, distance);
      }
      else if (dir == 0) {
         // With a dir-0 child, both that child and any index-1 child are walked, so no sheet of
         // the subtree is missed.
         boolean test1 = isPathClear(dir, ((Link) current.children.get(dir)).to, skip, sheetSize, tree, distance);
         boolean test2 = ((Link) current.children.get(1)).to == null || isPathClear(dir, ((Link) current.children.get(1)).to, skip, sheetSize, tree, distance);
         return test2 & test1;
      }
      else if (((Link) current.children.get(0)).to != null) {
         // With a dir-1 child, the index-0 child is walked as well when present; otherwise only
         // the index-1 child is.
         boolean test1 = isPathClear(dir, ((Link) current.children.get(0)).to, skip, sheetSize, tree, distance);
         boolean test2 = isPathClear(dir, ((Link) current.children.get(1)).to, skip, sheetSize, tree, distance);
         return test2 & test1;
      }
      else {
         return isPathClear(dir, ((Link) current.children.get(dir)).to, skip, sheetSize, tree, distance);
      }
   }

   /**
    * Checks a single step only; sheetSize sets the offset to the probe centre, not the size of any
    * sheet already in the tree.
    */
   public boolean canSlideIn(int dir, SheetNode node, co.fensanor.mg.geometry.Point sheetSize, Dendrogram tree) {
      return isSlideClear(dir, node, sheetSize, tree, 1);
   }

   /**
    * Builds the occupied rectangles of every node in node's subtree. These follow the band rules
    * but ignore flagSkipOwnArea and flagWholeSheet on this side. Each rectangle is tested against all
    * roots of tree through tree.getModel().
    */
   private boolean hasCollisionInSheets(SheetNode node, Dendrogram tree) {
      co.fensanor.mg.geometry.Rect2 rect = new co.fensanor.mg.geometry.Rect2();

      // left is the index-0 child, placed to the right of node, and right the index-1 child,
      // placed below it.
      SheetNode left = ((Link) node.getChildren().get(0)).to;
      SheetNode right = ((Link) node.getChildren().get(1)).to;
      if (left == null && right == null) {
         rect.set(
                 node.location.text.coords[0], node.location.text.coords[1],
                 node.location.text.coords[0] + node.size.x, node.location.text.coords[1] + node.size.y);
         for (SheetNode root : (List<SheetNode>) tree.getRoots()) {
            if (tree.getModel().intersectsRect(rect, root)) return true;
         }
      }
      else {

         if (left != null) {
            // The band spans node's own height and stops hMargin short of the index-0 child's
            // corner, so the margin gap before that child is not counted as taken.
            rect.set(
                    node.location.text.coords[0], node.location.text.coords[1],
                    left.location.text.coords[0] - hMargin, node.location.text.coords[1] + node.size.y);
            for (SheetNode root : (List<SheetNode>) tree.getRoots()) {
               if (tree.getModel().intersectsRect(rect, root)) return true;
            }
         }

         if (right != null) {
            // This band spans node's own width and stops vMargin short of the index-1 child's
            // corner.
            rect.set(
                    node.location.text.coords[0], node.location.text.coords[1],
                    node.location.text.coords[0] + node.size.x, right.location.text.coords[1] - vMargin);
            for (SheetNode root : (List<SheetNode>) tree.getRoots()) {
               if (tree.getModel().intersectsRect(rect, root)) return true;
            }
         }
      }

      // Children are checked after node's own rectangles, so a hit near the top returns before
      // deeper sheets are built.
      if (((Link) node.children.get(0)).to != null) {
         if (hasCollisionInSheets(((Link) node.children.get(0)).to, tree)) return true;
      }
      if (((Link) node.children.get(1)).to != null) {
         if (hasCollisionInSheets(((Link) node.children.get(1)).to, tree)) return true;
      }
      return false;
   }

   /**
    * Applies the same occupancy rules as findOccupant, but to a rectangle instead of a point.
    */
   private boolean intersectsRect(co.fensanor.mg.geometry.Rect2 r1, SheetNode node) {
      // One rectangle is reused for node's own area and for every child extent tested below.
      co.fensanor.mg.geometry.Rect2 r2 = new co.fensanor.mg.geometry.Rect2();

      SheetNode left = ((Link) node.getChildren().get(0)).to;
      SheetNode right = ((Link) node.getChildren().get(1)).to;

      if ( (node.getFlags() & SheetNode.flagSkipOwnArea) == SheetNode.flagSkipOwnArea ) {
         // ignore this one, but do look at kids if there are any
      }
      else if ( (left == null && right == null) || (node.getFlags() & SheetNode.flagWholeSheet) == SheetNode.flagWholeSheet) {
         Item loc = node.location;
         double left1 = loc.text.coords[0], top1 = loc.text.coords[1];
         r2.set(left1, top1, node.size.x + left1, node.size.y + top1);
         if (co.fensanor.mg.geometry.Rect2.intersects(r1, r2)) return true;
      }
      else {
         if (left != null) {
            Item loc = node.location;
            double left1 = loc.text.coords[0], top1 = loc.text.coords[1];
            r2.set(left1, top1, left.location.text.coords[0] - hMargin, node.size.y + top1);
            if (co.fensanor.mg.geometry.Rect2.intersects(r1, r2)) return true;
         }

         if (right != null) {
            Item loc = node.location;
            double left1 = loc.text.coords[0];
            r2.set(left1, loc.text.coords[1], node.size.x + left1, right.location.text.coords[1] - vMargin);
            if (co.fensanor.mg.geometry.Rect2.intersects(r1, r2)) return true;
         }
      }

      // A child is entered only when r1 meets its subtree extent, so a subtree whose box misses r1
      // is never searched and extents must be current.
      for (Link c : (List<Link>) node.children) {
         if (c.to != null) {
            PositionedItem loc = (PositionedItem) c.to.location;
            double left1 = loc.text.coords[0], top1 = loc.text.coords[1];
            r2.set(left1, top1, loc.extent.x + left1, loc.extent.y + top1);
            if (co.fensanor.mg.geometry.Rect2.intersects(r1, r2)) {
               if ( intersectsRect(r1, c.to) ) return true;
            }
         }
      }
      return false;
   }

   /**
    * Bounds are inclusive on all four sides and need left not above right and top not above
    * bottom, or no point fits. A point on a shared edge lies inside both sheets that touch there.
    */
   public boolean containsPoint(double left, double top, double right, double bottom, co.fensanor.mg.geometry.Vector2 p) {
      if (p.coords[0] < left || p.coords[0] > right || p.coords[1] < top || p.coords[1] > bottom) return false;
      return true;
   }

   /**
    * Returns the first node, searching top-down, whose occupied area
    * contains the point, or null when no sheet holds it. A flagSkipOwnArea node is skipped, but its
    * children are still searched. A leaf, or a node flagged flagWholeSheet, occupies its whole
    * sheet. Any other node occupies only the part of its sheet that stops hMargin short of its
    * index-0 child or vMargin short of its index-1 child.
    */
   private SheetNode findOccupant(co.fensanor.mg.geometry.Vector2 scratch, SheetNode node) {
      // Children are tried in list order, and the first child subtree that yields a node ends the
      // search.
      SheetNode left = ((Link) node.getChildren().get(0)).to;
      SheetNode right = ((Link) node.getChildren().get(1)).to;

      if ( (node.getFlags() & SheetNode.flagSkipOwnArea) == SheetNode.flagSkipOwnArea ) {
         // ignore this one, but do look at kids if there are any
      }
      else if ( (left == null && right == null) || (node.getFlags() & SheetNode.flagWholeSheet) == SheetNode.flagWholeSheet) {
         Item loc = node.location;
         double left1 = loc.text.coords[0], top1 = loc.text.coords[1];
         if ( containsPoint(left1, top1, node.size.x + left1, node.size.y + top1, scratch) ) return node;
      }
      else {
         if (left != null) {
            Item loc = node.location;
            double left1 = loc.text.coords[0], top1 = loc.text.coords[1];
            if ( containsPoint(left1, top1, left.location.text.coords[0] - hMargin, node.size.y + top1, scratch) ) return node;
         }

         if (right != null) {
            Item loc = node.location;
            double left1 = loc.text.coords[0];
            if ( containsPoint(left1, loc.text.coords[1], node.size.x + left1, right.location.text.coords[1] - vMargin, scratch) ) return node;
         }
      }

      // A child is entered only when its laid-out extent (PositionedItem.extent, set by
      // resizeToChildren) contains the point, so extents must be current before probing.
      for (Link c : (List<Link>) node.children) {
         if (c.to != null) {
            PositionedItem loc = (PositionedItem) c.to.location;
            double left1 = loc.text.coords[0], top1 = loc.text.coords[1];
            if ( containsPoint(left1, top1, loc.extent.x + left1, loc.extent.y + top1, scratch) ) {
               SheetNode r = findOccupant(scratch, c.to);
               if (r != null) return r;
            }
         }
      }
      return null;
   }

   /**
    * Roots are tried in list order, so where roots overlap the earlier one answers.
    */
   private SheetNode findOccupantIn(co.fensanor.mg.geometry.Vector2 scratch, Dendrogram tree) {
      for (SheetNode root : (List<SheetNode>) tree.getRoots()) {
         SheetNode r = findOccupant(scratch, root);
         if (r != null) return r;
      }
      return null;
   }

   /**
    * Builds the sheets of every root of t1 and tests them against every root of t2 through t2's
    * model, so flags such as flagWholeSheet and flagSkipOwnArea count only on t2's side.
    */
   public boolean hasAnyCollision(Dendrogram t1, Dendrogram t2) {
      for (SheetNode r1 : (List<SheetNode>) t1.getRoots()) {
         if ( hasCollisionInSheets(r1, t2) ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Fills rect with the range node's corner can slide along its axis. For an index-1 child, left
    * and right are the column x, top is the first row under the parent, and bottom is the lowest
    * corner y reached by stepping down; an index-0 child works the same way along x. Returns the
    * child index, or -1 for a root.
    */
   public int placeWithSlide(SheetNode node, Dendrogram tree, co.fensanor.mg.geometry.Rect2 rect) {

      if (tree.isRoot(node) == false) {
         int index = node.indexInParent();
         SheetNode parent = node.parentLink.from;
         SheetNode topRoot = tree.findTop(node);

         if (index == 1) {
            // A hidden parent takes no room, so the range starts at the parent's own corner rather
            // than one step past it.
            if ( (parent.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden ) {
               rect.left = parent.location.text.coords[0];
               rect.top = parent.location.text.coords[1];
               rect.right = parent.location.text.coords[0];
            }
            else {
               rect.left = parent.location.text.coords[0];
               rect.top = parent.location.text.coords[1] + parent.size.y + vMargin;
               rect.right = parent.location.text.coords[0];
            }

            double delta = node.size.y + vMargin;
            // The probe starts at the centre of node's sheet moved one step further from the
            // parent; its x is the column's corner x, which containsPoint's inclusive edges still
            // count as inside a sheet starting there.
            scratchPoint.set((rect.left + rect.right) * 0.5, node.location.text.coords[1] + node.size.y * 0.5 + delta);

            // The count covers the distance from the probe to the bottom of the top root's extent
            // plus two steps. Example: bottom edge 20, delta about 2.33 and probe y 13.33 give
            // 11.33, rounded to 11, divided to 4.72 and cast to 4. A count of zero or less skips
            // the loop and leaves bottom one step past node.
            int tryCount = (int) (Math.round(getBottomEdge(topRoot) + 2.0 * delta - scratchPoint.coords[1]) / delta);
            for (int k=0; k<tryCount; k++ ) {
               SheetNode slot = findOccupantIn(scratchPoint, tree);
               // Empty spots and node's own sheet let the slide go on; the first other occupant
               // stops it and the probe backs up to the spot before, which is node's own position
               // when the very first probe is blocked.
               if (slot == null || slot == node) {
                  scratchPoint.coords[1] += delta;
               }
               else {
                  scratchPoint.coords[1] -= delta;
                  break;
               }
            }
            // Turns the probe centre back into a corner y. Example: node at y 10, size.y 2,
            // vMargin about 0.33: the probe starts at 13.33; if that spot is taken it returns to
            // 11 and bottom becomes 10.
            rect.bottom = scratchPoint.coords[1] - node.size.y * 0.5;
            return index;
         }
         else {
            // Mirror of the index-1 case along x, with the row y fixed at the parent's corner y.
            if (( parent.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden ) {
               rect.left = parent.location.text.coords[0];
               rect.top = parent.location.text.coords[1];
               rect.bottom = parent.location.text.coords[1];
            }
            else {
               rect.left = parent.location.text.coords[0] + parent.size.x + hMargin;
               rect.top = parent.location.text.coords[1];
               rect.bottom = parent.location.text.coords[1];
            }

            double delta = node.size.x + hMargin;
            scratchPoint.set(node.location.text.coords[0] + node.size.x * 0.5 + delta, (rect.top + rect.bottom) * 0.5);

            int tryCount = (int) (Math.round(getRightEdge(topRoot) + 2.0 * delta - scratchPoint.coords[0]) / delta);
            for (int k=0; k<tryCount; k++ ) {
               SheetNode slot = findOccupantIn(scratchPoint, tree);
               if (slot == null || slot == node) {
                  scratchPoint.coords[0] += delta;
               }
               else {
                  scratchPoint.coords[0] -= delta;
                  break;
               }
            }
            rect.right = scratchPoint.coords[0] - node.size.x * 0.5;
            return index;
         }
      }
      else {
         // A root has no parent to slide from, so its range is just its corner.
         rect.set(node.location.text.coords[0], node.location.text.coords[1], node.location.text.coords[0], node.location.text.coords[1]);
         return -1;
      }
   }

   /**
    * Finds how far node's subtree can shift along its axis without meeting the rest of tree,
    * widening the slide range in rect. It detaches node, moves the subtree step by step from its
    * corner in both directions, then moves it back to that corner and relinks it under parent at
    * the same index. Returns the index, or 48 for a root, unlike the -1 from placeWithSlide.
    */
   public int placeWithShift(SheetNode node, Dendrogram tree, co.fensanor.mg.geometry.Rect2 rect) {
      if (tree.isRoot(node) == false) {
         SheetNode parent = node.getParent();
         int index = node.indexInParent();

         // base is a separate vector, so it still holds the starting corner after the subtree is
         // moved.
         co.fensanor.mg.geometry.Vector2 base = new co.fensanor.mg.geometry.Vector2(node.location.text);

         // Sets rect.left and rect.top to the first slot beside the parent and the far side to
         // node's slide limit.
         int slideDir = placeWithSlide(node, tree, rect);

         // walk to the last node of the chain in the child's direction
         SheetNode test1 = node;
         while (true) {
            SheetNode test2 = ((Link) test1.children.get(index)).to;
            if (test2 != null) test1 = test2;
            else break;
         }
         // When the chain goes on past node, right and bottom come from the slide of the chain's
         // last node, while the locals right and bottom carry node's own rect.left and rect.top
         // across that call.
         if (test1 != node) {
            double right = rect.left;
            double bottom = rect.top;
            int shiftDir = placeWithSlide(test1, tree, rect);
            if (slideDir == -1 && shiftDir == -1) return -1;
            rect.left = right;
            rect.top = bottom;
         }
         else if (slideDir == -1) return -1;

         // While probing, a hidden parent is flagged flagSkipOwnArea, so the occupancy searches skip
         // its own area but still see its children.
         if ((parent.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden) parent.addFlag(SheetNode.flagSkipOwnArea);

         // Taking node out of tree first means the collision checks below cannot hit the moving
         // subtree's own sheets.
         Dendrogram sub = tree.removeNode(node);

         if (index == 0) {
            double delta = node.size.x + hMargin;
            double left = rect.left;
            scratchPoint.copyFrom(base);
            // Example: base x 10, rect.left 5, delta about 2.33: round(-5) divided by delta casts
            // to -2, so tryCount is 3 and the loop probes four spots, at 10 and about 7.67, 5.35
            // and 3.02.
            int tryCount = Math.abs((int) (Math.round(rect.left - base.coords[0]) / delta)) + 1;
            for (int k=0; k<=tryCount; k++ ) {
               moveTo(sub.rootAt(0), scratchPoint, SheetNode.flagNone);
               // The first colliding spot ends the walk; rect.left keeps the last spot that
               // fitted, or its slide value if none did.
               if (hasAnyCollision(sub, tree)) break;
               rect.left = scratchPoint.coords[0];
               scratchPoint.coords[0] -= delta;
            }
            // Keeps the larger of the slide start and the shifted x, so the shift never passes the
            // first slot beside the parent; in the example 3.02 is raised back to 5.
            if (left >= rect.left) rect.left = left;

            scratchPoint.copyFrom(base);
            // The rightward walk restarts at base and overwrites rect.right only at spots that
            // fit, so a blocked first spot leaves the slide limit in place.
            tryCount = Math.abs((int) (Math.round(base.coords[0] - rect.right) / delta)) + 1;
            for (int k=0; k<=tryCount; k++ ) {
               moveTo(sub.rootAt(0), scratchPoint, SheetNode.flagNone);
               if (hasAnyCollision(sub, tree)) break;
               rect.right = scratchPoint.coords[0];
               scratchPoint.coords[0] += delta;
            }
         }
         else {
            // Same two walks along y for an index-1 child, bounding top and bottom.
            double delta = node.size.y + vMargin;
            double top = rect.top;
            scratchPoint.copyFrom(base);
            int tryCount = Math.abs((int) (Math.round(rect.top - base.coords[1]) / delta)) + 1;
            for (int k=0; k<=tryCount; k++ ) {
               moveTo(sub.rootAt(0), scratchPoint, SheetNode.flagNone);
               if (hasAnyCollision(sub, tree)) break;
               rect.top = scratchPoint.coords[1];
               scratchPoint.coords[1] -= delta;
            }
            if (top >= rect.top) rect.top = top;

            scratchPoint.copyFrom(base);
            tryCount = Math.abs((int) (Math.round(base.coords[1] - rect.bottom) / delta)) + 1;
            for (int k=0; k<=tryCount; k++ ) {
               moveTo(sub.rootAt(0), scratchPoint, SheetNode.flagNone);
               if (hasAnyCollision(sub, tree)) break;
               rect.bottom = scratchPoint.coords[1];
               scratchPoint.coords[1] += delta;
            }
         }
         // Returns the subtree to base before relinking, so node keeps both its position and its
         // index under parent.
         moveTo(sub.rootAt(0), base, SheetNode.flagNone);
         tree.linkChild(node, parent, index);

         // Every keepFlags and keepFlagsInBranch call here passes the complemented bit; keep that
         // form.
         if ((parent.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden) parent.keepFlags(~SheetNode.flagSkipOwnArea);

         return index;
      }
      else {
         rect.set(node.location.text.coords[0], node.location.text.coords[1], node.location.text.coords[0], node.location.text.coords[1]);
         return 48;
      }
   }

   /**
    * @return  a new, empty positioned item.
    */
   public Item createDefaultLocation() {
      return new PositionedItem();
   }

   /**
    * Reads the subtree extent set by resizeToChildren; a location that is not a PositionedItem
    * makes the cast throw ClassCastException.
    */
   public double getExtentWidth(SheetNode sheet) {
      return ( (PositionedItem) sheet.location ).extent.x;
   }

   public double getExtentHeight(SheetNode sheet) {
      return ( (PositionedItem) sheet.location ).extent.y;
   }

   /**
    * Turns the absolute target into an offset from node's corner, so the whole subtree moves by
    * the same amount and keeps its shape.
    */
   public void moveTreeTo(SheetNode node, double x, double y, int flags) {
      moveTree(node, x - node.location.text.coords[0], y - node.location.text.coords[1], flags);
   }

   /**
    * Translates node and every descendant and adds flags to each. Only corners move; the extents
    * in PositionedItem.extent are relative and stay valid.
    */
   public void moveTree(SheetNode node, double deltaX, double deltaY, int flags) {
      node.location.text.translate(deltaX, deltaY);
      node.addFlag(flags);
      for (Link c : (List<Link>) node.children) {
         if (c.to != null) moveTree(c.to, deltaX, deltaY, flags);
      }
   }

   /**
    * Move the sheet associated with a particular node, together with its subtree, to a given position.
    *
    * @param node    the node whose sheet you want to move.
    * @param pos     the new coordinates for the sheet
    * @param flags   flags added to every moved node
    */
   public void moveTo(SheetNode node, co.fensanor.mg.geometry.Vector2 pos, int flags) {
      moveTree(node, pos.coords[0] - node.location.text.coords[0], pos.coords[1] - node.location.text.coords[1], flags);
   }

   /**
    * layoutAll recomputes extents for every root of tree, not only for the moved node.
    */
   public void moveToAndRefresh(SheetNode node, co.fensanor.mg.geometry.Vector2 pos, Dendrogram tree, int flags) {
      moveTo(node, pos, flags);
      layoutAll(tree);
   }

   public Item parseLocation(String text) {
      return new PositionedItem(text);
   }

   /**
    * Joins key=value pairs with &, writing the size in whatever form Point.toString gives.
    */
   public String describeSettings() {
      return "default_sheet_size=" + defaultSize.toString() + "&sheet_h_margin=" + hMargin + "&sheet_v_margin=" + vMargin;
   }

   /**
    * Recomputes each root's extents bottom-up; the occupancy searches prune by these and answer
    * from old boxes until this runs after a structural change.
    */
   public void layoutAll(Dendrogram tree) {
      for (SheetNode node : (List<SheetNode>) tree.getRoots()) {
         resizeToChildren(node);
      }
   }

   /**
    * Tries the dragged tree at every insert point and keeps only the points where it fits. The
    * dragged branch is marked flagDragged first, so collectInsertPoints offers no child points
    * inside it, and the mark is cleared at the end. insertOut must support Iterator.remove.
    */
   public void layoutInsertionsNoSnap(List nodes, Dendrogram bulkTree, Dendrogram tree, List insertOut) {

      // Move the dragged tree to each insert point and drop the points where it would collide with the target tree.

      co.fensanor.mg.geometry.Vector2 position = new co.fensanor.mg.geometry.Vector2(bulkTree.rootAt(0).location.text);

      // Moves and collision tests go through the target tree's model.
      SheetLayouter layouter = tree.getModel();

      bulkTree.markBranch(SheetNode.flagDragged, bulkTree.rootAt(0));
      collectInsertPoints(nodes, tree, insertOut, false);

      for (Iterator<LayoutSlot> i = insertOut.iterator(); i.hasNext(); ) {
         LayoutSlot slot = i.next();
         // For a left wrap only the final position is tested: the bulk root is placed so its
         // extent ends at the target root's corner. The extent carries hMargin, so the sheets end
         // one margin short. Example: target corner x 10 and bulk extent width 6.33 put the bulk
         // corner at 3.67.
         if (slot.index == 32) {
            co.fensanor.mg.geometry.Vector2 slide = (co.fensanor.mg.geometry.Vector2) slot.payload;
            layouter.moveTo(bulkTree.rootAt(0), slide, SheetNode.flagNone);
            co.fensanor.mg.geometry.Vector2 slideWrap = new co.fensanor.mg.geometry.Vector2(slot.node.location.text);
            slideWrap.subtract(getExtentWidth(bulkTree.rootAt(0)), 0.0);
            moveTo(bulkTree.rootAt(0), slideWrap, SheetNode.flagNone);
            if ( layouter.hasAnyCollision(bulkTree, tree) ) {
               i.remove();
            }
         }
         else if (slot.index == 33) {
            co.fensanor.mg.geometry.Vector2 slide = (co.fensanor.mg.geometry.Vector2) slot.payload;
            layouter.moveTo(bulkTree.rootAt(0), slide, SheetNode.flagNone);
            co.fensanor.mg.geometry.Vector2 slideWrap = new co.fensanor.mg.geometry.Vector2(slot.node.location.text);
            // Same for a top wrap, lifting the bulk tree by its extent height so it ends above the
            // target root.
            slideWrap.subtract(0.0, getExtentHeight(bulkTree.rootAt(0)));
            moveTo(bulkTree.rootAt(0), slideWrap, SheetNode.flagNone);
            if ( layouter.hasAnyCollision(bulkTree, tree) ) {
               i.remove();
            }
         }
         else {
            co.fensanor.mg.geometry.Vector2 slide = (co.fensanor.mg.geometry.Vector2) slot.payload;
            layouter.moveTo(bulkTree.rootAt(0), slide, SheetNode.flagNone);
            // During the test slot.node counts its whole sheet as taken, not only its bands, so
            // the bulk tree may not overlap any part of it; the flag is dropped again after the
            // test.
            slot.node.addFlag(SheetNode.flagWholeSheet);
            if ( layouter.hasAnyCollision(bulkTree, tree) ) {
               i.remove();
            }
            slot.node.keepFlags( ~ SheetNode.flagWholeSheet);
         }
      }

      layouter.moveTo(bulkTree.rootAt(0), position, SheetNode.flagNone);   // put it back like we found it
      // Drops the dragged mark from every node of the bulk branch so later insert-point searches
      // see it as ordinary sheets.
      bulkTree.keepFlagsInBranch( ~ SheetNode.flagDragged, bulkTree.rootAt(0));
   }

   /**
    * Filters insert points like layoutInsertionsNoSnap, but moves through the bulk tree's model
    * and does not mark the bulk branch flagDragged, so nodes without that flag get child points.
    */
   public void layoutInsertions(List nodes, Dendrogram bulkTree, Dendrogram tree, List insertOut) {

      // Move the dragged tree to each insert point and drop the points where it would collide with the target tree.

      co.fensanor.mg.geometry.Vector2 position = new co.fensanor.mg.geometry.Vector2(bulkTree.rootAt(0).location.text);

      SheetLayouter layouter = bulkTree.getModel();
      collectInsertPoints(nodes, tree, insertOut, true);

      for (Iterator<LayoutSlot> i = insertOut.iterator(); i.hasNext(); ) {
         LayoutSlot slot = i.next();
         if (slot.index == 32) {
            co.fensanor.mg.geometry.Vector2 slide = (co.fensanor.mg.geometry.Vector2) slot.payload;
            layouter.moveTo(bulkTree.rootAt(0), slide, SheetNode.flagNone);
            co.fensanor.mg.geometry.Vector2 slideWrap = new co.fensanor.mg.geometry.Vector2(slot.node.location.text);
            slideWrap.subtract(getExtentWidth(bulkTree.rootAt(0)), 0.0);
            moveTo(bulkTree.rootAt(0), slideWrap, SheetNode.flagNone);
            if ( layouter.hasAnyCollision(bulkTree, tree) ) {
               i.remove();
            }
         }
         else if (slot.index == 33) {
            co.fensanor.mg.geometry.Vector2 slide = (co.fensanor.mg.geometry.Vector2) slot.payload;
            layouter.moveTo(bulkTree.rootAt(0), slide, SheetNode.flagNone);
            co.fensanor.mg.geometry.Vector2 slideWrap = new co.fensanor.mg.geometry.Vector2(slot.node.location.text);
            slideWrap.subtract(0.0, getExtentHeight(bulkTree.rootAt(0)));
            moveTo(bulkTree.rootAt(0), slideWrap, SheetNode.flagNone);
            if ( layouter.hasAnyCollision(bulkTree, tree) ) {
               i.remove();
            }
         }
         else {
            co.fensanor.mg.geometry.Vector2 slide = (co.fensanor.mg.geometry.Vector2) slot.payload;
            layouter.moveTo(bulkTree.rootAt(0), slide, SheetNode.flagNone);
            slot.node.addFlag(SheetNode.flagWholeSheet);
            if ( layouter.hasAnyCollision(bulkTree, tree) ) {
               i.remove();
            }
            slot.node.keepFlags( ~ SheetNode.flagWholeSheet);
         }
      }
      layouter.moveTo(bulkTree.rootAt(0), position, SheetNode.flagNone);   // put it back like we found it
   }

   /**
    * Adds one LayoutSlot per free direction. Each holds a float hit rectangle one margin thick
    * beside the node, spanning the middle half of that side, plus the direction code and the
    * corner the new sheet would take. Wrap points 32 and 33 are offered only for roots, and they
    * are added before the flagDragged check.
    */
   public void collectInsertPoints(List nodes, Dendrogram tree, List insertOut, boolean selectedOnly) {
      for (Object obj: nodes) {
         SheetNode node = (SheetNode) obj;

         if (tree.isRoot(node)) {
            // The payload corner lies one root width plus hMargin left of the root: a root at x 10
            // of width 4 gives 5.67. The hit rectangle is the margin strip left of the root over
            // the middle half of its height.
            if ( canSlideIn(32, node, defaultSize, tree) ) {
               insertOut.add(new LayoutSlot(
                       node, (float) (node.location.text.coords[0] - hMargin), (float) (node.location.text.coords[1] + node.size.y * 0.25),
                       (float) node.location.text.coords[0], (float) (node.location.text.coords[1] + node.size.y * 0.75),
                       32,
                       new co.fensanor.mg.geometry.Vector2(node.location.text.coords[0] - node.size.x - hMargin, node.location.text.coords[1])
               ));
            }

            // The top-wrap payload lies one root height plus vMargin above the root, with a hit
            // strip above the middle half of its width.
            if ( canSlideIn(33, node, defaultSize, tree) ) {
               insertOut.add(new LayoutSlot(
                       node,
                       (float) (node.location.text.coords[0] + node.size.x * 0.25), (float) (node.location.text.coords[1] - vMargin),
                       (float) (node.location.text.coords[0] + node.size.x * 0.75), (float) node.location.text.coords[1],
                       33,
                       new co.fensanor.mg.geometry.Vector2(node.location.text.coords[0], node.location.text.coords[1] - node.size.y - vMargin)
               ));
            }
         }


         if ((node.getFlags() & SheetNode.flagDragged) == SheetNode.flagDragged) continue;    // no slide-in or append points inside a marked (dragged) branch

         // When node already has an index-0 child, the slot is offered only if that child's
         // subtree could move one step right. Example: node at (2,4) of size (4,2) gets a hit
         // strip from x 6 to 6.33 and y 4.5 to 5.5, and payload (6.33, 4), where alignToPrevious
         // would put the child.
         if ( canSlideIn(0, node, defaultSize, tree) ) {
            insertOut.add(new LayoutSlot(
                    node, (float) (node.location.text.coords[0] + node.size.x), (float) (node.location.text.coords[1] + node.size.y * 0.25),
                    (float) (node.location.text.coords[0] + node.size.x + hMargin), (float) (node.location.text.coords[1] + node.size.y * 0.75),
                    0,
                    new co.fensanor.mg.geometry.Vector2(node.location.text.coords[0] + node.size.x + hMargin, node.location.text.coords[1])
            ));
         }

         // Index 1 mirrors this below the node, with the strip in the vMargin gap under the middle
         // half of its width.
         if ( canSlideIn(1, node, defaultSize, tree) ) {
            insertOut.add(new LayoutSlot(
                    node, (float) (node.location.text.coords[0] + node.size.x * 0.25), (float) (node.location.text.coords[1] + node.size.y),
                    (float) (node.location.text.coords[0] + node.size.x * 0.75), (float) (node.location.text.coords[1] + node.size.y + vMargin),
                    1,
                    new co.fensanor.mg.geometry.Vector2(node.location.text.coords[0], node.location.text.coords[1] + node.size.y + vMargin)
            ));
         }
      }
   }

   /**
    * Moves only node's own corner; its children stay put and extents are not refreshed, unlike
    * moveTo.
    */
   public void setPosition(SheetNode node, co.fensanor.mg.geometry.Vector2 pos) {
      node.location.text.copyFrom(pos);
   }

   /**
    * Gives the subtree's laid-out box, which includes the trailing margins the extent carries.
    */
   public void fillBounds(SheetNode node, co.fensanor.mg.geometry.Rect2 rect) {
      PositionedItem loc = (PositionedItem) node.location;
      rect.left = loc.text.coords[0];
      rect.top = loc.text.coords[1];
      rect.right = rect.left + loc.extent.x;
      rect.bottom = rect.top + loc.extent.y;
   }

   /**
    * placeWithSlide uses this edge, and getBottomEdge, to bound how far a probe walks.
    */
   public double getRightEdge(SheetNode sheet) {
      PositionedItem loc = (PositionedItem) sheet.location;
      return loc.text.coords[0] + loc.extent.x;
   }

   public double getBottomEdge(SheetNode sheet) {
      PositionedItem loc = (PositionedItem) sheet.location;
      return loc.text.coords[1] + loc.extent.y;
   }

   /**
    * node must have a parent. Uses the parent's sheet size, not its extent, so only the parent's
    * own sheet is stepped over.
    */
   public void alignToPrevious(SheetNode node) {
      int index = node.indexInParent();
      SheetNode parent = node.parentLink.from;

      if (index == 0) {
         node.location.text.copyFrom(parent.location.text);
         node.location.text.coords[0] += parent.size.x + hMargin;
      }
      else {
         node.location.text.copyFrom(parent.location.text);
         node.location.text.coords[1] += parent.size.y + vMargin;
      }
   }

   /**
    * Post-order: children are sized first because a parent's extent reads theirs. Extent only
    * measures right and down from the corner, so a child placed left of or above the corner does
    * not widen it.
    */
   public void resizeToChildren(SheetNode node) {
      SheetNode left = ((Link) node.children.get(0)).to;
      SheetNode right = ((Link) node.children.get(1)).to;
      if (left != null || right != null) {
         if (left != null) resizeToChildren(left);
         if (right != null) resizeToChildren(right);
         PositionedItem loc = (PositionedItem) node.location;
         // Starts from node's own sheet plus trailing margins, then takes the furthest right and
         // bottom reached by either child's extent.
         double maxX = node.location.text.coords[0] + node.size.x + hMargin, maxY = node.location.text.coords[1] + node.size.y + vMargin;
         if (left != null) {
            PositionedItem leftLoc = (PositionedItem) left.location;
            double lX = left.location.text.coords[0] + leftLoc.extent.x, lY = left.location.text.coords[1] + leftLoc.extent.y;
            if (maxX < lX) maxX = lX;
            if (maxY < lY) maxY = lY;
         }
         if (right != null) {
            PositionedItem rightLoc = (PositionedItem) right.location;
            double rX = right.location.text.coords[0] + rightLoc.extent.x, rY = right.location.text.coords[1] + rightLoc.extent.y;
            if (maxX < rX) maxX = rX;
            if (maxY < rY) maxY = rY;
         }
         // Example: node at (0,0) of size (4,2), margins about 0.33, with an index-0 leaf at
         // (4.33,0) of the same size: the leaf's extent is (4.33,2.33), so maxX is about 8.66,
         // maxY 2.33, and the extent becomes (8.66, 2.33).
         loc.extent.set(maxX - node.location.text.coords[0], maxY - node.location.text.coords[1]);
      }
      else {
         ( (PositionedItem) node.location ).extent.set(node.size.x + hMargin, node.size.y + vMargin);
      }
   }

   public double getVMargin() {
      return vMargin;
   }

   public co.fensanor.mg.geometry.Point getDefaultSize() {
      return defaultSize;
   }

   /**
    * Maps a slot code to a tree operation: 0 and 1 add a child at that index, 16 and 17 add one
    * anchored at the payload point, and 32 and 33 wrap slot.node through wrapLeft or wrapRight at
    * the payload. New sheets take defaultSize, and any other code returns null. Payloads for 16,
    * 17, 32 and 33 must be Vector2, or the cast throws.
    */
   public SheetNode createSheetForInsert(LayoutSlot slot, Dendrogram tree) {

      if (slot.index == 0) {
         SheetNode result = tree.addChild(0, slot.node, defaultSize);
         return result;
      }
      if (slot.index == 1) {
         SheetNode result = tree.addChild(1, slot.node, defaultSize);
         return result;
      }
      if (slot.index == 16) {
         SheetNode result = tree.addChildAnchored(0, slot.node, defaultSize, (co.fensanor.mg.geometry.Vector2) slot.payload);
         return result;
      }
      if (slot.index == 17) {
         SheetNode result = tree.addChildAnchored(1, slot.node, defaultSize, (co.fensanor.mg.geometry.Vector2) slot.payload);
         return result;
      }
      if (slot.index == 32) {
         return tree.wrapLeft(defaultSize, (co.fensanor.mg.geometry.Vector2) slot.payload, slot.node);
      }
      if (slot.index == 33) {
         return tree.wrapRight(defaultSize, (co.fensanor.mg.geometry.Vector2) slot.payload, slot.node);
      }

      return null;
   }

   /**
    * Attaches tree's first root, or a detached duplicate of it, under slot.node in rollCall. Codes
    * 32 and 33 go to the wrap helpers; 0 and 16 map to branch 0, 1 and 17 to branch 1, and any
    * other code is logged and returns null.
    */
   public SheetNode appendSubGraph(LayoutSlot slot, Dendrogram tree, Dendrogram rollCall, boolean rollCallMoved, boolean cloneInsteadMultibinder, ZoomScale zoomLevel, Theme theme) {
      if (slot.index == 32) {
         return appendSubGraphLeft(slot, tree, rollCall, rollCallMoved, cloneInsteadMultibinder, zoomLevel, theme);
      }
      else if (slot.index == 33) {
         return appendSubGraphUp(slot, tree, rollCall, rollCallMoved, cloneInsteadMultibinder, zoomLevel, theme);
      }
      else {
         int branchIndex;
         if (slot.index == 0 || slot.index == 16) {
            branchIndex = 0;
         }
         else if (slot.index == 1 || slot.index == 17) {
            branchIndex = 1;
         }
         else {
            Log.e("", "appendSubGraphBySheetInsertPoint.1_0 null");
            return null;
         }

         SheetNode result;
         // With rollCallMoved false, tree's sheets stay where they are and a detached duplicate is
         // moved instead; detachCopy also takes the zoom level and theme, while detachClone does
         // not. Otherwise tree's own root is moved and attached.
         if (rollCallMoved == false) {
            Dendrogram sub;
            if (cloneInsteadMultibinder) {
               sub = tree.detachCopy(tree.rootAt(0), zoomLevel, theme);
            }
            else {
               sub = tree.detachClone(tree.rootAt(0));
            }
            // The duplicate's corner goes to the slot's payload, and flagEight is added to each
            // moved node.
            this.moveTo(sub.rootAt(0), (co.fensanor.mg.geometry.Vector2) slot.payload, SheetNode.flagEight);
            result = rollCall.attachAt(branchIndex, sub.rootAt(0), slot.node);
         }
         else {
            this.moveTo(tree.rootAt(0), (co.fensanor.mg.geometry.Vector2) slot.payload, SheetNode.flagEight);
            result = rollCall.attachAt(branchIndex, tree.rootAt(0), slot.node);
         }
         return result;
      }
   }

   /**
    * Places the chosen subtree so its extent ends at slot.node's corner, the same position
    * layoutInsertions tested for code 32, then joins it through attachLeft.
    */
   private SheetNode appendSubGraphLeft(LayoutSlot slot, Dendrogram tree, Dendrogram rollCall, boolean rollCallMoved, boolean cloneInsteadMultibinder, ZoomScale zoomLevel, Theme theme) {
      if (rollCallMoved == false) {

         Dendrogram sub;
         if (cloneInsteadMultibinder) sub = tree.detachCopy(tree.rootAt(0), zoomLevel, theme);
         else sub = tree.detachClone(tree.rootAt(0));

         sub.notifyModel();

         SheetNode node = slot.node;
         co.fensanor.mg.geometry.Vector2 target = new co.fensanor.mg.geometry.Vector2(node.location.text);
         // The extent width includes hMargin, so the moved sheets end one margin short of
         // slot.node.
         target.subtract(getExtentWidth(sub.rootAt(0)), 0.0);

         this.moveTo(sub.rootAt(0), target, SheetNode.flagEight);

         this.hasAnyCollision(sub, rollCall);
         return rollCall.attachLeft(sub.rootAt(0), node);
      }
      else {
         tree.notifyModel();

         SheetNode node = slot.node;
         co.fensanor.mg.geometry.Vector2 target = new co.fensanor.mg.geometry.Vector2(node.location.text);
         target.subtract(getExtentWidth(tree.rootAt(0)), 0.0);

         this.moveTo(tree.rootAt(0), target, SheetNode.flagEight);

         this.hasAnyCollision(tree, rollCall);
         return rollCall.attachLeft(tree.rootAt(0), node);
      }
   }

   /**
    * Vertical counterpart of appendSubGraphLeft for code 33: the subtree's extent height is
    * subtracted so it ends above slot.node, and it joins through attachRight.
    */
   private SheetNode appendSubGraphUp(LayoutSlot slot, Dendrogram tree, Dendrogram rollCall, boolean rollCallMoved, boolean cloneInsteadMultibinder, ZoomScale zoomLevel, Theme theme) {
      if (rollCallMoved == false) {

         Dendrogram sub;
         if (cloneInsteadMultibinder) sub = tree.detachCopy(tree.rootAt(0), zoomLevel, theme);
         else sub = tree.detachClone(tree.rootAt(0));

         sub.notifyModel();

         SheetNode node = slot.node;
         co.fensanor.mg.geometry.Vector2 target = new co.fensanor.mg.geometry.Vector2(node.location.text);
         target.subtract(0.0, getExtentHeight(sub.rootAt(0)));

         this.moveTo(sub.rootAt(0), target, SheetNode.flagEight);

         this.hasAnyCollision(sub, rollCall);
         return rollCall.attachRight(sub.rootAt(0), node);
      }
      else {
         tree.notifyModel();

         SheetNode node = slot.node;
         co.fensanor.mg.geometry.Vector2 target = new co.fensanor.mg.geometry.Vector2(node.location.text);
         target.subtract(0.0, getExtentHeight(tree.rootAt(0)));

         this.moveTo(tree.rootAt(0), target, SheetNode.flagEight);

         this.hasAnyCollision(tree, rollCall);
         return rollCall.attachRight(tree.rootAt(0), node);
      }
   }

   /**
    * Returns the sheet node whose sheet contains a given point, searching from a node down into the
    * children whose laid-out bounds contain the point.
    *
    * @param point the coordinates to look up.
    * @return the node whose sheet contains the point, or null.
    */
   public SheetNode findSheetAt(co.fensanor.mg.geometry.Vector2 point, SheetNode searchRoot) {
      Item loc = searchRoot.location;
      double left = loc.text.coords[0], top = loc.text.coords[1];
      // Unlike findOccupant, flags and bands are ignored: a node's whole sheet counts even when it
      // has children, and it is tested before any child.
      if ( containsPoint(left, top, left + searchRoot.size.x, top + searchRoot.size.y, point) ) {
         return searchRoot;
      }
      for (Link c : (List<Link>) searchRoot.children) {
         if (c.to != null) {
            PositionedItem cloc = (PositionedItem) c.to.location;
            double x1 = cloc.text.coords[0], y1 = cloc.text.coords[1];
            // Only children whose laid-out extent holds the point are searched, so extents must be
            // current.
            if ( containsPoint(x1, y1, x1 + cloc.extent.x, y1 + cloc.extent.y, point) ) {
               SheetNode result = findSheetAt(point, c.to);
               if (result != null) {
                  return result;
               }
            }
         }
      }
      return null;
   }

   // Snaps the point to the grid of default sheet size plus margins, anchored at the first root.
   public void snapToGrid(co.fensanor.mg.geometry.Vector2 point, Dendrogram searchRoot) {
      // Changes point in place. Example: root corner x 1, defaultSize.x 2 and hMargin about 0.33
      // give a step of 2.33; x 6 is 5 from the root, 5 / 2.33 rounds to 2, so x becomes about
      // 5.65. Math.round sends exact halves upward, so a midway point snaps to the larger grid
      // line.
      co.fensanor.mg.geometry.Vector2 rootLoc = searchRoot.rootAt(0).location.text;
      double gridX = point.coords[0] - rootLoc.coords[0];
      double incX = defaultSize.x + hMargin;
      gridX = Math.round(gridX / incX) * incX;
      point.coords[0] = gridX + rootLoc.coords[0];

      double gridY = point.coords[1] - rootLoc.coords[1];
      double incY = defaultSize.y + vMargin;
      gridY = Math.round(gridY / incY) * incY;
      point.coords[1] = gridY + rootLoc.coords[1];
   }
}
