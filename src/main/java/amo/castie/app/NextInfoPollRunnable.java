/*
 * Sets the gui's pslRun tag to "info", then posts pslRunnable on pslHandler to run one second
 * later; any exception is printed and swallowed.
 */
package amo.castie.app;

final class NextInfoPollRunnable implements Runnable {
    final MediaInfoPollListener listener;
    
    NextInfoPollRunnable(final MediaInfoPollListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void run() {
        try {
            listener.gui.pslRun = "info";
            listener.gui.pslHandler.postDelayed(listener.gui.pslRunnable, 1000L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
