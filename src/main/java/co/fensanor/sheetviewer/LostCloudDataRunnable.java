/*
 * Handles lost cloud data for one graph. It redraws the view if one is present, then shows a
 * cancelable dialog. The rename action goes to LostCloudDataRenameListener, which unlinks the
 * Drive file and syncs again. The cancel button has no listener and only closes the dialog.
 */
package co.fensanor.sheetviewer;

import android.app.AlertDialog;

class LostCloudDataRunnable	implements Runnable
{
	final CloudSyncListener	parent;
	private final long	graphId;

	LostCloudDataRunnable(CloudSyncListener paramCloudSyncListener, long paramLong)
	{
		parent = paramCloudSyncListener;
		graphId = paramLong;
	}

	@Override
	public void run()
	{
		if (parent.activity.sheet_graph_view_ != null)
			parent.activity.sheet_graph_view_.invalidate();
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(parent.activity);
		localBuilder.setTitle(parent.activity.getString(R.string.on_lost_cloud_data_dlg__title)).setCancelable(true).setPositiveButton(parent.activity.getString(R.string.on_lost_cloud_data_dlg__rename_action), new LostCloudDataRenameListener(this, graphId)).setNegativeButton(parent.activity.getString(R.string.cancel_button_title), null).create().show();
	}

}
