package co.fensanor.sheetviewer;

import co.fensanor.mg.data.StorageListener;

import com.google.android.gms.drive.Contents;

/**
 * Maps storage callbacks to UI responses. All dialogs, toasts and redraws are posted through
 * activity.handler rather than run in the callback.
 */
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
		// The graph id is stored in pendng_local_graph_id_ before the Drive intent is posted, and only
		// when localE.a().e() holds.
		com.google.android.gms.drive.DriveApi.ContentsResult localE = (com.google.android.gms.drive.DriveApi.ContentsResult)com.google.android.gms.drive.Drive.DriveApi.a(activity.googleApiClient).a();
		if (localE.a().e())
		{
			Contents localContents = localE.b();
			com.google.android.gms.drive.MetadataChangeSet localMetadataChangeSet = new com.google.android.gms.drive.MetadataChangeSet.Builder().b(paramString).a("application/vnd.fensanor_mg3").a();
			activity.pendng_local_graph_id_ = paramLong;
			activity.handler.post(new StartDriveIntentRunnable(this, localMetadataChangeSet, localContents));
		}
	}

	@Override
	public void onCheckoutFailed(long paramLong)
	{
		// The checkout is reverted right in the callback, before the failure toast is posted.
		activity.sheet_graph_db_writer_.revertCheckout(paramLong);
		activity.handler.post(new FailedCheckoutRunnable(this));
	}

	@Override
	public void onCloudDataLost(long paramLong, String paramString)
	{
		// Only a dialog is posted here. Unlinking happens if the user picks rename.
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
