/*
 * Runs the action mode for selecting, deleting and copying sheets; all of its state is on
 * SheetGraphView. Creation resets the host's selection and paste fields, hides sheets and starts
 * the shake timer. onPrepareActionMode picks the menu from subGraphRoot and isPastingGraph.
 * Destruction clears the same fields, stops the timer and may persist the graph.
 */
package co.fensanor.mg.ui.editor;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import co.fensanor.sheetviewer.HelpDialogs;
import co.fensanor.sheetviewer.R;

class InsertModeCallback implements ActionMode.Callback {
    final SheetGraphView host;
    InsertModeCallback(SheetGraphView host) {
        this.host = host;
    }
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_or_insert_new_sheet_mode__delete:
                host.deleteSelectedSheet();
                break;
            case R.id.action_add_or_insert_new_sheet_mode__cancel_select:
                host.cancelSubGraph(true);
                break;
            case R.id.action_add_or_insert_new_sheet_mode__copy_sheets:
                // mode.invalidate reruns onPrepareActionMode, which switches to the paste layout
                // now that isPastingGraph is true; host.invalidate redraws the view.
                host.isPastingGraph = true;
                host.updatePastedGraph();
                host.refreshInsertSlots();
                mode.invalidate();
                host.invalidate();
                break;
            case R.id.action_add_or_insert_new_sheet_mode__choose_copy_mode__with_piece:
                // The checked state is reapplied from copyWithPieces each time the menu is prepared.
                host.copyWithPieces = true;
                item.setChecked(true);
                break;
            case R.id.action_add_or_insert_new_sheet_mode__choose_copy_mode__title_only:
                host.copyWithPieces = false;
                item.setChecked(true);
                break;
            case R.id.action_add_or_insert_new_sheet_mode__help:
                HelpDialogs.showInsertModeHelp(host.getContext());
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Each start drops any earlier selection and pasted graph, so the first prepared menu is
        // the help-only layout.
        host.showGuidance = false;
        host.selectedPiece = null;
        host.selectedSheet = null;
        host.actionMode = mode;
        host.drawSheets = false;
        host.isPastingGraph = false;
        host.pastedGraph = null;
        host.insertMode = false;
        host.scrollPending = true;
        host.refreshInsertSlots();
        // Paired with stopShakeTimer in onDestroyActionMode.
        host.startShakeTimer();
        mode.getMenuInflater().inflate(R.menu.sheet_insert_mode_action_menu, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the mode reference and the lift, press, subgraph and paste fields, and turns
        // drawSheets back on, undoing what creation and the clicks set.
        host.actionMode = null;
        host.stopShakeTimer();
        host.insertSlots.clear();
        host.invalidate();
        host.liftedIndex = -1;
        host.pressedSheet = null;
        host.subGraphRoot = null;
        host.drawSheets = true;
        host.isPastingGraph = false;
        host.pastedGraph = null;
        host.insertGraph = null;
        host.liftedParent = null;
        // The graph is written to the repository, with the view status string, only when
        // saveSheetGraph returns true.
        if (host.saveSheetGraph())
            host.sheetRepository.updateSheetGraph(host.sheetGraph, host.getViewStatusAsString());
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // There are three layouts. With nothing selected only help shows. A selection shows
        // delete, copy and cancel. While pasting, cancel and the copy-mode group remain.
        if (host.subGraphRoot != null) {
            if (!host.isPastingGraph) {
                mode.setTitle(host.getContext().getString(R.string.action_item_selected_mode_title));
                menu.findItem(R.id.action_add_or_insert_new_sheet_mode__choose_copy_mode).setVisible(false);
                menu.findItem(R.id.action_add_or_insert_new_sheet_mode__delete).setVisible(true);
                menu.findItem(R.id.action_add_or_insert_new_sheet_mode__copy_sheets).setVisible(true);
                menu.findItem(R.id.action_add_or_insert_new_sheet_mode__cancel_select).setVisible(true);
                menu.findItem(R.id.action_add_or_insert_new_sheet_mode__help).setVisible(false);
            } else {
                mode.setTitle(host.getContext().getString(R.string.action_copy_item_mode_title));
                menu.findItem(R.id.action_add_or_insert_new_sheet_mode__choose_copy_mode).setVisible(true);
                // Checks whichever copy-mode item matches copyWithPieces.
                if (host.copyWithPieces) {
                    menu.findItem(R.id.action_add_or_insert_new_sheet_mode__choose_copy_mode__with_piece).setChecked(true);
                } else {
                    menu.findItem(R.id.action_add_or_insert_new_sheet_mode__choose_copy_mode__title_only).setChecked(true);
                }
                menu.findItem(R.id.action_add_or_insert_new_sheet_mode__delete).setVisible(false);
                menu.findItem(R.id.action_add_or_insert_new_sheet_mode__copy_sheets).setVisible(false);
                menu.findItem(R.id.action_add_or_insert_new_sheet_mode__cancel_select).setVisible(true);
                menu.findItem(R.id.action_add_or_insert_new_sheet_mode__help).setVisible(false);
            }
        } else {
            mode.setTitle(host.getContext().getString(R.string.action_add_or_insert_new_sheet_mode_title));
            menu.findItem(R.id.action_add_or_insert_new_sheet_mode__choose_copy_mode).setVisible(false);
            menu.findItem(R.id.action_add_or_insert_new_sheet_mode__delete).setVisible(false);
            menu.findItem(R.id.action_add_or_insert_new_sheet_mode__copy_sheets).setVisible(false);
            menu.findItem(R.id.action_add_or_insert_new_sheet_mode__cancel_select).setVisible(false);
            menu.findItem(R.id.action_add_or_insert_new_sheet_mode__help).setVisible(true);
        }
        return true;
    }
}
