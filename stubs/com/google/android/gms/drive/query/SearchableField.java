// Stand-in for the Google Drive searchable fields: the metadata values a query can compare.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class SearchableField {
	/** Title. */
	public static final SearchableField a = new SearchableField(0);
	/** MIME type. */
	public static final SearchableField b = new SearchableField(1);
	/** Modified time. */
	public static final SearchableField g = new SearchableField(2);

	private final int field;

	private SearchableField(int field) {
		this.field = field;
	}

	Object valueOf(Metadata metadata) {
		switch (field) {
		case 0:
			return metadata.g();
		case 1:
			return metadata.e();
		default:
			return metadata.f();
		}
	}
}
