package amo.castie.app;

final class CastieGUI$137$5 implements Runnable {
    final CastieGUI$137 this$1;
    
    CastieGUI$137$5(final CastieGUI$137 this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public final void run() {
        // Schedules the next info poll after 3.5 seconds.
        this$1.this$0.pslHandler.postDelayed(this$1.this$0.infoRunnable, 3500L);
    }
}
