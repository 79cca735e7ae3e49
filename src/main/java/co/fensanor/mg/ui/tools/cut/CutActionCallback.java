/*
 * Drives the cut mode's contextual action bar. It inflates the menu and sets the title, clears the
 * outline whenever the mode is prepared, and forwards each menu command and the end of the mode to
 * the CutView's listener.
 */
package co.fensanor.mg.ui.tools.cut;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import co.fensanor.sheetviewer.R;

class CutActionCallback implements ActionMode.Callback {

    final CutView cutView;

    CutActionCallback(CutView cutView) {
        this.cutView = cutView;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Clear is handled here; every other item goes to the listener and is skipped when the
        // listener is null.
        switch (item.getItemId()) {
            case R.id.action_sheet_cut_mode__clear:
                cutView.reset();
                // invalidate redraws the now empty outline.
                cutView.invalidate();
                break;
            case R.id.action_sheet_cut_mode__cut:
                if (cutView.listener != null)
                    cutView.listener.onCut(cutView);
                break;
            case R.id.action_sheet_cut_mode__trimming:
                if (cutView.listener != null)
                    cutView.listener.onTrim(cutView);
                break;
            case R.id.action_sheet_cut_mode__copy:
                if (cutView.listener != null)
                    cutView.listener.onCopy(cutView);
                break;
            case R.id.action_sheet_cut_mode__copy_original:
                if (cutView.listener != null)
                    cutView.listener.onCopyOriginal(cutView);
                break;
            case R.id.action_sheet_cut_mode__reset_trimming:
                if (cutView.listener != null)
                    cutView.listener.onResetTrimming(cutView);
                break;
        }
        // Returns false for every item, whether handled or not.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.sheet_cut_mode_action_menu, menu);

        mode.setTitle(cutView.getContext().getString(R.string.action_cut_and_pick_up_sheet_mode));
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Lets the listener react whenever the mode ends.
        if (cutView.listener != null)
            cutView.listener.onActionModeDestroyed();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Android calls this after onCreateActionMode and on each invalidate of the mode, so the
        // outline is emptied each time.
        cutView.reset();
        return true;
    }
}
