/*
 * Routes each cut tool callback to the activity. It hides the cut tool, asks sheet_graph_view_ to
 * act on the selected piece, and then either starts pasting mode or closes the action mode. Cut,
 * copy and copy-original enter pasting mode only when the view reports success, while trim and
 * reset-trimming change the sheet and finish any open action mode.
 */
package co.fensanor.sheetviewer;

import co.fensanor.mg.ui.tools.cut.CutListener;
import co.fensanor.mg.ui.tools.cut.CutView;

/**
 * Handles the cut tool actions on the sheet.
 */
class CutToolListener implements CutListener {    
    final SheetGraphViewerActivity activity;
    
    CutToolListener(SheetGraphViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActionModeDestroyed() {
        activity.hideCutTool();
        activity.sheet_graph_view_.refreshSelectedPiece();
        // Posted rather than called directly, so cancelCut runs only after the current message
        // finishes and the tools are already hidden.
        activity.handler.post(new CancelCutRunnable(this));
    }

    @Override
    public void onCut(CutView view) {
        activity.hideCutTool();
        // On false, pasting mode is not entered and nothing further happens here.
        if(activity.sheet_graph_view_.cutSelectedPiece(view)) {
            activity.startPastingMode(activity.sheet_graph_view_);
        }
    }

    @Override
    public void onCopy(CutView view) {
        activity.hideCutTool();
        if(activity.sheet_graph_view_.copySelectedPiece(view)) {
            activity.startPastingMode(activity.sheet_graph_view_);
        }
    }

    @Override
    public void onTrim(CutView view) {
        // The sheet is moved before the tools are hidden and the action mode is closed.
        activity.sheet_graph_view_.trimSelectedPiece(view);
        activity.hideCutTool();
        // actionMode is null when no action mode is open, so finish is called only on a live one.
        if(activity.actionMode != null) {
            activity.actionMode.finish();
        }
    }

    @Override
    public void onCopyOriginal(CutView view) {
        activity.hideCutTool();
        if(activity.sheet_graph_view_.copyOriginalPiece(view)) {
            activity.startPastingMode(activity.sheet_graph_view_);
        }
    }

    @Override
    public void onResetTrimming(CutView view) {
        // Same order as onTrim: the sheet is changed first, then the tool is hidden and the action
        // mode finished.
        activity.sheet_graph_view_.resetTrimming(view);
        activity.hideCutTool();
        if(activity.actionMode != null) {
            activity.actionMode.finish();
        }
    }
}
