// Stand-in for the ad SDK (not served here): what Ads.java uses of it, and no more.
package com.google.android.gms.ads;

/** One request for an ad; this stand-in carries no targeting. */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
