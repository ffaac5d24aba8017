/*
 * Clears mScrape's history, then loads the GUI's getWebHome() page through doLoadUrl and calls
 * setupADs.
 */
package amo.castie.app;

final class BrowserHomeRunnable implements Runnable {
    final CastieGUI gui;

    BrowserHomeRunnable(final CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void run() {
        // Any exception from clearHistory is swallowed, so the home page load and ad setup still
        // run.
        try {
            this.gui.mScrape.clearHistory();
        }
        catch (Exception ex) {
        }
        this.gui.doLoadUrl(this.gui.getWebHome());
        this.gui.setupADs();
    }
}
