/*
 * Posts the gui's ecRunnable on delayHandler to run after 500 ms, the short wait
 * PlayStateChangeListener uses for ErrorRoku and ErrorUWP.
 */
package amo.castie.app;

final class QuickEndCheckRunnable implements Runnable {
    final PlayStateChangeListener listener;
    
    QuickEndCheckRunnable(final PlayStateChangeListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void run() {
        listener.gui.delayHandler.postDelayed(listener.gui.ecRunnable, 500L);
    }
}
