/*
 * Posted through the view's handler by RefreshWorker so the sheet view redraws on that handler's
 * thread.
 */
package co.fensanor.mg.ui.editor;

class InvalidateRunnable implements Runnable {
    final RefreshWorker worker;

    InvalidateRunnable(RefreshWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.owner.sheetView.invalidate();
    }
}
