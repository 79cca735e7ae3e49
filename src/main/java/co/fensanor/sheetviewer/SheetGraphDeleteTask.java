/*
 * Holds the graph id and progress dialog that the posted SheetGraphDeleteFinisher or
 * SheetGraphDeleteFailed read back through this object. Exactly one of those two is posted per
 * run.
 */
package co.fensanor.sheetviewer;

import android.app.ProgressDialog;

/**
 * Deletes a graph off the UI thread and posts the follow-up to the activity handler.
 */
class SheetGraphDeleteTask implements Runnable {
	final SheetGraphViewerActivity activity;
	long graphId;
	/**
	 * Shared with the posted runnables, which dismiss it and set it to null.
	 */
	ProgressDialog progressDialog;

	public SheetGraphDeleteTask(SheetGraphViewerActivity activity, long sheetGraphId,
			ProgressDialog progressDialog) {
		this.activity = activity;
		this.graphId = sheetGraphId;
		this.progressDialog = progressDialog;
	}

	@Override
	public void run() {
		try {
			// Graph ids are timestamps. The open graph is deleted through its loaded object, and
			// any other graph by id.
			if (graphId == activity.sheet_graph_view_.getSheetGraph().getTimestamp()) {
				activity.sheet_graph_db_writer_.deleteSheetGraph(activity.sheet_graph_view_.getSheetGraph());
			} else {
				activity.sheet_graph_db_writer_.deleteSheetGraphById(graphId);
			}
			// Posted only after the delete call returns without throwing.
			activity.handler.post(new SheetGraphDeleteFinisher(this));
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, the failure runnable is posted instead of the deletion follow-up.
			activity.handler.post(new SheetGraphDeleteFailed(this));
		}
	}

}
