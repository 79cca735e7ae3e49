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
				// Drawer row n maps to sheetGraphIds index n - 3; for example, row 5 opens the
				// third graph.
				long newId = (Long) activity.sheetGraphIds.get(paramInt - 3);
				activity.currentSheetGraphId = newId;
				activity.selectedDrawerItem = paramInt;
				activity.openSheetGraph(false, true);
				activity.drawerLayout.closeDrawer();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		else if (paramInt == 0) {
			activity.connectDriveAndOpen();
		    activity.drawerLayout.closeDrawer();
	    }
		else if (paramInt == 1) {
			activity.showColorPicker();
		}
	}
}
