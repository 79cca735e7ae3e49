/*
 * Opens Drive's create-file screen, prefilled with the metadata and contents prepared by
 * CloudSyncListener. It is started for result, so Drive's answer comes back to the activity under
 * REQUEST_CODE_CREATOR.
 */
package co.fensanor.sheetviewer;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.Drive;

class StartDriveIntentRunnable	implements Runnable
{
	final CloudSyncListener	parent;
	private final Contents	contents;
	private final com.google.android.gms.drive.MetadataChangeSet	request;

	StartDriveIntentRunnable(CloudSyncListener paramLocalSyncListener, com.google.android.gms.drive.MetadataChangeSet paramMetadataChangeSet, Contents paramContents)
	{
		parent = paramLocalSyncListener;
		request = paramMetadataChangeSet;
		contents = paramContents;
	}

	@Override
	public void run()
	{
		IntentSender localIntentSender = Drive.DriveApi.newCreateFileActivityBuilder().setInitialMetadata(this.request).setInitialContents(contents).build(parent.activity.googleApiClient);
		try
		{
			parent.activity.startIntentSenderForResult(localIntentSender, SheetGraphViewerActivity.REQUEST_CODE_CREATOR, null, 0, 0, 0);
		}
		catch (IntentSender.SendIntentException localSendIntentException)
		{
			// If the intent cannot be sent, only a warning is logged, and pending_local_graph_id_
			// keeps the id set before this was posted.
			Log.w("", "Unable to send intent", localSendIntentException);
		}
	}
}
