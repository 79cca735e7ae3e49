package co.fensanor.sheetviewer;

import android.app.Activity;
import android.support.v4.app.a;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

class DrawerToggle	extends a
{
	final SheetGraphViewerActivity	activity;
	
	DrawerToggle(SheetGraphViewerActivity target, Activity paramActivity, DrawerLayout paramDrawerLayout, int paramInt1, int paramInt2, int paramInt3)
	{
		super(paramActivity, paramDrawerLayout, paramInt1, paramInt2, paramInt3);
		activity = target;
	}

	@Override
	public void a(View paramView) {
		// The view is cast to ListView. This marks and scrolls to selectedDrawerItem, then clears
		// the action bar title.
		ListView localListView = (ListView)paramView;
		localListView.setItemChecked(activity.selectedDrawerItem, true);
		localListView.setSelection(activity.selectedDrawerItem);
		activity.getActionBar().setTitle("");
		activity.invalidateOptionsMenu();
	}

	@Override
	public void b(View paramView) {
		// Restores the graph's label as title only when a graph is loaded. Both methods rebuild
		// the options menu.
		if (activity.sheetGraphView.getSheetGraph() != null)
			activity.getActionBar().setTitle(activity.sheetGraphView.getSheetGraph().getLabel());
		activity.invalidateOptionsMenu();
	}
}
