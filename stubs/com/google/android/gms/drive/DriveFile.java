// Stand-in for a Google Drive file: a file in the folder store (FolderStore). Every call works on
// the store at once and answers from what it holds; a missing file gives a failed Status.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveFile implements DriveResource {
	private static final int MODE_WRITE_ONLY = 536870912;

	private final DriveId id;

	DriveFile(DriveId id) {
		this.id = id;
	}

	/** Metadata. */
	public PendingResult<MetadataResult> a(GoogleApiClient client) {
		Metadata metadata = FolderStore.read(id);
		return new PendingResult<MetadataResult>(new MetadataResult(FolderStore.status(metadata != null), metadata));
	}

	/** Updates the metadata. */
	public PendingResult<MetadataResult> a(GoogleApiClient client, MetadataChangeSet changes) {
		Metadata metadata = FolderStore.update(id, changes);
		return new PendingResult<MetadataResult>(new MetadataResult(FolderStore.status(metadata != null), metadata));
	}

	/** Opens the contents: mode 268435456 reads, 536870912 writes. The listener is not used. */
	public PendingResult<DriveApi.ContentsResult> a(GoogleApiClient client, int mode, Object progressListener) {
		Contents contents = FolderStore.open(id, mode == MODE_WRITE_ONLY);
		return new PendingResult<DriveApi.ContentsResult>(new DriveApi.ContentsResult(FolderStore.status(contents != null), contents));
	}

	/** Commits the contents to the file. */
	public PendingResult<Status> a(GoogleApiClient client, Contents contents) {
		return new PendingResult<Status>(FolderStore.status(FolderStore.commit(id, contents)));
	}

	/** Discards the contents. */
	public void b(GoogleApiClient client, Contents contents) {
		FolderStore.discard(contents);
	}
}
