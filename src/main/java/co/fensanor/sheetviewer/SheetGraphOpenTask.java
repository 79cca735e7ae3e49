package co.fensanor.sheetviewer;

import android.app.ProgressDialog;

/**
 * Deletes a graph off the UI thread and posts the follow-up to the activity handler.
 */
class SheetGraphOpenTask implements Runnable {
	final SheetGraphViewerActivity activity;
	long graphId;
	ProgressDialog progressDialog;

	public SheetGraphOpenTask(SheetGraphViewerActivity activity, long sheetGraphId,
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
			if (graphId == activity.sheetGraphView.getSheetGraph().getTimestamp()) {
				activity.sheetGraphStore.deleteSheetGraph(activity.sheetGraphView.getSheetGraph());
			} else {
				activity.sheetGraphStore.deleteSheetGraphById(graphId);
			}
			activity.handler.post(new SheetGraphLoadFinisher(this));
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, the failure runnable is posted instead of the deletion follow-up.
			activity.handler.post(new SheetGraphOpenFailed(this));
		}
	}

}
