/*
 * Action-bar drawer toggle that changes the action bar title as the drawer opens and closes, and
 * on each change asks the activity to rebuild its options menu.
 */
package co.fensanor.sheetviewer;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

class DrawerToggle	extends ActionBarDrawerToggle
{
	final SheetGraphViewerActivity	activity;
	
	DrawerToggle(SheetGraphViewerActivity target, Activity paramActivity, DrawerLayout paramDrawerLayout, int paramInt1, int paramInt2, int paramInt3)
	{
		super(paramActivity, paramDrawerLayout, paramInt1, paramInt2, paramInt3);
		activity = target;
	}

	@Override
	public void onDrawerOpened(View paramView) {
		// The view is cast to ListView. This marks and scrolls to selected_list_position_, then clears
		// the action bar title.
		ListView localListView = (ListView)paramView;
		localListView.setItemChecked(activity.selected_list_position_, true);
		localListView.setSelection(activity.selected_list_position_);
		activity.getActionBar().setTitle("");
		// Rebuilding the menu here lets the action bar items follow the drawer state.
		activity.invalidateOptionsMenu();
	}

	@Override
	public void onDrawerClosed(View paramView) {
		// With no graph loaded the title is not set, so it stays blank from onDrawerOpened.
		if (activity.sheet_graph_view_.getSheetGraph() != null)
			activity.getActionBar().setTitle(activity.sheet_graph_view_.getSheetGraph().getLabel());
		activity.invalidateOptionsMenu();
	}
}
