package amo.castie.app;

final class CastieGUI$10$2 implements Runnable {
    final CastieGUI$10 this$1;
    
    CastieGUI$10$2(final CastieGUI$10 this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public final void run() {
        // Runs on the UI thread after an info error; marks the next poll as "infoE" and retries
        // after one second.
        try {
            this$1.this$0.pslRun = "infoE";
            this$1.this$0.pslHandler.postDelayed(this$1.this$0.pslRunnable, 1000L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
