/*
 * Drives cloud sync end to end through the activity's menu, drawer and dialogs, with a system
 * property pointing the drive client at a temporary folder. start accepts the terms and waits for
 * the graph. The sync helpers fire a menu item or a drawer dropdown, answer each picker the
 * activity launches by passing its intent back through onActivityResult, and then wait for a
 * toast. uninstall destroys the activity and moves or drops mg.db, so the next start is a fresh
 * install while the drive folder persists. Assertions read the drive back through queries and
 * GoogleDriveHandler, or read mg.db directly.
 */
package co.fensanor.sheetviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import co.fensanor.mg.data.DbWriter;
import co.fensanor.mg.data.exchange.GoogleDriveHandler;
import co.fensanor.mg.data.exchange.GraphSheetDataBlock;
import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.LayoutSlot;
import co.fensanor.mg.layout.Link;
import co.fensanor.mg.layout.SheetNode;
import co.fensanor.mg.shapes.ImagePiece;
import co.fensanor.mg.shapes.TextItem;
import co.fensanor.mg.shapes.TextStyle;
import co.fensanor.mg.ui.editor.SheetDialogs;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Cloud sync through the activity, against the drive replacement in a temporary folder. A second
 * install is the same app started again on a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
	/**
	 * A new folder is made for each test, so drive files never carry over from one test to the
	 * next.
	 */
	@Rule
	public TemporaryFolder drive = new TemporaryFolder();

	ActivityController<SheetGraphViewerActivity> controller;
	SheetGraphViewerActivity activity;
	/**
	 * The last picker request already answered; waitForPicker skips it so that a repeated request
	 * code is not taken for a new launch.
	 */
	ShadowActivity.IntentSenderRequest answered;

	@Before
	public void enableSync() {
		// Set before any activity is built, so the drive access made during start already sees the
		// folder.
		System.setProperty("drive.stub.dir", drive.getRoot().getPath());
		// commit writes synchronously, so sync is enabled before the activity reads the
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("gdrive_sync_enabled", true).putString("gdrive_sync_account", "me@example.com").commit();
	}

	@After
	public void stop() {
		// activity is null after uninstall, which has already destroyed this controller; driving
		// it through the lifecycle a second time is avoided.
		if (activity != null)
			controller.pause().stop().destroy();
		System.clearProperty("drive.stub.dir");
	}

	/** Starts the app with the terms accepted and waits for its graph. */
	private void start() throws Exception {
		AppDriver.acceptTerms();
		controller = Robolectric.buildActivity(SheetGraphViewerActivity.class).setup();
		activity = controller.get();
		// setup returns before the graph has loaded; getSheetGraph stays null until loading
		// finishes.
		waitFor(() -> activity.sheet_graph_view_.getSheetGraph() != null);
	}

	/**
	 * Leaves the app and moves its database away (to keep, else drops it): the next start is a
	 * fresh install.
	 */
	private void uninstall(File keep) throws Exception {
		// The activity is destroyed first, so it is finished with the database before the file is
		// moved.
		controller.pause().stop().destroy();
		activity = null;
		File db = RuntimeEnvironment.getApplication().getDatabasePath("mg.db");
		if (keep != null)
			Files.move(db.toPath(), keep.toPath());
		// When keep is given the file has already been moved, and this only removes what remains,
		// such as the database's side files.
		RuntimeEnvironment.getApplication().deleteDatabase("mg.db");
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		// Thirty seconds bounds every wait in this class.
		AppDriver.waitFor(condition, 30000);
	}

	private Dendrogram graph() {
		return activity.sheet_graph_view_.getSheetGraph();
	}

	/** Sets a sheet's title through the sheet title dialog. */
	private void renameSheet(SheetNode sheet, String title) {
		SheetDialogs.showSheetTitleDialog(sheet, activity, activity.sheet_graph_view_);
		// Relies on the sheet title dialog being the latest alert dialog shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.sheet_title_edit_dialog__sheet_title_edittext)).setText(title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the positive button posts, so the title is applied before the caller
		// continues.
		ShadowLooper.idleMainLooper();
	}

	/** Renames the graph through the menu's title dialog. */
	private void renameGraph(String title) {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_note_changer__edit_sheet_graph_title));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits for a picker the activity has started since the last one answered. */
	private ShadowActivity.IntentSenderRequest waitForPicker(int requestCode) throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// Waits until three things hold: a request exists, it is not the one answered last, and
		// its code matches the code asked for.
		waitFor(() -> shadow.getLastIntentSenderRequest() != null && shadow.getLastIntentSenderRequest() != answered
				&& shadow.getLastIntentSenderRequest().requestCode == requestCode);
		// Recording the request makes the next call wait for a newer one.
		return answered = shadow.getLastIntentSenderRequest();
	}

	private void waitForToast(int message) throws Exception {
		String text = activity.getString(message);
		// Matches the exact localized message only; callers reset ShadowToast beforehand, so an
		// older toast cannot satisfy the wait.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The create-file picker made the file; its answer goes back to the activity. */
	private DriveId answerCreateFilePicker() throws Exception {
		// Request code 5 is the create-file picker.
		ShadowActivity.IntentSenderRequest picker = waitForPicker(5);
		// The picker's pending intent already holds the result intent with the created file's id;
		// passing it to onActivityResult plays the part of the user confirming the picker.
		Intent result = shadowOf(((RoboIntentSender) picker.intentSender).getPendingIntent()).getSavedIntent();
		shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, result);
		// The id comes from the same response_drive_id extra that was just handed to the activity.
		return result.getParcelableExtra("response_drive_id");
	}

	/** Syncs the shown graph from the menu; a graph with no cloud file gets one from the picker. */
	private void syncFromMenu(boolean newFile) throws Exception {
		// Cleared so that waitForToast cannot match a toast left over from an earlier sync.
		ShadowToast.reset();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync_graph_to_cloud));
		// Only a graph with no drive file launches the picker; for a linked graph, waiting for a
		// picker would time out.
		if (newFile)
			answerCreateFilePicker();
	}

	/** The drive's files with this title. */
	private List<Metadata> driveFiles(String title) {
		GoogleApiClient client = new GoogleApiClient.Builder(activity).build();
		Query q = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, title)).build();
		// await blocks until the query is answered; every match is then copied out of the buffer.
		MetadataBuffer mb = Drive.DriveApi.query(client, q).await().getMetadataBuffer();
		List<Metadata> found = new ArrayList<Metadata>();
		for (int i = 0; i < mb.getCount(); i++)
			found.add(mb.get(i));
		return found;
	}

	private String driveContents(DriveId id) throws Exception {
		GoogleDriveHandler handler = new GoogleDriveHandler();
		handler.setGoogleDriveClient(new GoogleApiClient.Builder(activity).build());
		// The handler takes the id in its encoded string form.
		GoogleDriveHandler.InputStreamAndObj in = handler.getInputStream(id.encodeToString());
		String text = new String(in.inp_stream_.readAllBytes(), StandardCharsets.UTF_8);
		// The read is closed, so it leaves nothing open on the drive.
		handler.closeInputStreamAndObj(in);
		return text;
	}

	/** Drawer row 0, then the picker's answer: the drive file titled so. */
	private void openFromCloud(String title) throws Exception {
		ListView drawer = (ListView) activity.findViewById(R.id.sheet_graph_note_list_drawer);
		// Drawer row 0 opens a file from the cloud and starts the open-file picker with request
		// code 6.
		drawer.performItemClick(null, 0, 0);
		waitForPicker(6);
		// The result the picker would give is the first drive file with that title; if no file has
		// the title, get(0) throws.
		Intent result = new Intent().putExtra("response_drive_id", driveFiles(title).get(0).getDriveId());
		shadowOf(activity).callOnActivityResult(6, Activity.RESULT_OK, result);
	}

	private static List<String> sheets(Dendrogram graph) {
		List<String> out = new ArrayList<String>();
		// Roots come back as plain objects and are cast to SheetNode.
		for (Object root : graph.getRoots())
			collect((SheetNode) root, out);
		return out;
	}

	private static void collect(SheetNode sheet, List<String> out) {
		// Each entry joins the name and the parameter string, walked root first and then children
		// in link order. Two graphs therefore compare equal only when both the sheets' fields and
		// their order agree.
		out.add(sheet.getName() + "|" + sheet.toParamString());
		for (Object link : sheet.getChildren())
			if (((Link) link).to != null)
				collect(((Link) link).to, out);
	}

	/** The shown graph's drawer row, its dropdown, then "sync". */
	private void syncFromDropdown() {
		ShadowToast.reset();
		ListView drawer = (ListView) activity.findViewById(R.id.sheet_graph_note_list_drawer);
		// Graph rows follow three fixed drawer rows, so the graph at index 0 of sheet_graph_ids_
		// sits at row 3. An id that is not listed gives indexOf -1, and that lands on row 2, which
		// is a fixed row.
		int row = activity.sheet_graph_ids_.indexOf(graph().getTimestamp()) + 3;
		// The row's view is built straight from the adapter, so its dropdown button can be clicked
		// without laying out the list.
		drawer.getAdapter().getView(row, null, drawer)
				.findViewById(R.id.note_list_view__item__dropdown_menu_button).performClick();
		// Item 0 of the row's dropdown is sync.
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
	}

	/** The root (-1) or a child of the root. */
	private SheetNode sheet(int slot) {
		SheetNode root = (SheetNode) graph().getRoots().get(0);
		// slot indexes the root's child links; a link's target may be null, so this can return
		// null.
		return slot < 0 ? root : ((Link) root.getChildren().get(slot)).to;
	}

	/** A new graph named "trip" with a titled root, synced: it now has a drive file. */
	private void syncNewGraph() throws Exception {
		start();
		renameGraph("trip");
		renameSheet(sheet(-1), "packing list");
		syncFromMenu(true);
		waitForToast(R.string.on_success_commit_msg);
	}

	/** The root's picture, null while it has none. */
	private ImagePiece picture() {
		// A sheet's pieces are among its links; the first ImagePiece found is returned.
		for (Object link : sheet(-1).getLinks())
			if (link instanceof ImagePiece)
				return (ImagePiece) link;
		return null;
	}

	/** A picture file as the gallery returns it, put on the root; waits until its cache is stored. */
	private ImagePiece addPicture(File png) throws Exception {
		// Writes a blank 40 by 60 RGB picture as a PNG; its length is whatever the encoder yields.
		ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", png);
		// Request code 7, with the file's uri as data, is how the gallery's answer reaches the
		// activity.
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The piece can appear before its cache path is set, so the wait covers both; otherwise
		// callers could read a null path.
		waitFor(() -> picture() != null && picture().getCachePath() != null);
		return picture();
	}

	@Test
	public void newGraphSyncedCreatesADriveFileHoldingItAndItsTitleFollowsARename() throws Exception {
		syncNewGraph();
		List<Metadata> files = driveFiles("trip");
		assertEquals(1, files.size());
		assertEquals("application/vnd.fensanor_mg3", files.get(0).getMimeType());
		String contents = driveContents(files.get(0).getDriveId());
		assertTrue(contents, contents.contains("packing list"));
		// the web viewer intro follows the sync
		assertEquals(activity.getString(R.string.web_viewer_intro_dialog__title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		renameGraph("journey");
		// Only the rename happens here, with no menu sync; the wait lets the drive title follow
		// after the dialog closes.
		waitFor(() -> driveFiles("journey").size() == 1);
		// The same resource id shows that the existing file was renamed, not replaced by a new
		// one.
		assertEquals(files.get(0).getDriveId().getResourceId(), driveFiles("journey").get(0).getDriveId().getResourceId());
	}

	@Test
	public void settingAndClearingTheChangedFlagLeavesNoCursorOpen() throws Exception {
		// the cursors that the finalizer finds still open, as StrictMode reports them
		List<String> leaked = new ArrayList<String>();
		// Only leaked SQLite objects are reported; the listener runs on whichever thread reports,
		// so the list is locked.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.penaltyListener(Runnable::run, v -> {
					synchronized (leaked) {
						leaked.add(v.getMessage());
					}
				}).build());
		try {
			// renames set the changed flag, the commit clears it
			syncNewGraph();
			// Several rounds of gc and finalization give unclosed cursors' finalizers a chance to
			// run and report, since a single round may not collect them.
			for (int i = 0; i < 3; i++) {
				System.gc();
				System.runFinalization();
			}
		} finally {
			// Set back to LAX, so later tests do not report into this list.
			StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		}
		synchronized (leaked) {
			// Only a leak of the query on the cloud link table fails the test; other reported
			// leaks do not.
			assertFalse(leaked.toString(), leaked.toString().contains("SELECT flags, cloud_graph_id FROM local_cloud_graph_link"));
		}
	}

	@Test
	public void aNewGraphWithTheCloudFileBoxCheckedGetsADriveFile() throws Exception {
		start();
		// With the box checked, the new graph asks for a drive file, so the create-file picker
		// follows.
		newGraph("plans", true);
		answerCreateFilePicker();
		waitForToast(R.string.on_success_commit_msg);
		assertEquals(1, driveFiles("plans").size());
	}

	@Test
	public void aLostCloudFileIsUnlinkedAndTheGraphCommittedToANewOne() throws Exception {
		syncNewGraph();
		String lostId = driveFiles("trip").get(0).getDriveId().getResourceId();
		// Deleting the file's properties entry in the folder makes the drive lose the file while
		// the app still holds its id.
		assertTrue(new File(drive.getRoot(), lostId + ".properties").delete());

		// The graph is still linked, so no picker is expected yet.
		syncFromMenu(false);
		String lost = activity.getString(R.string.on_lost_cloud_data_dlg__title);
		waitFor(() -> lost.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// The positive button of the lost-file dialog agrees to unlink, and the create-file picker
		// follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		DriveId created = answerCreateFilePicker();
		waitForToast(R.string.on_success_commit_msg);
		// The commit went to a new file rather than reviving the lost one.
		assertNotEquals(lostId, created.getResourceId());
		assertTrue(driveContents(created).contains("packing list"));
	}

	@Test
	public void secondInstallOpensItFromTheCloudWithTheSameSheets() throws Exception {
		syncNewGraph();
		// Taken before uninstalling, so the checkout can be compared sheet by sheet.
		List<String> sheets = sheets(graph());
		// null: the database is dropped and nothing is kept.
		uninstall(null);

		start();
		openFromCloud("trip");
		waitForToast(R.string.on_success_checkout_msg);
		// The checkout toast can come before the graph is shown; waiting for the label keeps the
		// comparison off the previous graph.
		waitFor(() -> graph() != null && "trip".equals(graph().getLabel()));
		assertEquals(sheets, sheets(graph()));
		assertEquals("trip", activity.getActionBar().getTitle());
	}

	@Test
	public void changesOnBothSidesRaiseTheConflictDialogAndTakeCloudChecksTheCloudCopyOut() throws Exception {
		syncNewGraph();
		// Kept in the cache dir, outside the database path, so deleteDatabase in uninstall does
		// not touch it.
		File kept = new File(RuntimeEnvironment.getApplication().getCacheDir(), "first-install.db");
		uninstall(kept);

		// the other install changes a sheet and syncs it
		start();
		openFromCloud("trip");
		waitFor(() -> graph() != null && "trip".equals(graph().getLabel()));
		renameSheet(sheet(-1), "packing list, done");
		// This graph is already linked, so the dropdown sync needs no picker.
		syncFromDropdown();
		waitForToast(R.string.on_success_commit_msg);
		List<String> cloud = sheets(graph());
		uninstall(null);

		// back on the first install, with a change of its own
		Files.move(kept.toPath(), RuntimeEnvironment.getApplication().getDatabasePath("mg.db").toPath());
		start();
		// A local change as well, so the sync finds changes on both sides.
		renameSheet(sheet(0), "tickets");
		syncAndTakeTheCloudCopy();
		// Taking the cloud copy replaces the local rename with the other install's sheets.
		waitFor(() -> graph() != null && sheets(graph()).equals(cloud));
	}

	@Test
	public void aPictureReachesASecondInstallWithItsOwnBytesAndSize() throws Exception {
		start();
		renameGraph("trip");
		File png = new File(activity.getCacheDir(), "shot.png");
		addPicture(png);
		byte[] bytes = Files.readAllBytes(png.toPath());
		// The length must not be a multiple of
		// GraphSheetDataBlock.RefDataBase64EncodeBytesPerLine_, so the bytes do not split evenly
		// into lines of that size.
		assertTrue(bytes.length % GraphSheetDataBlock.RefDataBase64EncodeBytesPerLine_ != 0);
		syncFromMenu(true);
		waitForToast(R.string.on_success_commit_msg);
		uninstall(null);

		start();
		openFromCloud("trip");
		waitForToast(R.string.on_success_checkout_msg);
		waitFor(() -> graph() != null && "trip".equals(graph().getLabel()));
		String cachePath = picture().getCachePath();
		// Cache paths are relative to the files dir.
		assertArrayEquals(bytes, Files.readAllBytes(new File(activity.getFilesDir(), cachePath).toPath()));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("mg.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// The size stored for this cache path must equal the original file's byte count.
		Cursor c = db.rawQuery("select size from image_data_cache where cache_path = ?", new String[] { cachePath });
		assertTrue(c.moveToFirst());
		assertEquals(bytes.length, c.getLong(0));
		c.close();
		db.close();
	}

	@Test
	public void commitsThatCannotBeWrittenFailAndLeaveTheDriveFileAsItWas() throws Exception {
		start();
		renameGraph("trip");
		ImagePiece picture = addPicture(new File(activity.getCacheDir(), "shot.png"));
		// the picture's cached copy is gone
		assertTrue(new File(activity.getFilesDir(), picture.getCachePath()).delete());
		syncFromMenu(true);
		// With the cached copy missing, the commit fails.
		waitForToast(R.string.on_failed_commit_msg);
		DriveId file = driveFiles("trip").get(0).getDriveId();
		// The file the picker created holds nothing after the failed commit.
		assertEquals("", driveContents(file));

		// a graph row with no root sheets, as a first checkout makes it, linked to that file
		DbWriter writer = activity.sheet_graph_db_writer_;
		// The returned value is the new graph row's id, which is passed to syncWithCloud.
		long empty = writer.insertDriveGraph(-1, file.encodeToString(), false);
		ShadowToast.reset();
		// A graph row with no root sheets must fail to commit too, and it leaves the file
		// untouched.
		writer.syncWithCloud(empty, 1);
		waitForToast(R.string.on_failed_commit_msg);
		assertEquals("", driveContents(file));
		// both commits gave their contents back: none is left open on the drive
		assertEquals(0, drive.getRoot().list((dir, name) -> name.endsWith(".tmp")).length);
	}

	/** A sync that finds changes on both sides: the conflict dialog's "take cloud" checks the cloud copy out. */
	private void syncAndTakeTheCloudCopy() throws Exception {
		syncFromMenu(false);
		String conflict = activity.getString(R.string.on_conflict_cloud_data_dlg__title);
		waitFor(() -> conflict.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the conflict dialog's choices is take cloud; the positive button confirms the
		// choice.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.on_success_checkout_msg);
	}

	/** Drawer row 1, the dialog's title and its cloud-file box: the new graph is opened. */
	private void newGraph(String title, boolean cloudFile) throws Exception {
		((ListView) activity.findViewById(R.id.sheet_graph_note_list_drawer)).performItemClick(null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.create_new_mg_sheet_graph_dialog__title_edittext)).setText(title);
		((CheckBox) dialog.findViewById(R.id.create_new_mg_sheet_graph_dialog__create_gdrive_file_checkbox)).setChecked(cloudFile);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The new graph opens after the dialog closes, so this waits for its label.
		waitFor(() -> graph() != null && title.equals(graph().getLabel()));
	}

	/** The graph's drawer row: the graph is opened. */
	private void openGraph(long graphId) throws Exception {
		// Uses the same offset of three fixed drawer rows as syncFromDropdown.
		int row = activity.sheet_graph_ids_.indexOf(graphId) + 3;
		((ListView) activity.findViewById(R.id.sheet_graph_note_list_drawer)).performItemClick(null, row, row);
		// Also waits for root sheets, so the caller does not act on a graph whose sheets are not
		// there yet.
		waitFor(() -> graph() != null && graph().getTimestamp() == graphId && !graph().getRoots().isEmpty());
	}

	/** A text piece on the sheet, stored as the text editor leaves it. */
	private TextItem putText(SheetNode sheet, String text) {
		TextItem item = new TextItem(text, new Point(1, 0.5), TextStyle.defaults());
		sheet.addLink(item);
		// The graph's timestamp serves as its id here, the same id that openGraph compares.
		activity.sheet_graph_db_writer_.store(item, sheet, graph().getTimestamp());
		return item;
	}

	/**
	 * Paste mode's discard of the root's piece and the close button of the sheet below the root
	 * (the last sheet and piece that the sync numbered), then the app is left and resumed, which
	 * stores the graph.
	 */
	private void deleteLastSheetAndPiece(TextItem piece) {
		// The sheet drops the piece in memory, and the writer then discards its stored copy.
		sheet(-1).removeLink(piece, true);
		activity.sheet_graph_db_writer_.discardPiece(piece, graph().getTimestamp());
		// sheet(1) is the root's second child link, the sheet below the root.
		graph().resolveMatch(sheet(1), SheetNode.flagNone);
		graph().notifyModel();
		// Pausing and resuming makes the activity store the graph.
		controller.pause().resume();
	}

	/** Insert mode's stub below the root gets a new sheet, with a text piece on it; both stored. */
	private void addSheetBelowRoot(String text) {
		SheetNode added = graph().getModel().createSheetForInsert(new LayoutSlot(sheet(-1), 0, 0, 0, 0, 1, null), graph());
		graph().notifyModel();
		putText(added, text);
		// Pausing and resuming stores the graph with its new sheet.
		controller.pause().resume();
	}

	/**
	 * "trip" synced with a piece on its root, its last numbered sheet and piece then deleted; then
	 * "plans" likewise. Each now keeps its highest cloud numbers reserved. Returns trip's id.
	 */
	private long twoGraphsWithTheirLastSheetAndPieceDeleted() throws Exception {
		start();
		renameGraph("trip");
		renameSheet(sheet(-1), "packing list");
		TextItem milk = putText(sheet(-1), "milk");
		syncFromMenu(true);
		waitForToast(R.string.on_success_commit_msg);
		// Trip's id, kept so that trip can be reopened after plans is shown.
		long trip = graph().getTimestamp();
		deleteLastSheetAndPiece(milk);

		// The box is unchecked, so the menu sync below starts the create-file picker.
		newGraph("plans", false);
		TextItem eggs = putText(sheet(-1), "eggs");
		syncFromMenu(true);
		waitForToast(R.string.on_success_commit_msg);
		deleteLastSheetAndPiece(eggs);
		return trip;
	}

	/**
	 * A sheet and piece added to trip and synced take numbers past those deleted: sheet 4 below
	 * the root, piece 2.
	 */
	private void assertTripNumbersNewSheetAndPiecePastTheDeleted(long trip) throws Exception {
		openGraph(trip);
		addSheetBelowRoot("tea");
		syncFromMenu(false);
		waitForToast(R.string.on_success_commit_msg);
		String contents = driveContents(driveFiles("trip").get(0).getDriveId());
		// The root keeps right child 2, while the new sheet below it is numbered 4 and the new
		// text piece 2, past the deleted sheet and piece that stay reserved.
		assertTrue(contents, contents.contains("\"title\":\"packing list\",\"right_child_sheet_id\":2,\"bottom_child_sheet_id\":4,"));
		assertTrue(contents, contents.contains("{\"id\":2,\"type\":\"text\""));
	}

	@Test
	public void aSheetAndPieceNumberedInOneGraphLeaveTheNumbersAnotherGraphReserved() throws Exception {
		long trip = twoGraphsWithTheirLastSheetAndPieceDeleted();
		// This sheet goes into plans, the graph now shown; trip must still skip its own reserved
		// numbers afterwards.
		addSheetBelowRoot("bread");
		syncFromMenu(false);
		waitForToast(R.string.on_success_commit_msg);
		assertTripNumbersNewSheetAndPiecePastTheDeleted(trip);
	}

	@Test
	public void aCheckoutLinkingASheetAndPieceInOneGraphLeavesTheNumbersAnotherGraphReserved() throws Exception {
		long trip = twoGraphsWithTheirLastSheetAndPieceDeleted();
		// another install syncs plans: the drive file keeps the deleted sheet and piece
		DriveId plans = driveFiles("plans").get(0).getDriveId();
		String contents = driveContents(plans);
		GoogleDriveHandler handler = new GoogleDriveHandler();
		handler.setGoogleDriveClient(new GoogleApiClient.Builder(activity).build());
		GoogleDriveHandler.OutputStreamAndObj out = handler.getOutputStream(plans.encodeToString());
		out.outp_stream_.write(contents.getBytes(StandardCharsets.UTF_8));
		// Writing the same contents back changes the drive file as another install's sync would,
		// and the file still holds the deleted sheet and piece.
		handler.closeOutputStreamAndObj(out, false);

		// Local deletions and the cloud change conflict; taking the cloud copy brings the deleted
		// sheet and piece back into plans.
		syncAndTakeTheCloudCopy();
		// Waits until the checkout has restored the sheet below the root and the root's one piece.
		waitFor(() -> graph() != null && sheet(1) != null && sheet(-1).getLinks().size() == 1);
		assertTripNumbersNewSheetAndPiecePastTheDeleted(trip);
	}
}
