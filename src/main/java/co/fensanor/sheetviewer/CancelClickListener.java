/*
 * Dialog click listener that keeps the activity but does nothing on click, so its button only
 * closes the dialog.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;

class CancelClickListener	implements DialogInterface.OnClickListener
{
	final SheetGraphViewerActivity	activity;

	CancelClickListener(SheetGraphViewerActivity paramSheetGraphViewerActivity)
	{
		activity = paramSheetGraphViewerActivity;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
	}
}
