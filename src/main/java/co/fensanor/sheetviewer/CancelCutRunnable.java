package co.fensanor.sheetviewer;

/**
 * Cancels the cut later, through the activity the listener holds.
 */
class CancelCutRunnable implements Runnable {
    private final SheetViewListener listener;
    
    CancelCutRunnable(SheetViewListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void run() {
        listener.activity.cut_tool_.cancelCut();
    }
}
