/*
 * Acts on a choice from the row popup built by SheetGraphItemPopup, which lists its entries in the
 * same order as the cases here. Each graph action first maps the row position to a graph ID and
 * skips the action when that ID is -1.
 */
package co.fensanor.sheetviewer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

class PopupItemClickListener implements AdapterView.OnItemClickListener {
	private final SheetGraphItemPopup owner;
	private final long itemId;
	private final ListPopupWindow listPopup;
	
	PopupItemClickListener(SheetGraphItemPopup owner, long id, ListPopupWindow listPopup) {
		this.owner = owner;
		itemId = id;
		this.listPopup = listPopup;
	}

	@Override
	public void onItemClick(AdapterView parent, View view,
			int position, long id) {
		long graphId;
		// For example, choosing the third entry runs case 2, which asks for delete confirmation of
		// the graph at itemId.
		switch (position) {
		case 0: // Sync to Cloud
			graphId = owner.activity.getSheetGraphIdAt(itemId);
			if (graphId != -1)
				owner.activity.syncToCloud(graphId);
			break;
		case 1: // Change Dendrogram Title
			graphId = owner.activity.getSheetGraphIdAt(itemId);
			if (graphId != -1)
				owner.activity.showEditTitleDialog(graphId);
			break;
		case 2: // Delete the Dendrogram
			graphId = owner.activity.getSheetGraphIdAt(itemId);
			if (graphId != -1)
				owner.activity.confirmDelete(graphId);
			break;
 		// Shows the intro without the don't-show-again checkbox.
 		case 3:
			new HelpDialogs(owner.activity).showWebViewerIntro(false);
			break;
		}
		// Closes the popup after any choice, including positions with no case.
		listPopup.dismiss();		
	}
	

}
