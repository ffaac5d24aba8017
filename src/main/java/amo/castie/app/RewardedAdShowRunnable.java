/*
 * Shows the GUI's loaded rewarded ad over gui.activity and, once the user earns the reward, sets
 * the shared reward flags on CastieGUI. When ispbLReward is set, the reward also resumes paused
 * playback through doPlay and starts loading the next rewarded ad.
 */
package amo.castie.app;

import android.util.Log;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

final class RewardedAdShowRunnable implements Runnable {
    final CastieGUI gui;

    RewardedAdShowRunnable(final CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void run() {
        try {
            // If rewardedAd is null or show throws, the exception is swallowed and no reward flags
            // change.
            this.gui.rewardedAd.show(this.gui.activity, new OnUserEarnedRewardListener() {
                @Override
                public final void onUserEarnedReward(final RewardItem rewardItem) {
                    gui.hasRewarded = true;
                    gui.userEarned = true;
                    if (gui.isDebug) {
                        Log.i(CastieGUI.TAG, "RAE: " + rewardItem.getAmount());
                    }
                    gui.isRewardedAdShowing = false;
                    gui.needsReward = true;
                    if (gui.ispbLReward) {
                        gui.ispbReward = true;
                        if (gui.isPaused) {
                            gui.doPlay();
                        }
                        gui.tryLoadRewardAd();
                    }
                    // Both last-show timestamps are stamped when the reward is earned, whether or
                    // not the ispbLReward branch ran.
                    gui.lastIShow = System.currentTimeMillis();
                    gui.lastRShow = System.currentTimeMillis();
                }
            });
        }
        catch (Exception ex) {
        }
    }
}
