package co.fensanor.sheetviewer;

import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Shows a progress dialog, then runs SheetGraphDeleteTask for graphId on a new thread. The dialog is
 * handed to that task.
 */
class DeleteGraphClickListener	implements DialogInterface.OnClickListener {
	final SheetGraphViewerActivity	activity;
	private final long	graphId;

	DeleteGraphClickListener(SheetGraphViewerActivity paramSheetGraphViewerActivity, long paramLong)
	{
		activity = paramSheetGraphViewerActivity;
		graphId = paramLong;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		ProgressDialog localProgressDialog = new ProgressDialog(activity);
		localProgressDialog.setMessage(activity.getString(R.string.deleting_graph_progress_dialog_msg));
		// 0 is the spinner style. The dialog is also made non-cancelable.
		localProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		localProgressDialog.setCancelable(false);
		localProgressDialog.show();
		new Thread(new SheetGraphDeleteTask(activity, graphId, localProgressDialog)).start();
	}

}
