package co.fensanor.sheetviewer;

import android.content.DialogInterface;

/**
 * Cancel only closes the dialog. conflictChoice keeps the last tapped choice.
 */
class ConflictCancelListener	implements DialogInterface.OnClickListener
{
	final ConflictDialogRunnable	parent;

	ConflictCancelListener(ConflictDialogRunnable paramConflictDialogRunnable)
	{
		parent = paramConflictDialogRunnable;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
	}
}
