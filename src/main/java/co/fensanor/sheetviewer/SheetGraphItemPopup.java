/*
 * Shows the popup menu for a list row. The menu is anchored to the row's title view. Its item
 * listener gets the row ID and the popup itself, so a choice can act and then close the menu.
 */
package co.fensanor.sheetviewer;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

class SheetGraphItemPopup implements NoteItemMenuListener {

	final SheetGraphViewerActivity activity;

	SheetGraphItemPopup(SheetGraphViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMenuRequested(View anchorView, long id) {
		// The order of these entries must match the position cases in PopupItemClickListener:
		// sync, edit title, delete, web viewer intro.
		final String[] popupListItems = {
				activity.getString(R.string.popup_action_sync_graph_to_cloud),
				activity.getString(R.string.popup_action_note_changer__edit_sheet_graph_title),
				activity.getString(R.string.popup_action_sheet_paste_mode__discard),
				activity.getString(R.string.popup_action_note_changer__web_viewer) };
		ArrayAdapter<String> popupAdapter = new ArrayAdapter<>(activity,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				popupListItems);
		final ListPopupWindow listPopup = new ListPopupWindow(activity);
		listPopup.setAdapter(popupAdapter);
		listPopup.setAnchorView(anchorView);
		// id is the row position from NoteListAdapter; the listener maps it to a graph ID.
		listPopup.setOnItemClickListener(new PopupItemClickListener(this, id, listPopup));
		listPopup.show();
	}

}
