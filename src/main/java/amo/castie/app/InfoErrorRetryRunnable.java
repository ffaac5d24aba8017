/*
 * Sets the gui's pslRun tag to "infoE", then posts pslRunnable on pslHandler to run one second
 * later; any exception is printed and swallowed.
 */
package amo.castie.app;

final class InfoErrorRetryRunnable implements Runnable {
    final MediaInfoPollListener listener;
    
    InfoErrorRetryRunnable(final MediaInfoPollListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void run() {
        try {
            listener.gui.pslRun = "infoE";
            listener.gui.pslHandler.postDelayed(listener.gui.pslRunnable, 1000L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
