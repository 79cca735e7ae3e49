/*
 * Reads owner.graphId and owner.progressDialog from the task that posted it. When the deleted
 * graph was the one shown, it chooses a new currentSheetGraphId from listSheetGraphs, creating an
 * untitled graph if needed, then refreshes the drawer and opens that graph. Otherwise it only
 * refreshes the drawer.
 */
package co.fensanor.sheetviewer;

import android.database.Cursor;

import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.SheetLayouter;

/**
 * Runs on the handler after a deletion. It picks the graph to show next and closes the progress
 * dialog.
 */
class SheetGraphDeleteFinisher implements Runnable {

	final SheetGraphDeleteTask owner;
	
	SheetGraphDeleteFinisher(SheetGraphDeleteTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Same test as in the deletion task, repeated here on the handler thread.
		if (owner.graphId ==
				owner.activity.sheet_graph_view_.getSheetGraph().getTimestamp()) {
			// We finished dendrogram deletion, and then open previous dendrogram
			boolean found = false;
			// The cursor's row order decides which graph becomes current.
			Cursor c = owner.activity.sheet_graph_db_writer_.listSheetGraphs();
			if (c.moveToFirst()) {
				do {
					long id = c.getLong(c.getColumnIndex("_id"));
					String title = c.getString(c.getColumnIndex("title"));
					// The first row with a non-null title becomes current; rows without a title
					// are skipped.
					if (title != null) {
						owner.activity.currentSheetGraphId = id;
						found = true;
						break;
					}
				} while (c.moveToNext());
			}
			// When no usable row is left, an untitled graph is inserted so the viewer always has
			// one to open.
			if (!found) {
				// There are no valid dendrograms at all, so create a new
				Dendrogram s = Dendrogram.create(owner.activity.getString(R.string.untitled), new SheetLayouter());
				owner.activity.sheet_graph_db_writer_.insertSheetGraph(s);
				// The new graph is selected by its timestamp, the same kind of value compared
				// against graphId above.
				owner.activity.currentSheetGraphId = s.getTimestamp();
			}
			c.close();

			// The list is refreshed first so it already lacks the deleted graph when the chosen
			// one opens.
			owner.activity.refreshDrawerList();
			owner.activity.openSheetGraph(false, true);
		} else {
			// We just deleted a dendrogram other than current dendrogram, so simply refresh the list
			owner.activity.refreshDrawerList();
		}
		if (owner.progressDialog != null) {
			owner.progressDialog.dismiss();
			// Cleared so that a later run does not dismiss the dialog a second time.
			owner.progressDialog = null;
		}
	}

}
