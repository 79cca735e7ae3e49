/*
 * Handles the Yes button of the discard dialog opened from the paste action mode. It discards the
 * piece through the repository, choosing the call by whether a piece is being replaced or
 * inserted. It then clears the selection and finishes the mode.
 */
package co.fensanor.mg.ui.editor;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final PasteModeCallback owner;
    DeleteConfirmListener(PasteModeCallback owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.host.isReplacingPiece) {
            owner.host.sheetRepository.discardPiece(owner.host.replacedPiece,
                    owner.host.sheetGraph.getTimestamp());
        } else if (owner.host.isInsertingPiece) {
            owner.host.sheetRepository.discardInsertedPiece(owner.host.replacedPiece,
                    owner.host.replacedSheet,
                    owner.host.sheetGraph.getTimestamp());
        }
        owner.host.setSelectedPiece(null);
        // Set before finish so that onDestroyActionMode takes its resolved branch and does not try
        // to commit the moving piece.
        owner.host.pasteResolved = true;
        owner.host.actionMode.finish();
    }
}
