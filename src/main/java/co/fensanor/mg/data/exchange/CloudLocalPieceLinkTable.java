/*
 * Links local piece ids to cloud piece ids numbered per cloud graph in local_cloud_piece_link. A
 * new cloud id is the graph's highest id plus one. When the link holding that highest id is
 * deleted, its row stays with local_piece_id -1 and the reserved flags value from
 * CloudLocalSheetLinkTable, so the maximum, and the next id after it, doesn't drop back; both
 * create methods delete that placeholder once a new row reaches the top. Lookups treat a
 * placeholder as no link and return -1.
 */
package co.fensanor.mg.data.exchange;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CloudLocalPieceLinkTable {


    /**
     * Highest cloud_piece_id of the graph, placeholders included, which is what keeps a deleted
     * top id from being handed out again.
     */
    private static long getMaxCloudPieceIdHavingArgCloudGraphId(SQLiteDatabase db, long cloudGraphId) {
        long maxId = -1;
        Cursor c = db.query("local_cloud_piece_link", new String [] {"max(cloud_piece_id)"},"cloud_graph_id" + " = " + cloudGraphId,null,null,null,null);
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
     * Finds the local piece for a cloud id within one graph; -1 when no row matches or the row is
     * a placeholder.
     */
    public static long getLocalIdHavingArgCloudId(SQLiteDatabase db, long cloudPieceId, long cloudGraphId) {
        long localPieceId = -1;
        Cursor c = db.query("local_cloud_piece_link", new String [] {"local_piece_id","flags"},"cloud_graph_id" + " = " + cloudGraphId + " and " +"cloud_piece_id" + " = " + cloudPieceId, null,null,null,null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                // The whole flags value is compared with -2, not a bit, so only placeholders are
                // skipped.
                if (c.getLong(c.getColumnIndex("flags")) != CloudLocalSheetLinkTable.LINK_TABLE_FLAG__RESERVED_) {
                    localPieceId = c.getLong(c.getColumnIndex("local_piece_id"));
                    c.close();
                    return localPieceId;

                }else {
                    c.close();
                    return localPieceId;
                }

            }
        }
        c.close();
        return localPieceId;
    }

    /**
     * Cloud id of the first row with this local piece id, or -1 when there is none or it is a
     * placeholder.
     */
    public static long getCloudIdHavingArgLocalId(SQLiteDatabase db, long localPieceId) {
        long cloudPieceId = -1;
        Cursor c = db.query("local_cloud_piece_link", new String [] {"cloud_piece_id","flags"},"local_piece_id" + " = " + localPieceId,null,null,null,null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                if (c.getLong(c.getColumnIndex("flags")) != CloudLocalSheetLinkTable.LINK_TABLE_FLAG__RESERVED_) {
                    cloudPieceId = c.getLong(c.getColumnIndex("cloud_piece_id"));
                    c.close();
                    return cloudPieceId;
                }else {
                    c.close(); return cloudPieceId;
                }
            }
        }
        c.close();
        return cloudPieceId;
    }

    /**
     * Records a link for a cloud id the caller already has and returns that id, or -1 when insert
     * and the fallback update both report failure.
     */
    public static long createCloudAndLocalPieceLink(SQLiteDatabase db, long localPieceId, long cloudPieceId, long cloudGraphId) {
        long maxId = getMaxCloudPieceIdHavingArgCloudGraphId(db,cloudGraphId);

        // A reserved placeholder row is no longer needed once the given id reaches the highest one
        if (maxId <= cloudPieceId) {
            // Example: a placeholder holds 7. Given 7 or 9 it is deleted, since the new row keeps
            // the maximum at least 7; given 5 it stays, as removing it would let 7 be issued
            // again.
            String table = "local_cloud_piece_link";
            String whereClause = "flags = -2 and cloud_graph_id =" + cloudGraphId;
            Cursor c = db.query(table, new String[]{"local_piece_id"}, whereClause, null, null, null, null);
            if (c.getColumnCount() > 0) {
                if (c.moveToFirst()) {
                    long id = c.getLong(c.getColumnIndex("local_piece_id"));
                    c.close();
                    // The placeholder's local_piece_id is -1, as in every graph's placeholder,
                    // so the delete is kept to this graph's row.
                    db.delete("local_cloud_piece_link", "local_piece_id = ? and cloud_graph_id = ?", new String[]{String.valueOf(id), String.valueOf(cloudGraphId)});
                } else {
                    c.close();
                }
            }
        }

        // New links start with flags 0, so they are never read as placeholders.
        ContentValues initialValues = new ContentValues();
        initialValues.put("local_piece_id", localPieceId);
        initialValues.put("cloud_graph_id", cloudGraphId);
        initialValues.put("cloud_piece_id", cloudPieceId);
        initialValues.put("flags", 0L);
        long id = db.insert("local_cloud_piece_link", null, initialValues);
        if (id < 0) {
            // When insert fails, the row already holding this local piece id is overwritten with
            // the new graph, cloud id and zero flags.
            if (db.update("local_cloud_piece_link",initialValues,"local_piece_id" + " = " + localPieceId,null) < 0) return -1;
        }
        return cloudPieceId;
    }

    /**
     * Issues the next cloud id of the graph and links it. The maximum is read before the
     * placeholder is deleted; in the other order, removing a placeholder at the top would lower
     * the maximum and repeat its id. Example: max 4 held by a placeholder gives new id 5, and the
     * placeholder goes.
     */
    public static long createCloudPieceId(SQLiteDatabase db, long localPieceId, long cloudGraphId) {

        long id = getMaxCloudPieceIdHavingArgCloudGraphId(db, cloudGraphId);
        long cloudPieceNewId = id + 1;

        String table = "local_cloud_piece_link";
        String whereClause = "flags = -2 and cloud_graph_id =" + cloudGraphId;
        Cursor c = db.query(table, new String[]{"local_piece_id"}, whereClause, null, null, null, null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                long localId = c.getLong(c.getColumnIndex("local_piece_id"));
                c.close();
                // The new row now holds the highest id, so the placeholder no longer has to
                // reserve it. Other graphs' placeholders also have local_piece_id -1 and stay.
                db.delete("local_cloud_piece_link", "local_piece_id = ? and cloud_graph_id = ?", new String[]{String.valueOf(localId), String.valueOf(cloudGraphId)});
            } else {
                c.close();
            }
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("local_piece_id", localPieceId);
        initialValues.put("cloud_graph_id", cloudGraphId);
        initialValues.put("cloud_piece_id", cloudPieceNewId);
        initialValues.put("flags", 0L);
        id = db.insert("local_cloud_piece_link", null, initialValues);
        if (id < 0) {
            if (db.update("local_cloud_piece_link",initialValues,"local_piece_id" + " = " + localPieceId,null) < 0) return -1;
        }
        return cloudPieceNewId;
    }

    /**
     * Unlinks a piece. With cloud ids 1 to 3 in the graph, unlinking the piece holding 3 turns its
     * row into a placeholder (local_piece_id -1, reserved flags), while unlinking 2 deletes its
     * row outright.
     */
    public static void deleteCloudLocalLink(SQLiteDatabase db, long localPieceID) {
        Cursor c = db.query("local_cloud_piece_link", new String[]{"cloud_graph_id","cloud_piece_id"}, "local_piece_id" + " = " + localPieceID, null, null, null, null);
        if (c.getColumnCount() > 0) {
            if (c.moveToFirst()) {
                long cloudGraphId = c.getLong(c.getColumnIndex("cloud_graph_id"));
                long cloudPieceId = c.getLong(c.getColumnIndex("cloud_piece_id"));
                c.close();
                long id = getMaxCloudPieceIdHavingArgCloudGraphId(db,cloudGraphId);
                // The row holding the highest cloud id stays as a reserved placeholder so that id is not handed out again
                if (id == cloudPieceId) {
                    ContentValues values = new ContentValues();
                    values.put("flags", CloudLocalSheetLinkTable.LINK_TABLE_FLAG__RESERVED_);
                    values.put("local_piece_id", -1);
                    db.update("local_cloud_piece_link", values, "local_piece_id" + " = " + localPieceID,null);
                }else {
                    db.delete("local_cloud_piece_link", "local_piece_id" + " = " + localPieceID, null);
                }
            } else {
                c.close();
            }
        }
    }

    /**
     * Deletes every piece link of the graph, placeholder included.
     */
    public static void deleteAllPieceHavingArgCloudGraphID(SQLiteDatabase db, long cloudGraphID) {
        db.delete("local_cloud_piece_link","cloud_graph_id" + " = " + cloudGraphID, null);
    }

}
