/*
 * Opens the SQLite file mg.db at schema version 3 and defines its tables. onCreate builds the full
 * current schema on a fresh install, while onUpgrade brings older files forward one step at a
 * time. Each upgrade step rebuilds a table through a temp copy: it creates the temp table, copies
 * every row into it (reshaping columns as needed), drops the original, recreates it with the new
 * definition, copies the rows back with their _id values kept, then drops the temp table. A
 * version-1 file runs both steps in order; a version-2 file runs only the image cache step.
 */
package co.fensanor.mg.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Callers get the database through the inherited getWritableDatabase or getReadableDatabase, which
 * trigger onCreate or onUpgrade as needed before returning.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Raising this version number is what makes the framework call onUpgrade on existing
        // files. Fresh installs skip onUpgrade entirely, so onCreate must produce the same new
        // schema directly.
        super(context, "mg.db", null, 3); // dbname, cursorFactory, version
    }

	/**
	 * Version 2 to 3 step: adds the three local/cloud link tables, which version-2 files lack, and
	 * rebuilds image_data_cache with the new cloud_ref_id column. The reads below assume the old
	 * table has _id, size, timestamp, original_path, cache_path and ref_count.
	 */
	private void upgradeImageDataCache(SQLiteDatabase db) {

        db.execSQL("create table local_cloud_graph_link ( " +
                "cloud_graph_id integer primary key autoincrement, " +
                "cloud_ref_id text, " +
                "cloud_type text, " +
                "local_graph_id integer, " +
                "flags integer, " +
                "last_timestamp integer);");

        db.execSQL("create table local_cloud_sheet_link ( " +
                "local_sheet_id integer, " +
                "cloud_graph_id integer, " +
                "cloud_sheet_id integer, " +
                "flags integer, " +
                "primary key(cloud_graph_id, cloud_sheet_id));");

        db.execSQL("create table local_cloud_piece_link ( " +
                "local_piece_id integer, " +
                "cloud_graph_id integer, " +
                "cloud_piece_id integer, " +
                "flags integer, " +
                "last_commit_key integer, " +
                "primary key(cloud_graph_id, cloud_piece_id));");

        // The temp table already has the new layout, so the added column can be filled during the
        // first copy.
        db.execSQL("create table temp_image_data_cache ( " +
                "_id integer primary key, " +
                "size integer, " +
                "timestamp integer, " +                                 // long
                "original_path text, " +                                // String
                "cache_path text, " +                                   // String
                "cloud_ref_id integer, " +                              // long
                "ref_count integer);");                                 // integer

        // Rows are read highest _id first; the order does not change the result because each _id
        // is inserted explicitly.
        Cursor cursor = db.query("image_data_cache", null, null, null, null, null, "_id DESC");
        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                long imageDataCacheId = cursor.getLong(cursor.getColumnIndex("_id"));
                values.put("_id", imageDataCacheId);
                values.put("size", cursor.getLong(cursor.getColumnIndex("size")));
                values.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                values.put("original_path", cursor.getString(cursor.getColumnIndex("original_path")));
                String cachePath = cursor.getString(cursor.getColumnIndex("cache_path"));
                values.put("cache_path", cachePath);
                values.put("ref_count", cursor.getLong(cursor.getColumnIndex("ref_count")));
                // The old table has no cloud_ref_id, so every migrated row gets -1 here.
                values.put("cloud_ref_id", -1);
                // insert returns the new rowid, or -1 on failure. A failed row is only logged and
                // the loop moves on; because the source table is dropped below, that row is not
                // carried forward.
                long id = db.insert("temp_image_data_cache", null, values);
                if (id < 0)
                    Log.e("", ". cant upgrade db @ image_data_cache_id = " + imageDataCacheId);
                else
                    Log.d("", "image_data_cache_id : " + imageDataCacheId + "(" + cachePath + ") -> " + id);
            }
            while (cursor.moveToNext());
        }
        // Closed before the drop below, so no open cursor is still reading the table that is about
        // to go.
        cursor.close();

        db.execSQL("drop table image_data_cache");
        Log.d("", "drop table image_data_cache");

        // Same definition as in onCreate, so upgraded and fresh databases end up with identical
        // tables.
        db.execSQL("create table image_data_cache ( " +
                "_id integer primary key, " +
                "size integer, " +
                "timestamp integer, " +                                 // long
                "original_path text, " +                                // String
                "cache_path text, " +                                   // String
                "cloud_ref_id integer, " +                              // long
                "ref_count integer);");                                 // integer

        Log.d("", "re-create table image_data_cache");

        // The second pass copies rows back unchanged, including the -1 cloud_ref_id set in the
        // first pass.
        cursor = db.query("temp_image_data_cache", null, null, null, null, null, "_id DESC");
        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                long imageDataCacheId = cursor.getLong(cursor.getColumnIndex("_id"));
                values.put("_id", imageDataCacheId);
                values.put("size", cursor.getLong(cursor.getColumnIndex("size")));
                values.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                values.put("original_path", cursor.getString(cursor.getColumnIndex("original_path")));
                String cachePath = cursor.getString(cursor.getColumnIndex("cache_path"));
                values.put("cache_path", cachePath);
                values.put("cloud_ref_id", cursor.getLong(cursor.getColumnIndex("cloud_ref_id")));
                values.put("ref_count", cursor.getLong(cursor.getColumnIndex("ref_count")));
                long id = db.insert("image_data_cache", null, values);
                if (id < 0)
                    Log.e("", ". cant upgrade db @ image_data_cache_id = " + imageDataCacheId);
                else
                    Log.d("", "image_data_cache_id : " + imageDataCacheId + "(" + cachePath + ") -> " + id);
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        // Only the recreated image_data_cache remains, matching what onCreate would have built.
        db.execSQL("drop table temp_image_data_cache");
        Log.d("", "drop table temp_image_data_cache");

    }

    /**
     * Version 1 to 2 step: replaces graph's single integer root_sheet_id with the text column
     * root_sheet_id_list, keeping every other column and each row's _id.
     */
    private void upgradeGraphTable(SQLiteDatabase db) {
        db.execSQL("create table temp_graph ( " +
                "_id integer primary key autoincrement, " +
                "group_id integer, " +
                "type text, " +
                "last_updated_timestamp text, " +
                "layout_sys_param text, " +
                "style_param text, " +
                "title text, " +
                "root_sheet_id_list text, " +
                "saved_status text);");

        Cursor cursor = db.query("graph", null, null, null, null, null, "_id DESC");
        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                long graphId = cursor.getLong(cursor.getColumnIndex("_id"));
                values.put("_id", graphId);
                values.put("group_id", cursor.getLong(cursor.getColumnIndex("group_id")));
                values.put("type", cursor.getString(cursor.getColumnIndex("type")));
                values.put("last_updated_timestamp", cursor.getString(cursor.getColumnIndex("last_updated_timestamp")));
                values.put("layout_sys_param", cursor.getString(cursor.getColumnIndex("layout_sys_param")));
                values.put("style_param", cursor.getString(cursor.getColumnIndex("style_param")));
                values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                // This read needs the version-1 root_sheet_id column. The number becomes a
                // one-element text list; for example, root_sheet_id 42 is stored as "42".
                long rootSheetId = cursor.getLong(cursor.getColumnIndex("root_sheet_id"));
                values.put("root_sheet_id_list", Long.toString(rootSheetId));
                values.put("saved_status", cursor.getString(cursor.getColumnIndex("saved_status")));
                long id = db.insert("temp_graph", null, values);
                // A row that fails to insert is logged and skipped, and it is lost once graph is
                // dropped.
                if (id < 0)
                    Log.e("", "cant upgrade db @ graph_id = " + graphId);
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        // The drop and recreate are needed because the old table still carries root_sheet_id.
        // Inserting explicit _id values into the autoincrement table afterwards keeps each graph's
        // id unchanged.
        db.execSQL("drop table graph");
        db.execSQL("create table graph ( " +
                "_id integer primary key autoincrement, " +
                "group_id integer, " +
                "type text, " +
                "last_updated_timestamp text, " +
                "layout_sys_param text, " +
                "style_param text, " +
                "title text, " +
                "root_sheet_id_list text, " +
                "saved_status text);");

        cursor = db.query("temp_graph", null, null, null, null, null, "_id DESC");
        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                long graphId = cursor.getLong(cursor.getColumnIndex("_id"));
                values.put("_id", graphId);
                values.put("group_id", cursor.getLong(cursor.getColumnIndex("group_id")));
                values.put("type", cursor.getString(cursor.getColumnIndex("type")));
                values.put("last_updated_timestamp", cursor.getString(cursor.getColumnIndex("last_updated_timestamp")));
                values.put("layout_sys_param",     cursor.getString(cursor.getColumnIndex("layout_sys_param")));
                values.put("style_param", cursor.getString(cursor.getColumnIndex("style_param")));
                String graphName = cursor.getString(cursor.getColumnIndex("title"));
                values.put("title", graphName);
                // The list text is copied as is, e.g. "42".
                values.put("root_sheet_id_list", cursor.getString(cursor.getColumnIndex("root_sheet_id_list")));
                values.put("saved_status", cursor.getString(cursor.getColumnIndex("saved_status")));
                long id = db.insert("graph", null, values);
                if (id < 0)
                    Log.e("", ". cant upgrade db @ graph_id = " + graphId);
                else
                    Log.d("", "graph_id : " + graphId + "(" + graphName + ") -> " + id);
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        db.execSQL("drop table temp_graph");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the version-3 schema directly. Each definition here must stay in step
        // with the tables the upgrade steps recreate.
        db.execSQL("create table graph ( " +
                "_id integer primary key autoincrement, " +
                "group_id integer, " +
                "type text, " +
                "last_updated_timestamp text, " +
                "layout_sys_param text, " +
                "style_param text, " +
                "title text, " +
                "root_sheet_id_list text, " +
                "saved_status text);");

        // sheet and piece use plain integer primary keys, so SQLite accepts explicit ids or
        // assigns rowids without autoincrement's no-reuse guarantee.
        db.execSQL("create table sheet ( " +
                "_id integer primary key, " +
                "title text, " +
                "right_child_sheet_id integer, " +
                "bottom_child_sheet_id integer, " +
                "layout_param text, " +
                "tag text);");

        db.execSQL("create table piece ( " +
                "_id integer primary key, " +
                "type text, " +
                "owner_sheet_id integer, " +
                "layout_param text, " +
                "cut_path text, " +
                "data_0 text, " +
                "data_1 text);");

        db.execSQL("create table image_data_cache ( " +
                "_id integer primary key, " +
                "size integer, " +
                "timestamp integer, " +                                 // long
                "original_path text, " +                                // String
                "cache_path text, " +                                   // String
                "cloud_ref_id integer, " +                              // long
                "ref_count integer);");                                 // integer

        // Speeds up lookups of a sheet's pieces by owner_sheet_id.
        db.execSQL("create index piece_owner_sheet_id_index on piece(owner_sheet_id);");

        db.execSQL("create table local_cloud_graph_link ( " +
                "cloud_graph_id integer primary key autoincrement, " +
                "cloud_ref_id text, " +
                "cloud_type text, " +
                "local_graph_id integer, " +
                "flags integer, " +
                "last_timestamp integer);");

        // The composite key allows one row per (cloud_graph_id, cloud_sheet_id) pair, so a second
        // insert with the same pair fails.
        db.execSQL("create table local_cloud_sheet_link ( " +
                "local_sheet_id integer, " +
                "cloud_graph_id integer, " +
                "cloud_sheet_id integer, " +
                "flags integer, " +
                "primary key(cloud_graph_id, cloud_sheet_id));");

        db.execSQL("create table local_cloud_piece_link ( " +
                "local_piece_id integer, " +
                "cloud_graph_id integer, " +
                "cloud_piece_id integer, " +
                "flags integer, " +
                "last_commit_key integer, " +
                "primary key(cloud_graph_id, cloud_piece_id));");
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Same or lower versions do nothing here; the framework routes downgrades to onDowngrade
		// instead.
		if (oldVersion >= newVersion) {
			return;
		}

		// Steps chain: rewriting oldVersion to 2 lets a version-1 file fall into the next step, so
		// 1 to 3 runs both upgrades in order. If any step throws, SQLiteOpenHelper's surrounding
		// transaction is not committed and the stored version stays unchanged.
		if (oldVersion == 1) {
            upgradeGraphTable(db);
            oldVersion = 2;
        }

        if (oldVersion == 2) {
            upgradeImageDataCache(db);
        }
	}
}
