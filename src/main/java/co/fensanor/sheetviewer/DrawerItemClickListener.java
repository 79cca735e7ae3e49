package co.fensanor.sheetviewer;

import android.view.View;
import android.widget.AdapterView;

class DrawerItemClickListener implements AdapterView.OnItemClickListener {
	final SheetGraphViewerActivity activity;

	DrawerItemClickListener(SheetGraphViewerActivity target)
        {
		activity = target;
        }

	/**
	 * Rows 0 and 1 run fixed actions and row 2 has none here. Rows from 3 on open graphs.
	 */
	@Override
	public void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
	{
		// the first three drawer rows are fixed actions, graphs follow
		if (paramInt >= 3)
		{
		    try {
				// Drawer row n maps to sheet_graph_ids_ index n - 3; for example, row 5 opens the
				// third graph.
				long newId = (Long) activity.sheet_graph_ids_.get(paramInt - 3);
				activity.currentSheetGraphId = newId;
				activity.selected_list_position_ = paramInt;
				activity.openSheetGraph(false, true);
				activity.drawer_layout_.closeDrawers();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		else if (paramInt == 0) {
			activity.connectDriveAndOpen();
		    activity.drawer_layout_.closeDrawers();
	    }
		else if (paramInt == 1) {
			activity.showCreateGraphDialog();
		}
	}
}
