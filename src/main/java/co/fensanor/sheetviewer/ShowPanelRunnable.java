package co.fensanor.sheetviewer;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

class ShowPanelRunnable implements Runnable {
    private final SheetGraphViewerActivity activity;
    
    ShowPanelRunnable(SheetGraphViewerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // 0: drawer unlocked
        activity.drawer_layout_.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        activity.sheet_graph_view_.setVisibility(View.VISIBLE);
        activity.sheet_graph_view_.requestFocus();
        // The piece tool drops its editor and listener and is hidden, undoing startPieceMode.
        activity.piece_tool_.detach();
        activity.piece_tool_.setVisibility(View.INVISIBLE);
    }
    
}
