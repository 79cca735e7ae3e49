/*
 * Runs after a successful checkout: shows a toast and rebuilds the drawer list. If graphId is on
 * screen it is reopened with the first flag true; if a different graph is shown, graphId becomes
 * current and opens instead. With no graph loaded, it only redraws.
 */
package co.fensanor.sheetviewer;

import android.widget.Toast;

class SuccessCheckoutRunnable	implements Runnable {
	final CloudSyncListener	parent;
	private final long	graphId;

	SuccessCheckoutRunnable(CloudSyncListener paramCloudSyncListener, long paramLong)
	{
		parent = paramCloudSyncListener;
		graphId = paramLong;
	}

	@Override
	public void run()
	{
		Toast.makeText(parent.activity, parent.activity.getString(R.string.on_success_checkout_msg), Toast.LENGTH_SHORT).show();
		parent.activity.refreshDrawerList();
		if (parent.activity.sheet_graph_view_ != null)
		{
			if (parent.activity.sheet_graph_view_.getSheetGraph() != null)
				if (parent.activity.sheet_graph_view_.getSheetGraph().getTimestamp() == graphId)
					parent.activity.openSheetGraph(true, false);
				else
				{
					parent.activity.currentSheetGraphId = graphId;
					parent.activity.openSheetGraph(false, false);
				}
			parent.activity.sheet_graph_view_.invalidate();
		}
	}

}
