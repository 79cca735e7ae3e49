package co.fensanor.sheetviewer;

/**
 * Cancels the cut later, through the activity the listener holds.
 */
class ScheduledRefresh implements Runnable {
    private final SheetViewListener listener;
    
    ScheduledRefresh(SheetViewListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void run() {
        listener.activity.cut_tool_.cancelCut();
    }
}
