// Stand-in for the Google Play services pending result: the stand-in's calls finish at once, so it
// only holds their result.
package com.google.android.gms.common.api;

public final class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	/** Waits for the result; here it is already there. */
	public R await() {
		// This never blocks and may run on the main thread, unlike the real await(), which throws
		// there.
		return result;
	}
}
