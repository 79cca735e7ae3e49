/*
 * Applies a color label rename. It stores the typed name in the graph's label set at index,
 * rebuilds the spinner's list and adapter so the new name shows, reselects that label and marks
 * the graph modified.
 */
package co.fensanor.mg.ui.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import co.fensanor.sheetviewer.R;

import java.util.ArrayList;

class ColorLabelOkListener implements DialogInterface.OnClickListener {
	private final EditText text;
	private final SheetGraphView host;
	private final int index;
	private final Spinner spinner;
	private final Context context;
	
	ColorLabelOkListener( EditText text, SheetGraphView host, int index, Spinner spinner, Context context ) {
		this.text = text;
		this.host = host;
		this.index = index;
		this.spinner = spinner;
		this.context = context;
	}
	
	@Override
	public void onClick( DialogInterface dlg, int id ) {
		String name = text.getText().toString();
		if( name.length() > 0 ) {
			host.sheetGraph.labelSet.labels[index] = name;
		} else {
			// Storing "" makes ColorLabelAdapter show the ColorSets name for this slot instead.
			host.sheetGraph.labelSet.labels[index] = "";			// To use its default string;
		}
		
		ArrayList<String> label_list = new ArrayList<String>();
		label_list.add("no tag");
		// Reads exactly 22 labels after "no tag", so labelSet.labels must hold at least 22
		// entries.
		for( int i = 0; i < 22; i++ ) {
			label_list.add( host.sheetGraph.labelSet.labels[i] );
		}
		ColorLabelAdapter adapter = new ColorLabelAdapter( context, R.layout.picture_list_view__item_icon_text, label_list );
		spinner.setAdapter(adapter);
		spinner.setSelection(index + 1);			// adjust for 1 + for "no color tag" label
        
		host.sheetGraph.setModified(true);
	}
}
