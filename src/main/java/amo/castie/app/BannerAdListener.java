/*
 * Reacts to banner ad events on the shared CastieGUI. A successful load logs the ad view's
 * measured width and height. A failed load logs its message and, for error code 1 only, calls
 * setupADs again 20 seconds later through the GUI's delayHandler. Click, close and open events do
 * nothing.
 */
package amo.castie.app;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

final class BannerAdListener extends AdListener {
    final CastieGUI gui;

    BannerAdListener(final CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void onAdLoaded() {
        Log.i(CastieGUI.TAG, "adV: " + this.gui.adView.getWidth() + " x " + this.gui.adView.getHeight() + " y");
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        Log.i(CastieGUI.TAG, "OAFTL: " + error.getMessage());
        if (error.getCode() == 1) {
            this.gui.delayHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // Whatever thread delayHandler runs the delayed task on, setupADs itself is
                    // always run through runOnUiThread.
                    gui.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            gui.setupADs();
                        }
                    });
                }
            }, 20000L);
        }

    }

    @Override
    public final void onAdClicked() {

    }

    @Override
    public final void onAdClosed() {
    }

    @Override
    public final void onAdOpened() {
    }
}
