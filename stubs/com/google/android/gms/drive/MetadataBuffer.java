// Stand-in for the Google Drive query answer: the metadata of the files that matched.
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {
	private final List<Metadata> items;

	MetadataBuffer(List<Metadata> items) {
		this.items = items;
	}

	/** Count. */
	public int a() {
		return items.size();
	}

	public Metadata b(int index) {
		return items.get(index);
	}

	/** Releases the buffer. */
	public void b() {
		items.clear();
	}
}
