// Stand-in for the Google Drive query filters: equality on a field, and all of several filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filters {
	private Filters() {
	}

	/** The field equals the value. */
	public static Filter eq(final SearchableField field, final Object value) {
		return new Filter() {
			@Override
			public boolean matches(Metadata metadata) {
				Object actual = field.valueOf(metadata);
				return (actual == null) ? value == null : actual.equals(value);
			}
		};
	}

	/** All the filters hold. */
	public static Filter and(final Filter first, final Filter... rest) {
		return new Filter() {
			@Override
			public boolean matches(Metadata metadata) {
				if (!first.matches(metadata))
					return false;
				for (Filter filter : rest)
					if (!filter.matches(metadata))
						return false;
				return true;
			}
		};
	}
}
