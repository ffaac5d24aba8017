/*
 * Click handler that starts popupHideAnim on the GUI's infoPanel and then sets the panel to GONE,
 * logging only when isDebug is set.
 */
package amo.castie.app;

import android.util.Log;
import android.view.View;

final class InfoPanelHideListener implements View.OnClickListener
{
    final CastieGUI gui;

    InfoPanelHideListener(final CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void onClick(final View v) {
        if (this.gui.isDebug) {
            Log.i(CastieGUI.TAG, "Hiding popup");
        }
        this.gui.infoPanel.startAnimation(this.gui.popupHideAnim);
        this.gui.infoPanel.setVisibility(View.GONE);
    }
}
