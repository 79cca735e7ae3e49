// Stand-in for a Google Drive query filter: a test on a file's metadata in the folder store.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
	boolean matches(Metadata metadata);
}
