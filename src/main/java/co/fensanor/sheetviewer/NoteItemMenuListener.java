/*
 * Callback for a row's menu request, given an anchor view and a row ID.
 */
package co.fensanor.sheetviewer;

import android.view.View;

public interface NoteItemMenuListener {
	
	public void onMenuRequested(View anchorView, long id);

}
