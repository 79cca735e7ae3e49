// Stand-in for the Google Drive client API: a small working replacement that stores files in a
// folder on this machine (FolderStore). Files by id, queries, new contents and the two pickers.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.IOException;

public class DriveApi {
	DriveApi() {
	}

	/** The file with that id; whether it exists shows in its results. */
	public DriveFile getFile(GoogleApiClient client, DriveId id) {
		return new DriveFile(id);
	}

	/** The files whose metadata matches the query, trashed ones included. */
	public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
		// The folder is read when query() is called, not later, unlike the real call, which runs
		// in the background.
		return new PendingResult<MetadataBufferResult>(new MetadataBufferResult(FolderStore.status(true), new MetadataBuffer(FolderStore.query(query))));
	}

	/** New empty contents, for the create-file picker. */
	public PendingResult<ContentsResult> newContents(GoogleApiClient client) {
		Contents contents;
		try {
			contents = FolderStore.newContents();
		} catch (IOException e) {
			contents = null;
		}
		return new PendingResult<ContentsResult>(new ContentsResult(FolderStore.status(contents != null), contents));
	}

	/** Sync with the server: the folder is the drive itself, so there is nothing to fetch. */
	public PendingResult<Status> requestSync(GoogleApiClient client) {
		return new PendingResult<Status>(FolderStore.status(true));
	}

	/** The create-file picker. */
	public CreateFileActivityBuilder newCreateFileActivityBuilder() {
		return new CreateFileActivityBuilder();
	}

	public OpenFileActivityBuilder newOpenFileActivityBuilder() {
		return new OpenFileActivityBuilder();
	}

	public static class ContentsResult extends DriveResult<Contents> {
		ContentsResult(Status status, Contents contents) {
			super(status, contents);
		}

		public Contents getContents() {
			return value;
		}
	}

	public static class MetadataBufferResult extends DriveResult<MetadataBuffer> {
		MetadataBufferResult(Status status, MetadataBuffer buffer) {
			super(status, buffer);
		}

		public MetadataBuffer getMetadataBuffer() {
			return value;
		}
	}
}
