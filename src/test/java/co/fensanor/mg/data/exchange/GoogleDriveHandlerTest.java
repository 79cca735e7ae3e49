/*
 * Each test starts from one file titled notes, created in setup, and addresses it by the encoded
 * DriveId string that a title query returns. write and read go through the handler's stream pairs
 * and close calls, while findByTitle uses the Drive query API directly to check what the handler
 * changed. The trash test edits the file's properties record in the temporary folder by hand.
 */
package co.fensanor.mg.data.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GoogleDriveHandler's own calls against the drive replacement, a temporary folder here. The file
 * is made as the app makes it (new contents, then the create-file picker).
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveHandlerTest {
	@Rule
	public TemporaryFolder drive = new TemporaryFolder();

	GoogleApiClient client;
	GoogleDriveHandler handler;
	String id;

	@Before
	public void createFile() throws Exception {
		// Set before the client is built and cleared after each test, so every test uses only its
		// own folder.
		System.setProperty("drive.stub.dir", drive.getRoot().getPath());
		client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build();
		handler = new GoogleDriveHandler();
		handler.setGoogleDriveClient(client);
		Contents contents = Drive.DriveApi.newContents(client).await().getContents();
		Drive.DriveApi.newCreateFileActivityBuilder().setInitialMetadata(new MetadataChangeSet.Builder().setTitle("notes").setMimeType("application/vnd.fensanor_mg3").build())
				.setInitialContents(contents).build(client);
		// A null id here would make every test fail, since it means the title query did not find
		// exactly one file.
		id = findByTitle("notes");
	}

	@After
	public void clearDrive() {
		System.clearProperty("drive.stub.dir");
	}

	private String findByTitle(String title) {
		Query q = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, title)).build();
		MetadataBuffer mb = Drive.DriveApi.query(client, q).await().getMetadataBuffer();
		// Exactly one match is required; none or several give null.
		String found = (mb.getCount() == 1) ? mb.get(0).getDriveId().encodeToString() : null;
		// The buffer is released after its single entry is read.
		mb.release();
		return found;
	}

	private void write(String text, boolean discard) throws Exception {
		GoogleDriveHandler.OutputStreamAndObj out = handler.getOutputStream(id);
		out.outp_stream_.write(text.getBytes(StandardCharsets.UTF_8));
		// SUCCESS_ is expected whether or not the write is discarded.
		assertEquals(GoogleDriveHandler.SUCCESS_, handler.closeOutputStreamAndObj(out, discard));
	}

	private String read() throws Exception {
		GoogleDriveHandler.InputStreamAndObj in = handler.getInputStream(id);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		// Reads in 256-byte chunks until read returns -1 at the end of the stream.
		for (int n; (n = in.inp_stream_.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		handler.closeInputStreamAndObj(in);
		return bytes.toString("UTF-8");
	}

	@Test
	public void writtenContentsReadBackAndADiscardedWriteLeavesThem() throws Exception {
		// The text is compared byte for byte; its content is never parsed.
		write("{\n\"graph_item\":x\n]", false);
		assertEquals("{\n\"graph_item\":x\n]", read());
		// The discarded write must leave the earlier contents in place.
		write("half written", true);
		assertEquals("{\n\"graph_item\":x\n]", read());
	}

	@Test
	public void modifiedTimeMovesOnAfterALaterWrite() throws Exception {
		write("one", false);
		long first = handler.getLastModifiedTimestamp(id);
		assertTrue(first > 0);
		write("two", false);
		// Strictly greater, so the second write must change the timestamp.
		assertTrue(handler.getLastModifiedTimestamp(id) > first);
	}

	@Test
	public void titleChangeIsSeenByAQuery() {
		assertEquals(GoogleDriveHandler.SUCCESS_, handler.changeTitle(id, "renamed"));
		assertEquals(id, findByTitle("renamed"));
		assertNull(findByTitle("notes"));
		// queryFileHavingSameMetadata must find the same file under its new title.
		assertEquals(id, handler.queryFileHavingSameMetadata(id));
	}

	@Test
	public void trashedOrMissingFileReportsLost() throws Exception {
		// the app has no trash call: the drive's owner trashes the file, then deletes it
		File meta = new File(drive.getRoot(), DriveId.decodeFromString(id).getResourceId() + ".properties");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(meta)) {
			p.load(in);
		}
		p.setProperty("trashed", "true");
		try (OutputStream out = new FileOutputStream(meta)) {
			p.store(out, null);
		}
		// A trashed file reports -1 and is no longer found by metadata.
		assertEquals(-1, handler.getLastModifiedTimestamp(id));
		assertNull(handler.queryFileHavingSameMetadata(id));

		// With the record deleted the file is missing, and changeTitle returns ERROR_.
		assertTrue(meta.delete());
		assertEquals(-1, handler.getLastModifiedTimestamp(id));
		assertEquals(GoogleDriveHandler.ERROR_, handler.changeTitle(id, "renamed"));
	}
}
