/*
 * Image view that carries a list item id and an anchor view, set by whatever fills the list row.
 * Every constructor resets them to -1 and null, so -1 means no item has been assigned yet. Neither
 * field affects drawing.
 */
package co.fensanor.sheetviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class NoteListViewItemImageView extends ImageView {
    long itemID;
    View anchorView;

    public NoteListViewItemImageView(Context context) {
        super(context);
        reset();
    }

    public NoteListViewItemImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        reset();
    }


    public NoteListViewItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    private void reset () {
        this.itemID = -1;
        this.anchorView = null;
    }

    public View getAnchorView() {
        return this.anchorView;
    }

    public long getItemID() {
        return this.itemID;
    }

    public void setAnchorView(View anchor) {
        this.anchorView = anchor;
    }


    public void setItemID(long itemID) {
        this.itemID = itemID;
    }

}
