// Stand-in for Google Drive file contents: a working copy of a file's data in the folder store
// (FolderStore), read and written through streams, then committed to the file or discarded.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Contents {
	final File file;

	Contents(File file) {
		this.file = file;
	}

	/** Reads the working copy. */
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	/** Writes the working copy, from its start. */
	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(file);
	}
}
