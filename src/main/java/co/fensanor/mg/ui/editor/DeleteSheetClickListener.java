/*
 * Dialog click handler for deleting one sheet. It asks the graph to resolve the sheet with
 * flagNone and shows a toast when that returns true.
 */
package co.fensanor.mg.ui.editor;

import android.content.DialogInterface;
import android.widget.Toast;

import co.fensanor.sheetviewer.R;
import co.fensanor.mg.layout.SheetNode;

class DeleteSheetClickListener implements DialogInterface.OnClickListener {
    final SheetGraphView sheetView;
    private final SheetNode sheet;

    DeleteSheetClickListener(SheetGraphView sheetView, SheetNode sheet) {
        this.sheetView = sheetView;
        this.sheet = sheet;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The sheet is removed with its branch. The last childless root is kept, which shows the
        // root-sheet message.
        if (sheetView.sheetGraph.resolveMatch(sheet, SheetNode.flagNone)) {
            Toast.makeText(sheetView.getContext(), sheetView.getContext().getString(R.string.message__root_sheet_cannot_delete), Toast.LENGTH_SHORT).show();
        }

        // Runs in both outcomes, so the model is notified and the view relaid out and redrawn even
        // when the toast was shown.
        sheetView.sheetGraph.notifyModel();
        sheetView.relayout();
        sheetView.invalidate();
    }
}
