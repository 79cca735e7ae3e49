/*
 * Builds and shows the dialog for naming a new graph, with a checkbox that asks for a Drive sync
 * file. The checkbox starts from a flag in the default shared preferences. OK goes to
 * CreateGraphOkListener, which gets this dialog, the checkbox and the context; it saves the flag
 * and hands the title and checkbox state to the TextEntryListener given to the constructor. Cancel
 * goes to NoteDialogDismissListener.
 */
package co.fensanor.sheetviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import co.fensanor.mg.ui.Theme;

public class CreateGraphDialog {
	TextEntryListener callback;
	/**
	 * Set on each show() and read by CreateGraphOkListener, so it always refers to the most
	 * recently shown dialog's field.
	 */
	EditText titleEdit;
	
	public CreateGraphDialog(TextEntryListener listener) {
		callback = listener;
	}
	
	public void show(String initialTitle, Context context, Theme theme) {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View promptsView = li.inflate(R.layout.create_new_mg_sheet_graph_dialog, null);
	    
	    titleEdit = (EditText)promptsView.findViewById(R.id.create_new_mg_sheet_graph_dialog__title_edittext);
	    titleEdit.setText(initialTitle);
	    
	    CheckBox syncCb =  (CheckBox)promptsView.findViewById(R.id.create_new_mg_sheet_graph_dialog__create_gdrive_file_checkbox);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// A missing key reads as false, so the box stays unchecked until OK has once been pressed
    	// with it checked.
    	boolean value = prefs.getBoolean("create_new_sheet_graph_dialog__create_sync_file_option", false);
	    syncCb.setChecked(value);

	    // create alert dialog
	 	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	 	AlertDialog alertDialog = builder
	 		    .setTitle(context.getString(R.string.new_sheet_graph_title_edit_alert_dialog_title))
	 		    .setView(promptsView)
	 			.setCancelable(true)
	 			.setPositiveButton(context.getString(R.string.ok_button_title), new CreateGraphOkListener(this,syncCb,context))
	 		    .setNegativeButton(context.getString(R.string.cancel_button_title), new NoteDialogDismissListener(this))
	 			.create();
	 	
	 	// Attached after create() because the focus listener is given the built dialog.
	 	titleEdit.setOnFocusChangeListener(new SoftInputFocusListener(this, alertDialog));

	 	// show alert label input dialog
	 	alertDialog.show();
	 	
	}
}
