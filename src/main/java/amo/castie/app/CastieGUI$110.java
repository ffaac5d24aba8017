package amo.castie.app;

import android.util.Log;
import android.view.View;

/**
 * Hides the info popup when it is tapped.
 */
final class CastieGUI$110 implements View.OnClickListener
{
    final CastieGUI this$0;

    CastieGUI$110(final CastieGUI this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(final View v) {
        if (this.this$0.isDebug) {
            Log.i(CastieGUI.TAG, "Hiding popup");
        }
        // The visibility is set right after the animation starts, so the panel is gone as soon as
        // the animation finishes.
        this.this$0.infoPanel.startAnimation(this.this$0.popupHideAnim);
        this.this$0.infoPanel.setVisibility(View.GONE);
    }
}
