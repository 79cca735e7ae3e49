// Stand-in part of the Google Drive client API: a finished call's status and value, as the
// results the code reads (ContentsResult, MetadataBufferResult, MetadataResult) hold them.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

public class DriveResult<T> {
	private final Status status;
	private final T value;

	DriveResult(Status status, T value) {
		this.status = status;
		this.value = value;
	}

	public Status a() {
		return status;
	}

	/** The value, null unless a() succeeded. */
	public T b() {
		return value;
	}
}
