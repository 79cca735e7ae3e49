// Stand-in for the Google Play services call status: a plain holder of a status code, 0 on success.
package com.google.android.gms.common.api;

public final class Status {
	private final int code;

	public Status(int code) {
		this.code = code;
	}

	/** Whether the call succeeded. */
	public boolean isSuccess() {
		// Only 0 succeeds here, unlike the real Status, which also counts negative codes as
		// success.
		return code == 0;
	}
}
