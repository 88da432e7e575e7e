// Stand-in for the ad SDK (not served here): there is no ad network, so every load gives one
// placeholder ad that shows nothing and earns its reward at once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class RewardedAd {
    private FullScreenContentCallback content;

    private RewardedAd() {
    }

    public interface OnUserEarnedRewardListener {
        /** @param reward the reward's amount and type; this stand-in has none and passes null */
        void onUserEarnedReward(Object reward);
    }

    /** Hands the callback one ad later on the main looper, as an answer from a network would. */
    public static void load(Context context, String unitId, AdRequest request,
                            RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        content = callback;
    }

    /** Shows nothing: the reward is earned, then the ad counts as closed. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        listener.onUserEarnedReward(null);
        if (content != null) content.onAdDismissedFullScreenContent();
    }
}
