/*
 * Posts the gui's ecRunnable on its delayHandler to run ten seconds later; PlayStateChangeListener
 * passes it to runOnUiThread.
 */
package amo.castie.app;

final class DelayedEndCheckRunnable implements Runnable {
    final PlayStateChangeListener listener;
    
    DelayedEndCheckRunnable(final PlayStateChangeListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void run() {
        listener.gui.delayHandler.postDelayed(listener.gui.ecRunnable, 10000L);
    }
}
