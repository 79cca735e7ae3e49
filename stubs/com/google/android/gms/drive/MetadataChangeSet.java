// Stand-in for a Google Drive metadata change: the title and MIME type to set on a file in the
// folder store (FolderStore); null leaves a value as it is.
package com.google.android.gms.drive;

public class MetadataChangeSet {
	final String title;
	final String mimeType;

	MetadataChangeSet(String title, String mimeType) {
		this.title = title;
		this.mimeType = mimeType;
	}

	public static class Builder {
		private String title;
		private String mimeType;

		public Builder setMimeType(String mimeType) {
			this.mimeType = mimeType;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(title, mimeType);
		}
	}
}
