// Stand-in for the Google Drive client API: a small working replacement that stores files in a
// folder on this machine. This class is that folder.
//
// The folder is the system property drive.stub.dir, else <java.io.tmpdir>/drive-stub. All state
// lives in its files, so every client in every process that uses the same folder sees the same
// drive. A file is <resource id>.data (its contents) beside <resource id>.properties (keys title,
// mimeType, created and modified in epoch ms, trashed true/false). The code calls no trash or
// delete method: set trashed=true in the .properties file to trash a file, delete it to lose it.
// Contents being written are contents*.tmp files in the same folder until commit or discard.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

final class FolderStore {
	private static final String DATA = ".data";
	private static final String META = ".properties";

	private FolderStore() {
	}

	static File dir() {
		File dir = new File(System.getProperty("drive.stub.dir",
				new File(System.getProperty("java.io.tmpdir"), "drive-stub").getPath()));
		dir.mkdirs();
		return dir;
	}

	static Status status(boolean ok) {
		// 8 is the real library's CommonStatusCodes.INTERNAL_ERROR; here every failure gives it,
		// whatever the cause.
		return new Status(ok ? 0 : 8);
	}

	/** New, empty contents that belong to no file yet. */
	static Contents newContents() throws IOException {
		return new Contents(File.createTempFile("contents", ".tmp", dir()));
	}

	/** A new file holding the given contents, titled and typed by the change set. */
	static synchronized DriveId create(MetadataChangeSet changes, Contents contents) throws IOException {
		// Resource ids here are 32 hex digits from a random UUID, not real Drive resource ids.
		String resourceId = UUID.randomUUID().toString().replace("-", "");
		Files.move(contents.file.toPath(), data(resourceId).toPath(), StandardCopyOption.REPLACE_EXISTING);
		String now = Long.toString(System.currentTimeMillis());
		Properties p = new Properties();
		p.setProperty("created", now);
		p.setProperty("modified", now);
		p.setProperty("trashed", "false");
		apply(p, changes);
		save(resourceId, p);
		return new DriveId(resourceId);
	}

	/** The file's metadata, or null when the folder holds no such file. */
	static synchronized Metadata read(DriveId id) {
		Properties p = load(id.getResourceId());
		return (p == null) ? null : metadata(id, p);
	}

	static synchronized List<Metadata> query(Query query) {
		List<Metadata> found = new ArrayList<Metadata>();
		String[] names = dir().list();
		Arrays.sort(names);
		for (String name : names) {
			if (!name.endsWith(META))
				continue;
			DriveId id = new DriveId(name.substring(0, name.length() - META.length()));
			Properties p = load(id.getResourceId());
			if (p != null && query.matches(metadata(id, p)))
				found.add(metadata(id, p));
		}
		return found;
	}

	/** Applies the changes and returns the new metadata, or null when the file is missing. */
	static synchronized Metadata update(DriveId id, MetadataChangeSet changes) {
		Properties p = load(id.getResourceId());
		if (p == null)
			return null;
		apply(p, changes);
		try {
			save(id.getResourceId(), p);
		} catch (IOException e) {
			return null;
		}
		return metadata(id, p);
	}

	/** Contents opened on the file, a copy of its data unless writeOnly; null when it is missing. */
	static synchronized Contents open(DriveId id, boolean writeOnly) {
		if (load(id.getResourceId()) == null)
			return null;
		try {
			Contents contents = newContents();
			if (!writeOnly)
				Files.copy(data(id.getResourceId()).toPath(), contents.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return contents;
		} catch (IOException e) {
			return null;
		}
	}

	/** Makes the contents the file's data; its modified time moves on, always forward. */
	static synchronized boolean commit(DriveId id, Contents contents) {
		Properties p = load(id.getResourceId());
		if (p == null)
			return false;
		try {
			Files.move(contents.file.toPath(), data(id.getResourceId()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			long modified = Math.max(System.currentTimeMillis(), Long.parseLong(p.getProperty("modified")) + 1);
			p.setProperty("modified", Long.toString(modified));
			save(id.getResourceId(), p);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	static void discard(Contents contents) {
		contents.file.delete();
	}

	private static File data(String resourceId) {
		return new File(dir(), resourceId + DATA);
	}

	private static void apply(Properties p, MetadataChangeSet changes) {
		if (changes.title != null)
			p.setProperty("title", changes.title);
		if (changes.mimeType != null)
			p.setProperty("mimeType", changes.mimeType);
	}

	private static Properties load(String resourceId) {
		File file = new File(dir(), resourceId + META);
		if (!file.isFile())
			return null;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			return null;
		}
		return p;
	}

	private static void save(String resourceId, Properties p) throws IOException {
		try (OutputStream out = new FileOutputStream(new File(dir(), resourceId + META))) {
			p.store(out, null);
		}
	}

	private static Metadata metadata(DriveId id, Properties p) {
		return new Metadata(id, p.getProperty("title"), p.getProperty("mimeType"),
				new Date(Long.parseLong(p.getProperty("created"))),
				new Date(Long.parseLong(p.getProperty("modified"))),
				data(id.getResourceId()).length(), Boolean.parseBoolean(p.getProperty("trashed")));
	}
}
