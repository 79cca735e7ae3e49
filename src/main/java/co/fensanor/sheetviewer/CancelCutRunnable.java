/*
 * When run, it reaches the activity through the stored listener and calls cancelCut on its
 * cut_tool_.
 */
package co.fensanor.sheetviewer;

/**
 * Cancels the cut later, through the activity the listener holds.
 */
class CancelCutRunnable implements Runnable {
    private final CutToolListener listener;
    
    CancelCutRunnable(CutToolListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void run() {
        listener.activity.cut_tool_.cancelCut();
    }
}
