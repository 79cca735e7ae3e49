// Stand-in part of the Google Drive client API: a finished call's status and value, as the
// results the code reads (ContentsResult, MetadataBufferResult, MetadataResult) hold them; each
// result hands out its value, null unless getStatus() succeeded.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

public class DriveResult<T> {
	private final Status status;
	final T value;

	DriveResult(Status status, T value) {
		this.status = status;
		this.value = value;
	}

	public Status getStatus() {
		return status;
	}
}
