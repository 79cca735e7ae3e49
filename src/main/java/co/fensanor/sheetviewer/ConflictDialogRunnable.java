/*
 * Shows the sync conflict dialog for one graph: a single-choice list of commit-local or
 * checkout-cloud, with OK and Cancel. Before building it, this clears the pending cloud-file id
 * and the stored choice and redraws the view.
 */
package co.fensanor.sheetviewer;

import android.app.AlertDialog;

class ConflictDialogRunnable	implements Runnable
{
	final CloudSyncListener	parent;
	private final long	graphId;
    
	ConflictDialogRunnable(CloudSyncListener paramLocalSyncListener, long paramLong)
	{
		parent = paramLocalSyncListener;
		graphId = paramLong;
	}

	@Override
	public void run()
	{
		if (parent.activity.sheet_graph_view_ != null)
			parent.activity.sheet_graph_view_.invalidate();
		parent.activity.pending_local_graph_id_ = -1L;
		// The reset to -1 matches the list's unchecked start, so OK with no row tapped reaches
		// ConflictOkListener's default branch and does nothing.
		parent.activity.conflictChoice = -1;
		CharSequence[] items = { parent.activity.getString(R.string.on_conflict_cloud_data_dlg__commit_local), parent.activity.getString(R.string.on_conflict_cloud_data_dlg__checkout_cloud) };
		AlertDialog.Builder builder = new AlertDialog.Builder(parent.activity);
        builder.setTitle(R.string.on_conflict_cloud_data_dlg__title);
        builder.setSingleChoiceItems(items, -1, new ConflictChoiceListener(this));
        builder.setPositiveButton(android.R.string.ok, new ConflictOkListener(this, graphId));
        builder.setNegativeButton(android.R.string.cancel, new ConflictCancelListener(this));
        builder.create().show();
	}
}
