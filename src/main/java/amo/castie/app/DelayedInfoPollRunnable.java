/*
 * Posts the gui's infoRunnable on its pslHandler to run 3.5 seconds later; PlayStateChangeListener
 * passes it to runOnUiThread.
 */
package amo.castie.app;

final class DelayedInfoPollRunnable implements Runnable {
    final PlayStateChangeListener listener;
    
    DelayedInfoPollRunnable(final PlayStateChangeListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void run() {
        listener.gui.pslHandler.postDelayed(listener.gui.infoRunnable, 3500L);
    }
}
