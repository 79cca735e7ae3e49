/*
 * Sleeps 3600 ms, then posts a RefreshTask to the view's handler; the finally block posts it even
 * if the sleep is interrupted.
 */
package co.fensanor.mg.ui.delayed;

class DelayedRefresh implements Runnable {

    final IntroView view;

    DelayedRefresh(IntroView view) {
        this.view = view;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(3600);
        } catch (Exception e){
            return;
        } finally {
            view.handler.post(new RefreshTask(this));
        }
    }
}
