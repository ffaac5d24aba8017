package amo.castie.app;

final class CastieGUI$10$1 implements Runnable {
    final CastieGUI$10 this$1;
    
    CastieGUI$10$1(final CastieGUI$10 this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public final void run() {
        // Runs on the UI thread; marks the next poll as a plain info request and schedules it one
        // second later.
        try {
            this$1.this$0.pslRun = "info";
            this$1.this$0.pslHandler.postDelayed(this$1.this$0.pslRunnable, 1000L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
