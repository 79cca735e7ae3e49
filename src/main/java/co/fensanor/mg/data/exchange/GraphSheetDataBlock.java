/*
 * Keeps one local graph and a remote text file in step. commit walks the graph row, its sheet
 * tree, the pieces owned by those sheets and the image cache files those pieces point to. It
 * writes them as a line-per-item JSON-like document, with file bytes as Base64 lines, and uploads
 * it. checkout reads such a document and maps its cloud ids to local ids through the link tables.
 * It inserts or updates rows and deletes local sheets and pieces the document does not contain.
 * Both entry points first set the two graph-id fields that every private helper reads. Sheets form
 * a tree reached from the graph's comma-separated root_sheet_id_list through right and bottom
 * child ids, where a negative id means no child.
 */
package co.fensanor.mg.data.exchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import co.fensanor.mg.data.DbWriter;
import co.fensanor.mg.data.exchange.types.GraphTableItemV3;
import co.fensanor.mg.data.exchange.types.HeaderV3;
import co.fensanor.mg.data.exchange.types.PieceTableItemV3;
import co.fensanor.mg.data.exchange.types.RefFileInfoV3;
import co.fensanor.mg.data.exchange.types.SheetTableItemV3;
import co.fensanor.mg.shapes.ImagePiece;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Because the graph ids being worked on are instance fields overwritten by each checkout or
 * commit, one instance should run a single checkout or commit at a time.
 */
public class GraphSheetDataBlock {
	//////
	public static final String GraphSheetDataBlockPrefix_ = "graph_sheet";
	public static final int NoNeedToCheckout_ = -2;
	public static final int NoNeedToCommit_ = -3;

	//////

	SQLiteDatabase db_;
	/**
	 * Used for image cache rows and files: create, save, mark used, remove and delete cache files
	 * during checkout.
	 */
	DbWriter db_controller_;
	/**
	 * Opens the app-private files that hold image cache bytes, both for reading during commit and
	 * writing during checkout.
	 */
	Context context_;

	//////

	public static final long RefDataBase64EncodeBytesPerLine_ = 4095;

	/**
	 * Type tag written into every file_info entry; on read, entries with any other type are logged
	 * and their content lines are skipped.
	 */
	public static final String RefDataTypeBase64 = "b64m";

	//////

	private long loocal_graph_id__to_checkout_or_commit_;
	/**
	 * Set together with the local graph id above at the start of checkout and commit. Every
	 * cloud/local sheet or piece link lookup and creation is scoped by it.
	 */
	private long cloud_graph_id__to_checkout_or_commit_;

	//////

	public GraphSheetDataBlock(SQLiteDatabase db, DbWriter dbc,
		Context context)
	{
		// Only stores the references; no database work happens until checkout or commit.
		this.context_ = context;
		this.db_controller_ = dbc;
		this.db_ = db;
	}

	//////

	private void convertChildSheetCloudIDtoLocalID(SheetTableItemV3 sheet_table_item) {
		// The item's child ids still hold the cloud ids read from the document, and the sheet row
		// was first written with them. This second pass runs once every sheet in the document has
		// a local id, so a child that appears later in the list can still be resolved.
		long local_right_child_id = sheet_table_item.right_child_sheet_id;
		long local_down_child_id = sheet_table_item.bottom_child_sheet_id;

		if (local_right_child_id >= 0) {
			long cloud_right_child_id = local_right_child_id;
			// A cloud id with no link is kept as it is. Example: right 5 linked to local 12
			// becomes 12, while bottom -1 skips the lookup and stays -1.
			local_right_child_id = CloudLocalSheetLinkTable.getLocalIdHavingArgCloudId(db_, cloud_right_child_id, cloud_graph_id__to_checkout_or_commit_);
			if (local_right_child_id == -1)
				local_right_child_id = cloud_right_child_id;
		}

		if (local_down_child_id >= 0) {
			long cloud_down_child_id = local_down_child_id;
			local_down_child_id = CloudLocalSheetLinkTable.getLocalIdHavingArgCloudId(db_, cloud_down_child_id, cloud_graph_id__to_checkout_or_commit_);
			if (local_down_child_id == -1)
				local_down_child_id = cloud_down_child_id;
		}

		// With both ids negative the row already holds the values that mean no children, so no
		// update is needed.
		if (local_right_child_id < 0 && local_down_child_id < 0)
			return;

		////

		ContentValues args = new ContentValues();
		args.put("right_child_sheet_id", local_right_child_id);
		args.put("bottom_child_sheet_id", local_down_child_id);

		// sheet_table_item.id was replaced by the local id in
		// updateSheetTableWithSheetTableItemV3AndConvertCloudIDtoLocalID, so this must run after
		// that pass.
		db_.update("sheet", args, "_id = " + sheet_table_item.id, null);
	}

	/**
	 * Rewrites the graph's root_sheet_id_list, which was just copied from the document and holds
	 * cloud ids, into local ids. Returns -1 when the row or list is missing or no root maps, else
	 * 0.
	 */
	private int convertGraphRootSheetCloudIDtoLocalID() {
		Cursor c1 = null;
		{
			c1 = db_.query("graph",
				new String[] {"root_sheet_id_list"},
				"_id = " + loocal_graph_id__to_checkout_or_commit_, null, null, null, "_id DESC");

			// A cursor without columns or rows means the graph row is absent; the cursor is closed
			// before returning.
			if (c1.getColumnCount() <= 0) {
				c1.close();
				return -1;
			}

			if (c1.moveToFirst() == false) {
				c1.close();
				return -1;
			}
		}

		String root_sheet_id_list = c1.getString(c1.getColumnIndex("root_sheet_id_list"));
		c1.close();

		if (root_sheet_id_list == null)
			return -1;

		////

		List<Long> ary_root_sheet_id_list = new ArrayList<Long>();
		// Each comma token must be numeric, because Long.valueOf throws NumberFormatException
		// otherwise and nothing here catches it.
		for (String s : root_sheet_id_list.split(",")) {
			long cloud_sheet_id = Long.valueOf(s);
			long local_sheet_id = CloudLocalSheetLinkTable.getLocalIdHavingArgCloudId(db_, cloud_sheet_id, cloud_graph_id__to_checkout_or_commit_);
			// Roots without a link are dropped. Example: "3,7" where only 3 links to local 20
			// becomes "20".
			if (local_sheet_id != -1)
				ary_root_sheet_id_list.add(local_sheet_id);
		}

		// When no root maps, the row keeps the cloud ids that were written into it.
		if (ary_root_sheet_id_list.size() <= 0)
			return -1;

		// Rejoins the local ids with commas in their original order, the same format the readers
		// split on.
		String cur_root_sheet_id_list = Long.toString(ary_root_sheet_id_list.get(0));
		for (int i = 1, i_len = ary_root_sheet_id_list.size(); i < i_len; ++i)
			cur_root_sheet_id_list += "," + Long.toString(ary_root_sheet_id_list.get(i));

		////

		if (cur_root_sheet_id_list != null) {
			ContentValues args = new ContentValues();
			args.put("root_sheet_id_list", cur_root_sheet_id_list);
			db_.update("graph", args, "_id = " + loocal_graph_id__to_checkout_or_commit_, null);
		}

		return 0;
	}

	/**
	 * Drops the cloud/local links of every sheet and piece reachable from the graph's roots, and
	 * clears the cloud key of each image cache those pieces use; the rows themselves stay. After
	 * this, commit finds no links or keys and creates new ones.
	 */
	public static void deleteSheetAndPieceAndImageCacheTableCloudRefID(
		SQLiteDatabase db, long local_graph_id)
	{
		Cursor c = null;
		{
			c = db.query("graph",
				new String[] {"root_sheet_id_list"},
				"_id = " + local_graph_id, null, null, null, "_id DESC");

			if (c.getColumnCount() <= 0) {
				c.close();
				return;
			}

			if (c.moveToFirst() == false) {
				c.close();
				return;
			}
		}

		String root_sheet_id_list = c.getString(c.getColumnIndex("root_sheet_id_list"));
		c.close();

		if (root_sheet_id_list == null)
			return;
		
		////

		List<Long> ary_root_sheet_id_list = new ArrayList<Long>();
		// Root ids here are local ids, since this works on a graph already stored locally.
		for (String s : root_sheet_id_list.split(","))
			ary_root_sheet_id_list.add(Long.valueOf(s));

		if (ary_root_sheet_id_list.size() <= 0)
			return;

		// Each root starts its own recursive walk through right and bottom children.
		for (Long local_root_sheet_id : ary_root_sheet_id_list) {
			deleteSheetAndPieceAndImageCacheTableCloudRefIDSubFunc(
				db, local_root_sheet_id);
		}
	}

	/**
	 * Handles one sheet: first its pieces, then its own link, then recursion into its children.
	 * Recursion depth grows with the longest child chain.
	 */
	private static void deleteSheetAndPieceAndImageCacheTableCloudRefIDSubFunc(
		SQLiteDatabase db, long local_sheet_id)
	{
		Cursor ch = null;
		{
			// All columns are fetched because type and data_0 are needed to find image caches.
			ch = db.query("piece", null,
				"owner_sheet_id = " + local_sheet_id,
				null, null, null, "_id DESC");

			if (ch.getCount() > 0 && ch.moveToFirst()) {
				for (; ; ) {
					long local_piece_id = ch.getLong(ch.getColumnIndex("_id"));
					String piece_type = ch.getString(ch.getColumnIndex("type"));
					String image_data0_filename = ch.getString(ch.getColumnIndex("data_0"));

					// Every piece loses its link, whatever its type.
					CloudLocalPieceLinkTable.deleteCloudLocalLink(db, local_piece_id);

					// For image pieces, the cache path held in data_0 is resolved to an image
					// cache row. A key other than -1 is reset to -1, so writePieceItemAsJSONString
					// will generate a new one with genNewKey.
					if (piece_type.compareTo("image") == 0) {
						String full_cache_path_filename =
							ImagePiece.extractCachePath(image_data0_filename);
						long image_cache_id =
							DbWriter.lookupImageCacheId(full_cache_path_filename);
						if (image_cache_id != -1) {
							long image_cache_cloud_ref_id =
								DbWriter.getImageCacheKey(db, image_cache_id);
							if (image_cache_cloud_ref_id != -1)
								DbWriter.setImageCacheKey(db, image_cache_id, -1);
						}
					}

					// Cursor rows are walked until moveToNext reports the end.
					if (ch.moveToNext() == false)
						break;
				}
			}

			ch.close();
		}

		{
			Cursor c = db.query("sheet",
				new String[] {"right_child_sheet_id", "bottom_child_sheet_id"},
				"_id = " + local_sheet_id, null, null, null, null);

			// A missing sheet row ends this branch, and its children are never visited.
			if (c.getColumnCount() <= 0) {
				c.close();
				return;
			}
			
			if (c.moveToFirst() == false) {
				c.close();
				return;
			}

			// The sheet's own link goes only after the row is confirmed to exist; the child ids
			// are read from the same cursor before it is closed.
			CloudLocalSheetLinkTable.deleteCloudLocalLink(db, local_sheet_id);

			long local_right_sheet_id = c.getLong(c.getColumnIndex("right_child_sheet_id"));
			long local_down_sheet_id = c.getLong(c.getColumnIndex("bottom_child_sheet_id"));
			c.close();

			// Children with negative ids are absent; right is visited before bottom.
			if (local_right_sheet_id >= 0) {
				deleteSheetAndPieceAndImageCacheTableCloudRefIDSubFunc(
					db, local_right_sheet_id);
			}

			if (local_down_sheet_id >= 0) {
				deleteSheetAndPieceAndImageCacheTableCloudRefIDSubFunc(
					db, local_down_sheet_id);
			}
		}
	}

	////

	private void enumCurrentSheetAndPieceList(EnumSheetAndPieceArgs args) {
		// Fills args with the current local sheets and pieces of the graph, split by whether they
		// have a cloud link. checkout runs this before applying the document so that link flags
		// start at 0 and only matched rows get flag 1.
		Cursor c = null;
		{
			c = db_.query("graph",
				new String[] {"root_sheet_id_list"},
				"_id = " + loocal_graph_id__to_checkout_or_commit_,
				null, null, null, "_id DESC");

			if (c.getColumnCount() <= 0 || c.moveToFirst() == false) {
				c.close();
				return;
			}
		}

		String root_sheet_id_list = c.getString(c.getColumnIndex("root_sheet_id_list"));
		c.close();
		if (root_sheet_id_list == null)
			return;

		////

		List<Long> ary_root_sheet_id_list = new ArrayList<Long>();
		for (String s : root_sheet_id_list.split(","))
			ary_root_sheet_id_list.add(Long.valueOf(s));

		if (ary_root_sheet_id_list.size() <= 0)
			return;

		// Every root subtree adds to the same args maps and lists.
		for (Long local_root_sheet_id : ary_root_sheet_id_list)
			enumCurrentSheetListSubFunc(local_root_sheet_id, args);
	}

	/**
	 * Records this sheet and its pieces in args, then recurses into right and bottom children.
	 */
	private void enumCurrentSheetListSubFunc(long local_sheet_id, EnumSheetAndPieceArgs args) {
		////
		///// record the cloud link of this sheet
		////

		long cloud_sheet_id = CloudLocalSheetLinkTable.getCloudIdHavingArgLocalId(db_, local_sheet_id);
		// The maps are keyed by cloud id so document items, which carry cloud ids, can find their
		// local row with one get.
		if (cloud_sheet_id != -1) {
			LocalCloudLink link = new LocalCloudLink(local_sheet_id, cloud_sheet_id);
			args.cur_local_sheet_list_.put(cloud_sheet_id, link);
		} else {
			// Sheets without a link can never match a document item, and checkout deletes them
			// later.
			args.cur_local_sheet_id_list_not_having_cloud_id_.add(local_sheet_id);
		}

		////
		///// retrieve child sheet local ids
		////

		long local_right_sheet_id, local_down_sheet_id;
		{
			Cursor c = db_.query("sheet",
				new String[] {"right_child_sheet_id", "bottom_child_sheet_id"},
				"_id = " + local_sheet_id,
				null, null, null, null);
			// A missing sheet row stops the walk here, but the sheet was already recorded above.
			if (c.getColumnCount() <= 0 || c.moveToFirst() == false) {
				c.close();
				return;
			}

			local_right_sheet_id = c.getLong(c.getColumnIndex("right_child_sheet_id"));
			local_down_sheet_id = c.getLong(c.getColumnIndex("bottom_child_sheet_id"));
			c.close();
		}

		////
		///// find pieces that are contained in this sheet
		////

		{
			Cursor ch = db_.query("piece", new String[] {"_id"},
				"owner_sheet_id = " + local_sheet_id,
				null, null, null, "_id DESC");

			// Pieces are gathered the same way, keyed by their cloud id or listed when they have
			// none.
			if (ch.getCount() > 0 && ch.moveToFirst()) {
				for (; ; ) {
					long local_piece_id = ch.getLong(ch.getColumnIndex("_id"));

					long cloud_piece_id = CloudLocalPieceLinkTable.getCloudIdHavingArgLocalId(db_, local_piece_id);
					if (cloud_piece_id != -1) {
						LocalCloudLink link = new LocalCloudLink(local_piece_id, cloud_piece_id);
						args.cur_local_piece_list_.put(cloud_piece_id, link);
					} else {
						args.cur_local_piece_id_list_not_having_cloud_id_.add(local_piece_id);
					}

					if (ch.moveToNext() == false)
						break;
				}
			}

			ch.close();
		}

		////
		///// recursively search child sheets
		////

		if (local_right_sheet_id >= 0)
			enumCurrentSheetListSubFunc(local_right_sheet_id, args);

		// Right subtree is fully walked before the bottom one.
		if (local_down_sheet_id >= 0)
			enumCurrentSheetListSubFunc(local_down_sheet_id, args);
	}

	////

	private long genNewKey() {
		// The new key is the wall-clock time in milliseconds.
		return System.currentTimeMillis();
	}

	////

	private String getGraphItemAsString() {
		// Serializes the graph row with its root sheet ids turned into cloud ids, creating links
		// where missing. Returns null when the row or root list is absent or a cloud id cannot be
		// created.
		Gson gson = new Gson();

		////

		Cursor c;
		{
			c = db_.query("graph", null,
				"_id = " + loocal_graph_id__to_checkout_or_commit_,
				null, null, null, "_id DESC");

			if (c.getColumnCount() <= 0) {
				c.close();
				return null;
			}

			if (c.moveToFirst() == false) {
				c.close();
				return null;
			}
		}

		long group_id = c.getLong(c.getColumnIndex("group_id"));
		String type = c.getString(c.getColumnIndex("type"));
		String last_updated_timestamp = c.getString(c.getColumnIndex("last_updated_timestamp"));
		String layout_sys_param = c.getString(c.getColumnIndex("layout_sys_param"));
		String style_param = c.getString(c.getColumnIndex("style_param"));
		String title = c.getString(c.getColumnIndex("title"));
		String cur_root_sheet_id_list = c.getString(c.getColumnIndex("root_sheet_id_list"));
		String saved_status = c.getString(c.getColumnIndex("saved_status"));

		c.close();

		// Without a root list there is nothing to commit.
		if (cur_root_sheet_id_list == null)
			return null;

		////

		List<Long> ary_root_sheet_id_list = new ArrayList<Long>();
		for (String s : cur_root_sheet_id_list.split(","))
			ary_root_sheet_id_list.add(Long.valueOf(s));

		if (ary_root_sheet_id_list.size() <= 0)
			return null;

		////

		for (int i = 0, i_len = ary_root_sheet_id_list.size(); i < i_len; ++i) {
			long cur_local_sheet_id = ary_root_sheet_id_list.get(i);
			long cloud_sheet_id = CloudLocalSheetLinkTable.getCloudIdHavingArgLocalId(db_, cur_local_sheet_id);
			// A root without a link gets a new cloud id now, so the sheet walk that follows finds
			// it already linked.
			if (cloud_sheet_id == -1) {
				cloud_sheet_id = CloudLocalSheetLinkTable.createCloudSheetId(
					db_, ary_root_sheet_id_list.get(i), cloud_graph_id__to_checkout_or_commit_);
				if (cloud_sheet_id == -1)
					return null;
			}
			// Replaces each local id in place. Example: local "4,9", where 4 links to 100 and 9 is
			// given 101 here, yields "100,101".
			ary_root_sheet_id_list.set(i, cloud_sheet_id);
		}

		////

		cur_root_sheet_id_list =
			Long.toString(ary_root_sheet_id_list.get(0));

		for (int i = 1, i_len = ary_root_sheet_id_list.size(); i < i_len; ++i) {
			cur_root_sheet_id_list += "," + Long.toString(ary_root_sheet_id_list.get(i));
		}

		////

		GraphTableItemV3 g = new GraphTableItemV3(
			group_id, type, last_updated_timestamp, layout_sys_param, style_param,
			title, cur_root_sheet_id_list, saved_status);

		// Gson produces a single-line object, which readGraphItem relies on because it reads
		// exactly one line.
		return gson.toJson(g, GraphTableItemV3.class);
	}

	private String getHeaderItemAsString() {
		// Version "3" is the only value the checkout reader accepts.
		HeaderV3 header = new HeaderV3("3");
		Gson gson = new Gson();

		return gson.toJson(header, HeaderV3.class);
	}

	////

	private ArrayList overwriteGraphAndSheetAndPieceAndGetRefImageFileList(
		GoogleDriveHandler drive_handler, String file_name)
	{
		// Reads the remote document and applies it to the local tables: parse, enumerate current
		// rows, insert or update sheets, fix child ids, delete unmatched sheets, apply pieces,
		// delete unmatched pieces, then write the graph row. Returns an empty list on success and
		// null on any failure.
		GoogleDriveHandler.InputStreamAndObj inp_stream_and_obj = null;

		try {
			////
			///// read graph, sheet, piece items
			////

			inp_stream_and_obj = drive_handler.getInputStream(file_name);
			// A null stream makes checkout return -1 without touching the database.
			if (inp_stream_and_obj == null)
				return null;

			Gson gson = new Gson();

			// The format is line oriented: every key and every item sits on its own line, as the
			// writer emits it, so the parser matches line prefixes instead of parsing general
			// JSON.
			BufferedReader buf_reader = new BufferedReader(
				new InputStreamReader(inp_stream_and_obj.inp_stream_));

			HashMap tmp_ref_id_tbl = new HashMap();
			GraphTableItemV3 graph_item = null;
			ArrayList sheet_item_list = null;
			ArrayList piece_item_list = null;

			String read_line;

			////

			read_line = buf_reader.readLine();
			if (read_line == null) {
				buf_reader.close();
				drive_handler.closeInputStreamAndObj(inp_stream_and_obj);
				return null;
			}

			// The first line must be exactly "{".
			if (read_line.compareTo("{") != 0) {
				buf_reader.close();
				drive_handler.closeInputStreamAndObj(inp_stream_and_obj);
				return null;
			}

			// Each pass takes one line and dispatches on its prefix; unknown lines are ignored.
			for (;;) {
				read_line = buf_reader.readLine();
				if (read_line == null) {
					buf_reader.close();
					drive_handler.closeInputStreamAndObj(inp_stream_and_obj);
					return null;
				}

				// Blank lines separate sections in the writer's output.
				if (read_line.compareTo("") == 0)
					continue;

				if (read_line.startsWith("\"header\":")) {
					HeaderV3 header = readHeaderItem(buf_reader, gson);
					if (header == null) {
						buf_reader.close();
						drive_handler.closeInputStreamAndObj(inp_stream_and_obj);
						return null;
					}

					// A header is not required, but when present its version must be "3".
					if (header.version.compareTo("3") != 0) {
						buf_reader.close();
						drive_handler.closeInputStreamAndObj(inp_stream_and_obj);
						return null;
					}

					continue;
				}
				
				if (read_line.startsWith("\"graph_item\":")) {
					GraphTableItemV3 item = readGraphItem(buf_reader, gson);
					if (item == null) {
						buf_reader.close();
						drive_handler.closeInputStreamAndObj(inp_stream_and_obj);
						return null;
					}
					graph_item = item;

					continue;
				}

				// Items follow the key line; the section reader stops at the first item line
				// without a trailing comma.
				if (read_line.startsWith("\"sheet_item\":[")) {
					ArrayList item_list = readSheetItemList(buf_reader, gson);
					if (item_list == null) {
						buf_reader.close();
						drive_handler.closeInputStreamAndObj(inp_stream_and_obj);
						return null;
					}
					sheet_item_list = item_list;

					continue;
				}

				// Pieces are read whole before the ref_image_file section, which follows them in
				// the document.
				if (read_line.startsWith("\"piece_item\":[")) {
					ArrayList item_list = readPieceItemList(buf_reader, gson);
					if (item_list == null) {
						buf_reader.close();
						drive_handler.closeInputStreamAndObj(inp_stream_and_obj);
						return null;
					}
					piece_item_list = item_list;
					
					// Image pieces are processed at once because that registers, in
					// tmp_ref_id_tbl, the new caches whose bytes the ref_image_file section then
					// fills. This also rewrites each piece's data_0 to the local cache name before
					// the piece rows are written.
					Iterator<PieceTableItemV3> it_list = piece_item_list.iterator();
					while (it_list.hasNext()) {
						PieceTableItemV3 p = it_list.next();
						if (p.type.compareTo("image") == 0)
							updateImageCacheTableWithImagePieceData0param(p, tmp_ref_id_tbl);
					}

					continue;
				}
				
				// Only a null result matters; the returned list itself is not kept.
				if (read_line.startsWith("\"ref_image_file\":[")) {
					ArrayList cur_ref_img_file_item_list = readRefImageFileList(buf_reader, gson, tmp_ref_id_tbl);
					if (cur_ref_img_file_item_list == null) {
						buf_reader.close();
						drive_handler.closeInputStreamAndObj(inp_stream_and_obj);
						return null;
					}

					continue;
				}

				// "]," must be tested before "]" because it also starts with "]". It only ends a
				// section and reading goes on.
				if (read_line.startsWith("],")) {
					continue;
				}

				// A bare "]" closes the last section the writer emits, so the final "}" is never
				// read.
				if (read_line.startsWith("]")) {
					// end of this document
					break;
				}
			}

			// Everything is parsed before any table changes, so a malformed document leaves the
			// database untouched.
			buf_reader.close();
			drive_handler.closeInputStreamAndObj(inp_stream_and_obj);

			////
			///// verify input
			////

			if (graph_item == null || sheet_item_list.size() <= 0)
				return null;

			////
			///// set up and clean garbage
			////

			EnumSheetAndPieceArgs args = new EnumSheetAndPieceArgs();

			// enumerate current items
			enumCurrentSheetAndPieceList(args);

			// update sheet table
			Iterator<SheetTableItemV3> it_sheet_items = sheet_item_list.iterator();
			// Each item is inserted or updated and its id turned into the local id; child ids
			// still hold cloud ids after this pass.
			while (it_sheet_items.hasNext()) {
				SheetTableItemV3 s = it_sheet_items.next();
				updateSheetTableWithSheetTableItemV3AndConvertCloudIDtoLocalID(s, args.cur_local_sheet_list_);
			}

			// update sheet table (2)
			it_sheet_items = sheet_item_list.iterator();
			// Child ids are converted only now, when every sheet in the document has a local id.
			while (it_sheet_items.hasNext()) {
				SheetTableItemV3 s = it_sheet_items.next();
				convertChildSheetCloudIDtoLocalID(s);
			}
			
			// delete garbage sheet
			for (Object kv : args.cur_local_sheet_list_.entrySet()) {
				LocalCloudLink l = (LocalCloudLink) ((Map.Entry) kv).getValue();
				if (l.flag_ != 0)
					continue;
				db_.delete("sheet", "_id = " + l.local_id_, null);
				CloudLocalSheetLinkTable.deleteCloudLocalLink(db_, l.local_id_);
			}

			// delete sheets that doesn't have cloud ID
			for (Long l : (ArrayList<Long>) args.cur_local_sheet_id_list_not_having_cloud_id_)
				db_.delete("sheet", "_id = " + l, null);

			// update piece table
			if (piece_item_list != null) {
				Iterator<PieceTableItemV3> it_piece_items = piece_item_list.iterator();
				while (it_piece_items.hasNext()) {
					PieceTableItemV3 p = it_piece_items.next();
					// A piece whose owner sheet has no local id is not written; the false result
					// is ignored.
					updatePieceTableWithPieceTableItemV3AndConvertCloudIDtoLocalID(p, args.cur_local_piece_list_);
				}
			}

			// delete garbage pieces
			for (Object kv : args.cur_local_piece_list_.entrySet()) {
				LocalCloudLink l = (LocalCloudLink) ((Map.Entry) kv).getValue();
				if (l.flag_ != 0)
					continue;

				// The cache file name is taken from data_0 before the row is deleted.
				if (DbWriter.getPieceType(db_, l.local_id_).compareTo("image") == 0) {
					String dest_image_data0 = DbWriter.getPieceData0(db_, l.local_id_);
					String cache_path_name =
						ImagePiece.extractCachePath(dest_image_data0);
					db_controller_.deleteCacheFile(cache_path_name);
				}

				db_.delete("piece", "_id = " + l.local_id_, null);
				CloudLocalPieceLinkTable.deleteCloudLocalLink(db_, l.local_id_);
			}

			// delete pieces that don't have cloud ID
			for (Long l : (ArrayList<Long>) args.cur_local_piece_id_list_not_having_cloud_id_) {
				if (DbWriter.getPieceType(db_, l).compareTo("image") == 0) {
					String dest_image_data0 = DbWriter.getPieceData0(db_, l);
					String cache_path_name =
						ImagePiece.extractCachePath(dest_image_data0);
					db_controller_.deleteCacheFile(cache_path_name);
				}

				db_.delete("piece", "_id = " + l, null);
			}

			////
			///// update graph table
			////

			updateGraphTableWithGraphTableItemV3(graph_item);
			convertGraphRootSheetCloudIDtoLocalID();

			////

			return new ArrayList();

		} catch (IOException ex) {
			ex.printStackTrace();
			// The reader only wraps the remote stream, so closing that releases both.
			if (inp_stream_and_obj != null)
				try { drive_handler.closeInputStreamAndObj(inp_stream_and_obj); } catch (IOException exx) { exx.printStackTrace(); }
		}

		return null;
	}
	
	/**
	 * Decodes up to num_lines Base64 lines into the app-private file dest_file_name. Returns 0
	 * when all lines were read, -1 at end of stream, -2 when the closing marker comes early, -3 on
	 * bad Base64 and -4 on an I/O error.
	 */
	private int readBinDataAsBase64LikeFmtLines(
		String dest_file_name, long num_lines, long line_bytes,
		BufferedReader buf_reader)
	{
		BufferedOutputStream out_stream = null;
		int ret = 0;

		long read_count = 0;
		try {
			out_stream =
				new BufferedOutputStream(
					context_.openFileOutput(dest_file_name, Context.MODE_PRIVATE));

			// Each line is decoded and written on its own, so the line length only has to be a
			// whole Base64 block.
			for (; read_count < num_lines; ++read_count) {
				String read_line = buf_reader.readLine();
				if (read_line == null) {
					ret = -1;
					break;
				}

				// The closing marker of the contents string ends the data before num_lines lines
				// were read.
				if (read_line.startsWith("\"}") ||
					read_line.startsWith("\"},"))
				{
					ret = -2;
					break;
				}

				try {
					byte[] decoded_bytes = Base64.decode(read_line, Base64.NO_WRAP);
					out_stream.write(decoded_bytes);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
					ret = -3;
					break;
				}
			}

			// Every break above leads here, so the file is closed whatever the result; a partly
			// written file is left behind.
			out_stream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			if (out_stream != null)
				try { out_stream.close(); } catch (IOException exx) { exx.printStackTrace(); }
			return -4;
		}

		return ret;
	}

	/**
	 * Reads the single line after the "graph_item" key line and parses it with Gson; null at end
	 * of stream or on bad JSON.
	 */
	private GraphTableItemV3 readGraphItem(
		BufferedReader bufr, Gson gson)
		throws IOException
	{
		GraphTableItemV3 r = null;
		String read_line;

		////

		try {
			read_line = bufr.readLine();
			if (read_line == null)
				return null;
			
			// The writer follows the item with ",", so it is cut off before parsing. Example:
			// {"title":"a"}, becomes {"title":"a"}.
			if (read_line.endsWith(",") == true)
				read_line = read_line.substring(0, read_line.lastIndexOf(','));

			r = gson.fromJson(read_line, GraphTableItemV3.class);

		} catch (JsonSyntaxException ex) {
			ex.printStackTrace();
			return null;
		}

		////

		return r;
	}

	/**
	 * Same shape as readGraphItem, for the line after the "header" key.
	 */
	private HeaderV3 readHeaderItem(
		BufferedReader bufr, Gson gson)
		throws IOException
	{
		HeaderV3 r = null;
		String read_line;

		////

		try {
			read_line = bufr.readLine();
			if (read_line == null)
				return null;

			if (read_line.endsWith(",") == true)
				read_line = read_line.substring(0, read_line.lastIndexOf(','));

			r = gson.fromJson(read_line, HeaderV3.class);

		} catch (JsonSyntaxException ex) {
			ex.printStackTrace();
			return null;
		}

		////

		return r;
	}

	/**
	 * Reads one piece per line until a line without a trailing comma, which is the last item.
	 * Returns null at end of stream or on a line Gson rejects.
	 */
	private ArrayList readPieceItemList(
		BufferedReader bufr, Gson gson)
		throws IOException
	{
		ArrayList r = new ArrayList();
		String read_line;

		for (;;) {
			// read json line
			read_line = bufr.readLine();
			if (read_line == null)
				return null;

			// has_comma_at_last is true when the line has no trailing comma, and that ends the
			// loop. Example: {..}, then {..} gives two items.
			boolean has_comma_at_last = true;
			if (read_line.endsWith(",") == true) {
				read_line = read_line.substring(0, read_line.lastIndexOf(','));
				has_comma_at_last = false;
			}

			try {
				PieceTableItemV3 p = gson.fromJson(read_line, PieceTableItemV3.class);
				r.add(p);
			} catch (JsonSyntaxException ex) {
				Log.d("", "read_line = " + read_line);
				ex.printStackTrace();
				return null;
			}

			if (has_comma_at_last)
				break;
		}

		////

		return r;
	}
	
	/**
	 * Each entry is "{", "\"file_info\":", an info line ending with ",", then "\"file_contents\":"
	 * and "{\"contents\":\"". Base64 lines follow, then "\"}", then "}," or "}" for the last
	 * entry. Returns the parsed infos, or null on any layout mismatch.
	 */
	private ArrayList readRefImageFileList(
		BufferedReader bufr, Gson gson, HashMap tmp_ref_id_tbl)
		throws IOException
	{
		ArrayList r = new ArrayList();
		String read_line = null;

		try {
			for (;;) {
				// Blank lines before an entry are skipped.
				for (;;) {
					read_line = bufr.readLine();
					if (read_line == null)
						return null;
					if (read_line.compareTo("") == 0)
						continue;
					break;
				}

				if (read_line.compareTo("{") != 0)
					return null;
		
				read_line = bufr.readLine();
				if (read_line == null)
					return null;
		
				if (read_line.compareTo("\"file_info\":") != 0)
					return null;

				read_line = bufr.readLine();
				if (read_line == null)
					return null;
			
				if (read_line.endsWith(",") == true)
					read_line = read_line.substring(0, read_line.lastIndexOf(','));

				RefFileInfoV3 ref_file = gson.fromJson(read_line, RefFileInfoV3.class);
				r.add(ref_file);
				
				// Entries of another type are only logged; the skip loop below passes over their
				// lines.
				if (ref_file.type.compareTo(RefDataTypeBase64) != 0) {
					Log.d("", "unkonwn ref_data.type (" + ref_file.file_name + " , " + ref_file.type + ")");
				} else {
					// Only caches registered during piece parsing are decoded. A cache already
					// present locally has no entry here, so its bytes are skipped.
					PendingImagePieceCacheData cache_data = (PendingImagePieceCacheData) tmp_ref_id_tbl.get(ref_file.file_name);
					if (cache_data != null) {
						read_line = bufr.readLine();
						if (read_line == null)
							return null;

						if (read_line.compareTo("\"file_contents\":") != 0)
							return null;
				
						read_line = bufr.readLine();
						if (read_line == null)
							return null;

						if (read_line.compareTo("{\"contents\":\"") != 0)
							return null;

						// Writes straight into the new cache's local file.
						int read_ret = readBinDataAsBase64LikeFmtLines(cache_data.dest_file_name_, ref_file.num_lines, ref_file.line_bytes, bufr);
						// A damaged entry removes the new cache row and fails the whole checkout.
						if (read_ret < 0) {
							Log.d("", "ref_data is corrupted (" + ref_file.file_name + ")");
							db_controller_.removeImageCache(cache_data.image_cache_id_);
							return null;
						} else {
							// The stored size is taken from the file just written, not from
							// file_info.
							long orig_file_len = context_.getFileStreamPath(cache_data.dest_file_name_).length();
							db_controller_.saveImageCache(cache_data.image_cache_id_,
								cache_data.dest_file_name_, cache_data.original_file_name_,
								orig_file_len, ref_file.timestamp, cache_data.image_cache_cloud_ref_id_);
						}
					}
				}
		
				// Skips to the closing "\"}" line, which ends the contents of decoded and skipped
				// entries alike.
				for (;;) {
					read_line = bufr.readLine();
					if (read_line == null)
						return null;
					if (read_line.startsWith("\"}"))
					break;
				}
		
				boolean is_end_of_list = true;
				read_line = bufr.readLine();
				if (read_line == null)
					return null;

				// "}," means another entry follows and "}" closes the list.
				if (read_line.endsWith(",") == true) {
					read_line = read_line.substring(0, read_line.lastIndexOf(','));
					is_end_of_list = false;
				}

				if (read_line.compareTo("}") != 0)
					return null;
				
				if (is_end_of_list)
					break;
			}
		} catch (JsonSyntaxException ex) {
			if (read_line != null) {
				Log.d("", "read_line = " + read_line);
			}
			ex.printStackTrace();
			return null;
		}
		
		////

		return r;
	}

	/**
	 * Same loop as readPieceItemList: a line without a trailing comma is the last sheet.
	 */
	private ArrayList readSheetItemList(
		BufferedReader bufr, Gson gson)
		throws IOException
	{
		ArrayList r = new ArrayList();
		String read_line;

		for (;;) {
			// read json line
			read_line = bufr.readLine();
			if (read_line == null)
				return null;

			boolean has_comma_at_last = true;
			if (read_line.endsWith(",") == true) {
				read_line = read_line.substring(0, read_line.lastIndexOf(','));
				has_comma_at_last = false;
			}

			try {
				SheetTableItemV3 p = gson.fromJson(read_line, SheetTableItemV3.class);
				r.add(p);
			} catch (JsonSyntaxException ex) {
				Log.d("", "read_line = " + read_line);
				ex.printStackTrace();
				return null;
			}

			if (has_comma_at_last)
				break;
		}

		////

		return r;
	}

	////

	private void updateGraphTableWithGraphTableItemV3(GraphTableItemV3 item) {
		// Overwrites the graph row from the document; root_sheet_id_list still holds cloud ids at
		// this point.
		ContentValues args = new ContentValues();
		args.put("group_id"             , item.group_id);
		args.put("type"                 , item.type);
		args.put("last_updated_timestamp", item.last_updated_timestamp);
		args.put("title"                , item.title);
		args.put("root_sheet_id_list"   , item.root_sheet_id_list);
		args.put("layout_sys_param"     , item.layout_sys_param);
		args.put("style_param"          , item.style_param);

		// A document without saved_status keeps the local value.
		if (item.saved_status != null)
			args.put("saved_status"     , item.saved_status);

		db_.update("graph", args, "_id = " + loocal_graph_id__to_checkout_or_commit_, null);
	}

	/**
	 * Takes the cloud key and file name from the cache path in the piece's data_0, then reuses or
	 * creates a local image cache row. Points data_0 at that cache's file name; returns false when
	 * no key is found or no cache row can be created.
	 */
	private boolean updateImageCacheTableWithImagePieceData0param(
		PieceTableItemV3 piece_item, HashMap tmp_ref_id_tbl)
	{
		String image_data0_filename =
			ImagePiece.extractCachePath(piece_item.data_0);
		// the full reference name is the key that the ref_image_file list is matched with
		String ref_file_name = image_data0_filename;

		long cloud_ref_id = -1;
		{
			// The path is split on "__" into parts. Example: "ref_file__key_123__name_a.png" gives
			// "ref_file", "key_123" and "name_a.png"; "key_123" split on "_" yields 123.
			String[] kv_list = image_data0_filename.split("__");
			for (String kv : kv_list) {
				try {
					if (kv.startsWith("key")) {
						String[] tmp_key_expr = kv.split("_");
						if (tmp_key_expr.length < 2)
							continue;
						cloud_ref_id = Long.valueOf(tmp_key_expr[1]);
					}
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
			
			// The original file name is everything after "__name_", "a.png" in the example.
			int cloud_ref_filename_head_idx =
				image_data0_filename.indexOf("__name_");
			if (cloud_ref_filename_head_idx == -1) {
				Log.d("", "(" + image_data0_filename + ") is invalid ref_filename.");
			}
			cloud_ref_filename_head_idx += "__name_".length();

			if (cloud_ref_filename_head_idx >= image_data0_filename.length()) {
				Log.d("", "(" + image_data0_filename + ") is invalid ref_filename. (2)");
			}
			
			image_data0_filename = image_data0_filename.substring(cloud_ref_filename_head_idx);
		}

		////

		if (cloud_ref_id == -1 || image_data0_filename == null) {
			Log.d("", "image_cache_cloud_ref_id = -1");

			return false;
		}

		// A local cache with the same name and key already holds these bytes, so it is reused and
		// not added to tmp_ref_id_tbl, which skips its download.
		long image_cache_id = DbWriter.findImageCacheId(db_, image_data0_filename, cloud_ref_id);
		if (image_cache_id != -1) {
			String cache_file_name =
				DbWriter.buildRefFileName(image_data0_filename, image_cache_id);
			piece_item.data_0 =
				ImagePiece.withCachePath(piece_item.data_0, cache_file_name);
			db_controller_.markImageCacheUsed(image_cache_id);
			return true;
		}

		// New cache row; its file is only filled once the matching ref_image_file entry is
		// decoded.
		image_cache_id =
			db_controller_.createImageCache(image_data0_filename, cloud_ref_id);
		if (image_cache_id == -1)
			return false;

		String cache_file_name =
			DbWriter.buildRefFileName(image_data0_filename, image_cache_id);

		// Holds the cache id, the local file name to write, the original name and the key until
		// readRefImageFileList fills the file.
		PendingImagePieceCacheData cache_data =
			new PendingImagePieceCacheData(
				image_cache_id, cache_file_name, image_data0_filename, cloud_ref_id);
		tmp_ref_id_tbl.put(ref_file_name, cache_data);

		// The piece row will point at the local cache file, not the name used in the document.
		piece_item.data_0 =
			ImagePiece.withCachePath(piece_item.data_0, cache_file_name);

		return true;
	}

	/**
	 * Inserts or updates one document piece and sets item.id to the local id. Returns false when
	 * its owner sheet has no local id.
	 */
	private boolean updatePieceTableWithPieceTableItemV3AndConvertCloudIDtoLocalID(
		PieceTableItemV3 item, HashMap links_by_cloud_id)
	{
		// item.id is still the cloud id here, which is the key of the map built by
		// enumCurrentSheetAndPieceList.
		LocalCloudLink link = (LocalCloudLink) links_by_cloud_id.get(item.id);
		if (link == null || link.local_id_ == -1) {
			// The owner sheet must already be linked, so sheets are applied before pieces.
			item.owner_sheet_id = CloudLocalSheetLinkTable.getLocalIdHavingArgCloudId(db_, item.owner_sheet_id, cloud_graph_id__to_checkout_or_commit_);
			if (item.owner_sheet_id == -1)
				return false;

			ContentValues args = new ContentValues();
			args.put("type"          , item.type);
			args.put("owner_sheet_id", item.owner_sheet_id);
			args.put("layout_param"  , item.layout_param);
			args.put("cut_path"      , item.cut_path);
			args.put("data_0"        , item.data_0);
			args.put("data_1"        , item.data_1);
			long local_piece_id = db_.insert("piece", null, args);

			// The link is what later commits and checkouts use to match this row.
			CloudLocalPieceLinkTable.createCloudAndLocalPieceLink(
				db_, local_piece_id, item.id, cloud_graph_id__to_checkout_or_commit_);

			item.id = local_piece_id;
			return true;
		}

		item.id = link.local_id_;
		item.owner_sheet_id = CloudLocalSheetLinkTable.getLocalIdHavingArgCloudId(db_, item.owner_sheet_id, cloud_graph_id__to_checkout_or_commit_);
		if (item.owner_sheet_id == -1)
			return false;

		ContentValues args = new ContentValues();
		// _id is set to the same id, so the row keeps its identity.
		args.put("_id"           , item.id);
		args.put("type"          , item.type);
		args.put("owner_sheet_id", item.owner_sheet_id);
		args.put("layout_param"  , item.layout_param);
		args.put("cut_path"      , item.cut_path);
		args.put("data_0"        , item.data_0);
		args.put("data_1"        , item.data_1);

		db_.update("piece", args, "_id = " + item.id, null);
		// Flag 1 keeps this piece out of the garbage pass.
		link.flag_ = 1;

		////

		return true;
	}

	/**
	 * Inserts or updates one document sheet and sets item.id to the local id; the child ids
	 * written here are still cloud ids.
	 */
	private void updateSheetTableWithSheetTableItemV3AndConvertCloudIDtoLocalID(
		SheetTableItemV3 item, HashMap links_by_cloud_id)
	{
		LocalCloudLink link = (LocalCloudLink) links_by_cloud_id.get(item.id);
		if (link == null || link.local_id_ == -1) {
			ContentValues args = new ContentValues();
			args.put("title"                 , item.title);
			// convertChildSheetCloudIDtoLocalID rewrites these two columns in the second pass.
			args.put("right_child_sheet_id"  , item.right_child_sheet_id);
			args.put("bottom_child_sheet_id" , item.bottom_child_sheet_id);
			args.put("layout_param"          , item.layout_param);
			args.put("tag"                   , item.tag);
			long local_id = db_.insert("sheet", null, args);

			CloudLocalSheetLinkTable.createCloudAndLocalSheetLink(
				db_, local_id, item.id, cloud_graph_id__to_checkout_or_commit_);

			item.id = local_id;
			return;
		}

		item.id = link.local_id_;

		ContentValues args = new ContentValues();
		args.put("title"                 , item.title);
		args.put("right_child_sheet_id"  , item.right_child_sheet_id);
		args.put("bottom_child_sheet_id" , item.bottom_child_sheet_id);
		args.put("layout_param"          , item.layout_param);
		args.put("tag"                   , item.tag);

		db_.update("sheet", args, "_id = " + item.id, null);
		// Flag 1 keeps this sheet out of the garbage pass.
		link.flag_ = 1;
	}

	/**
	 * Writes the file as one Base64 line per read of up to line_bytes bytes, each line holding
	 * only the bytes that read returned. num_lines is not used. Returns false when the file cannot
	 * be read.
	 */
	private boolean writeBinDataAsBase64LikeFmtLines(
		String src_file_name, long num_lines, long line_bytes,
		PrintWriter prw)
	{
		BufferedInputStream inp_stream = null;

		try {
			// With the 4095 bytes used by commit, which is 1365 groups of 3, each full line
			// encodes to 5460 characters without padding.
			byte[] line_buf = new byte[(int) line_bytes];
			inp_stream =
				new BufferedInputStream(context_.openFileInput(
					src_file_name));

			int read_bytes;
			while ((read_bytes = inp_stream.read(line_buf)) != -1) {
				// NO_WRAP keeps each chunk on one output line, matching the one-line decode on
				// read.
				prw.println(Base64.encodeToString(line_buf, 0, read_bytes, Base64.NO_WRAP));
			}

			inp_stream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			if (inp_stream != null)
				try { inp_stream.close(); } catch (IOException exx) { exx.printStackTrace(); }
			return false;
		}

		return true;
	}

	/**
	 * Emits the document in a fixed order: header, graph_item, sheet_item, then piece_item and
	 * ref_image_file only when needed. Returns the referenced image cache ids, an empty set when
	 * there are none, or null on failure.
	 */
	private HashSet writeGraphAndSheetAndPieceAndRefFileItemsAsJsonStringAndGetRefImageCacheIdListToCommit(
		PrintWriter prw)
	{
		////
		///// Write json graph item
		////

		prw.println("{");
		// Every key sits on its own line with the item on the next, followed by "," and a blank
		// line, the layout the reader expects.
		prw.println("\"header\":");
		{
			String header_str = getHeaderItemAsString();
			if (header_str == null)
				return null;

			prw.print(header_str); prw.println(","); prw.println("");
		}

		prw.println("\"graph_item\":");
		{
			String graph_item_str = getGraphItemAsString();
			if (graph_item_str == null)
				return null;

			prw.print(graph_item_str); prw.println(","); prw.println("");
		}

		////
		///// Write json sheet items
		////

		ArrayList using_piece_id_list = new ArrayList();

		// The sheet walk also collects the ids of pieces owned by written sheets.
		prw.println("\"sheet_item\":[");
		{
			boolean success = writeSheetItemAsJSONString(prw, using_piece_id_list);
			if (success == false)
				return null;
		}

		// With no pieces the sheet list is closed with a bare "]", which the reader treats as the
		// end of the document.
		if (using_piece_id_list.size() == 0) {
			// No Piece

			prw.println("]");
			prw.println("}");

			return new HashSet();
		}

		// "]," tells the reader that another section follows.
		prw.println("],");
		prw.println("");

		HashSet ref_image_cache_list = new HashSet();

		////
		///// Write json piece items
		////

		prw.println("\"piece_item\":[");
		{
			boolean writing_json_piece_item_success =
				writePieceItemAsJSONString(using_piece_id_list, prw, ref_image_cache_list);

			if (writing_json_piece_item_success == false) {
				// Clears the keys of the caches collected so far when writing stops partway.
				DbWriter.clearImageCacheKeys(db_, ref_image_cache_list);
				return null;
			}
		}

		// Pieces exist but none reference a cache file, so the document ends after the piece list.
		if (ref_image_cache_list.size() == 0) {
			// No referenced image

			prw.println("]");
			prw.println("}");

			return new HashSet();
		}

		prw.println("],");
		prw.println("");

		////
		///// Write json ref image keys
		////

		prw.println("\"ref_image_file\":[");
		{
			boolean writing_json_ref_file_item_success =
				writeRefImageCacheFileAsJSONString(ref_image_cache_list, prw);

			if (writing_json_ref_file_item_success == false)
				return null;
		}
		// The bare "]" ends the document for the reader.
		prw.println("]");
		prw.println("}");

		return ref_image_cache_list;
	}

	/**
	 * Writes one line per collected piece with cloud ids, creating piece links on demand. Image
	 * pieces that resolve to a cache get a document cache name, and that cache id is added to
	 * ref_image_cache_list.
	 */
	private boolean writePieceItemAsJSONString(
		ArrayList current_using_piece_id_list, PrintWriter prw,
		HashSet ref_image_cache_list)
	{
		////

		Gson gson = new Gson();

		Cursor c;
		boolean is_first_json_item = true;

		for (Long local_piece_id : (ArrayList<Long>)current_using_piece_id_list) {
			// Each piece row is read on its own; a missing row fails the commit.
			c = db_.query("piece", null, "_id = " + local_piece_id, null, null, null, "_id DESC");
			if (c.getColumnCount() <= 0) {
				c.close();
				return false;
			}
			if (c.moveToFirst() == false) {
				c.close();
				return false;
			}

			String piece_type  = c.getString(c.getColumnIndex("type"));
			long piece_owner_sheet_id = c.getLong(c.getColumnIndex("owner_sheet_id"));
			String piece_layout_param = c.getString(c.getColumnIndex("layout_param"));
			String piece_cut_path = c.getString(c.getColumnIndex("cut_path"));
			String piece_data_0 = c.getString(c.getColumnIndex("data_0"));
			String piece_data_1 = c.getString(c.getColumnIndex("data_1"));

			c.close();

			////

			long cloud_piece_id = CloudLocalPieceLinkTable.getCloudIdHavingArgLocalId(db_, local_piece_id);
			if (cloud_piece_id == -1) {
				cloud_piece_id = CloudLocalPieceLinkTable.createCloudPieceId(
					db_, local_piece_id, cloud_graph_id__to_checkout_or_commit_);
				if (cloud_piece_id == -1)
					return false;
			}

			// The owner sheet was linked by the sheet walk, so this must run after
			// writeSheetItemAsJSONString.
			long cloud_piece_owner_sheet_id = CloudLocalSheetLinkTable.getCloudIdHavingArgLocalId(db_, piece_owner_sheet_id);
			if (cloud_piece_owner_sheet_id == -1)
				return false;

			if (piece_type.compareTo("image") == 0) {
				String local_data0_filename =
					ImagePiece.extractCachePath(piece_data_0);
				long image_cache_id =
					DbWriter.lookupImageCacheId(local_data0_filename);

				if (image_cache_id != -1) {
					long image_cache_cloud_ref_id = DbWriter.getImageCacheKey(db_, image_cache_id);
					String cache_file_name = null;

					// A cache with no key yet gets one from genNewKey, stored before the name is
					// built.
					if (image_cache_cloud_ref_id == -1) {
						String image_file_name_only =
							DbWriter.getImageCacheOriginalPath(db_, image_cache_id);
						if (image_file_name_only != null)
							image_file_name_only = new File(image_file_name_only).getName();

						if (image_file_name_only != null) {
							image_cache_cloud_ref_id = genNewKey();
							DbWriter.setImageCacheKey(db_, image_cache_id, image_cache_cloud_ref_id);

							// Example: key 42 and original path /x/y/cat.png give
							// "ref_file__key_42__name_cat.png", the form
							// updateImageCacheTableWithImagePieceData0param parses on checkout.
							cache_file_name =
								"ref_file__key_" + Long.toString(image_cache_cloud_ref_id) +
									"__name_" + image_file_name_only;
						}
					} else {
						String image_file_name_only =
							DbWriter.getImageCacheOriginalPath(db_, image_cache_id);
						if (image_file_name_only != null)
							image_file_name_only = new File(image_file_name_only).getName();

						if (image_file_name_only != null) {
							cache_file_name =
								"ref_file__key_" + Long.toString(image_cache_cloud_ref_id) +
									"__name_" + image_file_name_only;
						}
					}

					// Only when a name was built is data_0 rewritten and the cache queued for
					// upload; otherwise data_0 is written unchanged.
					if (image_cache_cloud_ref_id != -1 && cache_file_name != null) {
						piece_data_0 = ImagePiece.withCachePath(piece_data_0, cache_file_name);
						ref_image_cache_list.add(image_cache_id);
					}
				}
			}

			PieceTableItemV3 p = new PieceTableItemV3(
				cloud_piece_id, piece_type, cloud_piece_owner_sheet_id, piece_layout_param,
				piece_cut_path, piece_data_0, piece_data_1);

			String item_str = gson.toJson(p, PieceTableItemV3.class);
			// The comma goes after the previous item on its line, so every item but the last ends
			// with "," as the reader expects.
			if (is_first_json_item == false)
				prw.println(",");
			else
				is_first_json_item = false;

			prw.print(item_str);
		}

		// Ends the last item's line without a comma.
		prw.println("");

		////

		return true;
	}

	/**
	 * Writes one entry per referenced cache, in the layout readRefImageFileList expects. Returns
	 * false when a cache file cannot be read.
	 */
	private boolean writeRefImageCacheFileAsJSONString(
		HashSet ref_image_cache_list, PrintWriter prw)
	{
		Gson gson = new Gson();
		boolean is_first_json_item = true;

		// Entries come out in the set's iteration order; the reader does not depend on order.
		for (Long image_cache_id : (HashSet<Long>) ref_image_cache_list) {
			String local_image_file_name = DbWriter.getCacheFileName(db_, image_cache_id);
			long image_cache_cloud_ref_id = DbWriter.getImageCacheKey(db_, image_cache_id);
			String image_file_name_only = DbWriter.getImageCacheOriginalPath(db_, image_cache_id);
			if (image_file_name_only != null)
				image_file_name_only = new File(image_file_name_only).getName();

			// Built the same way as the name placed in data_0, so on checkout the entry's
			// file_name matches the tmp_ref_id_tbl key.
			String ref_file_name =
				"ref_file__key_" + Long.toString(image_cache_cloud_ref_id) +
					"__name_" + image_file_name_only;

			long local_image_file_len = DbWriter.getImageCacheSize(db_, image_cache_id);
			long local_image_file_timestamp =
				DbWriter.getImageCacheTimestamp(db_, image_cache_id);

			////

			RefFileInfoV3 f = new RefFileInfoV3(
				RefDataTypeBase64, ref_file_name,
				local_image_file_len,
				RefDataBase64EncodeBytesPerLine_,
				local_image_file_timestamp);

			String item_str = gson.toJson(f, RefFileInfoV3.class);
			// The separator completes the previous entry's "}" into "},".
			if (is_first_json_item == false)
				prw.println(",");
			else
				is_first_json_item = false;

			prw.println("{");
			prw.println("\"file_info\":");
			prw.print(item_str);
			prw.println(",");

			prw.println("\"file_contents\":");
			prw.println("{\"contents\":\"");
			// Any unreadable cache file fails the whole commit.
			if (writeBinDataAsBase64LikeFmtLines(
				local_image_file_name, local_image_file_len,
				RefDataBase64EncodeBytesPerLine_, prw) == false)
				return false;
			// The closing marker on its own line is what the reader's skip loop and
			// readBinDataAsBase64LikeFmtLines look for.
			prw.println("\"}");
			// Printed without a newline so the next separator or the final println finishes the
			// line.
			prw.print("}");
		}

		prw.println("");

		////

		return true;
	}

	/**
	 * Writes every sheet reachable from the graph's roots as cloud-id items and collects the ids
	 * of the pieces they own. Returns false when the graph row is missing or any sheet fails.
	 */
	private boolean writeSheetItemAsJSONString(
		PrintWriter prw, ArrayList current_using_piece_id_list)
	{
		Cursor c;
		boolean is_first_json_item;

		////

		Gson gson = new Gson();

		////

		c = db_.query("graph",
			new String[] {"root_sheet_id_list"},
			"_id = " + loocal_graph_id__to_checkout_or_commit_,
			null, null, null, "_id DESC");
		if (c.getColumnCount() <= 0 || c.moveToFirst() == false) {
			c.close();
			return false;
		}

		String root_sheet_id_list = c.getString(c.getColumnIndex("root_sheet_id_list"));
		c.close();

		////

		List<Long> ary_root_sheet_id_list = new ArrayList<Long>();
		// The root list is parsed as local ids; getGraphItemAsString has already given each root a
		// cloud id.
		for (String s : root_sheet_id_list.split(","))
			ary_root_sheet_id_list.add(Long.valueOf(s));

		if (ary_root_sheet_id_list.size() <= 0)
			return false;

		////

		is_first_json_item = true;

		// Only the very first sheet is written without a leading separator.
		for (Long local_root_sheet_id : ary_root_sheet_id_list) {
			if (writeSheetItemAsJSONStringSubFunc(local_root_sheet_id,
				is_first_json_item, gson, prw,
				current_using_piece_id_list) == false)
			{
				return false;
			}
			is_first_json_item = false;
		}

		prw.println("");

		////

		return true;
	}

	/**
	 * Writes this sheet, records its pieces, then recurses into the right and bottom children,
	 * giving a pre-order list.
	 */
	private boolean writeSheetItemAsJSONStringSubFunc(
		long local_sheet_id, boolean is_first_json_item, Gson gson, PrintWriter prw,
		ArrayList current_using_piece_id_list)
	{
		Cursor c = db_.query("sheet", null, "_id = " + local_sheet_id, null, null, null, "_id DESC");
		if (c.getColumnCount() <= 0) {
			c.close();
			return false;
		}
		if (c.moveToFirst() == false) {
			c.close();
			return false;
		}

		long row_local_sheet_id             = c.getLong(c.getColumnIndex("_id"));
		String  title                       = c.getString(c.getColumnIndex("title"));
		long local_right_sheet_id           = c.getLong(c.getColumnIndex("right_child_sheet_id"));
		long local_down_sheet_id            = c.getLong(c.getColumnIndex("bottom_child_sheet_id"));
		String layout_param                 = c.getString(c.getColumnIndex("layout_param"));
		String tag                          = c.getString(c.getColumnIndex("tag"));

		c.close();

		////

		long cloud_sheet_id = CloudLocalSheetLinkTable.getCloudIdHavingArgLocalId(db_, row_local_sheet_id);
		// Sheets without a link get a cloud id now so parents and pieces can refer to it.
		if (cloud_sheet_id == -1) {
			cloud_sheet_id = CloudLocalSheetLinkTable.createCloudSheetId(
				db_, row_local_sheet_id, cloud_graph_id__to_checkout_or_commit_);
			if (cloud_sheet_id == -1)
				return false;
		}

		// Child cloud ids are created here when missing, so the child's own call finds them
		// already linked.
		long cloud_right_sheet_id = -1;
		if (local_right_sheet_id >= 0) {
			cloud_right_sheet_id = CloudLocalSheetLinkTable.getCloudIdHavingArgLocalId(db_, local_right_sheet_id);
			if (cloud_right_sheet_id == -1) {
				cloud_right_sheet_id = CloudLocalSheetLinkTable.createCloudSheetId(
					db_, local_right_sheet_id, cloud_graph_id__to_checkout_or_commit_);
				if (cloud_right_sheet_id == -1)
					return false;
			}
		}

		long cloud_down_sheet_id = -1;
		if (local_down_sheet_id >= 0) {
			cloud_down_sheet_id = CloudLocalSheetLinkTable.getCloudIdHavingArgLocalId(db_, local_down_sheet_id);
			if (cloud_down_sheet_id == -1) {
				cloud_down_sheet_id = CloudLocalSheetLinkTable.createCloudSheetId(
					db_, local_down_sheet_id, cloud_graph_id__to_checkout_or_commit_);
				if (cloud_down_sheet_id == -1)
					return false;
			}
		}

		////

		SheetTableItemV3 s = new SheetTableItemV3(
			cloud_sheet_id, title, cloud_right_sheet_id, cloud_down_sheet_id,
			layout_param, tag);

		String item_str = gson.toJson(s, SheetTableItemV3.class);
		// Unlike writePieceItemAsJSONString, the separator is printed before this item, which
		// again leaves "," at the end of the previous line.
		if (is_first_json_item == false)
			prw.println(",");

		prw.print(item_str);

		////
		///// search related piece items
		////

		Cursor ch = db_.query("piece", new String[] {"_id"},
			"owner_sheet_id = " + row_local_sheet_id, null, null, null, "_id DESC");

		// Piece ids are appended in descending _id order per sheet, and writePieceItemAsJSONString
		// keeps that order.
		if (ch.getCount() > 0 && ch.moveToFirst()) {
			for (; ; ) {
				long piece_id = ch.getLong(ch.getColumnIndex("_id"));
				current_using_piece_id_list.add(piece_id);

				if (ch.moveToNext() == false)
					break;
			}
		}

		ch.close();

		////
		///// recursively search and write sheet items
		////

		if (local_right_sheet_id >= 0) {
			// Children are never first, so they always print a separator.
			boolean success = this.writeSheetItemAsJSONStringSubFunc(
				local_right_sheet_id, false, gson, prw,
				current_using_piece_id_list);
			if (success == false)
				return false;
		}

		if (local_down_sheet_id >= 0) {
			boolean success = this.writeSheetItemAsJSONStringSubFunc(
				local_down_sheet_id, false, gson, prw,
				current_using_piece_id_list);
			if (success == false)
				return false;
		}

		////

		return true;
	}

	////

	public int checkout(long local_graph_id_, GoogleDriveHandler drive_handler, String file_name) {
		// Both ids must be set before any helper runs, since every query and link call reads them.
		this.loocal_graph_id__to_checkout_or_commit_ = local_graph_id_;
		this.cloud_graph_id__to_checkout_or_commit_ = CloudLocalGraphLinkTable.getGraphCloudIdFromLocalGraphID(db_, local_graph_id_);

		ArrayList ref_file_item_list = overwriteGraphAndSheetAndPieceAndGetRefImageFileList(
			drive_handler, file_name);
		// A failed read or apply returns -1 and leaves the sync timestamp and changed flag
		// untouched.
		if (ref_file_item_list == null)
			return -1;

		// Stores the remote file's modification time and clears the changed flag, marking the
		// graph as matching that file.
		long timestamp = drive_handler.getLastModifiedTimestamp(file_name);
		CloudLocalGraphLinkTable.setLastTimestamp(db_, loocal_graph_id__to_checkout_or_commit_, timestamp);
		CloudLocalGraphLinkTable.resetChangedFlag(db_, loocal_graph_id__to_checkout_or_commit_);

		return 0;
	}

	/**
	 * Sets the graph ids, writes the document into the remote output stream and, on a successful
	 * close, records the remote timestamp and clears the changed flag. Returns 0 on success, -1
	 * otherwise.
	 */
	public int commit(long local_graph_id_, GoogleDriveHandler drive_handler, String file_name) {
		this.loocal_graph_id__to_checkout_or_commit_ = local_graph_id_;
		this.cloud_graph_id__to_checkout_or_commit_ = CloudLocalGraphLinkTable.getGraphCloudIdFromLocalGraphID(db_, local_graph_id_);

		GoogleDriveHandler.OutputStreamAndObj out_obj = null;

		try {
			out_obj = drive_handler.getOutputStream(file_name);
			PrintWriter prw = new PrintWriter(out_obj.outp_stream_);

			HashSet image_cache_id_list =
				writeGraphAndSheetAndPieceAndRefFileItemsAsJsonStringAndGetRefImageCacheIdListToCommit(prw);
			// On failure the stream is closed passing true, as in the IOException path, while the
			// success path passes false.
			if (image_cache_id_list == null) {
				prw.close();
				drive_handler.closeOutputStreamAndObj(out_obj, true);
				return -1;
			}

			prw.close();
			// The upload only counts when the close returns SUCCESS_; otherwise the timestamp and
			// flag stay as they were.
			if (drive_handler.closeOutputStreamAndObj(out_obj, false) != GoogleDriveHandler.SUCCESS_)
				return -1;

			// The timestamp is read after the close, so it reflects the file just written.
			long timestamp = drive_handler.getLastModifiedTimestamp(file_name);
			CloudLocalGraphLinkTable.setLastTimestamp(db_, loocal_graph_id__to_checkout_or_commit_, timestamp);
			CloudLocalGraphLinkTable.resetChangedFlag(db_, loocal_graph_id__to_checkout_or_commit_);

			return 0;

		} catch (IOException ex) {
			ex.printStackTrace();
			if (out_obj != null) {
				try { drive_handler.closeOutputStreamAndObj(out_obj, true); }
				catch (IOException ex_) { ex_.printStackTrace(); }
			}
		}

		return -1;
	}
}
