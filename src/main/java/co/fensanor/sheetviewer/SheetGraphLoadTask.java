/*
 * Loads the activity's current graph from the database and reports back through the activity's
 * handler. On success it posts SheetGraphLoadSuccess, which reads the sheetGraph and withPath
 * fields kept here. On failure it posts one of the two corruption toasts, chosen by whether a
 * graph object was obtained.
 */
package co.fensanor.sheetviewer;

import android.util.Log;

import co.fensanor.mg.layout.Dendrogram;

class SheetGraphLoadTask implements Runnable {
	final SheetGraphViewerActivity activity;
	Dendrogram sheetGraph;
	boolean withPath;
	
	public SheetGraphLoadTask(SheetGraphViewerActivity activity, boolean withPathInfo) {
		this.activity = activity;
		this.withPath = withPathInfo;
	}

	@Override
	public void run() {
		try {
			// The ID is read again after loading: if it changed meanwhile, the result belongs to a
			// graph no longer wanted and nothing is posted.
			sheetGraph = activity.sheet_graph_db_writer_.loadSheetGraph(activity.currentSheetGraphId);
			if (activity.currentSheetGraphId != sheetGraph.getTimestamp()) {
				Log.d("", "OpenSheetGraphThread canceld id = " + sheetGraph.getTimestamp());
				return;
			}
			activity.handler.post(new SheetGraphLoadSuccess(this));
		} catch (Exception e) {
			e.printStackTrace();
			if (sheetGraph != null) {
				activity.handler.post(new CorruptedTitleToast(this));
			} else {
				activity.handler.post(new CorruptedDataToast(this));
			}
		}
	}
	
}
