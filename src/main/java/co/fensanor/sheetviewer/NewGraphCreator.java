/*
 * Creates a graph from the create dialog's title and Drive choice. An empty title becomes the
 * untitled string. If Drive was chosen but ensureDriveAccount fails, nothing is created. A
 * positive insert id becomes the current graph: the drawer closes, its list is rebuilt and the
 * graph opens.
 */
package co.fensanor.sheetviewer;

import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.SheetLayouter;

class NewGraphCreator	implements TextEntryListener
{
	final SheetGraphViewerActivity	activity;

	NewGraphCreator(SheetGraphViewerActivity paramSheetGraphViewerActivity)
	{
		activity = paramSheetGraphViewerActivity;
	}

	@Override
	public void onTextEntered(String title, boolean driveFile) {
		if (title.length() <= 0)
			title = activity.getString(R.string.untitled);
		if (!driveFile || activity.ensureDriveAccount()) {
			Dendrogram localDendrogram = Dendrogram.create(title, new SheetLayouter());
			localDendrogram.setModified(true);
			long l = activity.sheet_graph_db_writer_.insertSheetGraph(localDendrogram);
			// Only ids above zero are taken as a stored graph. The list is refreshed before
			// opening so that it already holds the new entry.
			if (l > 0L) {
				activity.currentSheetGraphId = l;
				activity.drawer_layout_.closeDrawers();
				activity.refreshDrawerList();
				activity.openSheetGraph(false, false);
			}
			// For Drive files, the new graph is synced: it gets its cloud file and is committed.
			if (driveFile && l != -1L)
				activity.syncToCloud(l);
		}
	}
}
