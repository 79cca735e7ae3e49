/*
 * Runs after a successful commit: shows a toast and, if a different graph is on screen, switches
 * to graphId with openSheetGraph(false, true) before redrawing. A graph already on screen is not
 * reloaded.
 */
package co.fensanor.sheetviewer;

import android.widget.Toast;

class SuccessCommitRunnable	implements Runnable {
	final CloudSyncListener	parent;
	private final long	graphId;

	SuccessCommitRunnable(CloudSyncListener paramCloudSyncListener, long paramLong)
	{
		parent = paramCloudSyncListener;
		graphId = paramLong;
	}

	@Override
	public void run()
	{
		Toast.makeText(parent.activity, parent.activity.getString(R.string.on_success_commit_msg), Toast.LENGTH_SHORT).show();
		if (parent.activity.sheet_graph_view_ != null)
		{
			if (parent.activity.sheet_graph_view_.getSheetGraph() != null && 
			    parent.activity.sheet_graph_view_.getSheetGraph().getTimestamp() != graphId) {
			    parent.activity.currentSheetGraphId = graphId;
			    parent.activity.openSheetGraph(false, true);
			}
			parent.activity.sheet_graph_view_.invalidate();
		}
	}
}
