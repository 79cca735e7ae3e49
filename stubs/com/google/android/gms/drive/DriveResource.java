// Stand-in for a Google Drive resource: only its metadata result, which the folder store's
// (FolderStore) files answer with.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

public interface DriveResource {
	class MetadataResult {
		private final Status status;
		private final Metadata metadata;

		MetadataResult(Status status, Metadata metadata) {
			this.status = status;
			this.metadata = metadata;
		}

		public Status a() {
			return status;
		}

		/** The metadata, null unless a() succeeded. */
		public Metadata b() {
			return metadata;
		}
	}
}
