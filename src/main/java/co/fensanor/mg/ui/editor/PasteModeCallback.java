/*
 * State lives on SheetGraphView. movingPiece is the piece being placed. replacedSheet and
 * replacedPiece, with isReplacingPiece or isInsertingPiece, describe what the paste displaces.
 * pasteResolved records whether the outcome is decided. Paste and cut commit through
 * commitMovingPiece, and cancel rolls back. When the mode closes unresolved, onDestroyActionMode
 * tries a commit and falls back to cancelPaste; resetState then clears the shared fields.
 */
package co.fensanor.mg.ui.editor;

import android.app.AlertDialog;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import co.fensanor.sheetviewer.R;

/**
 * Action mode callback for placing a pasted sheet: paste, cut, discard, rotate,
 * fit to the selected sheet and the trim-by-sheet-size option.
 */
class PasteModeCallback implements ActionMode.Callback {
    final SheetGraphView host;
    PasteModeCallback(SheetGraphView host) {
        this.host = host;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cut_and_pick_up_sheet_mode:
                // Cut commits like paste, then clears the selected sheet's removed link, redraws
                // its links and turns trimming off. An exception in these steps is printed and
                // skips the steps after it, finish included.
                if (host.commitMovingPiece()) {
                    try {
                        host.getSelectedSheet().clearRemovedLink();
                        host.getSelectedSheet()
                                .drawLinks(host.unitConverter, host.colorSet, host.bitmapCache, host.getContext(), true);
                        host.getSelectedPiece().setTrimmedBySheet(false);
                        // Marked resolved before finish so that onDestroyActionMode does not
                        // commit a second time.
                        host.pasteResolved = true;
                        mode.finish();
                        host.viewListener.onToggleSheetTools();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(host.getContext(),
                            host.getContext()
                                    .getString(R.string.message__please_touch_a_sheet_to_paste_and_retry_before_trimming),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_sheet_paste_mode__rotate_to_right:
                try {
                    // Rotation and resizing only mark hasPendingChange and redraw; nothing is
                    // committed until paste or the end of the mode.
                    host.movingPiece.rotateRight(host.unitConverter, host.colorSet, host.bitmapCache, host.getContext());
                    host.hasPendingChange = true;
                    host.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_sheet_paste_mode__adjust_size_to_fit:
                // Without a selected sheet this item does nothing.
                if (host.selectedSheet != null) {
                    try {
                        host.movingPiece.stretchToFill(host.sheetGraph.getModel().getDefaultSize(),
                                host.unitConverter,
                                host.colorSet,
                                host.bitmapCache, host.getContext());
                        // Centres the resized piece on the selected sheet. Example: a sheet 10
                        // wide whose text sits at x 2, with a piece 6 wide, places the piece at 2
                        // + (10 - 6) * 0.5 = 4.
                        host.dragOrigin.set(
                                host.selectedSheet.location.getText().coords[0] +
                                        (host.selectedSheet.getSize().x - host.movingPiece.getSize().x) * 0.5,
                                host.selectedSheet.location.getText().coords[1] +
                                        (host.selectedSheet.getSize().y - host.movingPiece.getSize().y) * 0.5);
                        host.hasPendingChange = true;
                        host.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.action_sheet_paste_mode__trim_by_sheet_size_option:
                // trimBySheet holds the trim option. mode.invalidate reruns onPrepareActionMode
                // to refresh the check mark.
                host.trimBySheet = !host.trimBySheet;
                host.movingPiece.setTrimmedBySheet(host.trimBySheet);
                mode.invalidate();
                break;
            case R.id.action_sheet_paste_mode__paste:
                if (host.commitMovingPiece()) {
                    host.pasteResolved = true;
                    mode.finish();
                } else {
                    Toast.makeText(host.getContext(),
                            host.getContext().getString(R.string.message__please_touch_a_sheet_to_paste_and_retry),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_sheet_paste_mode__cancel:
                // cancelPaste sets pasteResolved, so the finish that follows does not commit the
                // piece.
                cancelPaste();
                mode.finish();
                break;
            case R.id.action_sheet_paste_mode__discard:
                // Only opens a dialog. DeleteConfirmListener discards and finishes on Yes; Cancel
                // just closes the dialog and leaves the mode open.
                new AlertDialog.Builder(host.getContext())
                        .setTitle(host.getContext()
                                .getString(R.string.action_add_or_insert_new_sheet_mode__delete__alert_dlg_title))
                        .setCancelable(true)
                        .setPositiveButton(host.getContext().getString(R.string.yes_button_title), new DeleteConfirmListener(this))
                        .setNegativeButton(host.getContext().getString(R.string.cancel_button_title), null)
                        .create()
                        .show();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        host.actionMode = mode;
        // A new mode starts unresolved, so closing it without a choice goes through the commit
        // attempt in onDestroyActionMode.
        host.pasteResolved = false;
        host.hasPendingChange = false;
        mode.getMenuInflater().inflate(R.menu.sheet_paste_mode_action_menu, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Unresolved close: commit if possible, otherwise roll back as Cancel does.
        if (!host.pasteResolved) {
            if (host.commitMovingPiece()) {
                host.pasteResolved = true;
                resetState();
                host.invalidate();
            } else {
                cancelPaste();
            }
        } else {
            resetState();
            host.invalidate();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(R.id.action_sheet_paste_mode__trim_by_sheet_size_option).setChecked(host.trimBySheet);
        // Cut, rotate and fit show only when the moving piece's name equals "image"; movingPiece
        // must be non-null here.
        if (host.movingPiece.getName().compareTo("image") == 0) {
            menu.findItem(R.id.action_cut_and_pick_up_sheet_mode).setVisible(true);
            menu.findItem(R.id.action_sheet_paste_mode__rotate_to_right).setVisible(true);
            menu.findItem(R.id.action_sheet_paste_mode__adjust_size_to_fit).setVisible(true);
        } else {
            menu.findItem(R.id.action_cut_and_pick_up_sheet_mode).setVisible(false);
            menu.findItem(R.id.action_sheet_paste_mode__rotate_to_right).setVisible(false);
            menu.findItem(R.id.action_sheet_paste_mode__adjust_size_to_fit).setVisible(false);
        }
        mode.setTitle(host.getContext().getString(R.string.action_item_selected_mode_title));
        return true;
    }

    private void cancelPaste() {
        // Undoes what the paste displaced. A replaced sheet gets its removed link back. An
        // inserted piece rolls back its strokes and, when that returns true, is prepared again
        // with the cache.
        if (host.isReplacingPiece) {
            host.replacedSheet.restoreRemovedLink();
        } else if (host.isInsertingPiece) {
            if (host.replacedPiece.rollBackStrokes()) {
                try {
                    host.replacedPiece.prepareWithCache(host.unitConverter, host.colorSet, host.bitmapCache, host.getContext(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        resetState();
        host.invalidate();
    }

    private void resetState() {
        host.movingPiece = null;
        // Clears the removed link, so in cancelPaste the restore must run before resetState.
        if (host.replacedSheet != null) {
            host.replacedSheet.clearRemovedLink();
            host.replacedSheet = null;
        }
        host.replacedPiece = null;
        host.isReplacingPiece = false;
        host.isInsertingPiece = false;
        // Left true so that a later onDestroyActionMode for the same mode does not attempt another
        // commit.
        host.pasteResolved = true;
        host.actionMode = null;
    }
}
