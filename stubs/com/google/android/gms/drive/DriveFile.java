// Stand-in for a Google Drive file: a file in the folder store (FolderStore). Every call works on
// the store at once and answers from what it holds; a missing file gives a failed Status.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveFile implements DriveResource {
	public static final int MODE_READ_ONLY = 268435456;
	public static final int MODE_WRITE_ONLY = 536870912;

	private final DriveId id;

	DriveFile(DriveId id) {
		this.id = id;
	}

	public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
		// The store is read at call time, unlike the real call, which completes in the background.
		Metadata metadata = FolderStore.read(id);
		return new PendingResult<MetadataResult>(new MetadataResult(FolderStore.status(metadata != null), metadata));
	}

	public PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, MetadataChangeSet changes) {
		Metadata metadata = FolderStore.update(id, changes);
		return new PendingResult<MetadataResult>(new MetadataResult(FolderStore.status(metadata != null), metadata));
	}

	/** Opens the contents in MODE_READ_ONLY or MODE_WRITE_ONLY. The listener is not used. */
	public PendingResult<DriveApi.ContentsResult> openContents(GoogleApiClient client, int mode, Object progressListener) {
		Contents contents = FolderStore.open(id, mode == MODE_WRITE_ONLY);
		return new PendingResult<DriveApi.ContentsResult>(new DriveApi.ContentsResult(FolderStore.status(contents != null), contents));
	}

	public PendingResult<Status> commitAndCloseContents(GoogleApiClient client, Contents contents) {
		return new PendingResult<Status>(FolderStore.status(FolderStore.commit(id, contents)));
	}

	public void discardContents(GoogleApiClient client, Contents contents) {
		FolderStore.discard(contents);
	}
}
