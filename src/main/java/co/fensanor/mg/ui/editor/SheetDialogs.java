/*
 * Builds two editing dialogs for a sheet graph view: one to change a sheet's title and color tag,
 * and one to rename a color label. Each inflates a layout, fills its fields from the sheet or
 * host.sheetGraph.labelSet, attaches OK, cancel and focus listeners, and shows the dialog. The
 * title dialog's button opens the rename dialog on the same spinner. The rename OK listener then
 * rebuilds that spinner, so the still-open title dialog shows the new name.
 */
package co.fensanor.mg.ui.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import co.fensanor.sheetviewer.R;
import co.fensanor.mg.layout.SheetNode;

import java.util.ArrayList;

public class SheetDialogs {

	public static void showSheetTitleDialog( final SheetNode sheet, final Context context, final SheetGraphView host ) {
		// With no sheet there is nothing to edit, so no dialog is shown.
		if( sheet == null ) {
			return;
		}
		
		View view;
		final EditText editText;
		final Spinner spinner;
		final AlertDialog dialog;
		
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = factory.inflate(R.layout.sheet_title_edit_dialog, null);
		
		editText = (EditText)view.findViewById(R.id.sheet_title_edit_dialog__sheet_title_edittext);
		editText.setText( sheet.getName() );
		
		spinner = (Spinner)view.findViewById(R.id.sheet_title_edit_dialog__color_label_spinner);
		ArrayList<String> label_list = new ArrayList<String>();
		label_list.add("no tag");
		// The spinner list is "no tag" followed by 22 labels, so spinner position equals label
		// index plus one; ColorLabelOkListener builds the same list.
		for( int i = 0; i < 22; i++ ) {
			label_list.add( host.sheetGraph.labelSet.labels[i] );
		}
		ColorLabelAdapter adapter = new ColorLabelAdapter( context, R.layout.picture_list_view__item_icon_text, label_list );
		spinner.setAdapter(adapter);
		spinner.setSelection(sheet.getColorTag() + 1);			// + 1, because if there is no color tag, the ColorTag is -1 (to indicate 'no color tag')
		
		ImageButton button = (ImageButton)view.findViewById(R.id.sheet_title_edit_dialog__change_color_label_button);
		// The button opens the rename dialog for the label currently selected in this spinner.
		button.setOnClickListener( new ColorLabelClickListener(spinner, context, host) );
		
		dialog = new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.sheet_title_edit_alert_dialog_title))
			.setView(view)
			.setCancelable(true)
			.setPositiveButton(context.getString(R.string.ok_button_title),
				new SheetTitleOkListener(editText, sheet, spinner, host))			// a title field leads to a modification of underlying sheet data
			.setNegativeButton(context.getString(R.string.cancel_button_title),
				new SheetTitleCancelListener())
			.create();
		
		// Attached after create() because the focus listener needs the dialog's window.
		editText.setOnFocusChangeListener( new SheetTitleFocusListener(dialog) );
		
		dialog.show();
	}
	
	static void showColorLabelDialog( final int color_index, final Context context, final SheetGraphView host, final Spinner spinner ) {
		View view;
		final AlertDialog dialog;
		final EditText editText;

		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = factory.inflate(R.layout.color_label_renaming_dialog, null);
		editText = (EditText)view.findViewById(R.id.color_label_renaming_dialog__edittext);
		// Prefilled with the stored label, which is "" when the slot uses its ColorSets name.
		editText.setText( host.sheetGraph.labelSet.labels[color_index] );

		dialog = new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.color_label__dlg_title) + " : #" + Integer.toString(color_index + 1))
			.setView(view)
			.setCancelable(true)
			.setPositiveButton(context.getString(R.string.ok_button_title),
				new ColorLabelOkListener(editText, host, color_index, spinner, context))
			.setNegativeButton(context.getString(R.string.cancel_button_title),
				new ColorLabelCancelListener())
			.create();
		
		editText.setOnFocusChangeListener( new ColorLabelFocusListener(dialog) );
		
		dialog.show();
	}
}
