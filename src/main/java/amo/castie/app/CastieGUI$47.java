package amo.castie.app;

import android.util.Log;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Shows the rewarded ad, and on reward grants it and restarts paused playback if the reward was
 * for playback.
 */
final class CastieGUI$47 implements Runnable {
    final CastieGUI this$0;

    CastieGUI$47(final CastieGUI this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        try {
            this.this$0.rewardedAd.show(this.this$0.activity, new OnUserEarnedRewardListener() {
                @Override
                public final void onUserEarnedReward(final RewardItem rewardItem) {
                    // Marks the reward as earned and the ad as no longer showing before any
                    // playback change.
                    CastieGUI$47.this.this$0.hasRewarded = true;
                    CastieGUI$47.this.this$0.userEarned = true;
                    if (CastieGUI$47.this.this$0.isDebug) {
                        Log.i(CastieGUI.TAG, "RAE: " + rewardItem.getAmount());
                    }
                    CastieGUI$47.this.this$0.israShowing = false;
                    CastieGUI$47.this.this$0.needsReward = true;
                    // A playback reward resumes paused media and preloads the next rewarded ad.
                    if (CastieGUI$47.this.this$0.ispbLReward) {
                        CastieGUI$47.this.this$0.ispbReward = true;
                        if (CastieGUI$47.this.this$0.isPaused) {
                            CastieGUI$47.this.this$0.doPlay();
                        }
                        CastieGUI$47.this.this$0.tryLoadRewardAd();
                    }
                    // Both timestamps are reset so interstitial and rewarded ads are spaced from
                    // this reward.
                    CastieGUI$47.this.this$0.lastIShow = System.currentTimeMillis();
                    CastieGUI$47.this.this$0.lastRShow = System.currentTimeMillis();
                }
            });
        }
        catch (Exception ex) {
        }
    }
}
