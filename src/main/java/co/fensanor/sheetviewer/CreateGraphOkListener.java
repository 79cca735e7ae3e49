/*
 * Handles OK on the create-graph dialog, but only when a callback is set. It writes the checkbox
 * state to preferences only if it differs from the stored value, then passes the title text and
 * checkbox state to the callback.
 */
package co.fensanor.sheetviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

class CreateGraphOkListener implements DialogInterface.OnClickListener {
	final CreateGraphDialog parent;
	private final CheckBox checkBox;	
	private final Context context;
	
	CreateGraphOkListener(CreateGraphDialog pd, CheckBox cb, Context ct) {
		parent = pd;
		checkBox = cb;
		context = ct;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {	
		if (parent.callback != null) {
			boolean checked = checkBox.isChecked();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean value = prefs.getBoolean("create_new_sheet_graph_dialog__create_sync_file_option", false);
			if (value != checked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("create_new_sheet_graph_dialog__create_sync_file_option", checked);
				// apply() saves asynchronously, so the click handler does not wait on storage.
				editor.apply();
			}
			parent.callback.onTextEntered(parent.titleEdit.getText().toString(), checked);
		}
	}
}
