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
		// Unlinks, clears pending_local_graph_id_ to -1, then sets sync state 1, whose thread sets
		// it again when it asks for the new cloud file.
		parent.parent.activity.sheet_graph_db_writer_.unlinkDriveFile(graphId);
		parent.parent.activity.pending_local_graph_id_ = -1L;
		parent.parent.activity.sheet_graph_db_writer_.syncWithCloud(graphId, 1L);
	}
}
