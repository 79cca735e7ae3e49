// Stand-in for a Google Drive query: the filters a file's metadata in the folder store must pass.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
	private final List<Filter> filters;

	Query(List<Filter> filters) {
		this.filters = filters;
	}

	public boolean matches(Metadata metadata) {
		for (Filter filter : filters)
			if (!filter.matches(metadata))
				return false;
		return true;
	}

	public static class Builder {
		private final List<Filter> filters = new ArrayList<Filter>();

		public Builder addFilter(Filter filter) {
			filters.add(filter);
			return this;
		}

		public Query build() {
			return new Query(new ArrayList<Filter>(filters));
		}
	}
}
