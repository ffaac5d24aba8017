package amo.castie.app;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * Listens for banner ad events and retries loading after a code 1 failure.
 */
final class CastieGUI$40 extends AdListener {
    final CastieGUI this$0;

    CastieGUI$40(final CastieGUI this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onAdLoaded() {
        Log.i(CastieGUI.TAG, "adV: " + this.this$0.adView.getWidth() + " x " + this.this$0.adView.getHeight() + " y");
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        Log.i(CastieGUI.TAG, "OAFTL: " + error.getMessage());
        error.getCode();
        // Code 1 failures reload the ads after 20 seconds on the UI thread; other codes are not
        // retried.
        if (error.getCode() == 1) {
            this.this$0.delayHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    CastieGUI$40.this.this$0.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            CastieGUI$40.this.this$0.setupADs();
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
