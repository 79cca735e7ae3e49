/*
 * Stores the tapped row of the conflict choice list in the activity's conflictChoice, where
 * ConflictOkListener reads it when OK is pressed.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;

class ConflictChoiceListener	implements DialogInterface.OnClickListener
{
	final ConflictDialogRunnable	parent;

	ConflictChoiceListener(ConflictDialogRunnable cdr)
	{
		parent = cdr;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		parent.parent.activity.conflictChoice = paramInt;
	}
}
