/*
 * Opens the rename dialog for the label selected in the spinner, converting the spinner position
 * into a label index.
 */
package co.fensanor.mg.ui.editor;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

class ColorLabelClickListener implements View.OnClickListener {
	private final Context context;
	private final SheetGraphView host;
	private final Spinner spinner;
	
	ColorLabelClickListener( Spinner spinner, Context context, SheetGraphView host ) {
		this.spinner = spinner;
		this.context = context;
		this.host = host;
	}
	
	@Override
	public void onClick( View view ) {
		int position = spinner.getSelectedItemPosition();
		// Position 0 is "no tag", which has no label to rename; position 3 opens label index 2.
		if( position < 1 ) {
			return;
		}
		position--;			// adjust for first +1 in no color tag
		
		SheetDialogs.showColorLabelDialog( position, context, host, spinner );
	}
}
