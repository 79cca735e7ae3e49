// Stand-in for the Google Drive searchable fields: the metadata values a query can compare.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * Only three fields here, unlike the real class, which also has fields such as TRASHED and
 * PARENTS.
 */
public final class SearchableField {
	public static final SearchableField TITLE = new SearchableField(0);
	public static final SearchableField MIME_TYPE = new SearchableField(1);
	public static final SearchableField MODIFIED_DATE = new SearchableField(2);

	private final int field;

	private SearchableField(int field) {
		this.field = field;
	}

	Object valueOf(Metadata metadata) {
		switch (field) {
		case 0:
			return metadata.getTitle();
		case 1:
			return metadata.getMimeType();
		default:
			return metadata.getModifiedDate();
		}
	}
}
