/*
 * Keeps one link row per local graph in local_cloud_graph_link, holding its cloud ref id, a
 * cloud_type string, a last timestamp and a flags bit set. Rows are inserted by createCloudGraphId
 * and then found by local graph id, by cloud ref id, or through a cursor by cloud_type. Single-row
 * lookups read only the first match and answer -1 or null when there is none. The setters ignore a
 * local id of -1, and the CHANGED bit is changed by reading flags and writing back a modified
 * value.
 */
package co.fensanor.mg.data.exchange;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CloudLocalGraphLinkTable {

    /**
     * Bit values for the flags column, combined with OR; only the CHANGED bit is read or written
     * in this class.
     */
    public static final long LINK_TABLE_FLAG__NO_FLAG_ = 0x00000000;
    public static final long LINK_TABLE_FLAG__CHANGED_ = 0x00000001;
    public static final long LINK_TABLE_FLAG__RESERVED_ = 0x00000002;

    /**
     * Inserts a new link row, storing temporaryIDflag in the cloud_type column, and returns the
     * insert's row id, or -1 when insert reports failure.
     */
    public static long createCloudGraphId(SQLiteDatabase db, long localGraphId, String cloudRefID, String temporaryIDflag, long last_timestamp, long flags) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("local_graph_id", localGraphId);
        initialValues.put("flags", flags);
        initialValues.put("last_timestamp", last_timestamp);
        initialValues.put("cloud_type", temporaryIDflag);
        initialValues.put("cloud_ref_id", cloudRefID);
        long id = db.insert("local_cloud_graph_link", null, initialValues);
        if (id < 0) return -1;
        return id;
    }

    /**
     * Rewrites ref id and cloud_type of one row chosen by cloud_graph_id, as listed by
     * getCloudRefIDlistHavingTemporaryIDtype.
     */
    public static void updateCloudRefIDhavingTemporaryIDflag(SQLiteDatabase db, long cloudGraphID, String cloudRefID, String temporaryIDflag) {
        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.put("cloud_type", temporaryIDflag);
        valuesToUpdate.put("cloud_ref_id", cloudRefID);
        db.update("local_cloud_graph_link", valuesToUpdate, "cloud_graph_id = " + cloudGraphID, null);
    }

    /**
     * Returns an open cursor over cloud_graph_id and cloud_ref_id of rows whose cloud_type equals
     * type, bound as a query argument; the caller must close it.
     */
    public static Cursor getCloudRefIDlistHavingTemporaryIDtype(SQLiteDatabase db, String type) {
        return db.query("local_cloud_graph_link", new String[] {"cloud_graph_id", "cloud_ref_id"}, "cloud_type" + " = ?", new String[]{type}, null, null, null, null);
    }

    /**
     * Returns the cloud_graph_id of the first row linked to the local graph, or -1 when none is.
     */
    public static long getGraphCloudIdFromLocalGraphID(SQLiteDatabase db, long localGraphId) {
        long cloudGraphId = -1;
        Cursor c = db.query("local_cloud_graph_link", new String[] {"cloud_graph_id"}, "local_graph_id" + " = " + localGraphId, null, null, null, null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                cloudGraphId = c.getLong(c.getColumnIndex("cloud_graph_id"));
                c.close();
                return cloudGraphId;
            }
        }
        c.close();
        return cloudGraphId;
    }

    /**
     * Same lookup reading cloud_ref_id, with null instead of -1 when the graph has no link.
     */
    public static String getGraphCloudRefIdFromLocalGraphID(SQLiteDatabase db, long localGraphId) {
        String cloudRefId = null;
        Cursor c = db.query("local_cloud_graph_link", new String[] {"cloud_ref_id"}, "local_graph_id" + " = " + localGraphId, null, null, null, null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                cloudRefId = c.getString(c.getColumnIndex("cloud_ref_id"));
                c.close();
                return cloudRefId;
            }
        }
        c.close();
        return cloudRefId;
    }

    /**
     * Reverse lookup: local graph id of the first row with this cloud ref id, or -1 when no row
     * has it.
     */
    public static long getLocalGraphIdFromCloudRefId(SQLiteDatabase db, String cloudRefId) {
        long localGraphId = -1;
        Cursor c = db.query("local_cloud_graph_link", new String[] {"local_graph_id"}, "cloud_ref_id = ?", new String[]{cloudRefId}, null, null, null, null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                localGraphId = c.getLong(c.getColumnIndex("local_graph_id"));
                c.close();
                return localGraphId;
            }
        }
        c.close();
        return localGraphId;
    }

    /**
     * Removes the graph's first link row and returns the cloud ref id it held, or null when there
     * was no link and nothing was deleted.
     */
    public static String deleteCloudLocalLink(SQLiteDatabase db, long localGraphID) {
        String cloudRefId = null;
        Cursor c = db.query("local_cloud_graph_link", new String[]{"cloud_graph_id","cloud_ref_id"}, "local_graph_id" + " = " + localGraphID, null, null, null, null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndex("cloud_graph_id"));
                cloudRefId = c.getString((c.getColumnIndex("cloud_ref_id")));
                c.close();
                // Targets the row by the cloud_graph_id read before the cursor closed, so only
                // that one row goes.
                db.delete("local_cloud_graph_link","cloud_graph_id" + " = " + id, null);
            } else {
                c.close();
            }
        }
        return cloudRefId;
    }

    /**
     * Returns the stored last_timestamp of the graph's link, or -1 when there is no link.
     */
    public static long getLastTimestamp(SQLiteDatabase db, long localGraphID) {
        long timestamp = -1;
        Cursor c = db.query("local_cloud_graph_link", new String[] {"last_timestamp"}, "local_graph_id" + " = " + localGraphID, null, null, null, null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                timestamp = c.getLong(c.getColumnIndex("last_timestamp"));
                c.close();
                return timestamp;
            }
        }
        c.close();
        return timestamp;
    }

    public static void setLastTimestamp(SQLiteDatabase db, long localGraphId, long timestamp) {
        // -1 is the missing-id value of the lookups, so such a result passed straight in writes
        // nothing; otherwise every row of the local graph gets the timestamp.
        if (localGraphId != -1) {
            ContentValues values = new ContentValues();
            values.put("last_timestamp", timestamp);
            db.update("local_cloud_graph_link", values, "local_graph_id = " + localGraphId, null);
        }
    }

    /**
     * Returns the raw flags value, or -1 when the graph has no link; -1 has every bit set, so
     * hasChanges(-1) returns true.
     */
    public static long getFlags(SQLiteDatabase db, long localGraphId) {
        Cursor c = db.query("local_cloud_graph_link", new String[]{"flags"}, "local_graph_id" + " = " + localGraphId, null, null, null, null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                long flag = c.getLong(c.getColumnIndex("flags"));
                c.close();
                return flag;
            }
        }
        c.close();
        return -1;
    }

    /**
     * Masks bit 0 only: flags 3 gives 3 & 1 = 1 and true, flags 2 gives 0 and false.
     */
    public static boolean hasChanges(long flag) {
        return ((flag & LINK_TABLE_FLAG__CHANGED_) == LINK_TABLE_FLAG__CHANGED_);
    }

    /**
     * Reads flags and cloud_graph_id of the graph's first link row, ORs in CHANGED and writes back
     * by cloud_graph_id, keeping other bits: flags 2 becomes 3. The write is skipped when the bit
     * is already set or no row exists.
     */
    public static void setChangedFlag(SQLiteDatabase db, long localGraphId) {
        if (localGraphId != -1) {

            Cursor c = db.query("local_cloud_graph_link", new String[]{"flags", "cloud_graph_id"}, "local_graph_id" + " = " + localGraphId, null, null, null, null);
            if (c.getColumnCount() > 0) {
                if (c.moveToFirst()) {
                    long cloudGraphId = c.getLong(c.getColumnIndex("cloud_graph_id"));
                    long previousFlag = c.getLong(c.getColumnIndex("flags"));
                    if ((previousFlag & LINK_TABLE_FLAG__CHANGED_) != LINK_TABLE_FLAG__CHANGED_) {
                        ContentValues values = new ContentValues();
                        values.put("flags", (previousFlag | LINK_TABLE_FLAG__CHANGED_));
                        db.update("local_cloud_graph_link", values, "cloud_graph_id = " + cloudGraphId, null);
                    }
                }
            }
            c.close();
        }
    }

    /**
     * Counterpart of setChangedFlag that clears bit 0 with AND NOT, so flags 3 becomes 2; the
     * update runs only when the bit is set.
     */
    public static void resetChangedFlag(SQLiteDatabase db, long localGraphId) {
        if (localGraphId != -1) {

            Cursor c = db.query("local_cloud_graph_link", new String[]{"flags", "cloud_graph_id"}, "local_graph_id" + " = " + localGraphId, null, null, null, null);
            if (c.getColumnCount() > 0) {
                if (c.moveToFirst()) {
                    long cloudGraphId = c.getLong(c.getColumnIndex("cloud_graph_id"));
                    long previousFlag = c.getLong(c.getColumnIndex("flags"));
                    if ((previousFlag & LINK_TABLE_FLAG__CHANGED_) == LINK_TABLE_FLAG__CHANGED_) {
                        ContentValues values = new ContentValues();
                        values.put("flags", (previousFlag & ~LINK_TABLE_FLAG__CHANGED_));
                        db.update("local_cloud_graph_link", values, "cloud_graph_id = " + cloudGraphId, null);
                    }
                }
            }
            c.close();
        }
    }


}
