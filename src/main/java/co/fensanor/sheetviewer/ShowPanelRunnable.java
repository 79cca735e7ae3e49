package co.fensanor.sheetviewer;

import android.view.View;

class ShowPanelRunnable implements Runnable {
    private final SheetGraphViewerActivity activity;
    
    ShowPanelRunnable(SheetGraphViewerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // 0: drawer unlocked
        activity.drawerLayout.setDrawerLockMode(0);
        activity.sheetGraphView.setVisibility(View.VISIBLE);
        activity.sheetGraphView.requestFocus();
        // The piece tool is opened and then made invisible, so it is ready but not shown.
        activity.pieceTool.open();
        activity.pieceTool.setVisibility(View.INVISIBLE);
    }
    
}
