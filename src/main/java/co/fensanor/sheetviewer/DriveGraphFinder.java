/*
 * Does its database work in run and posts only the UI follow-up to activity.handler. It opens the
 * database writer, looks up the encoded Drive id, and either reuses the graph it finds or inserts
 * a new one. In both cases it sets activity.currentSheetGraphId before posting, so the posted
 * update reads the new value.
 */
package co.fensanor.sheetviewer;

import com.google.android.gms.drive.DriveId;

/**
 * Finds or creates the local graph record for a Drive id, then posts a UI refresh through
 * activity.handler.
 */
class DriveGraphFinder implements Runnable {
	final SheetGraphViewerActivity activity;
	private final DriveId driveId;

	DriveGraphFinder(SheetGraphViewerActivity target, DriveId paramDriveId)
	{
		activity = target;
		driveId = paramDriveId;
	}

	@Override
	public void run()
	{
		activity.sheet_graph_db_writer_.open();
		// The encoded string is both the lookup key and the value stored with a new record.
		String cloudRefId = driveId.encodeToString();
		long l = activity.sheet_graph_db_writer_.findGraphByDriveId(cloudRefId);
		// -1 means no local graph holds this id, so a new record is inserted.
		if (l != -1L)
		{
			activity.sheet_graph_db_writer_.syncWithCloud(l, 0L);
			activity.currentSheetGraphId = l;
			// An existing graph gets GraphLoadedUpdate, and a new one gets GraphCreatedUpdate.
			activity.handler.post(new GraphLoadedUpdate(this));
		}
		else
		{
			long id;

			// The last insert argument depends only on whether driveId.getResourceId() is null.
			if (driveId.getResourceId() != null)
				id = activity.sheet_graph_db_writer_.insertDriveGraph(-1L, cloudRefId, false);
			else
				id = activity.sheet_graph_db_writer_.insertDriveGraph(-1L, cloudRefId, true);
			activity.sheet_graph_db_writer_.syncWithCloud(id, 3L);
			activity.currentSheetGraphId = id;
			activity.handler.post(new GraphCreatedUpdate(this));
		}
	}

}
