/*
 * Runs on the activity's handler after a failed checkout: shows a short failure toast, then
 * redraws the graph view if one exists.
 */
package co.fensanor.sheetviewer;

import android.widget.Toast;

class FailedCheckoutRunnable	implements Runnable {
	final CloudSyncListener	parent;

	FailedCheckoutRunnable(CloudSyncListener paramCloudSyncListener)
	{
		parent = paramCloudSyncListener;
	}

	@Override
	public void run()
	{
		Toast.makeText(parent.activity, parent.activity.getString(R.string.on_failed_checkout_msg), Toast.LENGTH_SHORT).show();
		if (parent.activity.sheet_graph_view_ != null)
			parent.activity.sheet_graph_view_.invalidate();
	}
}
