package co.fensanor.sheetviewer;

import android.content.DialogInterface;

class LostCloudDataRenameListener	implements DialogInterface.OnClickListener
{
	final LostCloudDataRunnable	parent;
	private final long	graphId;

	LostCloudDataRenameListener(LostCloudDataRunnable paramLostCloudDataRunnable, long paramLong)
	{
		parent = paramLostCloudDataRunnable;
		graphId = paramLong;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		// Unlinks first, then sets sync state 1, then clears pendng_local_graph_id_ to -1.
		parent.parent.activity.sheet_graph_db_writer_.unlinkDriveFile(graphId);
		parent.parent.activity.sheet_graph_db_writer_.setCloudState(graphId, 1L);
		parent.parent.activity.pendng_local_graph_id_ = -1L;
	}
}
