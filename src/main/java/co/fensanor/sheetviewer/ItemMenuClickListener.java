/*
 * Forwards a click on a list row's dropdown button to the adapter's menu listener, passing the
 * anchor view and item ID stored on that button.
 */
package co.fensanor.sheetviewer;

import android.view.View;

class ItemMenuClickListener implements View.OnClickListener {
	
	final NoteListAdapter adapter;
	
	ItemMenuClickListener(NoteListAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View button) {
		NoteListViewItemImageView imageView = (NoteListViewItemImageView)button;
		// The listener is optional; with none set, the click is ignored.
		if (adapter.itemListener != null)
			adapter.itemListener.onMenuRequested(imageView.getAnchorView(), imageView.getItemID());
	}
}
