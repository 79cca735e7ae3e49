/*
 * Applies a rename from the dialog's text field, accepting any text, including empty. If graphId
 * is the graph on screen, matched by its timestamp, its in-memory label changes too. The stored
 * title is then updated and the drawer list rebuilt.
 */
package co.fensanor.sheetviewer;

import android.content.DialogInterface;
import android.widget.EditText;

class RenameGraphClickListener	implements DialogInterface.OnClickListener
{
	final SheetGraphViewerActivity	activity;
	private final long	graphId;
	private final EditText	titleInput;

	RenameGraphClickListener(SheetGraphViewerActivity paramSheetGraphViewerActivity, EditText paramEditText, long paramLong)
	{
		activity = paramSheetGraphViewerActivity;
		titleInput = paramEditText;
		graphId = paramLong;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		String str = titleInput.getText().toString();
		if (graphId == activity.sheet_graph_view_.getSheetGraph().getTimestamp())
			activity.sheet_graph_view_.getSheetGraph().setLabel(str);
		activity.sheet_graph_db_writer_.setTitle(graphId, str);
		activity.refreshDrawerList();
	}
}
