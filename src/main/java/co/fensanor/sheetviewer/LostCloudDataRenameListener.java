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
		// Unlinks first, then sets sync state 1, then clears pendingGraphId to -1.
		parent.parent.activity.sheetGraphStore.unlinkDriveFile(graphId);
		parent.parent.activity.sheetGraphStore.setSyncState(graphId, 1L);
		parent.parent.activity.pendingGraphId = -1L;
	}
}
