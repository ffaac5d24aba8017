package amo.castie.app;

final class CastieGUI$137$3 implements Runnable {
    final CastieGUI$137 this$1;
    
    CastieGUI$137$3(final CastieGUI$137 this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public final void run() {
        // Schedules ecRunnable after ten seconds.
        this$1.this$0.delayHandler.postDelayed(this$1.this$0.ecRunnable, 10000L);
    }
}
