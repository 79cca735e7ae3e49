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

	/** Created time. */
	public Date b() {
		return created;
	}

	public DriveId c() {
		return id;
	}

	/** Size of the contents in bytes. */
	public long d() {
		return size;
	}

	/** MIME type. */
	public String e() {
		return mimeType;
	}

	/** Modified time. */
	public Date f() {
		return modified;
	}

	/** Title. */
	public String g() {
		return title;
	}

	/** Trashed. */
	public boolean h() {
		return trashed;
	}
}
