/*
 * Receives storage sync events for a graph id and passes each on to the activity's handler as a
 * Runnable, so that toasts, dialogs and redraws happen on the handler's thread. Only
 * onCheckoutFailed also does work directly: it reverts the checkout before posting.
 * onCloudFileNeeded is the one blocking path. It waits for Drive to create new contents, then
 * builds a title and MIME metadata set and posts the create-file intent. If Drive fails, nothing
 * is posted and the graph's pending id is left untouched.
 */
package co.fensanor.sheetviewer;

import co.fensanor.mg.data.StorageListener;

import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.MetadataChangeSet;

class CloudSyncListener implements StorageListener
{
	final SheetGraphViewerActivity activity;

	CloudSyncListener(SheetGraphViewerActivity target)
	{
		activity = target;
	}

	@Override
	public void onSyncConflict(long paramLong)
	{
		activity.handler.post(new ConflictDialogRunnable(this, paramLong));
	}

	@Override
	public void onCloudFileNeeded(long paramLong, String paramString)
	{
		// The graph id is stored in pending_local_graph_id_ before the Drive intent is posted, and only
		// when contentsResult.getStatus().isSuccess() holds.
		DriveApi.ContentsResult contentsResult = Drive.DriveApi.newContents(activity.googleApiClient).await();
		if (contentsResult.getStatus().isSuccess())
		{
			Contents contents = contentsResult.getContents();
			MetadataChangeSet metadata = new MetadataChangeSet.Builder().setTitle(paramString).setMimeType("application/vnd.fensanor_mg3").build();
			activity.pending_local_graph_id_ = paramLong;
			activity.handler.post(new StartDriveIntentRunnable(this, metadata, contents));
		}
	}

	@Override
	public void onCheckoutFailed(long paramLong)
	{
		// The revert runs synchronously on the caller's thread, so the stored state is already
		// restored when the failure toast appears.
		activity.sheet_graph_db_writer_.revertCheckout(paramLong);
		activity.handler.post(new FailedCheckoutRunnable(this));
	}

	@Override
	public void onCloudDataLost(long paramLong, String paramString)
	{
		activity.handler.post(new LostCloudDataRunnable(this, paramLong));
	}

	@Override
	public void onCheckoutSucceeded(long paramLong)
	{
		activity.handler.post(new SuccessCheckoutRunnable(this, paramLong));
	}

	@Override
	public void onCommitFailed(long paramLong)
	{
		activity.handler.post(new FailedCommitRunnable(this));
	}

	@Override
	public void onCommitSucceeded(long paramLong)
	{
		activity.handler.post(new SuccessCommitRunnable(this, paramLong));
	}

	@Override
	public void onNothingToSync(long paramLong)
	{
		activity.handler.post(new NoCommitCheckoutRunnable(this, paramLong));
	}
}
