// Stand-in for a Google Drive resource: only its metadata result, which the folder store's
// (FolderStore) files answer with.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

/**
 * No methods are declared here, unlike the real interface, which declares getMetadata and
 * updateMetadata.
 */
public interface DriveResource {
	class MetadataResult extends DriveResult<Metadata> {
		MetadataResult(Status status, Metadata metadata) {
			super(status, metadata);
		}

		public Metadata getMetadata() {
			return value;
		}
	}
}
