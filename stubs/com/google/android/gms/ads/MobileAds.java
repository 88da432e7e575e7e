// Stand-in for the ad SDK (not served here): what Ads.java uses of it, and no more.
package com.google.android.gms.ads;

import android.content.Context;

/** SDK start-up; this stand-in has nothing to set up and reports ready at once. */
public final class MobileAds {
    private MobileAds() {
    }

    public interface OnInitializationCompleteListener {
        /** @param status the adapters' state; this stand-in has none and passes null */
        void onInitializationComplete(Object status);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(null);
    }
}
