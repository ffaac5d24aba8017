// Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded.RewardedAd): a load gets "no fill" unless a test set
// MobileAds.setTestFill(true); an ad so loaded pays a reward of 1 when shown. Callbacks run on the main thread.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        handler.post(() -> {
            if (MobileAds.hasFill()) callback.onAdLoaded(new RewardedAd());
            else callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
        });
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        handler.post(() -> listener.onUserEarnedReward(() -> 1));
    }
}
