/*
 * Keeps the editor's sheet graphs, their sheets, pieces, image cache counts and cloud links in one
 * SQLite database. Editor calls never write themselves: they only build DbWriterOps and put them
 * in opQueue. The package-private writers (insertSheet, updateGraph, applyImageCacheOp and the
 * rest) do the SQL for those ops. Lookups query the static db at once. waitIdle joins the two
 * sides: loading, deleting and cloud sync first block on this writer's monitor until the queue is
 * empty, so they see the editor's latest edits. open must run before any call touches db, and
 * close lets the loop drain before the database shuts.
 */
package co.fensanor.mg.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import co.fensanor.mg.data.exchange.CloudLocalGraphLinkTable;
import co.fensanor.mg.data.exchange.CloudLocalPieceLinkTable;
import co.fensanor.mg.data.exchange.CloudLocalSheetLinkTable;
import co.fensanor.mg.data.exchange.GoogleDriveHandler;
import co.fensanor.mg.data.exchange.GraphSheetDataBlock;
import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.Link;
import co.fensanor.mg.layout.SheetLayouter;
import co.fensanor.mg.layout.SheetNode;
import co.fensanor.mg.shapes.ImagePiece;
import co.fensanor.mg.shapes.Layer;
import co.fensanor.mg.shapes.TextItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stores sheet graphs in mg.db. Edits are queued as DbWriterOps and applied in queue order by a
 * DbWriterLoop on its own thread; reads and the synchronous calls run on the caller's thread, the
 * ones that must see every queued edit after waiting until the queue is idle. Row ids are the
 * timestamps of the Dendrogram, SheetNode and Layer objects (-1 until stored). The image of an
 * image piece is copied into the app's private files and counted in image_data_cache, so pieces
 * that share a cache file keep it until the last of them is gone.
 */
public class DbWriter {

	/**
	 * Shared by every instance and by the static helpers such as lookupImageCacheId, which take no
	 * database argument. open sets it; close clears it only while it still holds the database this
	 * writer opened.
	 */
	static SQLiteDatabase db;

	public GoogleDriveHandler driveHandler;

	/**
	 * Unbounded, so enqueue never blocks the calling thread. Ops come out in the order they were
	 * added.
	 */
	final BlockingQueue<DbWriterOp> opQueue = new LinkedBlockingQueue<DbWriterOp>();
	// Guarded by this writer's monitor: cleared by enqueue, set by the loop once the queue is empty.
	boolean idle = true;

	private final Context context;
	private final StorageListener listener;
	private DatabaseHelper helper;
	/**
	 * The database this writer opened. close compares it with the static db so that a db set by
	 * another writer's open is left in place.
	 */
	private SQLiteDatabase ownDb;
	/**
	 * Null once close has started; waitIdle and close use it to tell whether a running loop can
	 * still empty the queue.
	 */
	private Thread loopThread;

	public DbWriter(Context context, GoogleDriveHandler driveHandler, StorageListener listener) {
		this.context = context;
		this.driveHandler = driveHandler;
		this.listener = listener;
	}

	////// open / close and the queue

	/**
	 * Opens the database and starts the loop thread; a second call only finds both running.
	 */
	public synchronized void open() {
		// The helper is kept across calls, so a repeated open asks the same helper for its
		// writable database again.
		if (helper == null)
			helper = new DatabaseHelper(context);
		db = ownDb = helper.getWritableDatabase();
		// A loop that has ended, for instance after a close, is replaced by a new thread on the
		// same queue.
		if (loopThread == null || !loopThread.isAlive()) {
			loopThread = new Thread(new DbWriterLoop(this), "DbWriterLoop");
			loopThread.start();
		}
	}

	/**
	 * Queues the stop code after the pending ops, waits for the loop to apply them and end, then
	 * closes the database.
	 */
	public void close() {
		Thread thread;
		// The thread is taken and cleared in one locked step, so a second close finds null and
		// queues no second stop code; waiters in waitIdle also stop waiting once it is null.
		synchronized (this) {
			thread = loopThread;
			loopThread = null;
		}
		if (thread != null && thread.isAlive()) {
			enqueue(new DbWriterOp(0xFFFFFF, null, null));
			try {
				// No timeout: close blocks for as long as the pending ops take to apply.
				thread.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and close goes on to clear the queue and close
				// the database while the loop may still be running.
				Thread.currentThread().interrupt();
			}
		}
		synchronized (this) {
			// Ops still queued after an interrupted join are dropped. idle is set and every waiter
			// woken, so no caller stays blocked in waitIdle on a loop that is gone.
			opQueue.clear();
			idle = true;
			notifyAll();
			if (helper != null) {
				// The static db is nulled only if it still points at this writer's database, so
				// another writer's open is not undone.
				if (db == ownDb)
					db = null;
				helper.close();
				helper = null;
			}
		}
	}

	private void enqueue(DbWriterOp op) {
		// idle is cleared in the same locked step as the add, so a waitIdle holding the monitor
		// never sees a queued op while idle is still true.
		synchronized (this) {
			opQueue.add(op);
			idle = false;
		}
	}

	/**
	 * Returns once every op queued so far has been applied. The loop thread itself and a stopped
	 * loop do not wait.
	 */
	synchronized void waitIdle() {
		// wait releases the monitor, and every wake-up rechecks all the conditions. The
		// loop-thread check stops an op that calls a waiting method from waiting on its own thread
		// forever.
		while (!idle && loopThread != null && loopThread.isAlive()
				&& Thread.currentThread() != loopThread) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// Returning on interrupt means the queue may not be idle yet, so the caller can
				// read rows the loop has not written.
				return;
			}
		}
	}

	private static String[] args(long id) {
		return new String[] { Long.toString(id) };
	}

	////// graphs (activity)

	/**
	 * _id and title of every graph row, most recently written first. Placeholder rows of a first
	 * cloud checkout have a null title.
	 */
	public Cursor listSheetGraphs() {
		// last_updated_timestamp is stored as a string of milliseconds (graphValues), which sorts
		// like the number while the digit count stays the same; _id DESC breaks ties.
		return db.query("graph", new String[] { "_id", "title" }, null, null, null, null,
				"last_updated_timestamp DESC, _id DESC");
	}

	public boolean hasSheetGraph(long graphId) {
		// Reads directly, without waiting for the queue.
		Cursor c = db.query("graph", new String[] { "_id" }, "_id = ?", args(graphId), null, null, null);
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	public String getSheetGraphTitle(long graphId) {
		Cursor c = db.query("graph", new String[] { "title" }, "_id = ?", args(graphId), null, null, null);
		// null both for a missing row and for a placeholder's NULL title; hasSheetGraph tells
		// these apart, as revertCheckout does.
		String title = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return title;
	}

	/**
	 * Writes the graph with its sheets and pieces at once and returns its id (also set as its
	 * timestamp), or -1.
	 */
	public long insertSheetGraph(Dendrogram graph) {
		// Runs on the caller's thread rather than through the queue, so the id is ready on return;
		// it does not wait for ops already queued.
		return insertGraph(graph);
	}

	/**
	 * Queues the deletion of the sheets and pieces the editor took out of the graph, then the
	 * write of the graph with its view status (position and zoom).
	 */
	public void updateSheetGraph(Dendrogram graph, String viewStatus) {
		// The deletion ops are queued ahead of op 2, so the loop applies them before the graph
		// write.
		Long graphId = Long.valueOf(graph.getTimestamp());
		for (Object piece : graph.getDroppedPieces())
			enqueue(new DbWriterOp(17, piece, null, graphId));
		// The lists are cleared as soon as their ops are queued, so a later call does not queue
		// the same deletions again.
		graph.getDroppedPieces().clear();
		for (Object o : graph.getDetached()) {
			SheetNode sheet = (SheetNode) o;
			// A detached sheet's pieces are queued before the sheet's own op 16.
			for (Object piece : sheet.getLinks())
				enqueue(new DbWriterOp(17, piece, sheet, graphId));
			enqueue(new DbWriterOp(16, sheet, graphId));
		}
		graph.getDetached().clear();
		// viewStatus travels with op 2. updateGraph stores it only when non-null and otherwise
		// keeps the previous saved_status.
		enqueue(new DbWriterOp(2, graph, viewStatus));
	}

	/**
	 * Renames the graph; a linked cloud file takes the new title too, off the UI thread, when a
	 * drive client is set.
	 */
	public void setTitle(long graphId, final String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		// Written directly on the caller's thread, not through the queue.
		db.update("graph", values, "_id = ?", args(graphId));
		// Marking the link changed lets the next state-0 sync in runCloudSync count this rename as
		// a local change.
		CloudLocalGraphLinkTable.setChangedFlag(db, graphId);
		final String ref = CloudLocalGraphLinkTable.getGraphCloudRefIdFromLocalGraphID(db, graphId);
		// ref is null when the graph has no cloud link; then only the local row changes.
		if (ref != null && driveHandler.hasGoogleDriveClient()) {
			// The cloud rename runs on its own thread, and its outcome is not reported to anyone.
			new Thread(new Runnable() {
				@Override
				public void run() {
					driveHandler.changeTitle(ref, title);
				}
			}, "CloudTitle").start();
		}
	}

	/**
	 * The view status stored with the graph by updateSheetGraph (saved_status), which the view
	 * takes back beside the loaded graph; null when none was stored.
	 */
	public String getViewStatus(long graphId) {
		Cursor c = db.query("graph", new String[] { "saved_status" }, "_id = ?", args(graphId), null, null, null);
		String status = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return status;
	}

	/**
	 * Waits until the queue is idle, then builds the graph back from its rows. Returns null when
	 * there is no such graph. A piece that cannot be read back is left out.
	 */
	public Dendrogram loadSheetGraph(long graphId) {
		// Without this wait, a graph still being written by queued ops could be read half old and
		// half new.
		waitIdle();
		Cursor c = db.query("graph", new String[] { "title", "style_param", "root_sheet_id_list" },
				"_id = ?", args(graphId), null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		Dendrogram graph = new Dendrogram(c.getString(0), new SheetLayouter(), c.getString(1), true);
		String rootList = c.getString(2);
		c.close();
		// The graph's row id becomes its timestamp, so the next updateGraph rewrites this row
		// instead of inserting another.
		graph.setTimestamp(graphId);
		if (rootList != null) {
			// root_sheet_id_list is the comma-joined list built by storeSheets. For example,
			// "12,40" loads sheets 12 and 40 as roots in that order. A root whose row is missing
			// is skipped.
			for (String id : rootList.split(",")) {
				SheetNode root = loadSheet(graph, Long.parseLong(id));
				if (root != null)
					graph.linkChild(root, null, 0);
			}
		}
		return graph;
	}

	private SheetNode loadSheet(Dendrogram graph, long sheetId) {
		Cursor c = db.query("sheet", new String[] { "title", "right_child_sheet_id", "bottom_child_sheet_id",
				"layout_param", "tag" }, "_id = ?", args(sheetId), null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		SheetNode sheet = new SheetNode(c.getString(3), c.getString(4), c.getString(0), graph.getModel());
		long rightId = c.getLong(1);
		long bottomId = c.getLong(2);
		c.close();
		// Two empty slots are made first, matching childId's slot 0 (right) and slot 1 (bottom)
		// that the linkChild calls below fill.
		sheet.addChild(null);
		sheet.addChild(null);
		sheet.setTimestamp(sheetId);

		Cursor p = db.query("piece", new String[] { "_id", "type", "layout_param", "cut_path", "data_0", "data_1" },
				"owner_sheet_id = ?", args(sheetId), null, null, "_id ASC");
		while (p.moveToNext()) {
			Layer piece = null;
			// Any exception while building one piece is caught, so a broken row drops only that
			// piece. Types other than image and text leave piece null and are skipped too.
			try {
				if ("image".equals(p.getString(1)))
					piece = ImagePiece.load(p.getString(2), p.getString(3), p.getString(4), context);
				else if ("text".equals(p.getString(1)))
					piece = TextItem.parse(p.getString(2), p.getString(3), p.getString(4), p.getString(5));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (piece != null) {
				// The row id becomes the piece's timestamp, so storeSheet later updates this row
				// rather than inserting a copy.
				piece.setTimestamp(p.getLong(0));
				sheet.addLink(piece);
			}
		}
		p.close();

		// slot 0 is the right child, slot 1 the bottom child
		if (rightId >= 0) {
			SheetNode child = loadSheet(graph, rightId);
			if (child != null)
				graph.linkChild(child, sheet, 0);
		}
		if (bottomId >= 0) {
			SheetNode child = loadSheet(graph, bottomId);
			if (child != null)
				graph.linkChild(child, sheet, 1);
		}
		return sheet;
	}

	public void deleteSheetGraph(Dendrogram graph) {
		deleteSheetGraphById(graph.getTimestamp());
	}

	/**
	 * Waits until the queue is idle, then deletes the graph, its sheets and pieces, their cloud
	 * links, and releases the image caches its pieces hold.
	 */
	public void deleteSheetGraphById(long graphId) {
		waitIdle();
		// One transaction covers the whole delete, so a failure partway leaves the graph, its
		// sheets and its links as they were.
		db.beginTransaction();
		try {
			Cursor c = db.query("graph", new String[] { "root_sheet_id_list" }, "_id = ?", args(graphId), null, null, null);
			String rootList = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			// the link walk reads the sheet rows, so it goes first
			unlinkDriveFile(graphId);
			if (rootList != null) {
				// Each root's whole tree of sheets and pieces is deleted before the graph row
				// itself.
				for (String id : rootList.split(","))
					deleteSheetTree(Long.parseLong(id));
			}
			db.delete("graph", "_id = ?", args(graphId));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void deleteSheetTree(long sheetId) {
		Cursor c = db.query("sheet", new String[] { "right_child_sheet_id", "bottom_child_sheet_id" },
				"_id = ?", args(sheetId), null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		// The child ids are read before this row is deleted, because they can no longer be found
		// afterwards; the children are deleted after their parent.
		long rightId = c.getLong(0);
		long bottomId = c.getLong(1);
		c.close();

		Cursor p = db.query("piece", new String[] { "_id", "type" }, "owner_sheet_id = ?", args(sheetId), null, null, null);
		// Each image piece releases its cache reference before its row is deleted, because
		// releaseImageCache finds the cache through the piece's stored data_0.
		while (p.moveToNext()) {
			if ("image".equals(p.getString(1)))
				releaseImageCache(p.getLong(0));
		}
		p.close();
		db.delete("piece", "owner_sheet_id = ?", args(sheetId));
		db.delete("sheet", "_id = ?", args(sheetId));

		if (rightId >= 0)
			deleteSheetTree(rightId);
		if (bottomId >= 0)
			deleteSheetTree(bottomId);
	}

	////// editor

	public void store(Layer piece, SheetNode sheet, long graphId) {
		// Only queued as op 1 with the piece, its sheet and the graph id. The row is written later
		// on the loop thread.
		enqueue(new DbWriterOp(1, piece, sheet, Long.valueOf(graphId)));
	}

	public void update(SheetNode sheet, long graphId) {
		// Only queued; the sheet row changes when the loop reaches this op 0.
		enqueue(new DbWriterOp(0, sheet, Long.valueOf(graphId)));
	}

	public void discardPiece(Layer piece, long graphId) {
		// The same op 17 that updateSheetGraph queues for a dropped piece, with no sheet.
		enqueue(new DbWriterOp(17, piece, null, Long.valueOf(graphId)));
	}

	/**
	 * The piece cut or copied from piece is discarded, piece stays in its sheet as the cut left it.
	 */
	public void discardInsertedPiece(Layer piece, SheetNode sheet, long graphId) {
		// Queued with op code 1, the same code store uses.
		enqueue(new DbWriterOp(1, piece, sheet, Long.valueOf(graphId)));
	}

	////// SQL applied by the loop (and by insertSheetGraph)

	private static long childId(SheetNode sheet, int slot) {
		// A slot past the end of the children list, or a link with no target sheet, is stored as
		// -1. loadSheet and deleteSheetTree treat -1 as no child.
		if (slot < sheet.getChildren().size()) {
			Link link = (Link) sheet.getChildren().get(slot);
			if (link.to != null)
				return link.to.getTimestamp();
		}
		return -1;
	}

	private static ContentValues sheetValues(SheetNode sheet) {
		ContentValues values = new ContentValues();
		values.put("title", sheet.getName());
		// The children must already be stored, or their timestamp here is still -1; storeSheet
		// writes children first for this reason.
		values.put("right_child_sheet_id", childId(sheet, 0));
		values.put("bottom_child_sheet_id", childId(sheet, 1));
		values.put("layout_param", sheet.toParamString());
		values.put("tag", sheet.serializeColorTag());
		return values;
	}

	void insertSheet(SheetNode sheet) {
		// On success the row id becomes the sheet's timestamp. On failure it stays -1, and the
		// next storeSheet tries an insert again.
		long id = db.insert("sheet", null, sheetValues(sheet));
		if (id != -1)
			sheet.setTimestamp(id);
	}

	void updateSheet(SheetNode sheet) {
		// Matched by the sheet's timestamp, so a sheet never inserted (timestamp -1) updates no
		// row.
		db.update("sheet", sheetValues(sheet), "_id = ?", args(sheet.getTimestamp()));
	}

	private static ContentValues pieceValues(Layer piece, SheetNode sheet) {
		// Only the first two data strings are stored; a missing one becomes NULL and any beyond
		// the second are not kept.
		String[] tags = piece.toDataStrings();
		ContentValues values = new ContentValues();
		values.put("type", piece.getName());
		// The owner's timestamp must already be its row id, which is why storeSheet writes the
		// sheet before its pieces.
		values.put("owner_sheet_id", sheet.getTimestamp());
		values.put("layout_param", piece.toParamString());
		values.put("cut_path", piece.toStrokeString());
		values.put("data_0", tags.length > 0 ? tags[0] : null);
		values.put("data_1", tags.length > 1 ? tags[1] : null);
		return values;
	}

	void insertPiece(Layer piece, SheetNode sheet) {
		long id = db.insert("piece", null, pieceValues(piece, sheet));
		if (id != -1)
			piece.setTimestamp(id);
	}

	void updatePiece(Layer piece, SheetNode sheet) {
		db.update("piece", pieceValues(piece, sheet), "_id = ?", args(piece.getTimestamp()));
	}

	/**
	 * Writes every sheet and piece reachable from the roots (children before their parent, so the
	 * child ids are known) and returns the root id list.
	 */
	private String storeSheets(Dendrogram graph) {
		String rootList = null;
		// toArray takes a copy, so the walk runs over a fixed list of roots.
		for (Object o : graph.getRoots().toArray()) {
			SheetNode root = (SheetNode) o;
			storeSheet(root);
			// For example, roots stored as 12 and 40 give "12,40". No roots give null, which
			// loadSheetGraph reads as a graph with no sheets.
			rootList = (rootList == null ? "" : rootList + ",") + root.getTimestamp();
		}
		return rootList;
	}

	private void storeSheet(SheetNode sheet) {
		// Children come first, because sheetValues needs their ids and a new child has none until
		// it is inserted.
		for (Object o : sheet.getChildren().toArray()) {
			if (((Link) o).to != null)
				storeSheet(((Link) o).to);
		}
		if (sheet.getTimestamp() == -1)
			insertSheet(sheet);
		else
			updateSheet(sheet);
		// Pieces come after the sheet's own row, so pieceValues can give them the sheet's id.
		for (Object o : sheet.getLinks().toArray()) {
			Layer piece = (Layer) o;
			if (piece.getTimestamp() == -1) {
				insertPiece(piece, sheet);
				// A new image piece takes its cache reference only once its row exists, because
				// applyImageCacheOp rewrites that row's data_0. Pieces that are only updated take
				// no further reference.
				if (piece.getName().compareTo("image") == 0)
					applyImageCacheOp(0, (ImagePiece) piece);
			} else {
				updatePiece(piece, sheet);
			}
		}
	}

	private static ContentValues graphValues(Dendrogram graph, String rootList) {
		ContentValues values = new ContentValues();
		values.put("title", graph.getLabel());
		values.put("layout_sys_param", graph.getName());
		values.put("style_param", graph.formatLabels());
		values.put("root_sheet_id_list", rootList);
		// Every graph write stamps the current time, which is the order listSheetGraphs uses.
		values.put("last_updated_timestamp", Long.toString(System.currentTimeMillis()));
		return values;
	}

	long insertGraph(Dendrogram graph) {
		// The sheets, pieces, cache rows and graph row commit together or not at all.
		db.beginTransaction();
		try {
			// storeSheets runs first, so the root id list is known when the graph row is inserted.
			long id = db.insert("graph", null, graphValues(graph, storeSheets(graph)));
			if (id != -1)
				graph.setTimestamp(id);
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	void updateGraph(Dendrogram graph, String viewStatus) {
		db.beginTransaction();
		try {
			ContentValues values = graphValues(graph, storeSheets(graph));
			if (viewStatus != null)
				values.put("saved_status", viewStatus);
			db.update("graph", values, "_id = ?", args(graph.getTimestamp()));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	////// image cache

	/**
	 * 0: the stored piece takes a reference: to the cache its cache path names, or else to a new
	 * cache holding a copy of its image file. 16: the piece's reference is released.
	 */
	void applyImageCacheOp(int op, ImagePiece piece) {
		// The lookup uses the piece's current cache path. A piece copied from another already
		// names that cache, so it only adds one to its count.
		long cacheId = lookupImageCacheId(piece.getCachePath());
		if (op == 16) {
			if (cacheId != -1)
				releaseCache(cacheId);
			return;
		}
		if (cacheId != -1) {
			retainImageCache(cacheId, piece.getTimestamp());
			return;
		}

		// No cache matched. A new row is made first (count 1), because the file name contains its
		// id.
		String original = piece.getFilePath();
		cacheId = createImageCache(original, -1);
		// -1 means the insert failed; the piece then keeps its uncached path and no file is
		// copied.
		if (cacheId == -1)
			return;
		String cacheName = getCacheFileName(db, cacheId);
		long size;
		try {
			size = copyToFile(original, cacheName);
		} catch (IOException e) {
			// A failed copy removes the new row, so no count stays behind for a file that was
			// never written.
			e.printStackTrace();
			removeImageCache(cacheId);
			return;
		}
		// Stores the final byte count. Cloud key -1 means the image has no cloud copy yet.
		saveImageCache(cacheId, cacheName, original, size, System.currentTimeMillis(), -1);
		// data_0 is rewritten so that it names the cache file; loadSheet and releaseImageCache
		// read the cache path from there.
		piece.setCachePath(cacheName);
		ContentValues values = new ContentValues();
		values.put("data_0", piece.toDataStrings()[0]);
		db.update("piece", values, "_id = ?", args(piece.getTimestamp()));
	}

	private long copyToFile(String source, String fileName) throws IOException {
		InputStream in = source.startsWith("content://")
				? context.getContentResolver().openInputStream(Uri.parse(source))
				: new FileInputStream(source);
		// A null stream from the resolver becomes an IOException, so the caller's cleanup runs.
		if (in == null)
			throw new IOException("cannot open " + source);
		long size = 0;
		try {
			// MODE_PRIVATE replaces any existing file of that name in the app's private files.
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					// size counts the bytes copied: two full buffers and then 100 bytes give
					// 16484.
					size += n;
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return size;
	}

	void retainImageCache(Long cacheId, Long pieceId) {
		// Raises the count in a single SQL statement, without reading it first.
		db.execSQL("update image_data_cache set ref_count = ref_count + 1 where _id = ?", new Object[] { cacheId });
		Log.d("", "image cache " + cacheId + " retained by piece " + pieceId);
	}

	/**
	 * Releases the reference the stored piece holds on the cache its data_0 names.
	 */
	void releaseImageCache(Long pieceId) {
		// The piece's data_0 is parsed for its cache path; a piece with no matching cache row
		// releases nothing.
		long cacheId = lookupImageCacheId(ImagePiece.extractCachePath(getPieceData0(db, pieceId)));
		if (cacheId != -1)
			releaseCache(cacheId);
	}

	/**
	 * Drops one reference; the last one removes the row and the file.
	 */
	private void releaseCache(long cacheId) {
		Cursor c = db.query("image_data_cache", new String[] { "ref_count" }, "_id = ?", args(cacheId), null, null, null);
		// A missing row reads as count 0 and goes on to removeImageCache.
		long refCount = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		// For example, count 3 becomes 2. Count 1 means this was the last reference, so both the
		// row and the file go.
		if (refCount > 1)
			db.execSQL("update image_data_cache set ref_count = ref_count - 1 where _id = ?", new Object[] { cacheId });
		else
			removeImageCache(cacheId);
	}

	/**
	 * A new cache row holding one reference, its file not written yet: cache_path is set to the
	 * name the file gets (buildRefFileName). Returns its id or -1.
	 */
	public long createImageCache(String originalPath, long key) {
		ContentValues values = new ContentValues();
		values.put("size", 0);
		values.put("timestamp", System.currentTimeMillis());
		values.put("original_path", originalPath);
		values.put("cloud_ref_id", key);
		values.put("ref_count", 1);
		// The id is needed for the file name, so the row is inserted first and cache_path is set
		// in a second update.
		long id = db.insert("image_data_cache", null, values);
		if (id == -1)
			return -1;
		values = new ContentValues();
		// Only the last path element of originalPath is used. For "/a/b/x=1.png" and id 7 the name
		// is image_cache_7_x_1.png.
		values.put("cache_path", buildRefFileName(new File(originalPath).getName(), id));
		db.update("image_data_cache", values, "_id = ?", args(id));
		return id;
	}

	public void saveImageCache(long cacheId, String cachePath, String originalPath, long size, long timestamp, long key) {
		ContentValues values = new ContentValues();
		values.put("cache_path", cachePath);
		values.put("original_path", originalPath);
		values.put("size", size);
		values.put("timestamp", timestamp);
		values.put("cloud_ref_id", key);
		// All five columns are overwritten; ref_count is the only one kept.
		db.update("image_data_cache", values, "_id = ?", args(cacheId));
	}

	/**
	 * One more piece uses the cache.
	 */
	public void markImageCacheUsed(long cacheId) {
		// -1 fills the piece-id argument, which retainImageCache only puts in its log line.
		retainImageCache(cacheId, -1L);
	}

	/**
	 * Deletes the cache row and its file.
	 */
	public void removeImageCache(long cacheId) {
		String cachePath = getCacheFileName(db, cacheId);
		// The file is deleted first, while cache_path can still be read from the row.
		if (cachePath != null)
			context.deleteFile(cachePath);
		db.delete("image_data_cache", "_id = ?", args(cacheId));
	}

	/**
	 * A piece using this cache file is gone: releases its reference, so the file is deleted with
	 * the last one. A file no cache row counts is deleted at once.
	 */
	public void deleteCacheFile(String cachePath) {
		if (cachePath == null)
			return;
		long cacheId = lookupImageCacheId(cachePath);
		if (cacheId != -1)
			releaseCache(cacheId);
		else
			context.deleteFile(cachePath);
	}

	/**
	 * The private file name of a cache: its id and the image's file name ('&', '=' and path
	 * separators replaced, as the name goes into a piece's key=value data).
	 */
	public static String buildRefFileName(String name, long cacheId) {
		// For example, "a&b.png" with id 3 gives "image_cache_3_a_b.png".
		return "image_cache_" + cacheId + "_" + name.replaceAll("[&=/\\\\]", "_");
	}

	public static long lookupImageCacheId(String cachePath) {
		// Static and reads the shared db, so it only works after open.
		if (cachePath == null)
			return -1;
		Cursor c = db.query("image_data_cache", new String[] { "_id" }, "cache_path = ?", new String[] { cachePath },
				null, null, null);
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}

	/**
	 * The cache whose image has this file name and this cloud key, or -1.
	 */
	public static long findImageCacheId(SQLiteDatabase db, String name, long key) {
		// Several caches can share a cloud key. The first one whose original file name matches
		// wins, and only the last path element is compared.
		Cursor c = db.query("image_data_cache", new String[] { "_id", "original_path" }, "cloud_ref_id = ?", args(key),
				null, null, null);
		long id = -1;
		while (id == -1 && c.moveToNext()) {
			if (c.getString(1) != null && new File(c.getString(1)).getName().equals(name))
				id = c.getLong(0);
		}
		c.close();
		return id;
	}

	private static Cursor queryCache(SQLiteDatabase db, long cacheId, String column) {
		Cursor c = db.query("image_data_cache", new String[] { column }, "_id = ?", args(cacheId), null, null, null);
		// A missing row and a NULL column both give null, which the two getters below turn into -1
		// and null.
		if (!c.moveToFirst() || c.isNull(0)) {
			c.close();
			return null;
		}
		return c;
	}

	private static long getCacheLong(SQLiteDatabase db, long cacheId, String column) {
		Cursor c = queryCache(db, cacheId, column);
		if (c == null)
			return -1;
		// The cursor is closed here, because queryCache hands it back open on success.
		long value = c.getLong(0);
		c.close();
		return value;
	}

	private static String getCacheString(SQLiteDatabase db, long cacheId, String column) {
		Cursor c = queryCache(db, cacheId, column);
		if (c == null)
			return null;
		String value = c.getString(0);
		c.close();
		return value;
	}

	/**
	 * The cloud key (cloud_ref_id) of the cache, -1 when it has none.
	 */
	public static long getImageCacheKey(SQLiteDatabase db, long cacheId) {
		return getCacheLong(db, cacheId, "cloud_ref_id");
	}

	public static void setImageCacheKey(SQLiteDatabase db, long cacheId, long key) {
		ContentValues values = new ContentValues();
		values.put("cloud_ref_id", key);
		db.update("image_data_cache", values, "_id = ?", args(cacheId));
	}

	/**
	 * A commit stopped partway: the keys it gave these caches refer to nothing in the cloud, so
	 * they are dropped and the next commit makes new ones.
	 */
	public static void clearImageCacheKeys(SQLiteDatabase db, HashSet cacheIds) {
		// Each id is cast to Long, so the set must hold only Long values.
		for (Object id : cacheIds)
			setImageCacheKey(db, (Long) id, -1);
	}

	/**
	 * original_path: the image file the cache was copied from (or its name, for a cache from the
	 * cloud).
	 */
	public static String getImageCacheOriginalPath(SQLiteDatabase db, long cacheId) {
		return getCacheString(db, cacheId, "original_path");
	}

	/**
	 * cache_path: the name of the cache file in the app's private files.
	 */
	public static String getCacheFileName(SQLiteDatabase db, long cacheId) {
		return getCacheString(db, cacheId, "cache_path");
	}

	public static long getImageCacheSize(SQLiteDatabase db, long cacheId) {
		return getCacheLong(db, cacheId, "size");
	}

	public static long getImageCacheTimestamp(SQLiteDatabase db, long cacheId) {
		return getCacheLong(db, cacheId, "timestamp");
	}

	/**
	 * The piece's type, "" when there is no such piece.
	 */
	public static String getPieceType(SQLiteDatabase db, long pieceId) {
		Cursor c = db.query("piece", new String[] { "type" }, "_id = ?", args(pieceId), null, null, null);
		String type = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return type != null ? type : "";
	}

	public static String getPieceData0(SQLiteDatabase db, long pieceId) {
		Cursor c = db.query("piece", new String[] { "data_0" }, "_id = ?", args(pieceId), null, null, null);
		String data = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return data;
	}

	////// cloud links

	/**
	 * The local graph linked to this cloud file, or -1.
	 */
	public long findGraphByDriveId(String cloudRefId) {
		return CloudLocalGraphLinkTable.getLocalGraphIdFromCloudRefId(db, cloudRefId);
	}

	/**
	 * Links the graph to a cloud file; a local id of -1 first makes a placeholder graph row (null
	 * title) for a first checkout. Returns the local graph id, or -1.
	 */
	public long insertDriveGraph(long localGraphId, String cloudRefId, boolean temporary) {
		// A placeholder row has only a NULL title. revertCheckout and listSheetGraphs rely on that
		// NULL, and loading it gives a graph with no sheets.
		if (localGraphId == -1) {
			ContentValues values = new ContentValues();
			values.putNull("title");
			localGraphId = db.insert("graph", null, values);
			if (localGraphId == -1)
				return -1;
		}
		// temporary chooses the link's id type. runCloudSync's state 0 later swaps a temporary id
		// for the resolved one.
		CloudLocalGraphLinkTable.createCloudGraphId(db, localGraphId, cloudRefId,
				temporary ? GoogleDriveHandler.temporary_id_type_ : GoogleDriveHandler.normal_type_,
				-1, CloudLocalGraphLinkTable.LINK_TABLE_FLAG__NO_FLAG_);
		return localGraphId;
	}

	/**
	 * Links a local graph to the cloud file made for it; a new link is marked changed, as the
	 * file holds none of the graph yet.
	 */
	public void setCloudId(long graphId, String cloudRefId, boolean temporary) {
		long cloudGraphId = CloudLocalGraphLinkTable.getGraphCloudIdFromLocalGraphID(db, graphId);
		// An existing link only gets the new reference and type; its flags stay as they were.
		if (cloudGraphId != -1) {
			CloudLocalGraphLinkTable.updateCloudRefIDhavingTemporaryIDflag(db, cloudGraphId, cloudRefId,
					temporary ? GoogleDriveHandler.temporary_id_type_ : GoogleDriveHandler.normal_type_);
		} else {
			insertDriveGraph(graphId, cloudRefId, temporary);
			// Only a newly made link is flagged changed.
			CloudLocalGraphLinkTable.setChangedFlag(db, graphId);
		}
	}

	/**
	 * Drops the graph's cloud link with the links of its sheets and pieces and the keys of its
	 * images, so the next commit starts a new cloud file from scratch.
	 */
	public void unlinkDriveFile(long graphId) {
		long cloudGraphId = CloudLocalGraphLinkTable.getGraphCloudIdFromLocalGraphID(db, graphId);
		// Clears the cloud ids on this graph's sheet, piece and image cache rows even when no
		// graph link exists.
		GraphSheetDataBlock.deleteSheetAndPieceAndImageCacheTableCloudRefID(db, graphId);
		// Sheet and piece links are found by the cloud graph id, which is read before the graph
		// link is deleted last.
		if (cloudGraphId != -1) {
			CloudLocalSheetLinkTable.deleteAllSheetHavingArgCloudGraphID(db, cloudGraphId);
			CloudLocalPieceLinkTable.deleteAllPieceHavingArgCloudGraphID(db, cloudGraphId);
		}
		CloudLocalGraphLinkTable.deleteCloudLocalLink(db, graphId);
	}

	/**
	 * After a failed checkout: its transaction has already put an existing graph's rows back, so
	 * only a placeholder graph of a first checkout (null title) is left; it is deleted with its link.
	 */
	public void revertCheckout(long graphId) {
		// A NULL title marks a placeholder; a graph that has a title is left alone.
		if (hasSheetGraph(graphId) && getSheetGraphTitle(graphId) == null)
			deleteSheetGraphById(graphId);
	}

	/**
	 * Syncs a graph with its cloud file on a new thread, once the queue is idle: 0 decides, 1
	 * commits, 2 checks out, 3 checks out into a placeholder graph. The result goes to the
	 * StorageListener.
	 */
	public void syncWithCloud(final long graphId, final long state) {
		// The caller returns at once. Every outcome, including a thrown exception, reaches the
		// caller only through the listener.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runCloudSync(graphId, state);
				} catch (Exception e) {
					e.printStackTrace();
					// The failure report follows the requested state: 1 is reported as a commit
					// failure, and 2 or 3 as a checkout failure.
					if (state == 1)
						listener.onCommitFailed(graphId);
					else if (state >= 2)
						listener.onCheckoutFailed(graphId);
				}
			}
		}, "CloudSync").start();
	}

	void runCloudSync(long graphId, long state) {
		// Syncing reads rows that queued ops may still be writing, so it waits for the queue
		// first.
		waitIdle();
		String ref = CloudLocalGraphLinkTable.getGraphCloudRefIdFromLocalGraphID(db, graphId);
		if (ref == null) {
			// no cloud file yet: one has to be made first
			listener.onCloudFileNeeded(graphId, getSheetGraphTitle(graphId));
			return;
		}
		if (state == 0) {
			// State 0 first checks whether this link's cloud id is among those still marked
			// temporary. If it is, the drive handler is asked for the real id; when none is found
			// yet, the link keeps the temporary one.
			long cloudGraphId = CloudLocalGraphLinkTable.getGraphCloudIdFromLocalGraphID(db, graphId);
			Cursor c = CloudLocalGraphLinkTable.getCloudRefIDlistHavingTemporaryIDtype(db, GoogleDriveHandler.temporary_id_type_);
			boolean temporary = false;
			while (c.moveToNext())
				temporary |= c.getLong(0) == cloudGraphId;
			c.close();
			if (temporary) {
				String resolved = driveHandler.convertRemoteResourceIDfromLocalCacheID(ref);
				if (resolved != null) {
					CloudLocalGraphLinkTable.updateCloudRefIDhavingTemporaryIDflag(db, cloudGraphId, resolved,
							GoogleDriveHandler.normal_type_);
					ref = resolved;
				}
			}
			driveHandler.refresh();
			long cloudTimestamp = driveHandler.getLastModifiedTimestamp(ref);
			// -1 means no last-modified time was found for the file, which is reported as lost
			// cloud data.
			if (cloudTimestamp == -1) {
				listener.onCloudDataLost(graphId, getSheetGraphTitle(graphId));
				return;
			}
			boolean localChanged = CloudLocalGraphLinkTable.hasChanges(CloudLocalGraphLinkTable.getFlags(db, graphId));
			// The cloud has changed when its last-modified time differs from the one stored in the
			// link.
			boolean cloudChanged = cloudTimestamp != CloudLocalGraphLinkTable.getLastTimestamp(db, graphId);
			// Both sides changed is a conflict and neither is nothing to do. Otherwise a local
			// change commits (1) and a cloud change checks out (2).
			if (localChanged && cloudChanged) {
				listener.onSyncConflict(graphId);
				return;
			}
			if (!localChanged && !cloudChanged) {
				listener.onNothingToSync(graphId);
				return;
			}
			state = localChanged ? 1 : 2;
		}

		// a file that cannot be read or written (state 0 decided which) ends in the failure call
		GraphSheetDataBlock block = new GraphSheetDataBlock(db, this, context);
		if (state == 1) {
			// result stays -1 when commit throws, so an exception counts as failure; only 0 is
			// success.
			int result = -1;
			try {
				result = block.commit(graphId, driveHandler, ref);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			if (result == 0)
				listener.onCommitSucceeded(graphId);
			else
				listener.onCommitFailed(graphId);
			return;
		}
		// a failed checkout leaves the rows as they were
		boolean done = false;
		// Only a return of 0 marks the transaction successful. States 2 and 3 both come here, and
		// a RuntimeException is logged and counts as failure.
		db.beginTransaction();
		try {
			done = block.checkout(graphId, driveHandler, ref) == 0;
			if (done)
				db.setTransactionSuccessful();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		if (done)
			listener.onCheckoutSucceeded(graphId);
		else
			listener.onCheckoutFailed(graphId);
	}
}
