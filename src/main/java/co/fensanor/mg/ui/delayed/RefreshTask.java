/*
 * Run by the view's handler, it calls leaveSplash on the poster's view.
 */
package co.fensanor.mg.ui.delayed;

class RefreshTask implements Runnable {

    final DelayedRefresh poster;

    RefreshTask(DelayedRefresh poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        poster.view.leaveSplash();
    }
}
