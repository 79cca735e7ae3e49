package co.fensanor.sheetviewer;

import co.fensanor.mg.ui.tools.cut.CutListener;
import co.fensanor.mg.ui.tools.cut.CutView;

/**
 * Handles the cut tool actions on the sheet.
 */
class SheetViewListener implements CutListener {    
    final SheetGraphViewerActivity activity;
    
    SheetViewListener(SheetGraphViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActionModeDestroyed() {
        activity.hideSheetTools();
        activity.sheetGraphView.refreshSelectedPiece();
        // Posted rather than called directly, so cancelCut runs only after the current message
        // finishes and the tools are already hidden.
        activity.handler.post(new ScheduledRefresh(this));
    }

    @Override
    public void onCut(CutView view) {
        activity.hideSheetTools();
        if(activity.sheetGraphView.handleSheetTap(view)) {
            activity.refreshSheetGraphView(activity.sheetGraphView);
        }
    }

    @Override
    public void onCopy(CutView view) {
        activity.hideSheetTools();
        if(activity.sheetGraphView.moveInsertedSubGraph(view)) {
            activity.refreshSheetGraphView(activity.sheetGraphView);
        }
    }

    @Override
    public void onTrim(CutView view) {
        // The sheet is moved before the tools are hidden and the action mode is closed.
        activity.sheetGraphView.moveScrollingSheet(view);
        activity.hideSheetTools();
        // actionMode is null when no action mode is open, so finish is called only on a live one.
        if(activity.actionMode != null) {
            activity.actionMode.finish();
        }
    }

    @Override
    public void onCopyOriginal(CutView view) {
        activity.hideSheetTools();
        if(activity.sheetGraphView.isDragBeyondThreshold(view)) {
            activity.refreshSheetGraphView(activity.sheetGraphView);
        }
    }

    @Override
    public void onResetTrimming(CutView view) {
        activity.sheetGraphView.insertFreshPiece(view);
        activity.hideSheetTools();
        if(activity.actionMode != null) {
            activity.actionMode.finish();
        }
    }
}
