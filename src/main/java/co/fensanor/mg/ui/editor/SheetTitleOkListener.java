/*
 * Commits the title dialog. It sets the sheet's name, even to an empty string, and turns the
 * spinner position back into a color tag. It then stores the sheet through the host's repository
 * with the graph's timestamp, and redraws the host if it is shown.
 */
package co.fensanor.mg.ui.editor;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import co.fensanor.mg.layout.SheetNode;

class SheetTitleOkListener implements DialogInterface.OnClickListener {
	private final EditText titleField;
	private final SheetNode sheet;
	private final Spinner colorSpinner;
	private final SheetGraphView host;
	
	SheetTitleOkListener( EditText titleField, SheetNode sheet, Spinner colorSpinner, SheetGraphView host ) {
		this.titleField = titleField;
		this.sheet = sheet;
		this.colorSpinner = colorSpinner;
		this.host = host;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int which ) {
		String title = titleField.getText().toString();
		sheet.setName( title );
		int position = colorSpinner.getSelectedItemPosition();
		// Position 0 gives -1 and position 5 gives tag 4, the inverse of the +1 in
		// showSheetTitleDialog.
		sheet.setColorTag( position - 1 );			// "-1" for no color tag
		host.sheetRepository.update( sheet, host.getSheetGraph().getTimestamp() );
		if( host.isShown() ) {
			host.invalidate();
		}
	}
}
