/*
 * Applies the piece links' numbering scheme to sheets in local_cloud_sheet_link: cloud sheet ids
 * count up per cloud graph from the graph's highest one, and deleting the top link leaves a
 * placeholder row with local_sheet_id -1 and flags -2 that holds the maximum until a new link
 * reaches it. Lookups in either direction report -1 for a missing link and for a placeholder.
 */
package co.fensanor.mg.data.exchange;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CloudLocalSheetLinkTable {

    /**
     * A whole flags value, not a bit, marking placeholder rows in both the sheet and piece link
     * tables; the "flags = -2" clauses match it by its literal value. It differs from the graph
     * link table's bit flag of the same name, which is 2.
     */
    public static final long LINK_TABLE_FLAG__RESERVED_ = -2;

    /**
     * Local sheet id for a cloud sheet id in one graph; -1 when no row matches or the row is a
     * placeholder.
     */
    public static long getLocalIdHavingArgCloudId(SQLiteDatabase db, long cloudSheetId, long cloudGraphId) {
        long localSheetId = -1;
        Cursor c = db.query("local_cloud_sheet_link", new String [] {"local_sheet_id","flags"},"cloud_graph_id" + " = " + cloudGraphId + " and " +"cloud_sheet_id" + " = " + cloudSheetId, null,null,null,null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                if (c.getLong(c.getColumnIndex("flags")) != LINK_TABLE_FLAG__RESERVED_) {
                    localSheetId = c.getLong(c.getColumnIndex("local_sheet_id"));
                    c.close();
                    return localSheetId;
                }else {
                    c.close();
                    return localSheetId;
                }
            }
        }
        c.close();
        return localSheetId;
    }

    /**
     * Cloud sheet id of the first row for this local sheet, or -1 when there is none or the row is
     * a placeholder.
     */
    public static long getCloudIdHavingArgLocalId(SQLiteDatabase db, long localSheetId) {
        long cloudSheetId = -1;
        Cursor c = db.query("local_cloud_sheet_link", new String [] {"cloud_sheet_id","flags"},"local_sheet_id" + " = " + localSheetId,null,null,null,null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                if (c.getLong(c.getColumnIndex("flags")) != LINK_TABLE_FLAG__RESERVED_) {
                    cloudSheetId = c.getLong(c.getColumnIndex("cloud_sheet_id"));
                    c.close();
                }else {
                    c.close(); return cloudSheetId;
                }
            } else {
                c.close();
            }
        }
        return cloudSheetId;
    }

    /**
     * Unlinks a sheet: the row holding the graph's highest cloud id becomes a placeholder, any
     * other row is deleted. With ids 1 to 3, removing 3 keeps its row under local_sheet_id -1, so
     * the next issued id is still 4.
     */
    public static void deleteCloudLocalLink(SQLiteDatabase db, long localSheetID) {
        Cursor c = db.query("local_cloud_sheet_link", new String[]{"cloud_graph_id","cloud_sheet_id"}, "local_sheet_id" + " = " + localSheetID, null, null, null, null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                long cloudGraphId = c.getLong(c.getColumnIndex("cloud_graph_id"));
                long cloudSheetId = c.getLong(c.getColumnIndex("cloud_sheet_id"));
                c.close();
                long id = getMaxCloudSheetIdHavingArgCloudGraphId(db,cloudGraphId);
                // The row holding the highest cloud id stays as a reserved placeholder so that id is not handed out again
                if (id == cloudSheetId) {
                    ContentValues values = new ContentValues();
                    values.put("local_sheet_id", -1);
                    values.put("flags",LINK_TABLE_FLAG__RESERVED_);
                    db.update("local_cloud_sheet_link", values, "local_sheet_id" + " = " + localSheetID,null);
                }else {
                    db.delete("local_cloud_sheet_link", "local_sheet_id" + " = " + localSheetID, null);
                }
            } else {
                c.close();
            }
        }
    }

    /**
     * Links a sheet to a cloud id the caller supplies and returns that id, or -1 when insert and
     * the fallback update both report failure.
     */
    public static long createCloudAndLocalSheetLink(SQLiteDatabase db, long localSheetId, long cloudSheetId, long cloudGraphId) {
        long maxId = getMaxCloudSheetIdHavingArgCloudGraphId(db,cloudGraphId);

        // A reserved placeholder row is no longer needed once the given id reaches the highest one
        if (maxId <= cloudSheetId) {
            // The placeholder is dropped only when the given id is at least the maximum: with a
            // placeholder at 6, id 6 or 8 removes it, id 3 leaves it holding 6.
            String table = "local_cloud_sheet_link";
            String whereClause = "flags = -2 and cloud_graph_id =" + cloudGraphId;
            Cursor c = db.query(table, new String[]{"local_sheet_id"}, whereClause, null, null, null, null);
            if (c.getColumnCount() > 0) {
                if (c.moveToFirst()) {
                    long id = c.getLong(c.getColumnIndex("local_sheet_id"));
                    c.close();
                    // The placeholder's local_sheet_id is -1, as in every graph's placeholder,
                    // so the delete is kept to this graph's row.
                    db.delete(table, "local_sheet_id = ? and cloud_graph_id = ?", new String[]{String.valueOf(id), String.valueOf(cloudGraphId)});
                } else {
                    c.close();
                }
            }
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("local_sheet_id", localSheetId);
        initialValues.put("cloud_graph_id" , cloudGraphId);
        initialValues.put("cloud_sheet_id", cloudSheetId);
        initialValues.put("flags", 0L);
        long id = db.insert("local_cloud_sheet_link", null, initialValues);
        if (id < 0) {
            // On a failed insert the existing row for this local sheet is overwritten with the new
            // graph, cloud id and zero flags.
            if (db.update("local_cloud_sheet_link",initialValues,"local_sheet_id" + " = " + localSheetId,null) < 0) return -1;
        }
        return cloudSheetId;
    }

    /**
     * Issues the next cloud sheet id, maximum plus one, and links it; with a maximum of 2 the
     * sheet gets 3. The maximum is read first, because deleting a placeholder at the top
     * beforehand would lower it and reissue that id.
     */
    public static long createCloudSheetId(SQLiteDatabase db, long localSheetId, long cloudGraphId) {

        long id = getMaxCloudSheetIdHavingArgCloudGraphId(db, cloudGraphId);
        long cloudSheetNewId = id + 1;

        String table = "local_cloud_sheet_link";
        String whereClause = "flags = -2 and cloud_graph_id =" + cloudGraphId;
        Cursor c = db.query(table, new String[]{"local_sheet_id"}, whereClause, null, null, null, null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                long localId = c.getLong(c.getColumnIndex("local_sheet_id"));
                c.close();
                // Every placeholder has local_sheet_id -1, so the delete is also filtered by graph
                // to leave other graphs' placeholders in place.
                db.delete(table, "local_sheet_id = ? and cloud_graph_id = ?", new String[]{String.valueOf(localId), String.valueOf(cloudGraphId)});
            } else {
                c.close();
            }
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("local_sheet_id", localSheetId);
        initialValues.put("cloud_graph_id", cloudGraphId);
        initialValues.put("cloud_sheet_id", cloudSheetNewId);
        initialValues.put("flags", 0L);
        id = db.insert("local_cloud_sheet_link", null, initialValues);

        if (id < 0) {
            if (db.update("local_cloud_sheet_link",initialValues,"local_sheet_id" + " = " + localSheetId,null) < 0) return -1;
        }
        return cloudSheetNewId;
    }

    /**
     * Highest cloud_sheet_id in the graph over all its rows, placeholders included; -1 only when
     * the cursor has no row.
     */
    private static long getMaxCloudSheetIdHavingArgCloudGraphId(SQLiteDatabase db, long cloudGraphId) {
        long maxId = -1;
        Cursor c = db.query("local_cloud_sheet_link", new String [] {"max(cloud_sheet_id)"},"cloud_graph_id" + " = " + cloudGraphId,null,null,null,null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                maxId = c.getLong(0);
                c.close();
                return maxId;
            }
        }
        return maxId;
    }

    /**
     * Deletes every sheet link of the graph, placeholder included.
     */
    public static void deleteAllSheetHavingArgCloudGraphID(SQLiteDatabase db, long cloudGraphID) {
        db.delete("local_cloud_sheet_link","cloud_graph_id" + " = " + cloudGraphID, null);
    }
}
