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
        // A sheet with children is removed with its branch. A refusal shows the root-sheet
        // message.
        if (sheetView.sheetGraph.hasChildren(sheet)) {
            if (!sheetView.sheetGraph.removeBranch(sheet)) {
                Toast.makeText(sheetView.getContext(), sheetView.getContext().getString(R.string.message__root_sheet_cannot_delete), Toast.LENGTH_SHORT).show();
            }
        } else {
            // A leaf sheet is removed on its own.
            sheetView.sheetGraph.remove(sheet, true);
        }

        // The update, relayout and redraw run in every case, even when the removal was refused.
        sheetView.sheetGraph.update();
        sheetView.relayout();
        sheetView.invalidate();
    }
}
