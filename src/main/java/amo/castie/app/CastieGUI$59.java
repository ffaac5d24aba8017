package amo.castie.app;

/**
 * Returns the browser to its home page with no history and reloads the ads.
 */
final class CastieGUI$59 implements Runnable {
    final CastieGUI this$0;

    CastieGUI$59(final CastieGUI this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        try {
            // Clearing history may throw, and that must not stop the home page from loading.
            this.this$0.mScrape.clearHistory();
        }
        catch (Exception ex) {
        }
        this.this$0.doLoadUrl(this.this$0.getWebHome());
        this.this$0.setupADs();
    }
}
