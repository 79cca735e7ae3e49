/*
 * When the watched view gains focus, sets the dialog window's soft-input mode to always visible,
 * so the keyboard shows; losing focus leaves the mode unchanged.
 */
package co.fensanor.sheetviewer;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

class DialogFocusListener	implements View.OnFocusChangeListener
{
	final SheetGraphViewerActivity	activity;
	private final AlertDialog	dialog;

	DialogFocusListener(SheetGraphViewerActivity paramSheetGraphViewerActivity, AlertDialog paramAlertDialog)
	{
		activity = paramSheetGraphViewerActivity;
		dialog = paramAlertDialog;
	}

	@Override
	public void onFocusChange(View paramView, boolean paramBoolean)
	{
		if (paramBoolean)
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}
