// Stand-in for the ad SDK (not served here): what Ads.java uses of it, and no more.
package com.google.android.gms.ads;

/** Told when a full-screen ad closes or cannot be shown. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
