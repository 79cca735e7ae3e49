/*
 * Runs on the activity's handler after a graph loads. It clears the bitmap cache, sets up the
 * action bar with the graph's label and gives the graph to the sheet view. It then resolves a
 * pending image import and clears the activity's load task.
 */
package co.fensanor.sheetviewer;

class SheetGraphLoadSuccess implements Runnable {

	final SheetGraphLoadTask owner;
	
	SheetGraphLoadSuccess(SheetGraphLoadTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.activity.bitmap_cache_.clear();

		owner.activity.configureActionBar();
		owner.activity.getActionBar().setTitle(owner.sheetGraph.getLabel());

		// The image directory is looked up by the graph's timestamp only when the task was created
		// with path info; otherwise null is passed.
		String imageDir = null;
		if (owner.withPath) {
			imageDir = owner.activity.sheet_graph_db_writer_.getViewStatus(owner.sheetGraph.getTimestamp());
		}
		// isValid is true only for a graph with no pieces.
		boolean isValid = !owner.sheetGraph.hasPieces();
		owner.activity.sheet_graph_view_.setSheetGraph(owner.sheetGraph,
				imageDir, isValid);
		// An import whose image URI was recorded earlier is finished only now that the graph is in
		// the view.
		if (owner.activity.pending_import_ && owner.activity.image_uri_ != null) {
			owner.activity.resolveImageUri();
		}
		// load_task_ is cleared only after the graph is in the view.
		owner.activity.load_task_ = null;
	}

}
