// Stand-in for Google Drive file metadata: what the folder store (FolderStore) holds for a file
// when it was read.
package com.google.android.gms.drive;

import java.util.Date;

public class Metadata {
	private final DriveId id;
	private final String title;
	private final String mimeType;
	private final Date created;
	private final Date modified;
	private final long size;
	private final boolean trashed;

	Metadata(DriveId id, String title, String mimeType, Date created, Date modified, long size, boolean trashed) {
		this.id = id;
		this.title = title;
		this.mimeType = mimeType;
		this.created = created;
		this.modified = modified;
		this.size = size;
		this.trashed = trashed;
	}

	public Date getCreatedDate() {
		return created;
	}

	public DriveId getDriveId() {
		return id;
	}

	/** Size of the contents in bytes. */
	public long getFileSize() {
		return size;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Date getModifiedDate() {
		return modified;
	}

	public String getTitle() {
		return title;
	}

	public boolean isTrashed() {
		return trashed;
	}
}
