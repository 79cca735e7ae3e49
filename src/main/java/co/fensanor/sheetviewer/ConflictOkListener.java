/*
 * On OK, applies the stored conflict choice. Choice 0 (commit local) calls syncWithCloud with 1,
 * choice 1 (checkout cloud) calls it with 2, and each then redraws. Any other value, such as -1,
 * does nothing.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;

class ConflictOkListener	implements DialogInterface.OnClickListener {
	final ConflictDialogRunnable	parent;
	private final long	graphId;

	ConflictOkListener(ConflictDialogRunnable paramConflictDialogRunnable, long paramLong)
	{
		parent = paramConflictDialogRunnable;
		graphId = paramLong;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		switch (parent.parent.activity.conflictChoice)
		{
		case 0:
			parent.parent.activity.sheet_graph_db_writer_.syncWithCloud(graphId, 1L);
			parent.parent.activity.sheet_graph_view_.invalidate();
			break;
		case 1:
			parent.parent.activity.sheet_graph_db_writer_.syncWithCloud(graphId, 2L);
			parent.parent.activity.sheet_graph_view_.invalidate();
			break;
		default:
			break;
		}
	}
}
